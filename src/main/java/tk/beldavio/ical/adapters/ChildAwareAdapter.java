/*
 * Section adapter base class that also keeps a multimap of items by integer key, for subclasses to
 * query with getItems and hasKey. Subclasses supply computeHash, and getHash caches its non-zero
 * results by child position. The cache is replaced on every setItems, so it only holds values for
 * the current list. Section names are always null here.
 */
package tk.beldavio.ical.adapters;

import android.util.SparseArray;

import java.util.Collection;
import java.util.List;

import tk.beldavio.android.deprecatedutils.views.adapters.SectionAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ChildAwareAdapter<E, F> extends SectionAdapter<E, F> {
	private static final Logger log = LoggerFactory.getLogger("tk.beldavio.ical.adapters.ChildAwareAdapter");
	private com.google.common.collect.Multimap<Integer, E> itemsByKey;
	/**
	 * Keyed by child position; null until the first setItems, so getHash needs setItems to have
	 * run.
	 */
	private SparseArray<Integer> hashCache;

	public ChildAwareAdapter(final com.google.common.collect.Multimap<Integer, E> itemsByKey, final int rowResourceId,
			final boolean displayAsSpinner) {
		super(rowResourceId, displayAsSpinner);
		this.itemsByKey = itemsByKey;
	}

	protected abstract int computeHash(E item);

	protected Collection<E> getItems(final Integer key) {
		return this.itemsByKey.get(key);
	}

	/**
	 * Returns the cached value when one exists; otherwise it computes the hash and caches it. A
	 * zero result is never cached, so it is recomputed on every call.
	 */
	protected int getHash(final int childPosition, final E childItem) {
		int hash = 0;

		if (this.hashCache.get(childPosition) != null) {
			hash = this.hashCache.get(childPosition);

			log.trace("Got hash from cash: {}/{}", hash, childPosition);
			return hash;
		}

		hash = computeHash(childItem);

		log.trace("Hash generated: {}/{}", hash, childPosition);

		// a hash of 0 is not cached
		if (hash != 0) {
			this.hashCache.put(childPosition, hash);
		}

		return hash;
	}

	protected boolean hasKey(final Integer hostId) {
		return this.itemsByKey.containsKey(hostId);
	}

	@Override
	protected CharSequence sectionNameOf(final E item) {
		return null;
	}

	@Override
	public void setItems(final List<E> items) {
		this.hashCache = new SparseArray<Integer>();
		super.setItems(items);
	}

}
