/*
 * Shows sync reports as a status list whose rows are grouped under import, export or global-error
 * headers. Each row also carries a resolution view wired to a listener supplied by the caller. A
 * holder subclass adds these two views, and the superclass fills the rest of the row.
 */
package tk.beldavio.ical.adapters;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.google.common.collect.Multimap;

import net.fortuna.ical4j.model.component.VEvent;

import tk.beldavio.ical.processor.StatusObject;
import tk.beldavio.ical.views.sync.SyncResolutionView;
import tk.beldavio.icalimportexport.R;

public class SyncerReportAdapter extends StatusListAdapter {

	private String importHeader;

	private String exportHeader;

	private String globalHeader;

	private SyncResolutionView.ResolutionListener resolutionListener;

	/**
	 * Resolves the header texts once here. listMode stays at the superclass default because this
	 * constructor does not set it.
	 */
	public SyncerReportAdapter(Multimap<Integer, StatusObject<VEvent>> items, Resources resources,
							   boolean setHeader, SyncResolutionView.ResolutionListener resolutionListener) {
		super(items, R.layout.list_item_syncerreport, setHeader);
		importHeader = resources.getString(R.string.list_item_syncerreport_importerrors);
		exportHeader = resources.getString(R.string.list_item_syncerreport_exporterrors);
		globalHeader = resources.getString(R.string.list_item_syncerreport_global_errors);
		this.resolutionListener = resolutionListener;
	}

	@Override
	protected CharSequence sectionNameOf(StatusObject<VEvent> item) {
		// Any other status type gets an empty section name.
		switch (item.getStatusType()) {
			case IMPORT:
				return importHeader;
			case EXPORT:
				return exportHeader;
			case GLOBAL_EXCEPTION:
				return globalHeader;
			default:
				return "";
		}
	}

	@Override
	public StatusViewHolder createViewHolder() {
		return new SyncerReportViewHolder();
	}

	/**
	 * The cast holds because createViewHolder returns this subclass. The superclass then looks up
	 * its own views, so this layout must contain those ids as well.
	 */
	@Override
	public void initViewHolder(View v, StatusViewHolder holder) {
		SyncerReportViewHolder h = (SyncerReportViewHolder) holder;
		h.headerView = (TextView) v.findViewById(R.id.list_item_syncerreport_header);
		h.resolutionView = (SyncResolutionView) v.findViewById(R.id.list_item_syncerreport_resolution);
		super.initViewHolder(v, holder);
	}

	@Override
	public void bindViewWithSection(StatusObject<VEvent> item, int position, StatusViewHolder holder, boolean isSectionblock) {
		SyncerReportViewHolder h = (SyncerReportViewHolder) holder;
		// Only the first row of a section shows the header text.
		if (isSectionblock) {
			h.headerView.setVisibility(View.VISIBLE);
			h.headerView.setText(sectionNameOf(item));
		} else {
			h.headerView.setVisibility(View.GONE);
		}

		// The listener and status object are set on each bind so that a reused row acts on its
		// current item.
		h.resolutionView.setResolutionListener(resolutionListener);
		h.resolutionView.setStatusObject(item);

		super.bindViewWithSection(item, position, holder, isSectionblock);
	}

	private class SyncerReportViewHolder extends StatusViewHolder {

		private TextView headerView;

		private SyncResolutionView resolutionView;

	}
}
