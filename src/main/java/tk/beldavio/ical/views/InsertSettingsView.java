/*
 * Lets the user choose import settings and maps them to and from an ImportConfiguration. The
 * inflated panel holds many HelpCheckBoxes, two plain checkboxes, a reminder widget, a tag field,
 * an encoding label and an availability spinner. setup must run first, because it stores the host
 * fragment that getCalendar and loadTags dereference. Then setImportConfiguration restores every
 * box with its listener detached. updateEnabledState recomputes the dependencies: the reminder
 * controls are shown only when reminders are used, and the delete sub-options are disabled under
 * purge or delete-events. User toggles pass through onCheckedChanged, which asks for confirmation
 * before purging, and getImportConfiguration reads the current state into a fresh object.
 */
package tk.beldavio.ical.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import app.util.ViewUtils;
import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.dashboard.BaseCalendarFragment;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.Reminder;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.tasks.BaseProgressTask;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.HtmlText;
import tk.beldavio.icalimportexport.R;

public class InsertSettingsView extends LinearLayout implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	/**
	 * Assigned in setup and null before it, so getCalendar (without an override) and loadTags need
	 * setup to have run.
	 */
	private BaseCalendarFragment host;

	private ReminderWidget reminderWidget;

	private EditText tagInput;

	private CheckBox oneClick;

	private CheckBox oneClickAutoClose;

	private HelpCheckBox importAttendees;

	private HelpCheckBox skipReminders;

	private HelpCheckBox skipRemindersAllDay;

	private HelpCheckBox purgeCalendar;

	private HelpCheckBox deleteEvents;

	private HelpCheckBox deleteAttendee;

	private HelpCheckBox deleteReminder;

	private HelpCheckBox mergeAttendee;

	private HelpCheckBox dontUseExtendedSearch;

	private HelpCheckBox alwaysAddReminder;

	private HelpCheckBox reminderUse;

	private HelpCheckBox skipAllDayEvents;

	private HelpCheckBox deleteFile;

	private HelpCheckBox discardOrganizer;

	private HelpCheckBox connectSameUid;

	private HelpCheckBox chooseFloatingTz;

	private HelpCheckBox fixT00000ToAllDay;

	private HelpCheckBox dontFixPt0s;

	private HelpCheckBox forceLocalTimezone;

	private HelpCheckBox skipTimezoneParsing;

	private TextView encodingView;

	/**
	 * Only ever set checked: from reminder presence in setup, and from config.isCustomized for
	 * openMoreSettings.
	 */
	private Checkable openReminder;

	private Checkable openMoreSettings;

	/**
	 * Position 0 means no override, 1 means free and 2 means busy. getImportConfiguration and
	 * setImportConfiguration use the same mapping.
	 */
	private Spinner overrideAvailability;

	/**
	 * When non-null, it replaces the host's top calendar for tag lookup and for the reminder
	 * widget's calendar.
	 */
	private AndroidCalendar overrideCalendar;

	@SuppressLint("NewApi")
	public InsertSettingsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	private AndroidCalendar getCalendar() {
		if (overrideCalendar != null) {
			return overrideCalendar;
		}
		return host.getTopCalendar();
	}

	private void initViews() {
		LayoutInflater.from(getContext()).inflate(R.layout.view_insert_settings, this);
		setOrientation(VERTICAL);

		// Must run before the listener registrations below, which dereference every bound field.
		bindCheckBoxes();

		this.reminderWidget = (ReminderWidget) findViewById(R.id.view_insert_interval);
		this.openReminder = findViewById(R.id.view_insert_settings_open_reminder);
		this.openMoreSettings = findViewById(R.id.view_insert_settings_open_more_settings);
		this.overrideAvailability = findViewById(R.id.view_insert_settings_override_availability);

		this.importAttendees.setOnCheckedChangeListener(this);
		this.skipReminders.setOnCheckedChangeListener(this);
		this.skipRemindersAllDay.setOnCheckedChangeListener(this);

		this.reminderUse.setOnCheckedChangeListener(this);
		this.purgeCalendar.setOnCheckedChangeListener(this);
		this.dontUseExtendedSearch.setOnCheckedChangeListener(this);

		this.deleteEvents.setOnCheckedChangeListener(this);
		this.deleteAttendee.setOnCheckedChangeListener(this);
		this.deleteReminder.setOnCheckedChangeListener(this);
		this.mergeAttendee.setOnCheckedChangeListener(this);

		this.deleteFile.setOnCheckedChangeListener(this);

		this.fixT00000ToAllDay.setOnCheckedChangeListener(this);
		this.dontFixPt0s.setOnCheckedChangeListener(this);
		this.forceLocalTimezone.setOnCheckedChangeListener(this);

		this.oneClick.setOnCheckedChangeListener(this);

		this.discardOrganizer.setOnCheckedChangeListener(this);
		this.connectSameUid.setOnCheckedChangeListener(this);
		this.chooseFloatingTz.setOnCheckedChangeListener(this);

		this.skipTimezoneParsing.setOnCheckedChangeListener(this);
		this.skipAllDayEvents.setOnCheckedChangeListener(this);

		this.tagInput = (EditText) findViewById(R.id.view_insert_settings_tag);
		Spinner tagPickerSpinner = (Spinner) findViewById(R.id.view_insert_settings_tag_spinner);
		// Returning true consumes every touch, so the spinner never opens its own dropdown.
		// Instead, lifting the finger starts a TagLoader, which shows its own chooser.
		tagPickerSpinner.setOnTouchListener((v, event) -> {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				loadTags();
			}
			return true;
		});

		this.encodingView = (TextView) findViewById(R.id.view_insert_settings_encoding);
		this.encodingView.setOnClickListener(this);

		// Aligns visibility and enabling with the layout's default check states before any
		// configuration is applied.
		updateEnabledState();
	}

	private void bindCheckBoxes() {
		this.oneClick = findViewById(R.id.view_insert_checkbox_oneclick);
		this.oneClickAutoClose = findViewById(R.id.view_insert_checkbox_oneclick_autoclose);
		this.importAttendees = findViewById(R.id.view_insert_settings_import_attendees);
		this.skipReminders = findViewById(R.id.view_insert_settings_skip_reminders);
		this.skipRemindersAllDay = findViewById(R.id.view_insert_settings_skip_reminders_allday);
		this.purgeCalendar = findViewById(R.id.view_insert_settings_purge_calendar);
		this.dontUseExtendedSearch = findViewById(R.id.view_insert_settings_dont_use_extended_search);
		this.reminderUse = findViewById(R.id.view_insert_settings_reminder_use_checkbox);
		this.alwaysAddReminder = findViewById(R.id.view_insert_reminder_always_add_checkbox);
		this.deleteEvents = findViewById(R.id.view_insert_settings_delete_events);
		this.deleteAttendee = findViewById(R.id.view_insert_settings_delete_attendee);
		this.deleteReminder = findViewById(R.id.view_insert_settings_delete_reminder);
		this.mergeAttendee = findViewById(R.id.view_insert_settings_merge_attendee);
		this.deleteFile = findViewById(R.id.view_insert_settings_delete_file);
		this.fixT00000ToAllDay = findViewById(R.id.view_insert_settings_fix_t00000_to_all_day);
		this.dontFixPt0s = findViewById(R.id.view_insert_settings_dont_fix_pt0s);
		this.forceLocalTimezone = findViewById(R.id.view_insert_settings_force_local_timezone);
		this.discardOrganizer = findViewById(R.id.view_insert_settings_discard_organizer);
		this.connectSameUid = findViewById(R.id.view_insert_settings_connect_same_uid);
		this.chooseFloatingTz = findViewById(R.id.view_insert_settings_choose_floating_tz);
		this.skipTimezoneParsing = findViewById(R.id.view_insert_settings_skip_timezone_parsing);
		this.skipAllDayEvents = findViewById(R.id.view_insert_settings_skip_allday_events);
	}

	/**
	 * For example, with purge checked, deleteEvents and the three delete sub-options are all
	 * disabled. With purge unchecked and deleteEvents checked, only the sub-options are disabled.
	 * Disabling leaves the check state alone, so getImportConfiguration still reports a disabled
	 * box's value.
	 */
	private void updateEnabledState() {
		boolean useReminder = this.reminderUse.isChecked();
		this.reminderWidget.setVisibility(useReminder ? VISIBLE : GONE);
		this.alwaysAddReminder.setVisibility(useReminder ? VISIBLE : GONE);

		boolean purgeChecked = this.purgeCalendar.isChecked();
		boolean deleteEventsChecked = this.deleteEvents.isChecked();

		this.deleteEvents.setEnabled(!purgeChecked);
		this.deleteAttendee.setEnabled(!purgeChecked && !deleteEventsChecked);
		this.deleteReminder.setEnabled(!purgeChecked && !deleteEventsChecked);
		this.mergeAttendee.setEnabled(!purgeChecked && !deleteEventsChecked);
	}

	/**
	 * With reminders switched off there is nothing to validate, so the result is true; otherwise
	 * the reminder widget decides.
	 */
	public boolean isReminderValid() {
		if (isReminderEnabled()) {
			return this.reminderWidget.validateReminders();
		}

		return true;
	}

	public void loadTags() {
		new TagLoader(this.host, this.host.getLoadingPanel()).execute();
	}

	public boolean isOneClick() {
		return this.oneClick.isChecked();
	}

	public boolean isOneClickAutoClose() {
		return this.oneClickAutoClose.isChecked();
	}

	public boolean isReminderEnabled() {
		return this.reminderUse.isChecked();
	}

	public ImportConfiguration getImportConfiguration() {
		ImportConfiguration result = new ImportConfiguration();

		result.setPurge(this.purgeCalendar.isChecked());
		result.setDontUseExtendedSearch(this.dontUseExtendedSearch.isChecked());
		result.setPurgeEvents(this.deleteEvents.isChecked());
		result.setPurgeAttendee(deleteAttendee.isChecked());
		result.setPurgeReminder(deleteReminder.isChecked());
		result.setPreferAttendeeLocal(mergeAttendee.isChecked());
		result.setAlwaysAddReminder(alwaysAddReminder.isChecked());
		result.setDeleteFileAfterImport(deleteFile.isChecked());
		result.setUseAttendees(importAttendees.isChecked());
		result.setSkipReminders(skipReminders.isChecked());
		result.setSkipRemindersAllDay(skipRemindersAllDay.isChecked());
		result.setFixT000000ToAllDay(fixT00000ToAllDay.isChecked());
		result.setDontFixPT0SEvents(dontFixPt0s.isChecked());
		result.setForcedLocalTimezone(forceLocalTimezone.isChecked());
		result.setDiscardOrganizer(discardOrganizer.isChecked());
		result.setConnectWithSameUid(connectSameUid.isChecked());
		result.setChooseFloatingTZ(chooseFloatingTz.isChecked());
		// Any position other than 1 or 2 leaves both overrides false.
		result.setOverrideAvailabilityFree(this.overrideAvailability.getSelectedItemPosition() == 1);
		result.setOverrideAvailabilityBusy(this.overrideAvailability.getSelectedItemPosition() == 2);
		result.setSkipTimezoneParsing(this.skipTimezoneParsing.isChecked());
		result.setSkipAllDayEvents(this.skipAllDayEvents.isChecked());

		// An empty field is stored as a null tag rather than an empty string.
		if (!TextUtils.isEmpty(this.tagInput.getText())) {
			result.setTag(this.tagInput.getText().toString());
		} else {
			result.setTag(null);
		}

		// Only real text counts. The hint set in setImportConfiguration is not text, so a label
		// that shows only the default hint yields a null encoding.
		if (!TextUtils.isEmpty(this.encodingView.getText())) {
			result.setEncoding(this.encodingView.getText().toString());
		} else {
			result.setEncoding((String) null);
		}

		return result;
	}

	public ArrayList<Reminder> getReminders() {
		return reminderWidget.getReminders();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The auto-close box only depends on one-click, and one-click affects nothing else, so
		// returning early skips updateEnabledState.
		if (buttonView == this.oneClick) {
			this.oneClickAutoClose.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			return;
		}

		// The listener passed to the purge dialog unchecks purge. That setChecked call re-enters
		// this method with isChecked false, and updateEnabledState runs again.
		if (this.purgeCalendar.getCheckBox() == buttonView && isChecked) {
			DialogFactory.showPurgeDialog(getContext(), (DialogInterface dialog, int which) -> {
				this.purgeCalendar.setChecked(false);
				updateEnabledState();
			});
		}

		// This runs at once, even while the purge dialog is open, so the dependent boxes are
		// already disabled as if purge were confirmed.
		updateEnabledState();
	}

	@Override
	public void onClick(View v) {
		// A null charset clears the label, so the default hint shows again and
		// getImportConfiguration returns a null encoding.
		DialogFactory.showCharsetChooser(getContext(), (DialogFactory.CharsetCallback) charsetName -> {
			if (charsetName == null) {
				this.encodingView.setText(charsetName);
			} else {
				this.encodingView.setText(underline(charsetName));
			}
		});
	}

	/**
	 * Restoring silently keeps a saved purge=true from opening the purge dialog, and lets
	 * updateEnabledState run once at the end instead of once per box.
	 */
	public void setImportConfiguration(ImportConfiguration config) {
		setCheckedSilently(importAttendees, config.getUseAttendees());
		setCheckedSilently(skipReminders, config.getSkipReminders());
		setCheckedSilently(skipRemindersAllDay, config.getSkipRemindersAllDay());
		setCheckedSilently(purgeCalendar, config.getPurge());
		setCheckedSilently(dontUseExtendedSearch, config.getDontUseExtendedSearch());
		setCheckedSilently(deleteEvents, config.getPurgeEvents());
		setCheckedSilently(deleteAttendee, config.getPurgeAttendee());
		setCheckedSilently(deleteReminder, config.getPurgeReminder());
		setCheckedSilently(mergeAttendee, config.getPreferAttendeeLocal());
		setCheckedSilently(alwaysAddReminder, config.getAlwaysAddReminder());
		setCheckedSilently(deleteFile, config.getDeleteFileAfterImport());
		setCheckedSilently(fixT00000ToAllDay, config.getFixT000000ToAllDay());
		setCheckedSilently(dontFixPt0s, config.getDontFixPT0SEvents());
		setCheckedSilently(forceLocalTimezone, config.getForcedLocalTimezone());
		setCheckedSilently(discardOrganizer, config.getDiscardOrganizer());
		setCheckedSilently(connectSameUid, config.getConnectWithSameUid());
		setCheckedSilently(chooseFloatingTz, config.getChooseFloatingTZ());
		setCheckedSilently(skipTimezoneParsing, config.getSkipTimezoneParsing());
		setCheckedSilently(skipAllDayEvents, config.getSkipAllDayEvents());

		if (config.getOverrideAvailabilityFree()) {
			this.overrideAvailability.setSelection(1);
		} else if (config.getOverrideAvailabilityBusy()) {
			this.overrideAvailability.setSelection(2);
		} else {
			this.overrideAvailability.setSelection(0);
		}

		this.encodingView.setHint(underline(getContext().getString(R.string.view_insert_settings_character_default)));

		// A null encoding or tag leaves any text already in the view unchanged; it is not cleared.
		if (config.getEncoding() != null) {
			this.encodingView.setText(underline(config.getEncoding()));
		}

		if (config.getTag() != null) {
			this.tagInput.setText(config.getTag());
			// Puts the cursor after the restored tag.
			this.tagInput.setSelection(this.tagInput.length());
		}

		updateEnabledState();

		this.openMoreSettings.setChecked(config.isCustomized());
	}

	/**
	 * The delete-after-import option is offered only for FILE, WEBDAV and FTP sources. For any
	 * other type or null it is unchecked as well as hidden, because getImportConfiguration reads
	 * it whether or not it is visible.
	 */
	public void setInputType(CredentialInputAdapter.TYPE type) {
		if (type == null) {
			deleteFile.setChecked(false);
			deleteFile.setVisibility(GONE);
		} else {
			switch (type) {
			case FILE:
			case WEBDAV:
			case FTP:
				deleteFile.setVisibility(VISIBLE);
				break;

			default:
				deleteFile.setChecked(false);
				deleteFile.setVisibility(GONE);
				break;
			}
		}
	}

	/**
	 * Passing null removes the override, and getCalendar falls back to the host's top calendar.
	 * The reminder widget is still given null here.
	 */
	public void setOverrideCalendar(AndroidCalendar calendar) {
		overrideCalendar = calendar;
		setReminderCalendar(calendar);
	}

	public void showTagKeyboard() {
		ViewUtils.showKeyboardDelayed(this.tagInput);
	}

	public InsertSettingsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	private CharSequence underline(String text) {
		return HtmlText.fromHtml("<u>" + text + "</u>");
	}

	public InsertSettingsView(Context context) {
		super(context);
		initViews();
	}

	/**
	 * The host is stored first because getCalendar, called a few lines below, needs it when no
	 * override is set. Reminders count as used only when the list is non-null and non-empty.
	 * One-click is checked only if its row is shown. setImportConfiguration runs last, and its
	 * updateEnabledState makes the reminder widget's visibility match reminderUse.
	 */
	public void setup(BaseCalendarFragment fragment, List<Reminder> reminders, ImportConfiguration config, boolean showOneClick, boolean oneClick, boolean autoClose) {
		this.host = fragment;

		this.reminderUse.setChecked(reminders != null && reminders.size() > 0);
		this.openReminder.setChecked(this.reminderUse.isChecked());

		this.reminderWidget.setReminders(reminders, 0L, getCalendar());

		findViewById(R.id.view_insert_oneclick).setVisibility(showOneClick ? VISIBLE : GONE);
		this.oneClick.setChecked(showOneClick && oneClick);
		this.oneClickAutoClose.setChecked(autoClose);

		setImportConfiguration(config);
	}

	public void setReminderCalendar(AndroidCalendar calendar) {
		this.reminderWidget.setCalendar(calendar);
	}

	/**
	 * The listener is always reattached afterwards, including on boxes such as alwaysAddReminder
	 * that initViews never registered.
	 */
	private void setCheckedSilently(HelpCheckBox checkBox, boolean checked) {
		checkBox.setOnCheckedChangeListener(null);
		checkBox.setChecked(checked);
		checkBox.setOnCheckedChangeListener(this);
	}

	public void hideTagKeyboard() {
		ViewUtils.hideKeyboardDelayed(this.tagInput);
	}

	/**
	 * Runs off the UI thread through BaseProgressTask with the host's loading panel. Being an
	 * inner class, it can reach getCalendar and tagInput.
	 */
	public class TagLoader extends BaseProgressTask<Void, List<String>> {
		TagLoader(Fragment context, LoadingPanelView loadingPanel) {
			super(context, loadingPanel);
		}

		@Override
		protected List<String> doInBackground(Void param) {
			// Reads extended-property keys for the calendar picked by getCalendar, through the
			// activity's content resolver.
			return tk.beldavio.ical.model.ExtendedPropertyHelper.queryCalendarKeys(tk.beldavio.ical.tools.provider.BaseProvider.forResolver(getActivity().getContentResolver()), InsertSettingsView.this.getCalendar());
		}

		@Override
		protected void onSuccess(final List<String> tags) {
			super.onSuccess(tags);

			// With no keys found, a toast is shown instead of an empty chooser.
			if (tags.isEmpty()) {
				Toast.makeText(getActivity(), R.string.view_insert_settings_tag_no_tags_toast, Toast.LENGTH_SHORT)
						.show();
			} else {
				// which indexes the tags list passed to the chooser, so the chosen entry replaces
				// the tag text and the cursor moves to its end.
				DialogFactory.showTagChooserDialog(getActivity(), tags, (dialog, which) -> {
					tagInput.setText(tags.get(which));
					tagInput.setSelection(tagInput.length());
				});
			}
		}
	}
}
