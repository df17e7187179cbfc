/*
 * Implements BaseProvider on a ContentResolver: single calls go straight to the resolver, and
 * batches are split by BatchUtils into chunks applied through a ResolverBatchApplier.
 */
package tk.beldavio.ical.tools.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

public class ResolverProvider extends BaseProvider
{
	/**
	 * Package-private so ResolverBatchApplier can reach it.
	 */
	ContentResolver resolver;
	/**
	 * Initialized before the constructor body runs; the applier keeps only this and reads resolver
	 * when a batch runs.
	 */
	private BatchUtils.BatchApplier applier = new ResolverBatchApplier(this);

	protected ResolverProvider(ContentResolver resolver)
	{
		this.resolver = resolver;
	}

	@Override
	public Cursor query(Uri uri, String[] strings, String s, String[] strings1, String s1)
	{
		// No try block is needed, because these ContentResolver methods declare no checked
		// exceptions, unlike ContentProviderClient's.
		return resolver.query(uri, strings, s, strings1, s1);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return resolver.insert(uri, values);
	}

	@Override
	public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
		return resolver.update(uri, contentValues, s, strings);
	}

	@Override
	public int delete(Uri uri, String s, String[] strings) {
		return resolver.delete(uri, s, strings);
	}

	@Override
	public ContentProviderResult[] applyBatch(String authority, ArrayList<ContentProviderOperation> operations)
	{
		// Checked failures from ContentResolver.applyBatch leave through the applier unwrapped.
		return BatchUtils.applyBatchInChunks(authority, operations, applier);
	}

}
