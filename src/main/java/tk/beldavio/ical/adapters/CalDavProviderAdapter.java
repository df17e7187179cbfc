/*
 * Lists CalDAV providers by name and website. A tap on the row goes to the listener given to the
 * constructor; a tap on the open-link button is handled here and opens the provider's website.
 * Both views carry the provider as their tag, and rows without a website hide both the URL and the
 * button.
 */
package tk.beldavio.ical.adapters;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import tk.beldavio.android.deprecatedutils.views.adapters.ViewHolderAdapter;
import tk.beldavio.ical.model.CalDAVProvider;
import tk.beldavio.icalimportexport.R;

public class CalDavProviderAdapter extends ViewHolderAdapter<CalDAVProvider, CalDavProviderAdapter.ProviderViewHolder> implements View.OnClickListener {

	private View.OnClickListener itemClickListener;

	public CalDavProviderAdapter(final View.OnClickListener itemClickListener) {
		super(R.layout.list_item_caldavprovider);
		this.itemClickListener = itemClickListener;
	}

	/**
	 * Both clickable views are tagged again on every bind, because recycled rows would otherwise
	 * keep a previous provider.
	 */
	@Override
	public void bindView(final CalDAVProvider item, final int position, final ProviderViewHolder holder) {
		holder.containerView.setTag(item);
		holder.openUrlView.setTag(item);
		holder.nameView.setText(item.getName());

		if (TextUtils.isEmpty(item.getWebsite())) {
			holder.openUrlView.setVisibility(View.GONE);
			holder.urlView.setVisibility(View.GONE);
		} else {
			holder.openUrlView.setVisibility(View.VISIBLE);
			holder.urlView.setVisibility(View.VISIBLE);
			holder.urlView.setText(item.getWebsite());
		}
	}

	@Override
	public void initViewHolder(final View convertView, final ProviderViewHolder holder) {
		holder.containerView = convertView.findViewById(R.id.list_item_caldavprovider_container);
		holder.nameView = (TextView) convertView.findViewById(R.id.list_item_caldavprovider_name);
		holder.urlView = (TextView) convertView.findViewById(R.id.list_item_caldavprovider_url);
		holder.openUrlView = convertView.findViewById(R.id.list_item_caldavprovider_openurl);

		// The open-link button is handled by this adapter, while the whole row goes to the
		// caller's listener.
		holder.openUrlView.setOnClickListener(this);
		holder.containerView.setOnClickListener(this.itemClickListener);
	}

	@Override
	public void onClick(final View v) {
		// Only reachable from a visible button, and bindView shows the button only when the
		// website is not empty.
		app.util.IntentUtils.openUrl(v.getContext(), ((CalDAVProvider) v.getTag()).getWebsite());
	}

	@Override
	public ProviderViewHolder createViewHolder() {
		return new ProviderViewHolder();
	}

	class ProviderViewHolder {
		private View containerView;
		private TextView nameView;
		private TextView urlView;
		private View openUrlView;
	}

}
