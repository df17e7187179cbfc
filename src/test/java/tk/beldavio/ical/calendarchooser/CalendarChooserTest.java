/*
 * Walks the calendar chooser from the dashboard. Creating a calendar first fails with errors on
 * owner and name, then succeeds with a colour picked on the hue bar of the colour picker dialog.
 * The new calendar is renamed through the same create screen and finally deleted. After each step
 * the calendars are read back through CalendarTools, so the stored names and colour are checked,
 * not only the screen. Screens.close runs after each test.
 */
package tk.beldavio.ical.calendarchooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.testing.Screens;
import tk.beldavio.ical.tools.CalendarTools;
import tk.beldavio.icalimportexport.R;

/**
 * The calendar chooser creates a calendar with the colour picked in its colour picker, edits
 * and deletes it.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarChooserTest {

    @After
    public void close() {
        Screens.close();
    }

    /**
     * Display names in the order loadAllCalendars returns them; the assertions compare the list's
     * toString, so that order matters.
     */
    private static List<String> calendarNames(StartActivity activity) {
        List<String> names = new ArrayList<>();
        for (AndroidCalendar calendar : CalendarTools.loadAllCalendars(activity)) {
            names.add(calendar.getDisplayName());
        }
        return names;
    }

    private static void type(StartActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void aCalendarIsCreatedWithThePickedColourEditedAndDeleted() {
        StartActivity activity = Screens.start("Home");
        Screens.tap(activity, R.id.fragment_dashboard_edit_calendar);
        ChooseCalendarFragment chooser = Screens.waitFor(activity, ChooseCalendarFragment.class);
        Screens.tap(activity, R.id.fragment_choose_calendar_create);
        Screens.waitFor(activity, CreateCalendarFragment.class);

        // Without owner and name nothing is created.
        Screens.tap(activity, R.id.fragment_create_calendar_button_create);
        // Both fields carry an error and the create screen stays, so nothing was created.
        assertNotNull(((EditText) activity.findViewById(R.id.fragment_create_calendar_owner)).getError());
        assertNotNull(((EditText) activity.findViewById(R.id.fragment_create_calendar_displayname)).getError());
        Screens.waitFor(activity, CreateCalendarFragment.class);

        type(activity, R.id.fragment_create_calendar_owner, "me");
        type(activity, R.id.fragment_create_calendar_displayname, "Travel");
        Screens.tap(activity, R.id.fragment_create_calendar_colorindicator);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        View hue = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewHue);
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at x 1 and half the hue bar's height; the test expects this point
        // to pick cyan.
        hue.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, hue.getHeight() / 2f, 0));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle();
        Screens.tap(activity, R.id.fragment_create_calendar_button_create);

        Screens.waitFor(activity, ChooseCalendarFragment.class);
        // The chooser's calendar view is expected to show the calendar just created.
        AndroidCalendar created = chooser.calendarView.getCalendar();
        assertEquals("Travel", created.getDisplayName());
        // ORing with 0xFF000000 forces full alpha, so a stored colour without alpha bits still
        // compares equal: 0x0000FFFF, for example, becomes 0xFF00FFFF, which is Color.CYAN.
        assertEquals(Color.CYAN, CalendarTools.loadCalendarById(activity, created.getId()).getColor() | 0xFF000000);

        // Edit reopens the create screen filled with the calendar's name; saving the new name must
        // update that calendar rather than add a second one, as the two-name list shows.
        Screens.tap(activity, R.id.fragment_choose_calendar_edit);
        Screens.waitFor(activity, CreateCalendarFragment.class);
        assertEquals("Travel", ((EditText) activity.findViewById(R.id.fragment_create_calendar_displayname)).getText().toString());
        type(activity, R.id.fragment_create_calendar_displayname, "Trips");
        Screens.tap(activity, R.id.fragment_create_calendar_button_create);
        Screens.waitFor(activity, ChooseCalendarFragment.class);
        assertEquals("[Home, Trips]", calendarNames(activity).toString());

        Screens.tap(activity, R.id.fragment_choose_calendar_delete);
        // Deleting asks twice, and both questions are answered with the positive button.
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[Home]", calendarNames(activity).toString());
        // With the calendar deleted, the create button must still be on screen.
        assertTrue(activity.findViewById(R.id.fragment_choose_calendar_create).isShown());
    }
}
