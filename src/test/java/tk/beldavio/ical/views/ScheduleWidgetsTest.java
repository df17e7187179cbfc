/*
 * Drives the interval and network-type widgets from the CalDAV settings layout inside a bare
 * AppCompatActivity. The interval test sets days by checkbox and times through the
 * TimePickerDialog that each time label opens. It then checks the Interval the widget builds and
 * the cases in which confirmInterval refuses or first asks. The network test fakes a connected
 * WLAN on the WifiManager shadow, pins it through the scan dialog and reads back the type and the
 * pinned networks.
 */
package tk.beldavio.ical.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.TimePickerDialog;
import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import tk.beldavio.ical.model.Interval;
import tk.beldavio.ical.model.WlanItem;
import tk.beldavio.ical.testing.Host;
import tk.beldavio.ical.views.network.NetworkTypeWidget;
import tk.beldavio.icalimportexport.R;

/**
 * The schedule widgets as the CalDAV settings screen inflates them (layout fragment_caldavsettings,
 * app theme).
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleWidgetsTest {
    /**
     * Each test gets a new activity with the settings layout inflated, so widget state does not
     * carry over.
     */
    private AppCompatActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setContentView(R.layout.fragment_caldavsettings);
    }

    @Test
    public void intervalWidgetGivesTheEnteredInterval() {
        IntervalWidget widget = (IntervalWidget) activity.findViewById(R.id.fragment_caldavcreate_interval);
        // The box order matches the order of interval.getDays(), so index i refers to the same day
        // in both.
        CheckBox[] days = dayBoxes(widget);
        days[0].setChecked(false); // Sunday
        days[6].setChecked(false); // Saturday
        pickTime(widget, R.id.view_interval_from, 7, 30);
        pickTime(widget, R.id.view_interval_to, 19, 5);
        ((EditText) widget.findViewById(R.id.view_periodic_reminder_time)).setText("2");
        ((Spinner) widget.findViewById(R.id.view_periodic_reminder_timeunit)).setSelection(2); // hours

        Interval interval = widget.getInterval();
        assertArrayEquals(new boolean[] {false, true, true, true, true, true, false}, interval.getDays());
        assertEquals(7, interval.getFromHour());
        assertEquals(30, interval.getFromMinute());
        assertEquals(19, interval.getToHour());
        assertEquals(5, interval.getToMinute());
        // A value of 2 in hours gives 2 × 3,600,000 = 7,200,000 ms.
        assertEquals(2 * 3600000L, interval.getInterval());

        final int[] confirmed = {0};
        // A valid interval calls the listener immediately, exactly once.
        widget.confirmInterval((dialog, which) -> confirmed[0]++);
        assertEquals(1, confirmed[0]);

        // A span crossing midnight is refused with a toast; a period below the minimum with an error.
        pickTime(widget, R.id.view_interval_from, 22, 0);
        // A start of 22:00 lies after the end of 19:05, so the widget shows the invalid toast. The
        // confirm that follows does not call the listener, which leaves the count at 1.
        assertEquals(activity.getString(R.string.view_interval_invalid), ShadowToast.getTextOfLatestToast());
        widget.confirmInterval((dialog, which) -> confirmed[0]++);
        pickTime(widget, R.id.view_interval_from, 7, 30);
        Interval shortPeriod = new Interval();
        shortPeriod.setInterval(5 * 60000L);
        shortPeriod.setDay(true, 1);
        // The period is 5 min against a minimum of 15 min, so confirming is refused and an error
        // is set on the period field instead of calling the listener.
        widget.setInterval(shortPeriod, 15 * 60000L);
        widget.confirmInterval((dialog, which) -> confirmed[0]++);
        assertEquals(1, confirmed[0]);
        assertTrue(((EditText) widget.findViewById(R.id.view_periodic_reminder_time)).getError() != null);

        // With no day checked the user is asked first.
        for (CheckBox day : days) {
            day.setChecked(false);
        }
        // Unchecking every day also disables the time labels.
        assertFalse(widget.findViewById(R.id.view_interval_from).isEnabled());
        // With no day set, confirm opens a question dialog, and its positive button calls the
        // listener, bringing the count to 2.
        widget.confirmInterval((dialog, which) -> confirmed[0]++);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, confirmed[0]);
    }

    @Test
    public void networkTypeWidgetGivesTheChosenTypeAndPinnedWlan() {
        // Permissions and the connection info are set before the widget is used, so the scan
        // dialog can list the fake network.
        Host.grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        WifiInfo info = ShadowWifiInfo.newInstance();
        Shadows.shadowOf(info).setSSID("Office");
        Shadows.shadowOf(info).setBSSID("00:11:22:33:44:55");
        Shadows.shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        Shadows.shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

        NetworkTypeWidget widget = (NetworkTypeWidget) activity.findViewById(R.id.fragment_caldavcreate_network);
        assertEquals(NetworkTypeWidget.NETWORK_TYPE.ALL, widget.getNetworkType());
        ((Spinner) widget.findViewById(R.id.view_networktype_type)).setSelection(1);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ViewGroup rows = (ViewGroup) widget.findViewById(R.id.view_networktype_filtercontainer);
        assertEquals(View.VISIBLE, rows.getVisibility());

        // The add row lists the connected WLAN; choosing it pins it.
        rows.getChildAt(0).findViewById(R.id.list_item_wlan_button).performClick();
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_wlan_scan_listview);
        Shadows.shadowOf(list).performItemClick(0);
        // Choosing the scanned network adds a second row after the add row.
        assertEquals(2, rows.getChildCount());
        rows.getChildAt(1).findViewById(R.id.list_item_wlan_check_name_only).performClick();

        assertEquals(NetworkTypeWidget.NETWORK_TYPE.WLAN, widget.getNetworkType());
        // The pinned list holds one WlanItem with the SSID and BSSID set above.
        assertEquals(Arrays.asList(new WlanItem("Office", "00:11:22:33:44:55")), widget.getPinnedNetworks());
        assertTrue(widget.getPinnedNetworks().get(0).isNameOnly());
        widget.setVisibility(View.GONE);
        // A hidden widget reports NONE whatever type the spinner holds.
        assertEquals(NetworkTypeWidget.NETWORK_TYPE.NONE, widget.getNetworkType());
    }

    /**
     * Each child of the days row is a container whose first child is the checkbox.
     */
    private static CheckBox[] dayBoxes(IntervalWidget widget) {
        ViewGroup row = (ViewGroup) widget.findViewById(R.id.view_intervall_days);
        CheckBox[] boxes = new CheckBox[row.getChildCount()];
        for (int i = 0; i < boxes.length; i++) {
            boxes[i] = (CheckBox) ((ViewGroup) row.getChildAt(i)).getChildAt(0);
        }
        return boxes;
    }

    /**
     * Clicks a time label, sets the picker and confirms it. Idling runs the widget's callback,
     * including any refusal toast.
     */
    private static void pickTime(IntervalWidget widget, int labelId, int hour, int minute) {
        widget.findViewById(labelId).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
