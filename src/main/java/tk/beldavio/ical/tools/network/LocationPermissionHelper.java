/*
 * Walks a fragment through making location usable before running a callback: it requests coarse
 * location permission, then checks that a location provider is enabled, and sends the user to app
 * settings or location settings when either is missing. The fragment must forward its permission
 * and activity results here; each handler returns true only for the request codes it owns.
 */
package tk.beldavio.ical.tools.network;

import android.support.v4.content.ContextCompat;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.v4.app.Fragment;

import java.util.List;

import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.icalimportexport.R;

public class LocationPermissionHelper {

    private Fragment fragment;

    /**
     * Set by request() and run once permission is granted and a provider is enabled; null until
     * request() is called.
     */
    private Runnable onGranted;

    public static int REQUEST_LOCATION_PERMISSION = 0xFE;
    public static int REQUEST_LOCATION_SOURCE = 0xFD;
    public static int REQUEST_APP_SETTINGS = 0xFC;

    public LocationPermissionHelper(Fragment fragment) {
        this.fragment = fragment;
    }

    public void request(Runnable onGranted) {
        this.fragment.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}
                , REQUEST_LOCATION_PERMISSION
        );
        this.onGranted = onGranted;
    }

    public boolean onRequestPermissionsResult(int requestCode,
                                              String[] permissions,
                                              int[] grantResults) {
        if (requestCode != REQUEST_LOCATION_PERMISSION) {
            return false;
        }
        // One permission is requested, so one result is expected; any other length is still
        // reported as handled but does nothing.
        if (grantResults != null && grantResults.length == 1) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkLocationEnabled();
            } else {
                DialogFactory.createConfirmDialog(fragment.getContext(),
                        R.string.dialog_error_title,
                        R.string.error_coarse_location,
                        R.string.dialog_allow_coarse_location_settings,
                        R.string.cancel, (dialog, which) -> {

                    // On return from app settings, onActivityResult rechecks the permission under
                    // REQUEST_APP_SETTINGS.
                    Intent intent = app.util.IntentUtils.createAppSettingsIntent(fragment.getContext().getPackageName());
                    fragment.startActivityForResult(intent, REQUEST_APP_SETTINGS);
                }, null);
            }
        }
        return true;
    }

    private void checkLocationEnabled() {
        LocationManager locationManager = (LocationManager) fragment.getContext().getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);
        // An empty list of enabled providers sends the user to location settings, whose outcome
        // comes back through onActivityResult.
        boolean locationEnabled = providers != null && providers.size() != 0;
        if (!locationEnabled) {
            Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            fragment.startActivityForResult(callGPSSettingIntent, REQUEST_LOCATION_SOURCE);
        } else {
            onGranted.run();
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode) {
        if (requestCode == REQUEST_LOCATION_SOURCE) {
            LocationManager locationManager = (LocationManager) fragment.getContext().getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                List<String> providers = locationManager.getProviders(true);
                // If the user returns without enabling a provider, the callback is not run and no
                // further prompt follows.
                if (providers != null && providers.size() > 0) {
                    onGranted.run();
                }
            }
            return true;
        } else if (requestCode == REQUEST_APP_SETTINGS) {
            // If the permission is still missing after visiting app settings, the request ends
            // silently.
            if (ContextCompat.checkSelfPermission(fragment.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                checkLocationEnabled();
            }
            return true;
        }
        return false;
    }
}
