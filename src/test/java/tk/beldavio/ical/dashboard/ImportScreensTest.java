/*
 * Walks the import screens from the source input to the import settings, the event list, event
 * selection and removal. Each test starts the activity with one calendar name and reaches the
 * settings through openImportSettings, which feeds an ics source built from the given summaries.
 * The import, removal or selection runs as a started service that the test runs itself before
 * reading the calendar's event titles. One test marks the calendar read-only first to reach the
 * confirmation dialog.
 */
package tk.beldavio.ical.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import tk.beldavio.ical.EventDisplayActivity;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.fragments.view.EventDisplayFragment;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.InsertProcessor;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.testing.Screens;
import tk.beldavio.ical.testing.StartExample;
import tk.beldavio.ical.tools.lifecycle.CalendarManager;
import tk.beldavio.ical.tools.provider.BaseProvider;
import tk.beldavio.ical.views.io.InternetFavoriteView;
import tk.beldavio.icalimportexport.R;

/**
 * The import screens, from the source to the import settings, the list of the file's
 * events, the choice of events before the import and the removal of an earlier import.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportScreensTest {

    /**
     * Goes from the dashboard to the input screen, sets the ics source on the internet input view,
     * confirms, and returns the settings fragment once it is shown.
     */
    private static InsertFragment openImportSettings(StartActivity activity, String... summaries) throws Exception {
        Screens.tap(activity, R.id.fragment_dashboard_import);
        Screens.waitFor(activity, InputFragment.class);
        ((InternetFavoriteView) activity.findViewById(R.id.fragment_input_group_internet))
            .setBasicInputAdapter(Screens.icsFile("events", summaries));
        Screens.tap(activity, R.id.fragment_input_ok);
        return Screens.waitFor(activity, InsertFragment.class);
    }

    @After
    public void close() {
        Screens.close();
    }

    @Test
    public void theImportScreensLeadToTheFilesEventsAndBack() throws Exception {
        StartActivity activity = Screens.start("Home");
        InsertFragment insert = openImportSettings(activity, "Dentist", "Concert");
        // The insert widget being shown means the settings screen opened with the source loaded.
        assertTrue(insert.getView().findViewById(R.id.fragment_insert_insert_widget).isShown());

        Screens.tap(activity, R.id.fragment_insert_viewinsert);
        // Viewing the file's events starts a separate activity rather than a fragment, so the test
        // takes the started intent and builds that activity itself.
        Intent shown = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(EventDisplayActivity.class.getName(), shown.getComponent().getClassName());
        // setup carries the activity through create, start and resume, and settle lets pending
        // work finish so the list holds the rows.
        ActivityController<EventDisplayActivity> list = Robolectric.buildActivity(EventDisplayActivity.class, shown).setup();
        Screens.settle();
        String texts = StartExample.visibleTexts(list.get().findViewById(R.id.fragment_event_display_list)).toString();
        assertTrue(texts, texts.contains("Dentist") && texts.contains("Concert"));
        // Closing the list activity and finding the calendar empty shows that viewing the events
        // imported nothing.
        list.pause().stop().destroy();
        assertTrue(Screens.eventTitles(activity).isEmpty());

        // Back goes from the settings screen to the input screen, and back again goes from the
        // input screen to the dashboard.
        Screens.back(activity);
        Screens.waitFor(activity, InputFragment.class);
        Screens.back(activity);
        Screens.waitFor(activity, DashboardFragment.class);
    }

    @Test
    public void onlyTheEventsChosenBeforeTheImportAreImported() throws Exception {
        StartActivity activity = Screens.start("Home");
        openImportSettings(activity, "Dentist", "Concert");
        ((CheckBox) activity.findViewById(R.id.fragment_insert_filter)).setChecked(true);
        Screens.tap(activity, R.id.fragment_insert_startinserting);

        Screens.waitFor(activity, EventDisplayFragment.class);
        // After deselecting everything, only the row at index 1 is ticked, and the expected result
        // shows that this row is Concert.
        Screens.tap(activity, R.id.fragment_event_display_deselectall);
        ListView list = (ListView) activity.findViewById(R.id.fragment_event_display_list);
        // A null convertView makes the adapter build a fresh row view for position 1.
        View row = list.getAdapter().getView(1, null, list);
        ((CheckBox) row.findViewById(R.id.list_item_vevent_checkbox)).setChecked(true);
        Screens.tap(activity, R.id.fragment_event_display_continue);

        // Continue returns to the settings screen, and the import then runs as the started
        // service.
        Screens.waitFor(activity, InsertFragment.class);
        Screens.runStartedService(activity);
        assertEquals("[Concert]", Screens.eventTitles(activity).toString());
    }

    @Test
    public void removeDeletesTheFilesEventsFromTheCalendar() throws Exception {
        StartActivity activity = Screens.start("Home");
        // The same two events are imported directly first so that the removal has something to
        // delete.
        new InsertProcessor(activity, BaseProvider.forResolver(activity.getContentResolver()), new CountingProcessListener())
            .importFromAdapter(activity.getBaseCalendar(), Screens.icsFile("events", "Dentist", "Concert"), null,
                new ImportConfiguration(256));
        openImportSettings(activity, "Dentist", "Concert");
        // Removal asks for confirmation, and the positive button accepts it.
        Screens.tap(activity, R.id.fragment_insert_startremoving);
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        Screens.runStartedService(activity);
        assertEquals("[]", Screens.eventTitles(activity).toString());
    }

    @Test
    public void aReadOnlyCalendarIsConfirmedAndThenImportedInto() throws Exception {
        StartActivity activity = Screens.start("Shared");
        ContentValues readOnly = new ContentValues();
        // The update passes no selection, so it applies to every calendar row, here only Shared.
        readOnly.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_READ);
        activity.getContentResolver().update(CalendarContract.Calendars.CONTENT_URI, readOnly, null, null);
        // The notification makes the app reload its calendars, and settle lets that reload finish
        // before the import starts.
        CalendarManager.notifyCalendarChanged(activity);
        Screens.settle();

        openImportSettings(activity, "Dentist");
        Screens.tap(activity, R.id.fragment_insert_startinserting);
        // Inserting into a read-only calendar first shows a dialog that names the calendar.
        assertTrue(StartExample.visibleTexts(Screens.dialog().getWindow().getDecorView()).toString().contains("Shared"));
        Screens.press(DialogInterface.BUTTON_POSITIVE);

        // No activity is started after confirming; the import proceeds on the same screen through
        // the service.
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
        Screens.runStartedService(activity);
        assertEquals("[Dentist]", Screens.eventTitles(activity).toString());
    }
}
