/*
 * Tests the calendar chooser, the calendar bar and the import and export source and target forms,
 * all driven from StartActivity under Robolectric. setUp fills the calendar provider with three
 * calendars and starts the activity. openScreen then opens a chooser dialog from a navigation menu
 * item, and choose picks a calendar, which brings up the screen's InternetFavoriteView. Each form
 * test fills fields, switches the type spinner through selectType, and reads the resulting
 * CredentialInputAdapter with getBasicInputAdapter. Background work is settled by idle, which
 * advances the main looper and also waits in real time.
 */
package tk.beldavio.ical.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import tk.beldavio.android.deprecatedutils.views.SectionListView;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter.TYPE;
import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.testing.Host;
import tk.beldavio.ical.views.io.InternetFavoriteView;
import tk.beldavio.icalimportexport.R;

/**
 * The calendar bar, its chooser (a SectionListView with CalendarListAdapter) and the source and
 * target form of the import and export screens, reached from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class InputViewsTest {
    /**
     * Built fresh by setUp for each test, so calendars, permissions and the disclaimer state are
     * already in place when it starts.
     */
    private StartActivity activity;

    @Before
    public void setUp() {
        // Calendars must be inserted before the activity is built, because the chooser lists
        // whatever the provider holds at that time.
        Host.setUpCalendar();
        Host.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Work and Home share one LOCAL account, which tests grouping; Team sits alone under the
        // app's own account type with three events, which tests the entry count.
        addCalendar("Work", "me@example.org", "LOCAL", 0);
        addCalendar("Home", "me@example.org", "LOCAL", 0);
        addCalendar("Team", "team", "tk.beldavio.icalimportexport.free", 3);
        // Acceptance is stored before the activity is built, so it is already set when
        // StartActivity starts.
        PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).acceptDisclaimer();
        activity = Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        idle();
    }

    @Test
    public void chooserGroupsCalendarsByAccountAndCalendarViewShowsTheChoice() {
        ListView list = openScreen(R.id.list_item_navigation_import);
        assertTrue(list instanceof SectionListView);
        String[] rows = new String[list.getAdapter().getCount()];
        for (int i = 0; i < rows.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            View header = row.findViewById(R.id.list_item_calendar_header);
            // A visible header marks the first row of an account group and adds its type and name
            // before " > "; later rows in the same group show only "> ".
            rows[i] = (header.getVisibility() == View.VISIBLE ? text(header, R.id.list_item_calendar_header_accounttype) + " "
                    + text(header, R.id.list_item_calendar_header_accountname) + " > " : "> ")
                    + text(row, R.id.list_item_calendar_displayname);
        }
        // Home comes before Work inside the shared account, so only Home carries the header and
        // Work yields "> Work". LOCAL shows as "Local" and the app's account type as "CalDAV".
        assertEquals("[Account type: Local me@example.org > Home, > Work, Account type: CalDAV team > Team]",
                java.util.Arrays.toString(rows));

        // Position 2 is Team, the only calendar with events, so the footer can show "3 entries".
        choose(list, 2);
        CalendarView calendarView = activity.getCalendarView();
        assertEquals(View.VISIBLE, calendarView.getVisibility());
        assertTrue(text(calendarView, R.id.view_active_calendar_footer_message).contains("Team"));
        assertTrue(text(calendarView, R.id.view_active_calendar_footer_edit).startsWith("CalDAV, 3 entries"));
    }

    @Test
    public void importFormBuildsFileAndWebSourcesAndRefusesAnEmptyUrl() {
        // Position 0 is Home, the first row of the sorted list.
        choose(openScreen(R.id.list_item_navigation_import), 0);
        InternetFavoriteView view = (InternetFavoriteView) activity.findViewById(R.id.fragment_input_group_internet);
        // The file-rolling row stays hidden on the import form.
        assertEquals(View.GONE, view.findViewById(R.id.view_favorite_internet_filerolling).getVisibility());

        ((EditText) view.findViewById(R.id.view_input_internet_url_sd)).setText("/sdcard/Download/cal.ics");
        assertAdapter(view.getBasicInputAdapter(), TYPE.FILE, "file://sdcard/Download/cal.ics", "");

        selectType(view, TYPE.WEB);
        EditText url = (EditText) view.findViewById(R.id.view_input_internet_url);
        url.setText("http://example.org/cal/team.ics");
        assertEquals("example.org/cal/team.ics", url.getText().toString());
        ((CheckBox) view.findViewById(R.id.view_input_internet_requires_authentication)).setChecked(true);
        // Ticking authentication reveals the username and password fields that feed the adapter.
        assertEquals(View.VISIBLE, view.findViewById(R.id.view_input_internet_credentials).getVisibility());
        ((EditText) view.findViewById(R.id.view_input_internet_username)).setText("anna");
        ((EditText) view.findViewById(R.id.view_input_internet_pwd)).setText("secret");
        CredentialInputAdapter web = view.getBasicInputAdapter();
        assertAdapter(web, TYPE.WEB, "http://example.org/cal/team.ics", "anna");
        assertEquals("secret", web.getPassword());

        // An empty URL yields no adapter at all and puts an error on the URL field.
        url.setText("");
        assertNull(view.getBasicInputAdapter());
        assertNotNull(url.getError());
    }

    @Test
    public void exportFormBuildsFtpsAndWebDavTargets() {
        // The export form lives in a different fragment view but uses the same URL and type
        // widgets.
        choose(openScreen(R.id.list_item_navigation_export), 0);
        InternetFavoriteView view = (InternetFavoriteView) activity.findViewById(R.id.fragment_export_input_view);
        EditText url = (EditText) view.findViewById(R.id.view_input_internet_url);
        EditText fileName = (EditText) view.findViewById(R.id.view_internet_favorite_filename);

        selectType(view, TYPE.FTP);
        ((Spinner) view.findViewById(R.id.view_favorite_internet_protocol_spinner)).setSelection(1);
        url.setText("ftp.example.org/backup");
        fileName.setText("team");
        assertAdapter(view.getBasicInputAdapter(), TYPE.FTP, "ftps://ftp.example.org/backup/team.ics", "");

        // For WebDAV, protocol index 0 gives https. A name that already ends in ".ics" gets no
        // second extension, so "team.ics" appears once.
        selectType(view, TYPE.WEBDAV);
        ((Spinner) view.findViewById(R.id.view_favorite_internet_protocol_spinner)).setSelection(0);
        url.setText("dav.example.org/remote.php/dav");
        fileName.setText("team.ics");
        assertAdapter(view.getBasicInputAdapter(), TYPE.WEBDAV, "https://dav.example.org/remote.php/dav/team.ics", "");
    }

    @Test
    public void savedFavoriteIsOfferedAgainAndCanBeRemoved() {
        choose(openScreen(R.id.list_item_navigation_import), 0);
        InternetFavoriteView view = (InternetFavoriteView) activity.findViewById(R.id.fragment_input_group_internet);
        selectType(view, TYPE.WEBDAV);
        ((EditText) view.findViewById(R.id.view_input_internet_url)).setText("https://dav.example.org/team.ics");

        // Adding a favourite opens a name dialog; the favourite is stored only when the positive
        // button is pressed.
        view.findViewById(R.id.view_favorite_internet_add_to_favorites).performClick();
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.dialog_input_edittext)).setText("Team server");
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // With one favourite saved, it is the first entry in the stored list.
        CredentialInputAdapter saved = PreferenceStore.getInstance(activity).getInputAdapters().get(0);
        assertAdapter(saved, TYPE.WEBDAV, "https://dav.example.org/team.ics", "");
        assertEquals("Team server", saved.getProfileName());

        // On another type the favourites menu offers the saved entry, which fills the form again.
        selectType(view, TYPE.FILE);
        // The favourites menu item exists only while a favourite is stored; it disappears again
        // once the list is empty.
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.menu_favorites_favorites));
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_favorites_favorites);
        // The favourites list in the dialog is located by class rather than by id.
        ListView favorites = findListView(ShadowDialog.getLatestDialog());
        View row = favorites.getAdapter().getView(0, null, favorites);
        assertTrue(text(row, R.id.list_item_favorites_profilename).contains("Team server"));
        row.performClick();
        idle();
        // Picking a favourite switches the spinner back to the favourite's type as well as
        // refilling the URL.
        assertEquals(TYPE.WEBDAV, view.getType());
        assertAdapter(view.getBasicInputAdapter(), TYPE.WEBDAV, "https://dav.example.org/team.ics", "");

        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_favorites_favorites);
        favorites = findListView(ShadowDialog.getLatestDialog());
        // The remove button on a row only asks for confirmation; the entry is deleted after the
        // positive button is pressed.
        favorites.getAdapter().getView(0, null, favorites).findViewById(R.id.list_item_favorites_remove).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(PreferenceStore.getInstance(activity).getInputAdapters().isEmpty());
        assertNull(toolbar.getMenu().findItem(R.id.menu_favorites_favorites));
    }

    /**
     * handleMenuItem opens the calendar chooser dialog for the given screen, and the method
     * returns that dialog's list.
     */
    private ListView openScreen(int menuId) {
        activity.handleMenuItem(menuId);
        idle();
        return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_calendars_listview);
    }

    /**
     * Clicks go through the list shadow so the list's item listener runs, then idle lets the
     * chosen screen build.
     */
    private void choose(ListView list, int position) {
        Shadows.shadowOf(list).performItemClick(position);
        idle();
    }

    /**
     * Selects the spinner entry that is the given enum constant. If no entry matches, nothing is
     * selected and the final assertion fails.
     */
    private static void selectType(InternetFavoriteView view, TYPE type) {
        Spinner types = (Spinner) view.findViewById(R.id.view_favorite_internet_protocol_group);
        for (int i = 0; i < types.getCount(); i++) {
            if (types.getItemAtPosition(i) == type) {
                types.setSelection(i);
            }
        }
        idle();
        assertEquals(type, view.getType());
    }

    /**
     * The null check comes first, so a missing adapter fails with an assertion rather than a
     * NullPointerException.
     */
    private static void assertAdapter(CredentialInputAdapter adapter, TYPE type, String url, String user) {
        assertNotNull(adapter);
        assertEquals(type, adapter.getType());
        assertEquals(url, adapter.getUrl().toString());
        assertEquals(user, adapter.getUsername());
    }

    private static ListView findListView(Dialog dialog) {
        return (ListView) findByClass(dialog.getWindow().getDecorView(), ListView.class);
    }

    /**
     * Searches depth first in pre-order and returns the first view of the class, which can be the
     * starting view itself; it returns null if none is found.
     */
    private static View findByClass(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = findByClass(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Inserts a calendar with the same display name and internal name. It then adds the given
     * number of events, starting one hour apart and each lasting 30 minutes (the end minus the
     * start is 1,800,000 ms).
     */
    private static void addCalendar(String name, String account, String type, int events) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.NAME, name);
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, account);
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, type);
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, account);
        values.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xff3366cc);
        Uri calendar = RuntimeEnvironment.getApplication().getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, values);
        for (int i = 0; i < events; i++) {
            ContentValues event = new ContentValues();
            event.put(CalendarContract.Events.CALENDAR_ID, ContentUris.parseId(calendar));
            event.put(CalendarContract.Events.TITLE, "Meeting " + i);
            event.put(CalendarContract.Events.DTSTART, 1700000000000L + i * 3600000L);
            event.put(CalendarContract.Events.DTEND, 1700001800000L + i * 3600000L);
            event.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
            RuntimeEnvironment.getApplication().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
        }
    }

    /**
     * Runs 20 rounds, each advancing the main looper by 300 ms and sleeping 30 ms. That gives 6 s
     * of looper time and at least 600 ms of real time, so work posted back from other threads gets
     * run.
     */
    private static void idle() {
        for (int i = 0; i < 20; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
