/*
 * First migration step: shows the info message and an uninstall button that opens the other app's
 * system settings page after confirmation. When the container holds migration data, a different
 * warning is shown. Confirming it also discards that data before the settings page opens.
 */
package tk.beldavio.ical.migration;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.HtmlText;
import tk.beldavio.icalimportexport.R;

public class MigrationInfoFragment extends MigrationFragment {
	private void uninstallApp() {
		app.util.IntentUtils.openAppSettings(getContext(), "tk.beldavio.icalimportexport");
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_migration_info, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		((TextView) view.findViewById(R.id.fragment_migration_info_text)).setText(HtmlText.fromHtml(getString(R.string.fragment_migration_info_message)));
		view.findViewById(R.id.fragment_migration_info_uninstall).setOnClickListener(v -> {
			if (null != getContainer().getMigrationData()) {
				DialogFactory.createConfirmDialog(getContext(),
						R.string.fragment_migration_info_dialog_delete_title,
						R.string.fragment_migration_info_dialog_delete_message_contains_data,
						(dialog, which) -> {
							// Discarding first means that when the container resumes without the
							// free app, it finds no data file and ends the workflow.
							getContainer().updateLayoutForOrientation();
							uninstallApp();
						},
						null);
			}
			else {
				DialogFactory.createConfirmDialog(getContext(),
						R.string.fragment_migration_info_dialog_delete_title,
						R.string.fragment_migration_info_dialog_delete_message,
						(dialog, which) -> uninstallApp(),
						null);
			}

		});
	}
}
