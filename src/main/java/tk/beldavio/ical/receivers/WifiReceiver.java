/*
 * Handles a Wi‑Fi network-state broadcast: when the network info it carries shows a connection, it
 * sends a connectivity change to JobService with the current WLAN looked up through NetworkUtils,
 * or with null when the broadcast has no BSSID.
 */
package tk.beldavio.ical.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import tk.beldavio.ical.model.WlanItem;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.tools.network.NetworkUtils;

public class WifiReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (networkInfo != null && networkInfo.isConnected()) {
            // The extras cannot be null here, because the network info was just read from them.
            Bundle extras = intent.getExtras();
            // The BSSID extra alone decides whether the current WLAN is looked up.
            if (extras.containsKey(WifiManager.EXTRA_BSSID)) {
                JobService.sendConnectivityChange("WifiReceiver", context,
                                                  NetworkUtils.currentWlan(context, false));
            } else {
                JobService.sendConnectivityChange("WifiReceiver", context, (WlanItem) null);
            }

        }
    }
}
