/*
 * Compares the installed version of the other package with EXPECTED_API_VERSIONCODE and shows one
 * of three states. A lower version asks for the free app to be updated, and a higher one asks for
 * this app to be updated. The update button carries the package to update in its tag and opens
 * that package's store page. The check repeats on every resume, so returning from the store
 * re-evaluates it.
 */
package tk.beldavio.ical.migration;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tk.beldavio.ical.tools.HtmlText;
import tk.beldavio.icalimportexport.R;

public class PrerequisitesFragment extends MigrationFragment implements View.OnClickListener {
	private TextView messageText;
	private View     updateButton;

	public static long getAppVersionCode(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo("tk.beldavio.icalimportexport", 0);
			// From API 28 the long version code is used; older platforms use the int field.
			long versionCode = (Build.VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode() : packageInfo.versionCode);
			// version codes above 1000 carry an extra trailing digit
			return versionCode > 1000 ? versionCode / 10 : versionCode;
		}
		catch (PackageManager.NameNotFoundException e) {
			// A missing package returns the expected code, so it shows as up to date and does not
			// block moving forward.
			return 224;
		}
	}

	private void showUpToDate() {
		messageText.setText(HtmlText.fromHtml(getString(R.string.fragment_migration_prequesites_info_update_ok, "3.2v224")));
		updateButton.setVisibility(View.GONE);
	}

	private void showFreeVersion() {
		messageText.setText(
				R.string.fragment_migration_prequesites_info_update_free);
		// The tag is the package id that onClick puts into the store link.
		updateButton.setTag("tk.beldavio.icalimportexport");
		updateButton.setVisibility(View.VISIBLE);
	}

	private void showProVersion() {
		messageText.setText(R.string.fragment_migration_prequesites_info_update_pro);
		// This app's own package is the one to update when the other app is newer.
		updateButton.setTag(getContext().getPackageName());
		updateButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void onResume() {
		super.onResume();
		checkVersion();
	}

	@NonNull
	@Override
	public View onCreateView(
			@NonNull
					LayoutInflater inflater,
			@Nullable
					ViewGroup container,
			@Nullable
					Bundle savedInstanceState
	) {
		return inflater.inflate(R.layout.fragment_migration_prequesites, container, false);
	}

	void checkVersion() {
		long versionCode = getAppVersionCode(getContext());
		if (versionCode < EXPECTED_API_VERSIONCODE) {
			showFreeVersion();
		}
		else if (versionCode > EXPECTED_API_VERSIONCODE) {
			showProVersion();
		}
		else {
			showUpToDate();
		}
	}

	static final long EXPECTED_API_VERSIONCODE = 224;

	@Override
	public void onClick(View v) {
		// A button with no tag does nothing, and a failure to open the store is swallowed.
		if (v.getTag() != null) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + v.getTag().toString())));
			}
			catch (Exception e) {
				// do nothing silently
			}
		}
	}

	@Override
	public void onViewCreated(
			@NonNull
					View view,
			@Nullable
					Bundle savedInstanceState
	) {
		super.onViewCreated(view, savedInstanceState);
		messageText = (TextView) view.findViewById(R.id.fragment_migration_prequesites_text);
		updateButton = view.findViewById(R.id.fragment_migration_prequesites_update);
		updateButton.setOnClickListener(this);
	}
}
