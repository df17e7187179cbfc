/*
 * Configures one home-screen widget. The user picks a schedule or an iCal account, a name and a
 * light or dark theme, and the choice is stored as a WidgetInfo in the preference store. onCreate
 * reads the widget id from the launching intent and, if stored info exists for it, prefills name
 * and theme. Each onResume runs WidgetDataLoader, which deletes preferences of widgets that no
 * longer exist and waits for the calendar list. It then merges schedules and accounts into one
 * list for the adapter and reselects the widget's current item. Saving checks that no other widget
 * already uses the chosen item, rewrites the info, asks for a widget update and finishes with
 * RESULT_OK.
 */
package tk.beldavio.ical.widget;

import android.accounts.Account;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.android.deprecatedutils.views.SectionListView;
import tk.beldavio.ical.Constants;
import tk.beldavio.ical.ToolbarActivity;
import tk.beldavio.ical.tasks.BaseProgressTask;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.tools.ClickDebouncer;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.ical.views.NameView;
import tk.beldavio.icalimportexport.R;

public class ConfigureWidgetActivity extends ToolbarActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

	private Preferences store;
	private int widgetId;
	private WidgetInfo widgetInfo;
	/**
	 * True only when the intent's id is positive and stored info was found for it. It lets the
	 * widget keep its own item on save and picks the "updated" rather than "created" message.
	 */
	private boolean widgetExists = false;
	private WidgetListAdapter adapter;
	private SectionListView listView;
	private View openAppButton;
	private View saveButton;
	private RadioButton lightThemeButton;
	private RadioButton darkThemeButton;
	private LinearLayout topLayout;
	private View nameContainer;
	private View themeContainer;
	private NameView nameView;
	private View connectHeader;

	/**
	 * doInBackground hands the calendar callback this loader and a one-count latch, then reads
	 * calendars only after the latch is released.
	 */
	class WidgetDataLoader extends BaseProgressTask<Void, List<Object>> {

		List<AndroidCalendar> calendars;

		private WidgetDataLoader(Activity activity, LoadingPanelView loadingPanelView) {
			super(activity, loadingPanelView);
		}

		@Override
		protected List<Object> doInBackground(Void parameter) throws Exception {
			// Stale widget entries are pruned before the list is built, so a deleted widget's item
			// is not blocked from reuse.
			removeStaleWidgetPrefs();
			CountDownLatch latch = new CountDownLatch(1);
			ConfigureWidgetActivity.this.getLifecycleHelper().requestCalendars(new CalendarListCallback(this, latch));
			// Blocks this background thread until the callback counts the latch down.
			latch.await();

			Database database = Database.getInstance(getContext());
			// A null list from the database is skipped. Items end up ordered as import, export and
			// transfer schedules, then accounts.
			List<Schedule> schedules = new ArrayList();
			List<Schedule> importSchedules = database.getSchedules(Schedule.TYPE.IMPORT, false);
			if (importSchedules != null) {
				schedules.addAll(importSchedules);
			}
			List<Schedule> exportSchedules = database.getSchedules(Schedule.TYPE.EXPORT, false);
			if (exportSchedules != null) {
				schedules.addAll(exportSchedules);
			}
			List<Schedule> transferSchedules = database.getSchedules(Schedule.TYPE.TRANSFER, false);
			if (transferSchedules != null) {
				schedules.addAll(transferSchedules);
			}

			Schedule.assignCalendars(schedules, calendars);
			List<Object> objects = new ArrayList<>();
			for (Schedule schedule : schedules) {
				objects.add(schedule);
			}

			for (Account account : new AccountHelper(ConfigureWidgetActivity.this).getICalAccounts()) {
				objects.add(account);
			}

			return objects;
		}

		@Override
		protected void onSuccess(List<Object> objects) {
			super.onSuccess(objects);

			// With a null or empty result, the connect header and the save button are hidden,
			// leaving only the list's empty view.
			connectHeader.setVisibility(objects == null || objects.size() == 0 ? View.GONE : View.VISIBLE);
			saveButton.setVisibility(objects == null || objects.size() == 0 ? View.GONE : View.VISIBLE);

			adapter.setItems(objects);
			selectCurrentItem(objects);
		}
	}

	/**
	 * Scans every preference key that matches "widget" followed by digits. substring(6) drops the
	 * prefix, so "widget42" gives id 42. If no live widget has that id, the stored value is
	 * deserialized and both keys it names are removed; values that fail to deserialize (null) are
	 * kept. Removals are collected during the loop and applied in a single editor afterwards.
	 */
	private void removeStaleWidgetPrefs() {
		// Remove stored info of widgets that no longer exist
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
		int[] ids = widgetManager.getAppWidgetIds(new ComponentName(this, StartWidget.class));
		Set<Integer> existingIds = new HashSet<>();
		if (ids != null) {
			for (int id : ids) {
				existingIds.add(id);
			}
		}

		List<String> prefsToRemove = new ArrayList<>();


		for (Map.Entry<String, ?> entry : store.getPreferences().getAll().entrySet()) {
			if (entry.getKey().startsWith("widget") && entry.getKey().matches("widget[0-9]+")) {
				int id = Integer.parseInt(entry.getKey().substring(6));

				if (!existingIds.contains(id)) {
					WidgetInfo widgetInfo = WidgetInfo.deserialize((String) entry.getValue());
					if (widgetInfo != null) {
						prefsToRemove.add(widgetInfo.widgetKey());
						prefsToRemove.add(widgetInfo.preferenceKey());
					}
				}
			}
		}

		if (prefsToRemove.size() > 0) {
			SharedPreferences.Editor editor = store.getPreferences().edit();
			for (String preference : prefsToRemove) {
				editor.remove(preference);
			}
			store.applyEditor(editor);
		}
	}

	/**
	 * Removes stored info whose widget id is no longer live. This is done per schedule of every
	 * type except CALDAV, looked up by schedule id, and per iCal account, looked up by account
	 * name.
	 */
	final void removeOrphanWidgets() {
		List<Integer> existingWidgetIds = new ArrayList<>();

		AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
		int[] ids = widgetManager.getAppWidgetIds(new ComponentName(this, StartWidget.class));

		for (int id : ids) {
			existingWidgetIds.add(id);
		}

		Database database = Database.getInstance(this);

		// Remove orphan widgets and stale info
		for (Schedule schedule : database.getSchedules(Schedule.TYPE.values())) {
			WidgetInfo info = WidgetInfo.loadByScheduleId(store, schedule.getId());
			if (schedule.getType() != Schedule.TYPE.CALDAV && info != null && !existingWidgetIds.contains(info.getWidgetId())) {
				WidgetInfo.removeInfo(store, info);
			}
		}

		for (Account account : new AccountHelper(this).getICalAccounts()) {
			WidgetInfo info = WidgetInfo.loadByAccountName(store, account.name);
			if (info != null && !existingWidgetIds.contains(info.getWidgetId())) {
				WidgetInfo.removeInfo(store, info);
			}
		}
	}

	/**
	 * Landscape puts the name and theme sections side by side, each with width 0 and weight 1 so
	 * they share the row equally. Portrait stacks them at full width with no weight.
	 */
	private void updateLayoutOrientation() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			topLayout.setOrientation(LinearLayout.HORIZONTAL);
			setWidthAndWeight(nameContainer, 0, 1);
			setWidthAndWeight(themeContainer, 0, 1);
		} else {
			topLayout.setOrientation(LinearLayout.VERTICAL);
			setWidthAndWeight(nameContainer, ViewGroup.LayoutParams.MATCH_PARENT, 0);
			setWidthAndWeight(themeContainer, ViewGroup.LayoutParams.MATCH_PARENT, 0);
		}
	}

	@Override
	public void onClick(View v) {
		ClickDebouncer.disableTemporarily(v);
		if (v == openAppButton) {
			startActivity(new Intent(this, Constants.launcherClass));
		} else if (v == saveButton) {
			Object item = adapter.getSelectedItem();
			if (item == null) {
				Toast.makeText(this, getString(R.string.activity_configure_widget_no_connection), Toast.LENGTH_SHORT).show();
				return;
			}
			boolean schedule = item instanceof Schedule;
			if (schedule) {
				Schedule importSchedule = (Schedule) item;
				// The empty if-branch means "allowed": the widget being edited keeps its own
				// schedule, or no widget stores this schedule id yet. Example: a new widget
				// picking a schedule that another widget already shows gets the "already exists"
				// toast.
				if (widgetExists && widgetInfo.getScheduleId() == importSchedule.getId() || WidgetInfo.loadByScheduleId(store, importSchedule.getId()) == null) {
				} else {
					Toast.makeText(this, getString(R.string.activity_configure_widget_already_exists), Toast.LENGTH_SHORT).show();
					return;
				}
			} else if (item instanceof Account) {
				Account account = (Account) item;
				// Same rule for accounts, keyed by account name.
				if (widgetExists && TextUtils.equals(widgetInfo.getAccountName(), account.name) || WidgetInfo.loadByAccountName(store, account.name) == null) {
				} else {
					Toast.makeText(this, getString(R.string.activity_configure_widget_already_exists), Toast.LENGTH_SHORT).show();
					return;
				}
			} else {
				// Items that are neither a Schedule nor an Account are ignored without a message.
				return;
			}
			// Nothing is saved while the name is not valid.
			if (nameView.isNameValid()) {
				if (schedule) {
					saveWidget((Schedule) item, null, nameView.getName());
				} else {
					saveWidget(null, (Account) item, nameView.getName());
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateLayoutOrientation();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		store = PreferenceStore.getInstance(this);

		setContentView(R.layout.activity_configure_widget);

		// The extra defaults to INVALID_APPWIDGET_ID (0), so only positive ids look up existing
		// info.
		widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

		if (widgetId > 0) {
			widgetInfo = WidgetInfo.loadById(store, widgetId);
			if (widgetInfo != null) {
				widgetExists = true;
			}
		}

		adapter = new WidgetListAdapter();
		listView = (SectionListView) findViewById(R.id.activity_configure_widget_listview);

		View view = new View(this);
		// An empty footer with the height of the scrollview_padding_one_floating_button dimension
		// leaves space below the last list item.
		view.setLayoutParams(new AbsListView.LayoutParams(0, getResources().getDimensionPixelSize(R.dimen.scrollview_padding_one_floating_button)));
		listView.addFooterView(view);

		openAppButton = findViewById(R.id.activity_configure_widget_open_app);
		saveButton = findViewById(R.id.activity_configure_widget_save);
		connectHeader = findViewById(R.id.activity_configure_widget_connect_header);
		nameView = (NameView) findViewById(R.id.view_name);
		lightThemeButton = (RadioButton) findViewById(R.id.activity_configure_widget_theme_light);
		darkThemeButton = (RadioButton) findViewById(R.id.activity_configure_widget_theme_dark);
		topLayout = (LinearLayout) findViewById(R.id.activity_configure_widget_top);
		nameContainer = findViewById(R.id.activity_configure_widget_name_container);
		themeContainer = findViewById(R.id.activity_configure_widget_theme_container);

		listView.setPinnedHeaderView(LayoutInflater.from(this).inflate(R.layout.list_item_widget_header, listView, false));
		listView.setEmptyView(findViewById(R.id.activity_configure_widget_emtpy_list_view));

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		new CalendarLoadThread(this).start();

		nameView.getEditText().setOnEditorActionListener(new SoftInputToggleListener(this));

		// DEFAULT_THEME checks the light button; any other stored theme checks the dark one.
		if (widgetInfo != null) {
			nameView.setName(widgetInfo.getTitle());

			if (widgetInfo.getTheme() == WidgetInfo.DEFAULT_THEME) {
				lightThemeButton.setChecked(true);
			} else {
				darkThemeButton.setChecked(true);
			}
		}

		openAppButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);

		updateLayoutOrientation();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		Object selectedItem = (Object) adapter.getItem(position);
		adapter.setSelectedItem(selectedItem);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list is rebuilt each time the activity returns to the foreground, including after
		// the open-app button.
		new WidgetDataLoader(this, (LoadingPanelView) findViewById(R.id.loading)).execute();
	}

	/**
	 * For a widget with existing info, the matching schedule id or the account name (compared
	 * case-insensitively) is selected and scrolled to. The first match wins; with no match,
	 * nothing changes.
	 */
	private void selectCurrentItem(List<Object> objects) {
		if(widgetInfo == null) {
			return;
		} else {
			if (!widgetInfo.hasAccount()) {
				for (Object object : objects) {
					if (object instanceof Schedule && ((Schedule) object).getId() == widgetInfo.getScheduleId()) {
						adapter.setSelectedItem(object);
						listView.setSelection(objects.indexOf(object));
						break;
					}
				}
			} else {
				for (Object object : objects) {
					if (object instanceof Account && ((Account) object).name.equalsIgnoreCase(widgetInfo.getAccountName())) {
						adapter.setSelectedItem(object);
						listView.setSelection(objects.indexOf(object));
						break;
					}
				}
			}
		}
	}

	/**
	 * The view's parameters must be LinearLayout.LayoutParams, or the cast fails. They are changed
	 * in place.
	 */
	private void setWidthAndWeight(View view, int width, int weight) {
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
		layoutParams.width = width;
		layoutParams.weight = weight;
	}

	/**
	 * An existing info is removed from the store before its fields are overwritten, so keys under
	 * its old schedule or account do not remain. A new widget starts from a fresh WidgetInfo.
	 */
	private void saveWidget(Schedule schedule, Account account, String name) {
		if (widgetInfo == null) {
			widgetInfo = new WidgetInfo();
		} else {
			WidgetInfo.removeInfo(store, widgetInfo);
		}

		if (schedule != null) {
			widgetInfo.setScheduleId(schedule.getId());
			widgetInfo.setType(schedule.getType());
		} else {
			widgetInfo.setAccountName(account.name);
			widgetInfo.setType(Schedule.TYPE.CALDAV);
		}

		widgetInfo.setTitle(name);
		widgetInfo.setWidgetId(widgetId);
		// Light stores DEFAULT_THEME; dark stores INITIAL_MODE, matching how onCreate reads the
		// theme back.
		widgetInfo.setTheme(lightThemeButton.isChecked() ? WidgetInfo.DEFAULT_THEME : WidgetInfo.INITIAL_MODE);
		WidgetInfo.saveInfo(store, widgetInfo);

		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

		// From API 16, updating the widget's options with an empty bundle triggers the provider's
		// options-changed callback. Older versions send a status-update broadcast through
		// JobService instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			AppWidgetManager.getInstance(this).updateAppWidgetOptions(widgetId, new Bundle());
		} else {
			JobService.sendWhoIsLeft("WidgetConfigure", this, "tk.beldavio.icalimportexport.JOB_SERVICE_STATUS_UPDATE");

		}

		if (widgetExists) {
			Toast.makeText(this, getString(R.string.activity_configure_widget_successfully_updated), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, getString(R.string.activity_configure_widget_successfully_created), Toast.LENGTH_SHORT).show();
		}

		// RESULT_OK with the widget id tells the host that configuration succeeded and the widget
		// should be kept.
		setResult(RESULT_OK, resultValue);
		finish();
	}
}
