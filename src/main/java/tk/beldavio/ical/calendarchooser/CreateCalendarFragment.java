package tk.beldavio.ical.calendarchooser;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import tk.beldavio.ical.dashboard.BaseCalendarFragment;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tools.ClickDebouncer;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.HtmlText;
import tk.beldavio.ical.views.HelpCheckBox;
import tk.beldavio.icalimportexport.R;

import yuku.ambilwarna.AmbilWarnaDialog;

public class CreateCalendarFragment extends BaseCalendarFragment implements View.OnClickListener, AmbilWarnaDialog.OnAmbilWarnaListener
{
	private static final Logger LOG = LoggerFactory.getLogger("tk.beldavio.ical.CreateCalendarActivity");

	/**
	 * Displays the color which will be assigned to the calendar.
	 */
	private AppCompatButton colorButton;

	/**
	 * Input field for the owner of the calendar.
	 */
	private EditText ownerInput;

	/**
	 * Input field for the display name of the calendar.
	 */
	private EditText displayNameInput;

	/**
	 * Input field for the internal name of the calendar.
	 */
	private EditText nameInput;

	/**
	 * Checkbox to tell if the calendar should be visible by default.
	 */
	private HelpCheckBox visibleCheckbox;

	/**
	 * Checkbox to tell if the calendar should be synced.
	 */
	private HelpCheckBox syncableCheckbox;

	/**
	 * Checkbox to decide if this calendar should keep its caldav properties.
	 */
	private HelpCheckBox keepCaldavCheckbox;

	/**
	 * Warning text shown when a new calendar is created.
	 */
	private TextView warningView;

	/**
	 * Button to fire the creation of the calendar.
	 */
	private View createButton;

	/**
	 * Stores the calendar that should be edited.
	 */
	private AndroidCalendar editedCalendar;

	/**
	 * Colorpicker dialog which is being shown.
	 */
	private AmbilWarnaDialog colorDialog;

	/**
	 * Selected color to be attached to the calendar.
	 */
	private int selectedColor = Color.BLUE;

	/**
	 * Display color to be displayed in the color button.
	 */
	private int displayColor = this.selectedColor;

	/**
	 * Edit mode on or off.
	 */
	private boolean editing = false;

	@Override
	protected String getTitle()
	{
		return this.getString(this.editing ? R.string.activity_create_calendar_update_button
				: R.string.activity_create_calendar_create_button);
	}

	@Override
	protected String getSubtitle()
	{
		return null;
	}

	/**
	 * Validates the user input.
	 *
	 * @return If the input is valid or not.
	 */
	private boolean validateInput()
	{
		boolean valid = true;
		// Both fields are checked without stopping at the first error, so every empty field shows
		// its error at once. The internal name may be empty.
		if (TextUtils.isEmpty(this.ownerInput.getText().toString()))
		{
			this.ownerInput
					.setError(this
									  .getString(R.string.activity_create_calendar_input_error_owner));
			valid = false;
		}

		if (TextUtils.isEmpty(this.displayNameInput.getText().toString()))
		{
			this.displayNameInput
					.setError(this.getString(R.string.activity_create_calendar_input_error_displayname));
			valid = false;
		}

		return valid;
	}

	/**
	 * Update the warning
	 */
	private void updateWarning()
	{
		if (!AndroidCalendar.needsCreationWarning)
		{
			this.warningView.setVisibility(View.GONE);
		}
		else
		{
			this.warningView
					.setText(HtmlText.fromHtml(
						this.getString(R.string.activity_create_calendar_warning)));
		}
	}

	/**
	 * Hide the warning.
	 */
	private void hideWarning()
	{
		this.warningView.setVisibility(View.GONE);
	}

	/**
	 * Final creation and save of the calendar being edited or created.
	 */
	final void saveCalendar()
	{
		// 0 means nothing was saved. The exception flag stops a second, generic error dialog after
		// the specific one is shown.
		long resultId = 0L;
		boolean exception = false;

		try
		{
			if (this.editing)
			{
				resultId = this.saveCalendarUpdate();
			}
			else
			{
				resultId = this.createCalendar();
			}
		}
		catch (final Exception e)
		{
			exception = true;
			LOG.error("Calendar could not be {}.",
					   this.editing ? "updated" : "created",
					   e);

			DialogFactory.showErrorDialog(this.getActivity(), e);
		}

		if (resultId != 0L)
		{
			// The "id" extra is what CalendarListLoadListener uses to select the saved calendar.
			final Intent resultIntent = new Intent();
			resultIntent.putExtra("id", resultId);
			this.setResultCode(Activity.RESULT_OK);

			this.returnResult(resultIntent);
		}
		else if (!exception)
		{
			DialogFactory.showErrorDialog(this.getActivity(),
										  new Exception(this
																.getString(R.string.activity_create_calendar_dialog_failed_message)));
		}
	}

	/**
	 * Save an edit to a calendar
	 *
	 * @return The id of the updated calendar, 0 if the update failed.
	 */
	private long saveCalendarUpdate()
	{
		return (this.buildCalendarFromForm().update(this.editedCalendar, this.getContext())) ? this.editedCalendar
				.getId() : 0L;
	}

	/**
	 * Update the color indicator, setting it to the display color and choosing a readable text color.
	 */
	private void updateColorIndicator()
	{
		this.colorButton.getBackground().setColorFilter(this.displayColor, PorterDuff.Mode.SRC_IN);

		// Weighted luminance picks readable text. Blue (0,0,255): 0.114*255 = 29.07, so white
		// text. Yellow (255,255,0): 76.245 + 149.685 = 225.93 > 186, so black text.
		final double brightness = (0.299 * Color.red(this.displayColor)) +
				(0.587 * Color.green(this.displayColor)) +
				(0.114 * Color.blue(this.displayColor));

		final int computedColor;
		if (brightness > 186)
		{
			computedColor = Color.BLACK;
		}
		else
		{
			computedColor = Color.WHITE;
		}

		this.colorButton.setTextColor(computedColor);
	}

	/**
	 * Closes the color picker dialog if it is shown.
	 */
	@Override
	public void onDestroyView()
	{
		if (this.colorDialog != null)
		{
			this.colorDialog.getDialog().dismiss();
			// Cleared so onConfigurationChanged does not rebuild a dialog that was already closed.
			this.colorDialog = null;
		}

		super.onDestroyView();
	}

	/**
	 * Returns a bundle that can be used as arguments for this fragment to set the calendar that should be
	 * edited
	 *
	 * @param calendar The calendar to be edited.
	 * @return The arguments.
	 */
	public static Bundle createArgumentsForCalendar(final AndroidCalendar calendar)
	{
		Bundle arguments = new Bundle();
		arguments.putSerializable("caltoedit", calendar);
		return arguments;
	}

	/**
	 * Creates a calendar builder filled with the values of the form.
	 */
	private AndroidCalendar.AndroidCalendarBuilder buildCalendarFromForm()
	{
		final AndroidCalendar.AndroidCalendarBuilder builder = new AndroidCalendar.AndroidCalendarBuilder();

		builder.setDisplayName(this.displayNameInput.getText().toString());
		builder.setName(this.nameInput.getText().toString());
		builder.setColor(this.selectedColor);
		builder.setOwner(this.ownerInput.getText().toString());
		builder.setVisible(this.visibleCheckbox.isChecked());
		builder.setSynced(this.syncableCheckbox.isChecked());

		// The checkbox is only visible for calendars of this app's own account type. For all
		// others the builder's default is left unset.
		if (this.keepCaldavCheckbox.getVisibility() == View.VISIBLE)
		{
			builder.setKeepCaldavProps(this.keepCaldavCheckbox.isChecked());
		}
		return builder;
	}

	/**
	 * Create the calendar in the android system and return the id of the calendar.
	 */
	private long createCalendar()
	{
		// The calendar id is the last path segment of the URI returned by create. A non-numeric or
		// missing segment throws NumberFormatException, which saveCalendar reports in a dialog.
		return Long.parseLong(this.buildCalendarFromForm().create(this.getContext()).getLastPathSegment());
	}

	/**
	 * If the calendar should be edited, this will load the calendar set in the arguments into the fields.
	 */
	private void loadCalendarFromArguments()
	{
		if (this.getArguments() != null && this.getArguments().containsKey("caltoedit"))
		{
			this.editedCalendar = (AndroidCalendar) this.getArguments().getSerializable("caltoedit");

			this.ownerInput.setText(this.editedCalendar.getOwnerAccount());
			this.displayNameInput.setText(this.editedCalendar.getDisplayName());
			this.nameInput.setText(this.editedCalendar.getName());
			// selectedColor is what gets saved. displayColor only tints the button.
			this.selectedColor = this.editedCalendar.getColor();
			this.displayColor = this.editedCalendar.getDisplayColor();
			this.editing = true;

			this.visibleCheckbox.setChecked(this.editedCalendar.isVisible());
			this.syncableCheckbox.setChecked(this.editedCalendar.isSynced());

			this.hideWarning();
		}
		else
		{
			this.editing = false;
			this.visibleCheckbox.setChecked(true);
			this.syncableCheckbox.setChecked(true);
			this.updateWarning();
		}

		// editedCalendar is null when creating, so keep-caldav is never offered for new calendars.
		if (this.editedCalendar != null && TextUtils.equals("tk.beldavio.icalimportexport.free", this.editedCalendar.getAccountType()))
		{
			this.keepCaldavCheckbox.setChecked(this.editedCalendar.isKeepCaldavProps());
			this.keepCaldavCheckbox.setVisibility(View.VISIBLE);
		}
		else
		{
			this.keepCaldavCheckbox.setChecked(false);
			this.keepCaldavCheckbox.setVisibility(View.GONE);
		}

		this.updateColorIndicator();
	}

	/**
	 * Recreates a shown color picker dialog with the selected color.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		if (this.colorDialog != null)
		{
			this.colorDialog.getDialog().dismiss();
			this.colorDialog = new AmbilWarnaDialog(this.getActivity(),
														 this.selectedColor,
														 this);
			this.colorDialog.show();
		}

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
																final ViewGroup container,
																final Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_create_calendar, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		this.ownerInput = (EditText) view.findViewById(R.id.fragment_create_calendar_owner);
		this.displayNameInput = (EditText) view.findViewById(R.id.fragment_create_calendar_displayname);
		this.nameInput = (EditText) view.findViewById(R.id.fragment_create_calendar_name);
		this.keepCaldavCheckbox = (HelpCheckBox) view.findViewById(R.id.fragment_create_calendar_keepcaldavprops_checkbox);
		this.visibleCheckbox = (HelpCheckBox) view.findViewById(R.id.fragment_create_calendar_isvisible_checkbox);
		this.syncableCheckbox = (HelpCheckBox) view.findViewById(R.id.fragment_create_calendar_synchable_checkbox);
		this.colorButton = (AppCompatButton) view.findViewById(R.id.fragment_create_calendar_colorindicator);
		this.warningView = (TextView)view.findViewById(R.id.fragment_create_calendar_warning);

		this.createButton = view.findViewById(R.id.fragment_create_calendar_button_create);
		this.createButton.setOnClickListener(this);
		this.colorButton.setOnClickListener(this);

		this.loadCalendarFromArguments();
	}

	@Override
	public void onClick(final View clickedView)
	{
		ClickDebouncer.disableTemporarily(clickedView);

		if (clickedView == this.createButton)
		{
			if (!this.validateInput())
			{
				return;
			}

			// Changes to a non-local calendar need explicit confirmation. SaveConfirmListener
			// calls saveCalendar only after the user agrees.
			if (this.editing && !this.editedCalendar.isLocal())
			{
				DialogFactory
						.createConfirmDialog(this.getContext(),
											 R.string.fragment_create_calendar_syncadaptermodify_title,
											 R.string.fragment_create_calendar_syncadaptermodify_message,
											 new SaveConfirmListener(this),
											 null);
				return;
			}

			this.saveCalendar();
		}
		else if (clickedView == this.colorButton)
		{
			this.colorDialog = new AmbilWarnaDialog(this.getActivity(),
														 this.selectedColor,
														 this);

			this.colorDialog.show();
		}
	}

	@Override
	public void onOk(final AmbilWarnaDialog dialog, final int color)
	{
		this.selectedColor = color;
		// The raw color is saved as picked. The button tint forces full alpha, for example
		// 0x80FF0000 becomes 0xFFFF0000.
		this.displayColor = Color.argb(0xFF, Color.red(color), Color.green(color), Color.blue(color));
		this.updateColorIndicator();
		this.colorDialog = null;
	}

	@Override
	public void onCancel(final AmbilWarnaDialog dialog)
	{
		this.colorDialog = null;
	}
}
