/*
 * Uses one table of screens for two of its tests: each dashboard button is tapped and its screen
 * awaited, and each drawer item is selected the same way. The third test opens each toolbar menu
 * item and checks its dialog title, then the settings screen. assertShows checks a screen by
 * waiting for its fragment class and finding a known view shown inside that fragment's own view,
 * then dismisses any dialog. The dashboard test expects one back-stack entry per opened screen and
 * none after back, while drawer selections must leave the back stack empty.
 */
package tk.beldavio.ical.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.caldav.setup.CalDavOverviewFragment;
import tk.beldavio.ical.calendarchooser.ChooseCalendarFragment;
import tk.beldavio.ical.fragments.extras.ExtrasFragment;
import tk.beldavio.ical.fragments.extras.TransferFragment;
import tk.beldavio.ical.settings.EncryptionFragment;
import tk.beldavio.ical.settings.SettingsFragment;
import tk.beldavio.ical.testing.Screens;
import tk.beldavio.ical.testing.StartExample;
import tk.beldavio.icalimportexport.R;

/**
 * The dashboard and the drawer open each screen inside StartActivity, and back returns to the
 * dashboard; the toolbar menu opens its dialogs and the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardNavigationTest {

    /** Button or menu item, the screen it opens, and a view of that screen. */
    private static final Object[][] SCREENS = {
        {R.id.fragment_dashboard_import, R.id.list_item_navigation_import, InputFragment.class, R.id.fragment_input_group_internet},
        {R.id.fragment_dashboard_export, R.id.list_item_navigation_export, ExportFragment.class, R.id.fragment_export_input_view},
        {R.id.fragment_dashboard_transfer, R.id.list_item_navigation_transfer, TransferFragment.class, R.id.fragment_transfer_destination},
        {R.id.fragment_dashboard_edit_calendar, R.id.list_item_navigation_edit_calendars, ChooseCalendarFragment.class,
            R.id.fragment_choose_calendar_calendar_view},
        {R.id.fragment_dashboard_caldav, R.id.list_item_navigation_caldav, CalDavOverviewFragment.class, R.id.fragment_caldavoverview_connect},
        {R.id.fragment_dashboard_extras, R.id.list_item_navigation_extras, ExtrasFragment.class, R.id.fragment_extras_archive},
        {R.id.fragment_dashboard_planned_import, R.id.list_item_navigation_planned_import, tk.beldavio.ical.schedule.ImportFragment.class,
            R.id.fragment_schedule_overview_create},
        {R.id.fragment_dashboard_planned_export, R.id.list_item_navigation_planned_export, tk.beldavio.ical.schedule.ExportFragment.class,
            R.id.fragment_schedule_overview_create},
        {R.id.fragment_dashboard_planned_transfer, R.id.list_item_navigation_planned_transfer,
            tk.beldavio.ical.schedule.TransferFragment.class, R.id.fragment_schedule_overview_create},
        {R.id.fragment_dashboard_settings, R.id.list_item_navigation_settings, SettingsFragment.class, R.id.fragment_settings_network_read_timeout},
        {R.id.fragment_dashboard_security, 0, EncryptionFragment.class, R.id.fragment_encryption_activate_deactivate},
    };

    @SuppressWarnings("unchecked")
    private static void assertShows(StartActivity activity, Object[] screen) {
        // The unchecked cast is needed because the table holds classes as Object; the three
        // planned screens share one view id, so the fragment class is what tells them apart.
        Fragment shown = Screens.waitFor(activity, (Class<Fragment>) screen[2]);
        // The view is looked up inside the fragment's own view rather than the activity, so a view
        // with the same id elsewhere cannot satisfy the check.
        assertTrue(screen[2] + " shows its view", shown.getView().findViewById((Integer) screen[3]).isShown());
        // The licence check of some screens may answer with a dialog.
        Screens.dismissDialog();
    }

    @After
    public void close() {
        Screens.close();
    }

    @Test
    public void eachDashboardButtonOpensItsScreenAndBackReturns() {
        StartActivity activity = Screens.start("Home", "Work");
        for (Object[] screen : SCREENS) {
            Screens.tap(activity, (Integer) screen[0]);
            assertShows(activity, screen);
            // Each dashboard button adds exactly one back-stack entry, which back removes again
            // before the next row is tried.
            assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

            Screens.back(activity);
            Screens.waitFor(activity, DashboardFragment.class);
            assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
            // The import button being shown confirms that the dashboard is visible again, not
            // merely attached.
            assertTrue(activity.findViewById(R.id.fragment_dashboard_import).isShown());
        }
    }

    @Test
    public void eachDrawerItemOpensItsScreenAndIsChecked() {
        StartActivity activity = Screens.start("Home", "Work");
        NavigationView drawer = (NavigationView) activity.findViewById(R.id.nav_view);
        for (Object[] screen : SCREENS) {
            // A 0 in the drawer column means the screen has no drawer item; of all the rows, only
            // the security screen has it.
            if (screen[1].equals(0)) {
                continue;
            }
            int item = (Integer) screen[1];
            if (item == R.id.list_item_navigation_settings) {
                // Settings is an icon below the menu.
                activity.findViewById(item).performClick();
                Screens.settle();
            } else {
                // Other items are selected by calling the activity's navigation handler directly
                // with the item from the drawer's menu.
                activity.onNavigationItemSelected(drawer.getMenu().findItem(item));
            }
            assertShows(activity, screen);
            // The loop moves straight from one screen to the next without going back, and each
            // selection must leave the back stack empty.
            assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
            // Settings is checked through the icon's selected state, the other items through the
            // checked state of their menu item.
            assertTrue(item == R.id.list_item_navigation_settings ? activity.findViewById(item).isSelected()
                : drawer.getMenu().findItem(item).isChecked());
        }
    }

    @Test
    public void theToolbarMenuOpensItsDialogsAndTheSettings() {
        StartActivity activity = Screens.start("Home");
        // Each pair is a menu item id and the string resource of the title its dialog must show.
        int[][] dialogs = {{R.id.menu_help, R.string.dialog_about_title}, {R.id.menu_changelog, R.string.dialog_changelog_title},
            {R.id.menu_license, R.string.dialog_license_title}, {R.id.menu_donate, R.string.dialog_donate_title},
            {R.id.menu_support, R.string.dialog_support_title}};
        for (int[] item : dialogs) {
            // A RoboMenuItem carries only the id, which is all onOptionsItemSelected is given to
            // choose the action.
            activity.onOptionsItemSelected(new RoboMenuItem(item[0]));
            Screens.settle();
            String texts = StartExample.visibleTexts(Screens.dialog().getWindow().getDecorView()).toString();
            assertTrue(texts, texts.contains(activity.getString(item[1])));
            // Each dialog is dismissed before the next item, so the next check reads the new
            // item's dialog.
            Screens.dismissDialog();
        }
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        Screens.waitFor(activity, SettingsFragment.class);
    }
}
