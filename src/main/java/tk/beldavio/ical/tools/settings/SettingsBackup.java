/*
 * Copies eight app preferences to and from a flat JSON object under fixed keys. Export writes all
 * eight and adds eight to the counter at once. Import sets each preference only when its key is
 * present, so a backup missing some keys leaves those settings unchanged and counts only what it
 * applied.
 */
package tk.beldavio.ical.tools.settings;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import tk.beldavio.ical.model.PreferenceStore;

public class SettingsBackup {
    static void exportSettings(Context context, JSONObject jsonObject, SettingsTransfer.TransferStats exportBackup) throws JSONException {
        PreferenceStore preferences = PreferenceStore.getInstance(context);
        jsonObject.put("updateCheckEnabled", preferences.isUpdateCheckEnabled());
        jsonObject.put("plannerOrImport", preferences.getPlannerOrImport());
        jsonObject.put("skipInsertCheck", preferences.isSkipInsertCheck());
        jsonObject.put("connectTimeout", preferences.getConnectTimeout());
        jsonObject.put("readTimeout", preferences.getReadTimeout());
        jsonObject.put("writeTimeout", preferences.getWriteTimeout());
        // Key names differ from the preference names, such as supportDeprecation for deprecated
        // ciphers; import must read the same keys.
        jsonObject.put("supportDeprecation", preferences.isSupportDeprecatedCiphers());
        jsonObject.put("windowAnimations", preferences.isAnimateFragmentTransitions());
        // The fixed 8 matches the eight puts above; adding a setting means changing this count and
        // importSettings too.
        exportBackup.preferencesImported+=8;
    }

    /**
     * getBoolean and getInt throw JSONException on a value they can't read as that type, ending
     * the import partway with the earlier settings already applied.
     */
    static void importSettings(Context context, JSONObject jsonObject, SettingsTransfer.TransferStats importBackup) throws JSONException {
        PreferenceStore preferences = PreferenceStore.getInstance(context);

        if (jsonObject.has("updateCheckEnabled")) {
            preferences.setUpdateCheckEnabled(jsonObject.getBoolean("updateCheckEnabled"));
            importBackup.preferencesImported++;
        }

        if (jsonObject.has("plannerOrImport")) {
            preferences.setPlannerOrImport(jsonObject.getInt("plannerOrImport"));
            importBackup.preferencesImported++;
        }

        if (jsonObject.has("skipInsertCheck")) {
            preferences.setSkipInsertCheck(jsonObject.getBoolean("skipInsertCheck"));
            importBackup.preferencesImported++;
        }

        if (jsonObject.has("connectTimeout")) {
            preferences.setConnectTimeout(jsonObject.getInt("connectTimeout"));
            importBackup.preferencesImported++;
        }

        if (jsonObject.has("readTimeout")) {
            preferences.setReadTimeout(jsonObject.getInt("readTimeout"));
            importBackup.preferencesImported++;
        }

        if (jsonObject.has("writeTimeout")) {
            preferences.setWriteTimeout(jsonObject.getInt("writeTimeout"));
            importBackup.preferencesImported++;
        }

        if (jsonObject.has("supportDeprecation")) {
            preferences.setSupportDeprecatedCiphers(jsonObject.getBoolean("supportDeprecation"));
            importBackup.preferencesImported++;
        }

        if (jsonObject.has("windowAnimations")) {
            preferences.setAnimateFragmentTransitions(jsonObject.getBoolean("windowAnimations"));
            importBackup.preferencesImported++;
        }

    }
}
