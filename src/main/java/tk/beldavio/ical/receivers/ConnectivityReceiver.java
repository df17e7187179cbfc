/*
 * On a connectivity broadcast, checks whether an active network is connected and, if so, sends a
 * connectivity change to JobService with a WlanItem for the current Wi‑Fi, or null when no WLAN
 * details are available.
 */
package tk.beldavio.ical.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import tk.beldavio.ical.model.WlanItem;
import tk.beldavio.ical.services.jobservice.JobService;

public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {

        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // When no network is active or the active one is not connected, nothing is sent.
        if (networkInfo != null && networkInfo.isConnected()) {

            String bssid = null;
            String ssid = null;
            // Only Wi‑Fi connections supply SSID and BSSID; on other network types both stay null.
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiInfo wifiInfo =
                        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
                // Details are read only once the supplicant state is COMPLETED, meaning
                // association with the access point has finished.
                if (wifiInfo != null &&
                    wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                    bssid = wifiInfo.getBSSID();
                    ssid = wifiInfo.getSSID();
                }
            }

            WlanItem wlanItem;
            // Both values are needed to build a WlanItem; if either is missing, null is sent
            // instead.
            if (ssid != null && bssid != null) {
                wlanItem = new WlanItem(ssid, bssid);
            } else {
                wlanItem = null;
            }

            JobService.sendConnectivityChange("ConnectivityReceiver", context, wlanItem);
        }


    }
}
