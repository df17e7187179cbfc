/*
 * Lets the user choose export options on a screen of three HelpCheckBox rows, and converts their
 * state to and from an ExportConfiguration. The deleted-events row and the purge row start hidden,
 * and callers reveal them with showExportDeleted and showPurgeCalendar. While hidden,
 * getExportConfiguration reports those options as false. Checking the purge box opens a
 * confirmation dialog whose listeners are handed this view. setExportConfiguration detaches that
 * listener while restoring the purge state, so loading saved settings never opens the dialog.
 */
package tk.beldavio.ical.views;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;


import tk.beldavio.ical.processor._export.ExportConfiguration;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.icalimportexport.R;

public class ExportSettingsView extends LinearLayout implements CompoundButton.OnCheckedChangeListener {

	private HelpCheckBox writeBackUid;

	private HelpCheckBox exportDeleted;

	HelpCheckBox purgeCalendarAfterTransfer;

	public ExportSettingsView(Context context) {
		super(context);
		init(null);
	}

	public void showPurgeCalendar() {
		this.purgeCalendarAfterTransfer.setVisibility(VISIBLE);
	}

	public ExportConfiguration getExportConfiguration() {
		ExportConfiguration exportConfiguration = new ExportConfiguration(0);

		exportConfiguration.setWriteBackUid(writeBackUid.isChecked());

		// A checked but hidden box still counts as false, so an option the caller never revealed
		// cannot leak into the configuration.
		exportConfiguration.setExportDeletedEvents(
			exportDeleted.getVisibility() == VISIBLE && exportDeleted.isChecked());

		exportConfiguration.setPurgeCalendarAfterTransfer(
			purgeCalendarAfterTransfer.getVisibility() == VISIBLE && purgeCalendarAfterTransfer.isChecked());

		return exportConfiguration;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// HelpCheckBox forwards the listener to its inner CheckBox, so buttonView is that inner
		// CheckBox, not the wrapper.
		if (buttonView == this.purgeCalendarAfterTransfer.getCheckBox()) {
			// Only switching purge on needs confirmation; unchecking passes silently.
			if (!isChecked) {
				return;
			}

			Dialog dialog = DialogFactory.createConfirmDialog(getContext(), R.string.dialog_export_settings_really_delete_title,
				R.string.dialog_export_settings_really_delete_message,
				new ExportEnableListener(this),
				new ExportDisableListener(this));

			// Dismissing the dialog without choosing a button goes to a separate cancel listener,
			// which is also given this view.
			dialog.setOnCancelListener(new ExportCancelListener(this));
		}
	}

	public void setExportConfiguration(ExportConfiguration config) {
		this.writeBackUid.setChecked(config.getWriteBackUid());

		this.exportDeleted.setChecked(config.getExportDeletedEvents());

		// Without detaching, restoring a saved purge=true would fire onCheckedChanged and open the
		// confirmation dialog.
		this.purgeCalendarAfterTransfer.setOnCheckedChangeListener(null);
		this.purgeCalendarAfterTransfer.setChecked(config.getPurgeCalendarAfterTransfer());
		this.purgeCalendarAfterTransfer.setOnCheckedChangeListener(this);
	}

	private void init(AttributeSet attrs) {

		setOrientation(LinearLayout.VERTICAL);
		LayoutInflater.from(getContext()).inflate(R.layout.view_export_settings, this);

		this.exportDeleted = findViewById(R.id.view_export_settings_exportdeleted);
		this.writeBackUid = findViewById(R.id.view_export_settings_writebackuid);

		// Hidden until showExportDeleted is called, and getExportConfiguration ignores it while
		// hidden.
		this.exportDeleted.setVisibility(View.GONE);

		this.purgeCalendarAfterTransfer = findViewById(R.id.view_export_settings_purge_calendar_after_transfer);
		this.purgeCalendarAfterTransfer.setVisibility(View.GONE);
		this.purgeCalendarAfterTransfer.setOnCheckedChangeListener(this);

		int heightResId = 0;
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ExportSettingsView);

			// Index 0 of the ExportSettingsView styleable is read as a string resource for the
			// header. When it is 0 (unset, or no attrs from the one-argument constructor), the
			// layout's own header text stays.
			heightResId = a.getResourceId(0, 0);

			a.recycle();
		}

		if (heightResId != 0) {
			((TextView) findViewById(R.id.view_export_settings_header)).setText(heightResId);
		}
	}

	public ExportSettingsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public ExportSettingsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	public void showExportDeleted() {
		this.exportDeleted.setVisibility(View.VISIBLE);
	}
}
