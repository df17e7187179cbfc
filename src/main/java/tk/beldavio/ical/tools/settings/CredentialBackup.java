/*
 * Copies the stored input-adapter favorites to and from a JSON array of config strings. Export
 * writes one string per adapter from Preferences. Import parses each string back and drops
 * adapters that fail to parse, as well as document adapters on releases before KitKat. It appends
 * those not already in the list and saves the whole list once at the end.
 */
package tk.beldavio.ical.tools.settings;

import android.content.Context;
import android.os.Build;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import tk.beldavio.ical.exceptions.EncryptionMasterPasswordException;
import tk.beldavio.ical.inputAdapters.BasicInputAdapter;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.model.Preferences;

class CredentialBackup {
    public static void exportCredentials(Context context, JSONArray favoriteArray, SettingsTransfer.TransferStats settingsTransfer) {
        Preferences preferences = PreferenceStore.getInstance(context);

        for (BasicInputAdapter adapter : preferences.getInputAdapters()) {
            favoriteArray.put(adapter.toConfigString());
            // Export counts written entries in favoritesImported, the counter import also uses.
            settingsTransfer.favoritesImported++;
        }
    }

    public static void importCredentials(Context context, JSONArray favorites, SettingsTransfer.TransferStats transferStats) throws JSONException, EncryptionMasterPasswordException {
        Preferences preferences = PreferenceStore.getInstance(context);
        List<CredentialInputAdapter> favoriteList = preferences.getInputAdapters();

        for (int i = 0; i < favorites.length(); i++) {
            String configString = favorites.getString(i);
            CredentialInputAdapter inputAdapter = Preferences.parseAdapter(configString);

            // && binds tighter than ||, so this reads: unparseable, or a document adapter below
            // KitKat.
            if (inputAdapter == null || inputAdapter.getType() == CredentialInputAdapter.TYPE.DOCUMENT && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                transferStats.favoritesSkipped++;
                continue;
            }

            // Duplicates are judged by the adapter's equals, and entries added earlier in this
            // loop count too, so a repeat within the backup is skipped.
            if (!favoriteList.contains(inputAdapter)) {
                transferStats.favoritesImported++;
                favoriteList.add(inputAdapter);
            } else {
                transferStats.favoritesSkipped++;
            }
        }

        // Reached only after the whole array is read, so a JSONException midway saves nothing
        // through this call.
        preferences.setInputAdapters(favoriteList);
    }
}
