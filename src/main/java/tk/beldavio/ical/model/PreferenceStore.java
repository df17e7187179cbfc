/*
 * Keeps the app's settings in two stores and gives a named getter and setter for each setting. The
 * first store is a private SharedPreferences file named after the package, written through
 * applyEditor. The second is reached through SettingsProvider's static getSetting, putSetting and
 * deleteSetting calls, which take a key, a type tag and a default. Each key stays in one store:
 * its getter and setter both use SharedPreferences or both use SettingsProvider. A value written
 * to one store is never visible through the other. The static getInstance hands out one shared
 * Preferences object, created on first use.
 */
package tk.beldavio.ical.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * Every getter returns its default when its key was never written or was removed, so a cleared key
 * reads the same as a fresh install.
 */
public class PreferenceStore {
    /**
     * This is the file opened in the constructor, named by the package name with mode 0, which is
     * private to the app; all direct reads and applyEditor writes go through it.
     */
    protected SharedPreferences preferences;

    /**
     * Always the application context, so the shared instance does not keep an Activity or other
     * short-lived context alive; it is passed to every SettingsProvider call.
     */
    private Context context;

    /**
     * Protected, so outside code gets the shared object from getInstance rather than calling new;
     * both fields come from getApplicationContext() whatever kind of context is passed.
     */
    protected PreferenceStore(Context context){
        this.preferences = context.getApplicationContext().getSharedPreferences(context.getPackageName(), 0);
        this.context = context.getApplicationContext();
    }

    /**
     * Lazily set by getInstance and never reset, so it lives as long as the process.
     */
    private static Preferences instance;

    /**
     * Synchronized so two threads calling at once cannot both see null and build two instances.
     * The context argument is used only on the first call; later calls return the existing object
     * and ignore it. On that first call, SettingsProvider.getSetting is also invoked with key
     * null, type "init" and default null, and its result is discarded. That call happens once per
     * process, after the instance is built.
     */
    public static synchronized Preferences getInstance(Context context) {
        if (instance == null) {
            instance = new Preferences(context);
            SettingsProvider.getSetting(context, null, "init", null);
        }

        return instance;
    }

    public void setOneclickImport(boolean oneclickImport) {
        applyEditor(preferences.edit().putBoolean("oneclickImport", oneclickImport));
    }

    /**
     * SettingsProvider-backed getters cast the returned Object to the wrapper type and unbox it.
     * getSetting must therefore return a Boolean here, either the stored value or the false
     * default. A null return would make the unboxing throw NullPointerException.
     */
    public boolean isIgnore404() {
        return (Boolean) SettingsProvider.getSetting(context, "ignore404", "boolean", false);
    }

    public boolean isAnimateFragmentTransitions() {
        // Direct SharedPreferences reads return the default given here if the key is absent, for
        // example true for a fresh install.
        return preferences.getBoolean("animateFragmentTransitions", true);
    }

    public boolean isEnableQuiteFailedLogging() {
        return (Boolean) SettingsProvider.getSetting(context, "enableQuiteFailedLogging", "boolean", false);
    }

    public boolean isGenericIsUnlocked() {
        return preferences.getBoolean("genericIsUnlocked", false);
    }

    public boolean isLocalCalendarsMigrated() {
        return preferences.getBoolean("localCalendarsMigrated", false);
    }

    public boolean isOneClickAutoClose() {
        return preferences.getBoolean("oneClickAutoClose", false);
    }

    public boolean isShowPullToRefreshCalDAVInfo() {
        return preferences.getBoolean("showPullToRefreshCalDAVInfo", true);
    }

    public boolean isShowPullToRefreshPlannerExportInfo() {
        return preferences.getBoolean("showPullToRefreshPlannerExportInfo", true);
    }

    public boolean isShowPullToRefreshPlannerImportInfo() {
        return preferences.getBoolean("showPullToRefreshPlannerImportInfo", true);
    }

    public boolean isShowPullToRefreshPlannerTransferInfo() {
        return preferences.getBoolean("showPullToRefreshPlannerTransferInfo", true);
    }

    public boolean isShowVendorSpecificDialog() {
        return preferences.getBoolean("showVendorSpecificDialog", true);
    }

    public boolean isSkipInsertCheck() {
        return (Boolean) SettingsProvider.getSetting(context, "skipInsertCheck", "boolean", false);
    }

    public boolean isStoreOverviewCalDAV() {
        return (Boolean) SettingsProvider.getSetting(context, "storeOverviewCalDAV", "boolean", false);
    }

    public boolean isStoreOverviewPlannedExport() {
        return (Boolean) SettingsProvider.getSetting(context, "storeOverviewPlannedExport", "boolean", false);
    }

    public boolean isStoreOverviewPlannedImport() {
        return (Boolean) SettingsProvider.getSetting(context, "storeOverviewPlannedImport", "boolean", false);
    }

    public boolean isStoreOverviewPlannedTransfer() {
        return (Boolean) SettingsProvider.getSetting(context, "storeOverviewPlannedTransfer", "boolean", false);
    }

    public boolean isSupportDeprecatedCiphers() {
        return (Boolean) SettingsProvider.getSetting(context, "supportDeprecatedCiphers", "boolean", false);
    }

    public boolean isTagsMigrated() {
        // The key is spelled "tagsMirgrated", and setTagsMigrated writes the same spelling.
        // Renaming it in only one place would make this getter read false forever, because the
        // default would hide the written value.
        return (Boolean) SettingsProvider.getSetting(context, "tagsMirgrated", "boolean", false);
    }

    public boolean isUpdateCheckEnabled() {
        return preferences.getBoolean("updateCheckEnabled", true);
    }

    public boolean isAccountMigrated() {
        // The default here is true, so a device where the key was never written counts as
        // migrated. Only clearAccountMigrated, which stores false, makes this return false.
        return preferences.getBoolean("accountMigrated", true);
    }

    /**
     * Removing the key makes getFavoriteCalendars return its null default again. This is a
     * different result from storing an empty string.
     */
    public void clearFavoriteCalendars() {
        applyEditor(preferences.edit().remove("favoriteCalendars"));
    }

    public void acceptDisclaimer() {
        SettingsProvider.putSetting(context,"aboutAccepted", "boolean", false);
    }

    public void clearAccountMigrated() {
        applyEditor(preferences.edit().putBoolean("accountMigrated", false));
    }

    /**
     * disableFirstOpen and clearFirstOpen have opposite effects. Storing false makes isFirstOpen
     * return false, while removing "firstopen2" makes it fall back to its default true.
     */
    public void disableFirstOpen() {
        applyEditor(preferences.edit().putBoolean("firstopen2", false));
    }

    /**
     * Stores wall-clock milliseconds since the epoch. If the device clock moves, later comparisons
     * against getLastUpdateCheck can go backwards.
     */
    public void setLastUpdateCheckNow() {
        applyEditor(preferences.edit().putLong("lastUpdateCheck", System.currentTimeMillis()));
    }

    public void markLocalCalendarsMigrated() {
        applyEditor(preferences.edit().putBoolean("localCalendarsMigrated", true));
    }

    public void setLastArchiveTime(long curTime) {
        applyEditor(preferences.edit().putLong("lastArchiveTime", curTime));
    }

    public void markLocalCalendarsSyncEventMigrated() {
        applyEditor(preferences.edit().putBoolean("localCalendarsSyncEventMigrated", true));
    }

    /**
     * Stores an int read back by getLastArchiveExportSettings, which returns -1 when nothing was
     * ever stored. A caller can test for -1 to tell "never saved" from a saved value, unless -1
     * itself is passed in here.
     */
    public void setLastArchiveExportSettings(int settings) {
        applyEditor(preferences.edit().putInt("lastArchiveExportSettings", settings));
    }

    /**
     * The default is true when the key was never stored. acceptDisclaimer stores false
     * explicitly for the same reason.
     */
    public boolean isDisclaimerPending() { return (Boolean) SettingsProvider.getSetting(context, "aboutAccepted", "boolean", true); }

    public void setLastLicenseNotification(long lol) {
        SettingsProvider.putSetting(context, "lastLicenseNotification", "long", lol);
    }

    /**
     * Returns true until disableFirstOpen stores false. Calling clearFirstOpen afterwards removes
     * the key, so this returns true again.
     */
    public boolean isFirstOpen() {
        return preferences.getBoolean("firstopen2", true);
    }

    public void setLastTransferImportSettings(int lastSettings) {
        applyEditor(preferences.edit().putInt("lastTransferImportSettings", lastSettings));
    }

    public boolean isRating() {
        return preferences.getBoolean("rating", true);
    }

    /**
     * Returns 0 when no id was stored through setCalendarId.
     */
    public long getCalendarId() {
        return preferences.getLong("calendarid", 0);
    }

    public boolean isAutoFileName() {
        return preferences.getBoolean("autofilename", false);
    }

    public void setShowPullToRefreshCalDAVInfo(boolean showPullToRefreshCalDAVInfo) {
        applyEditor(preferences.edit().putBoolean("showPullToRefreshCalDAVInfo", showPullToRefreshCalDAVInfo));
    }

    public boolean isErrorNotifications() {
        return (Boolean) SettingsProvider.getSetting(context, "errornotifications", "boolean", true);
    }

    public void setShowPullToRefreshPlannerExportInfo(boolean showPullToRefreshPlannerExportInfo) {
        applyEditor(preferences.edit().putBoolean("showPullToRefreshPlannerExportInfo", showPullToRefreshPlannerExportInfo));
    }

    public boolean isErrorNotificationsExport() {
        return (Boolean) SettingsProvider.getSetting(context, "errornotifications_export", "boolean", true);
    }

    public void setShowPullToRefreshPlannerImportInfo(boolean showPullToRefreshPlannerImportInfo) {
        applyEditor(preferences.edit().putBoolean("showPullToRefreshPlannerImportInfo", showPullToRefreshPlannerImportInfo));
    }

    public boolean isErrorNotificationsTransfer() {
        return (Boolean) SettingsProvider.getSetting(context, "errornotifications_transfer", "boolean", true);
    }

    public void setShowPullToRefreshPlannerTransferInfo(boolean showPullToRefreshPlannerTransferInfo) {
        applyEditor(preferences.edit().putBoolean("showPullToRefreshPlannerTransferInfo", showPullToRefreshPlannerTransferInfo));
    }

    public boolean isNotifications() {
        return (Boolean) SettingsProvider.getSetting(context, "notifications", "boolean", true);
    }

    /**
     * Returns null when the key is absent, for example after clearLastCheck, so callers must
     * handle null.
     */
    public String getLastCheck() {
        return preferences.getString("lastCheck", null);
    }

    public boolean isNotificationsExport() {
        return (Boolean) SettingsProvider.getSetting(context, "notifications_export", "boolean", true);
    }

    public String getGoldenLicenseKey() {
        return preferences.getString("goldenLicenseKey", null);
    }

    public boolean isNotificationsTransfer() {
        return (Boolean) SettingsProvider.getSetting(context, "notifications_transfer", "boolean", true);
    }

    /**
     * A String getter through SettingsProvider: the cast expects a String or null. With the null
     * default, an unset key yields null, which the cast passes through without an exception.
     */
    public String getAesIvVector() {
        return (String) SettingsProvider.getSetting(context, "aesivvector", "String", null);
    }

    public boolean isOneclickImport() {
        return preferences.getBoolean("oneclickImport", false);
    }

    /**
     * The -1 default marks that no value was saved, in the same way as the transfer import and
     * export getters below.
     */
    public int getLastArchiveExportSettings() {
        return preferences.getInt("lastArchiveExportSettings", -1);
    }

    public long getLastArchiveTime() {
        return preferences.getLong("lastArchiveTime", 0);
    }

    public void setStoreOverviewPlannedImport(boolean storeOverview) {
        SettingsProvider.putSetting(context, "storeOverviewPlannedImport", "boolean", storeOverview);
    }

    /**
     * The default is written as the long literal 0l, so it boxes to Long, the type the cast
     * expects. An int literal 0 would box to Integer instead.
     */
    public long getLastLicenseNotification() {
        return (Long) SettingsProvider.getSetting(context, "lastLicenseNotification", "long", 0l);
    }

    public String getLastServerLicense() {
        return preferences.getString("lastserverlicense", null);
    }

    public int getLastTransferExportSettings() {
        return preferences.getInt("lastTransferExportSettings", -1);
    }

    public int getLastTransferImportSettings() {
        return preferences.getInt("lastTransferImportSettings", -1);
    }

    public void setErrorNotifications(boolean errorNotifications) {
        SettingsProvider.putSetting(context, "errornotifications", "boolean", errorNotifications);
    }

    public int getLastVc() {
        return preferences.getInt("lastVC", 0);
    }

    public void setErrorNotificationsTransfer(boolean errorNotifications) {
        SettingsProvider.putSetting(context, "errornotifications_transfer", "boolean", errorNotifications);
    }

    public void setNotifications(boolean notifications) {
        SettingsProvider.putSetting(context, "notifications", "boolean", notifications);
    }

    public void setNotificationsExport(boolean notifications) {
        SettingsProvider.putSetting(context, "notifications_export", "boolean", notifications);
    }

    public void setNotificationsTransfer(boolean notifications) {
        SettingsProvider.putSetting(context, "notifications_transfer", "boolean", notifications);
    }

    /**
     * Returns the stored int, or 45000 when unset, through the same cast-and-unbox pattern, which
     * needs an Integer back. The read and connect timeouts below follow this pattern with defaults
     * of 90000 and 15000.
     */
    public int getWriteTimeout() {
        return (Integer) SettingsProvider.getSetting(context, "writeTimeout", "int", 45000);
    }

    /**
     * Removes the key instead of storing null, so getLastCheck falls back to its null default.
     */
    public void clearLastCheck() {
        applyEditor(preferences.edit().remove("lastCheck"));
    }

    public void setLastCheck(String lastCheck) {
        applyEditor(preferences.edit().putString("lastCheck", lastCheck));
    }

    public void setLastTransferExportSettings(int lastSettings) {
        applyEditor(preferences.edit().putInt("lastTransferExportSettings", lastSettings));
    }

    public void setIgnore404(boolean ignore404){
        SettingsProvider.putSetting(context, "ignore404", "boolean", ignore404);
    }

    public void setLastVc(int lastVc) {
        applyEditor(preferences.edit().putInt("lastVC", lastVc));
    }

    public int getDefaultExportSettings() {
        return preferences.getInt("defaultExportSettings", 0);
    }

    public long getDefaultReminder() {
        return preferences.getLong("defaultReminder", 0);
    }

    public String getEncryptionTestValue() {
        return (String) SettingsProvider.getSetting(context, "encryptiontestvalue", "String", null);
    }

    public void setWriteTimeout(int timeout) {
        SettingsProvider.putSetting(context, "writeTimeout", "int", timeout);
    }

    public void setRating(boolean isRating) {
        applyEditor(preferences.edit().putBoolean("rating", isRating));
    }

    public void setShowVendorSpecificDialog(boolean show) {
        applyEditor(preferences.edit().putBoolean("showVendorSpecificDialog", show));
    }

    public void setSkipInsertCheck(boolean insights) {
        SettingsProvider.putSetting(context, "skipInsertCheck", "boolean", insights);
    }

    public void setStoreOverviewCalDAV(boolean storeOverview) {
        SettingsProvider.putSetting(context, "storeOverviewCalDAV", "boolean", storeOverview);
    }

    public void setStoreOverviewPlannedExport(boolean storeOverview) {
        SettingsProvider.putSetting(context, "storeOverviewPlannedExport", "boolean", storeOverview);
    }

    public long getLastBoot() {
        return preferences.getLong("lastBoot", 0);
    }

    public void setStoreOverviewPlannedTransfer(boolean storeOverview) {
        SettingsProvider.putSetting(context, "storeOverviewPlannedTransfer", "boolean", storeOverview);
    }

    public void setSupportDeprecatedCiphers(boolean support) {
        SettingsProvider.putSetting(context, "supportDeprecatedCiphers", "boolean", support);
    }

    public void setTagsMigrated(boolean tagsMigrated) {
        SettingsProvider.putSetting(context, "tagsMirgrated", "boolean", tagsMigrated);
    }

    public void setUpdateCheckEnabled(boolean enabled) {
        applyEditor(preferences.edit().putBoolean("updateCheckEnabled", enabled));
    }

    public long getLastUpdateCheck() {
        return preferences.getLong("lastUpdateCheck", 0);
    }

    public void setErrorNotificationsExport(boolean errorNotifications) {
        SettingsProvider.putSetting(context, "errornotifications_export", "boolean", errorNotifications);
    }

    public int getLicenseResetted() {
        return preferences.getInt("licenseResetted", 0);
    }

    public int getPlannerOrImport() {
        return preferences.getInt("plannerOrImport", 0);
    }

    /**
     * Falls back to 90000 when setReadTimeout has never stored a value.
     */
    public int getReadTimeout() {
        return (Integer) SettingsProvider.getSetting(context, "readTimeout", "int", 90000);
    }

    public String getTimezoneMappings() {
        return (String) SettingsProvider.getSetting(context, "timezonemappings", "String", null);
    }

    public void setDefaultExportSettings(int settings) {
        applyEditor(preferences.edit().putInt("defaultExportSettings", settings));
    }

    public void clearGoldenLicenseKey() {
        applyEditor(preferences.edit().remove("goldenLicenseKey"));
    }

    public void setGoldenLicenseKey(String key) {
        applyEditor(preferences.edit().putString("goldenLicenseKey", key));
    }

    public void setAesIvVector(String vector) {
        SettingsProvider.putSetting(context, "aesivvector", "String", vector);
    }

    public void setLastServerLicense(String key) {
        applyEditor(preferences.edit().putString("lastserverlicense", key));
    }

    public void setLicenseResetted(int timesReset) {
        applyEditor(preferences.edit().putInt("licenseResetted", timesReset));
    }

    public void setPlannerOrImport(int plannerOrImport) {
        applyEditor(preferences.edit().putInt("plannerOrImport", plannerOrImport));
    }

    public void setReadTimeout(int timeout) {
        SettingsProvider.putSetting(context, "readTimeout", "int", timeout);
    }

    public String getFavoriteCalendars() {
        return preferences.getString("favoriteCalendars", null);
    }

    public void setAutoFileName(boolean autoFileName) {
        applyEditor(preferences.edit().putBoolean("autofilename", autoFileName));
    }

    public void setLastBoot(long lastBoot) {
        applyEditor(preferences.edit().putLong("lastBoot", lastBoot));
    }

    /**
     * Deletes the SettingsProvider entry, after which getTimezoneMappings returns its null
     * default.
     */
    public void clearTimezoneMappings() {
        SettingsProvider.deleteSetting(context, "timezonemappings");
    }

    /**
     * Falls back to 15000 when setConnectTimeout has never stored a value.
     */
    public int getConnectTimeout() {
        return (Integer) SettingsProvider.getSetting(context, "connectTimeout", "int", 15000);
    }

    public void setOneClickAutoClose(boolean enabled) {
        applyEditor(preferences.edit().putBoolean("oneClickAutoClose", enabled));
    }

    public void setTimezoneMappings(String mappings) {
        SettingsProvider.putSetting(context, "timezonemappings", "String", mappings);
    }

    @SuppressLint("NewApi") public void applyEditor(SharedPreferences.Editor editor) {
        // SDK_INT > 8 means API level 9 or higher, where apply is available. For example, level 8
        // takes the commit branch and level 9 takes apply.
        if (Build.VERSION.SDK_INT > 8) {
            editor.apply();
        }
        else {
            editor.commit();
        }
    }

    public void setFavoriteCalendars(String favoriteCalendars) {
        applyEditor(preferences.edit().putString("favoriteCalendars", favoriteCalendars));
    }

    public void setEnableQuiteFailedLogging(boolean enable) {
        SettingsProvider.putSetting(context, "enableQuiteFailedLogging", "boolean", enable);
    }

    public void setGenericIsUnlocked(boolean unlocked) {
        applyEditor(preferences.edit().putBoolean("genericIsUnlocked", unlocked));
    }

    public void setCalendarId(long id) {
        applyEditor(preferences.edit().putLong("calendarid", id));
    }

    /**
     * Removal instead of storing true gives the same read result, because isFirstOpen defaults to
     * true.
     */
    public void clearFirstOpen() {
        applyEditor(preferences.edit().remove("firstopen2"));
    }

    public void setEncryptionTestValue(String value) {
        SettingsProvider.putSetting(context, "encryptiontestvalue", "String", value);
    }

    public void setConnectTimeout(int timeout) {
        SettingsProvider.putSetting(context, "connectTimeout", "int", timeout);
    }

    public void setAnimateFragmentTransitions(boolean enable) {
        applyEditor(preferences.edit().putBoolean("animateFragmentTransitions", enable));
    }
}
