package tk.beldavio.ical.tools.network;

import android.support.v4.content.ContextCompat;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

import tk.beldavio.ical.exceptions.CoarseLocationException;
import tk.beldavio.ical.model.WlanItem;
import tk.beldavio.ical.views.network.NetworkTypeWidget.NETWORK_TYPE;

/**
 * This class provides utils concerning the network connection status or the network configuration.
 *
 */
public class NetworkUtils {

    /**
     * Status enumeration.
     */
    public enum STATUS {
        /**
         * Indicates that currently no suitable connection is available.
         */
        NO_CONNECTION,

        /**
         * Indicates a connection type which is not suitable.
         */
        INAPROPRIATE_CONNECTION,

        /**
         * Everything is fine.
         */
        OK;
    }

    /**
     * Gets the current WlanItem containing name (without quotes) and bssid, or null if wifi is not enabled.
     *
     * @param ctx Android Context
     * @return The current WlanItem or null, if wifi is disabled or wlan is not configured or no network available.
     */
    public static WlanItem currentWlan(final Context ctx, boolean wifiOnly) {
        // networkInfo stays null unless wifiOnly is set, and the overload only reads it in that
        // case.
        NetworkInfo networkInfo = null;
        if (wifiOnly) {
            ConnectivityManager connManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            networkInfo = connManager.getActiveNetworkInfo();

        }
        return currentWlan(ctx, wifiOnly, networkInfo);
    }

    public static boolean isConnectedNotRoaming(Context ctx) {
        ConnectivityManager connManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connManager.getActiveNetworkInfo();
        return activeInfo != null && activeInfo.isConnected() && !activeInfo.isRoaming();
    }


    /**
     * Gets the current WlanItem containing name (without quotes) and bssid, or null if wifi is not enabled.
     *
     * @param ctx           Android Context
     * @param wifiOnly      If true, null is returned unless the active network is a connected WLAN.
     * @param activeNetwork The active network, checked when wifiOnly is set.
     * @return The current WlanItem or null, if wifi is disabled or wlan is not configured or no network available.
     */
    public static WlanItem currentWlan(final Context ctx, boolean wifiOnly, NetworkInfo activeNetwork) {
        if (wifiOnly) {
            // With wifiOnly, the active network must be a connected WLAN. Otherwise null is
            // returned even if the WifiManager still reports a session.
            if (activeNetwork == null || !activeNetwork.isConnected() || activeNetwork.getType() != ConnectivityManager.TYPE_WIFI) {
                return null;
            }
        }

        final WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo = wm.getConnectionInfo();

        // Only a completed supplicant state counts as joined. Association or authentication still
        // in progress gives null.
        if (connectionInfo == null || connectionInfo.getSupplicantState() != SupplicantState.COMPLETED) {
            return null;
        }

        String ssid = connectionInfo.getSSID();
        if (ssid != null) {
            // getSSID returns UTF-8 names wrapped in double quotes, so "Home" with quotes becomes
            // Home. Names without surrounding quotes are kept as they are.
            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }

        }


        // ssid can still be null here.
        return new WlanItem(ssid, connectionInfo.getBSSID());
    }

    /**
     * This method checks the network type with a number of retries.
     *
     * @param ctx           The Android context.
     * @param connectionType The connection type which is allowed / disallowed.
     * @param notAllowedItems The list of WLAN networks that are accepted; null or empty accepts every WLAN.
     * @param retries         The number of retries after the first check.
     * @param delay           The delay between two trials.
     * @return The status of the connection.
     * @throws CoarseLocationException When a coarse location exception occured.
     */
    public static STATUS checkWithRetries(final Context ctx, final NETWORK_TYPE connectionType,
                                                          List<WlanItem> notAllowedItems,
                                                          final int retries, final long delay) throws CoarseLocationException {
        // retries counts extra attempts. For example, retries 2 gives up to three checks with a
        // delay after each failed one except the last. Retries 0 or below gives a single check and
        // no sleep.
        int remainingTries = retries;
        STATUS status;
        do {
            remainingTries--;
            status = NetworkUtils.checkNetworkType(ctx, connectionType, notAllowedItems);
            if (status == NetworkUtils.STATUS.OK) {
                break;
            }

            if (remainingTries >= 0) {
                try {
                    Thread.sleep(delay);
                } catch (final Exception e) {
                    // There is no action for us here.
                }
            }
        } while (remainingTries >= 0);

        // Returns the last status seen, so the caller learns whether the connection was missing or
        // only unsuitable.
        return status;
    }


    public static boolean isWifiConnected(Context ctx) {
        ConnectivityManager connManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connManager.getActiveNetworkInfo();
        // Unlike currentWlan, this does not check the active network type. Any connected network
        // together with a completed WLAN session counts.
        if (activeInfo != null && activeInfo.isConnected()) {
            WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            return wifiInfo != null && wifiInfo.getSupplicantState() == SupplicantState.COMPLETED;
        } else {
            return false;
        }
    }

    /**
     * This method checks the network type.
     *
     * @param ctx           The Android context.
     * @param allowedType The connection type which is allowed / disallowed.
     * @param notAllowedItems The list of WLAN networks that are accepted; null or empty accepts every WLAN.
     * @return The status of the connection.
     * @throws CoarseLocationException When the WLAN name can not be read because coarse location is not available.
     */
    public static STATUS checkNetworkType(final Context ctx, final NETWORK_TYPE allowedType,
                                                          List<WlanItem> notAllowedItems) throws CoarseLocationException {
        // NONE means no restriction, so the network is not even queried.
        if (allowedType == NETWORK_TYPE.NONE) {
            return STATUS.OK;
        }

        final ConnectivityManager connMgr = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = connMgr.getActiveNetworkInfo();

        boolean connected = info != null && info.isConnected();

        if (connected) {
            if (allowedType == NETWORK_TYPE.ALL) {
                return STATUS.OK;
            } else if (allowedType == NETWORK_TYPE.NOT_ROAMING) {
                if (info.isRoaming()) {
                    return STATUS.INAPROPRIATE_CONNECTION;
                } else {
                    return STATUS.OK;
                }
            } else if (allowedType == NETWORK_TYPE.WLAN) {
                // Passing the info already fetched avoids a second lookup, and currentWlan rejects
                // non-WLAN networks.
                WlanItem item = NetworkUtils.currentWlan(ctx, true, info);
                if (item != null) {
                    // A null or empty list accepts any WLAN without needing its name, so location
                    // is checked only when names have to be compared.
                    if (notAllowedItems != null && !notAllowedItems.isEmpty()) {
                        // Throws before matching when the name cannot be read, instead of
                        // reporting the network as unsuitable.
                        ensureLocationAvailable(ctx, item);

                        for (final WlanItem allowedItem : notAllowedItems) {
                            if (allowedItem.matches(item)) {
                                return STATUS.OK;
                            }
                        }
                    } else {
                        return STATUS.OK;
                    }
                }

                // Reached for a non-WLAN connection, for a WLAN whose info is not available, or
                // for a WLAN that matches no list entry.
                return STATUS.INAPROPRIATE_CONNECTION;
            }
        } else {
            return STATUS.NO_CONNECTION;
        }

        // A connected network passes for any other allowed type.
        return STATUS.OK;
    }

    private static void ensureLocationAvailable(final Context ctx, final WlanItem item) throws CoarseLocationException {
        // If the name is already readable, no permission or provider check is needed.
        if (item.hasValidName()) {
            return;
        }


        // Without coarse location permission or an enabled location provider, the WLAN name cannot
        // be read. Either case raises CoarseLocationException.
        boolean coarseLocationDenied =
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED;
        LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);
        boolean noLocationProviders = providers == null || providers.size() == 0;

        if (coarseLocationDenied || noLocationProviders) {
            throw new CoarseLocationException(true);
        }
    }

}
