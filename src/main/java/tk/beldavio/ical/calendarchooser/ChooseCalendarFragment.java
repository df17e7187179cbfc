package tk.beldavio.ical.calendarchooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import tk.beldavio.ical.CalendarSelectionActivity;
import tk.beldavio.ical.dashboard.BaseCalendarFragment;
import tk.beldavio.ical.dashboard.InsertCallbacks;
import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor._import.tag.ImportHandler;
import tk.beldavio.ical.tools.CalendarTools;
import tk.beldavio.ical.tools.ClickDebouncer;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.lifecycle.CalendarManager;
import tk.beldavio.ical.tools.provider.BaseProvider;
import tk.beldavio.ical.views.CalendarView;
import tk.beldavio.icalimportexport.R;

/**
 * Fragment in which a calendar can be chosen from all calendars on the android device. The user can also create,
 * edit and delete calendars here.
 */
public class ChooseCalendarFragment extends BaseCalendarFragment
		implements View.OnClickListener, InsertCallbacks, CalendarManager.CalendarsCallback,
		CalendarView.CalendarChangeListener
{
	private static final Logger LOG = LoggerFactory.getLogger("tk.beldavio.ical.fragments.calendar.ChooseCalendarFragment");


	/**
	 * Button to continue
	 */
	private Button continueButton;
	/**
	 * Button to enter creation activity.
	 */
	private View createButton;

	/**
	 * View for the edit button and its container. The whole container is hidden and shown.
	 */
	private View editContainer, editButton;

	/**
	 * View for the delete button and its container.
	 */
	private View deleteContainer, deleteButton;

	/**
	 * View to display the list of calendars for the user to select.
	 */
	CalendarView calendarView;

	/**
	 * Bool that tells that this activity is used to select the calendar that is active upon start.
	 */
	private boolean rootMode;

	/**
	 * Preferences of the app.
	 */
	private Preferences calendarSettings;

	/**
	 * Set when the loading view was hidden on creation and has to be restored before leaving this fragment.
	 */
	private boolean lockPending = false;

	/**
	 * Restores the loading view if it was hidden on creation.
	 */
	private void releaseLock()
	{
		// lockPending is never cleared, so every later navigation away shows the loading view
		// again. Called before each way of leaving: continue outside root mode, create and edit.
		if (this.lockPending)
		{
			this.getStartActivity().getLoadingView().showLoading();
		}
	}

	/**
	 * Update the visibility of the continue button.
	 */
	private void updateContinueButton()
	{

		AndroidCalendar selected = this.calendarView.getCalendar();
		AndroidCalendar base = this.getTopCalendar();

		if (!this.rootMode)
		{
			this.continueButton.setVisibility(selected == null ? View.GONE : View.VISIBLE);
		}
		else
		{
			// In root mode, picking the calendar that is already the top calendar would change
			// nothing, so continue stays hidden. With top id 5, selecting 5 hides it and selecting
			// 7 shows it. With no top calendar, any selection shows it.
			if (selected != null && (base == null || selected.getId() != base.getId()))
			{
				this.continueButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.continueButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Updates the visibility of the container surrounding the delete button.
	 */
	private void updateDeleteContainer()
	{
		// Outside of root mode the calendar which is currently in use cannot be deleted.
		AndroidCalendar base = this.getTopCalendar();

		if (!this.rootMode && base != null && base.getId() == this.calendarView.getCalendar().getId())
		{
			this.deleteContainer.setVisibility(View.GONE);
		}
		else
		{
			this.deleteContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Handle a calendar that has been deleted.
	 *
	 * @param calendar The calendar that has been deleted.
	 */
	void handleCalendarDeleted(final AndroidCalendar calendar)
	{
		// The stored ids are checked before the top and base calendars are cleared, so every
		// reference to the deleted calendar is dropped.
		if (calendar.getId() == calendarSettings.getCalendarId())
		{
			calendarSettings.setCalendarId(0L);
		}

		if (calendar.getId() == calendarSettings.getOneClickCalendarId())
		{
			// One-click import has lost its target calendar. It is switched off and the user is
			// told why.
			DialogFactory.showInfoDialog(this.getString(tk.beldavio.icalimportexport.R.string.fragment_choose_calendar_one_click_deactivate),
										 this.getContext());
			this.calendarSettings.setOneclickImport(false);
		}

		AndroidCalendar first = this.getBaseCalendar();
		AndroidCalendar selected = this.getTopCalendar();

		if (selected != null && selected.getId() == calendar.getId())
		{
			this.setTopCalendar((AndroidCalendar) null);
		}

		if (first != null && calendar.getId() == first.getId())
		{
			this.setBaseCalendar((AndroidCalendar) null);
		}

		// Runs last, so the base falls back to the surviving top calendar. If the top was deleted
		// and the base was not, the base is kept.
		if (this.getBaseCalendar() == null && this.getTopCalendar() != null)
		{
			this.setBaseCalendar(this.getTopCalendar());
		}

	}

	/**
	 * Enables or disables clicks on the calendar view of the main CalendarSelectionActivity.
	 *
	 * @param enabled If clicks should be enabled.
	 */
	private void setMainLock(final boolean enabled)
	{
		CalendarSelectionActivity main = this.getStartActivity();

		// No-op when the start activity or its calendar view is missing.
		if (main == null || main.getCalendarView() == null)
		{
			return;
		}

		if (enabled)
		{
			main.getCalendarView().enableClickAfterDelay();
		}
		else
		{
			main.getCalendarView().disableClick();
		}
	}

	/**
	 * Show the edit and delete button container.
	 */
	final void showEditButtons()
	{
		this.editContainer.setVisibility(View.VISIBLE);

		this.updateDeleteContainer();
		this.updateContinueButton();
	}

	/**
	 * Hide the edit and delete buttons when no existing calendar is selected.
	 */
	private void hideEditButtons()
	{
		this.editContainer.setVisibility(View.GONE);
		this.deleteContainer.setVisibility(View.GONE);

		this.updateContinueButton();
	}

	/**
	 * Shows a confirm dialog and deletes this calendar.
	 */
	private void confirmDelete()
	{
		final AndroidCalendar calendarData = this.calendarView.getCalendar();

		// The importer is built now, while the calendar still exists. DeleteCalendarTask calls its
		// removeTagHolderEvents only after a successful deletion.
		final ImportHandler importer = ImportHandler
				.create(null, calendarData, BaseProvider.forResolver(this.getContext()
																			 .getContentResolver()),
						this.getContext());

		DialogFactory.showDeleteChoiceDialog(this.getActivity(),
											 0,
											 new DeleteConfirmListener(this, importer, calendarData),
											 calendarData.getDisplayName());
	}

	@Override
	public void onPause()
	{
		// Reverses R in the opposite order: main view clicks come back, and calendar loads stop
		// reaching this fragment.
		this.setMainLock(true);

		this.getController().removeListener(this);

		super.onPause();
	}

	@Override
	public void onResume()
	{
		// From here on, main view clicks are blocked and calendar reloads update the edit buttons.
		super.onResume();
		this.setMainLock(false);
		this.getController().addListener(this);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.calendarSettings = PreferenceStore.getInstance(this.getContext());
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		// The key is only written when something is selected. A restored state without it yields
		// no selection, even if a top calendar exists.
		if (this.calendarView.getCalendar() != null)
		{
			outState.putSerializable("currentCalendar", this.calendarView.getCalendar());
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	protected String getTitle()
	{
		return this.getString(tk.beldavio.icalimportexport.R.string.fragment_choosecalendar_title);
	}

	@Override
	protected String getSubtitle()
	{
		return null;
	}

	@Override
	public void onClick(final View clickedView)
	{
		ClickDebouncer.disableTemporarily(clickedView);

		if (clickedView == this.continueButton)
		{
			AndroidCalendar calendar = this.calendarView.getCalendar();

			LOG.info("Selecting calendar, isRoot: {}, calendar: {}",
					   this.rootMode,
					   calendar != null ? calendar.getId() : "null");

			// Top and base are both set to the selection, which may be null.
			this.setTopCalendar(calendar);
			this.setBaseCalendar(calendar);

			if (this.rootMode)
			{
				// Root mode persists the choice and stays on this screen. The continue button then
				// hides, because the selection now equals the top calendar.
				if (calendar != null)
				{
					this.calendarSettings.setCalendarId(calendar.getId());
				}
				this.updateContinueButton();
			}
			else
			{
				this.releaseLock();
				this.navigateBack();
			}
		}
		else if (clickedView == this.deleteButton)
		{
			this.confirmDelete();
		}
		else if (clickedView == this.createButton)
		{
			this.releaseLock();
			// Request code 1 is matched in the result handler below. A successful create or edit
			// triggers a reload that selects the returned id.
			this.getStartActivity().startFragment(CreateCalendarFragment.class, new Bundle(), 1, true);
		}
		else if (clickedView == this.editButton)
		{
			this.releaseLock();
			this.getStartActivity()
				.startFragment(CreateCalendarFragment.class,
									  CreateCalendarFragment.createArgumentsForCalendar(this.calendarView.getCalendar()),
									  1,
									  true);
		}
	}

	/**
	 * Returns a new argument bundle which can be used to start this fragment.
	 *
	 * @param isRoot     If this is true, the chosen calendar is set as the active one.
	 * @param currentCal The calendar which is currently selected.
	 * @return A bundle containing the fragments' arguments.
	 */
	public static Bundle newArguments(final boolean isRoot, final AndroidCalendar currentCal)
	{
		Bundle args = new Bundle();
		// The "root" key is read back when the view is created.
		args.putBoolean("root", isRoot);
		args.putAll(BaseCalendarFragment.createArgumentsForCalendar(currentCal));
		return args;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
																final ViewGroup container,
																final Bundle savedInstanceState)
	{
		return inflater.inflate(tk.beldavio.icalimportexport.R.layout.fragment_choose_calendar, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		this.rootMode = this.getArguments().getBoolean("root");

		this.calendarView = (CalendarView) view.findViewById(tk.beldavio.icalimportexport.R.id.fragment_choose_calendar_calendar_view);
		this.createButton = view.findViewById(tk.beldavio.icalimportexport.R.id.fragment_choose_calendar_create);

		this.editContainer = view.findViewById(tk.beldavio.icalimportexport.R.id.fragment_choose_calendar_edit_container);
		this.editButton = view.findViewById(tk.beldavio.icalimportexport.R.id.fragment_choose_calendar_edit);

		this.deleteContainer = view.findViewById(tk.beldavio.icalimportexport.R.id.fragment_choose_calendar_delete_container);
		this.deleteButton = view.findViewById(tk.beldavio.icalimportexport.R.id.fragment_choose_calendar_delete);

		this.continueButton = (Button) view.findViewById(tk.beldavio.icalimportexport.R.id.activity_choose_calendar_continue);

		this.continueButton.setOnClickListener(this);
		this.deleteButton.setOnClickListener(this);
		this.createButton.setOnClickListener(this);
		this.editButton.setOnClickListener(this);

		AndroidCalendar currentCalendar;
		// A fresh start shows the current top calendar. A restore uses the saved selection
		// instead.
		if (savedInstanceState == null)
		{
			currentCalendar = this.getTopCalendar();
		}
		else
		{
			currentCalendar = (savedInstanceState.containsKey("currentCalendar")) ? (AndroidCalendar) savedInstanceState
					.getSerializable("currentCalendar") : null;
		}

		this.calendarView.setPreventEdit(true);
		this.calendarView.setCanAcceptNull(true);
		this.calendarView.setDisplayType(CalendarView.DISPLAY_TYPE.FULL);
		this.calendarView.setOnCalendarChangedListener(this);
		this.calendarView.setCalendar(currentCalendar);

		if (currentCalendar == null)
		{
			this.hideEditButtons();
		}
		else
		{
			this.showEditButtons();
		}

		// A loading view that is loading is hidden while this fragment is shown. lockPending makes
		// releaseLock show it again on leaving.
		if (this.getStartActivity().getLoadingView().isLoading())
		{
			this.lockPending = true;
			this.getStartActivity().getLoadingView().hide();
		}

		this.continueButton.setText(this.rootMode ? R.string.fragment_choose_calendar_set_active
				: R.string.fragment_choose_calendar_use);
	}

	/**
	 * Updates the view depending on whether the selected calendar is still among the loaded calendars.
	 */
	@Override
	public void onCalendarsLoaded(final List<AndroidCalendar> calendars)
	{
		final AndroidCalendar currentCalendar = this.calendarView.getCalendar();

		// The selected calendar may have been removed since it was chosen. The buttons are only
		// shown while its id is still in the loaded list.
		if (currentCalendar != null &&
				CalendarTools.findCalendarInList(currentCalendar.getId(), calendars) != null)
		{
			this.showEditButtons();
		}
		else
		{
			this.hideEditButtons();
		}
	}

	/**
	 * Updates the buttons when another calendar is selected.
	 */
	@Override
	public void onCalendarSelected(final AndroidCalendar data)
	{
		this.showEditButtons();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{

		// The result intent carries the calendar id under "id", read by CalendarListLoadListener
		// after the reload.
		if (requestCode == 1)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				this.getController().requestCalendars(new CalendarListLoadListener(this, data));
			}
		}
		else if (requestCode == 123)
		{
			this.returnResult((Intent) null);
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	@Override
	public void onCalendarCleared()
	{

	}

}
