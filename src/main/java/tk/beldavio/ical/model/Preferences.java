/*
 * Wraps the app's SharedPreferences, through PreferenceStore, with typed getters and setters, a
 * migration of older stored settings and encrypted storage of input adapters. Adapters are turned
 * into config strings, joined with <;> and encrypted as one value; reading decrypts, splits and
 * parses each entry with parseAdapter, dropping any that fail. Several values fall back to older
 * keys or formats, such as the plan interval, one-click import flags and reminders. Disclaimer
 * acceptance combines the stored flag with a marker file in the cache directory. Timezone mappings
 * and favorite calendar ids are kept as delimited strings.
 */
package tk.beldavio.ical.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.util.ViewUtils;

import tk.beldavio.android.utils.logging.AndroidLogger;
import tk.beldavio.ical.exceptions.EncryptionMasterPasswordException;
import tk.beldavio.ical.inputAdapters.BasicInputAdapter;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.Reminder;
import tk.beldavio.ical.notify.NotificationHelper;
import tk.beldavio.ical.notify.channel.ChannelGroups;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.tools.crypto.EncryptionManager;

public class Preferences extends PreferenceStore {
    private static final Logger logger = LoggerFactory.getLogger(Preferences.class.getCanonicalName());

    /**
     * Starts as the application context; migrateSettings replaces it with the context it is given.
     * EncryptionManager lookups use this field, while settings and the disclaimer marker use
     * appContext.
     */
    private Context context;
    /**
     * Separates whole adapter entries; it differs from the >;< separator used inside one entry, so
     * the two levels split independently.
     */
    private String inputSeparator = "<;>";
    private Context appContext;

    /**
     * Runs upgrade steps based on the last stored version code and then records 224, so each step
     * runs once per upgrade; when the stored value is already 224 nothing runs. Each risky step
     * swallows its own exception so one failure does not block the others or the final setLastVc.
     */
    protected void migrateSettings(final Context context) {
        this.context = context;

        int lastVc = getLastVc();

        if (lastVc < 220) {
            try {
                AndroidLogger.cleanLogFiles();
                logger.info("Log files cleared…");
            }
            catch (Exception ignored) {
            }
        }

        // Any stored value other than 224, a higher one included, enters this block and is
        // overwritten with 224.
        if (224 != lastVc) {
            logger.info("Version update: {} -> {} -> {}",
                    new Object[]{lastVc, 224, ViewUtils.getVersionCode(context)});
            clearFirstOpen();

            if (lastVc == 63) {
                applyEditor(preferences.edit().remove("lastexport"));
            }

            if (lastVc == 193) {
                NotificationHelper.resetChannels(context, ChannelGroups.getAll());
            }

            // Below 158 the two calendar ids were ints; each is read as an int and rewritten as a
            // long under the same key. A value already stored as a long makes getInt throw
            // ClassCastException, and the catch leaves it alone; a missing key is written as 0.
            if (lastVc < 158) {
                try {
                    int calendarid = preferences.getInt("calendarid", 0);
                    applyEditor(preferences.edit().remove("calendarid").putLong("calendarid", calendarid));
                }
                catch (Exception ignored) {
                }

                try {
                    int oneclickCalendar = preferences.getInt("oneclickCalendar", 0);
                    applyEditor(preferences.edit().remove("oneclickCalendar").putLong("oneclickCalendar", oneclickCalendar));
                }
                catch (Exception ignored) {
                }

                // Copies the old per-type notification and overview flags into the database's
                // generic configuration for the import, export, transfer and CalDAV schedules;
                // options with no legacy flag are passed as false.
                try {
                    Database database = Database.getInstance(context);

                    database.updateGenericConfigurationByType(Schedule.TYPE.IMPORT, new Schedule(
                            isNotifications(), isErrorNotifications(), isIgnore404(), isStoreOverviewPlannedImport()
                    ).getGenericConfiguration());

                    database.updateGenericConfigurationByType(Schedule.TYPE.EXPORT, new Schedule(
                            isNotificationsExport(), isErrorNotificationsExport(), false, isStoreOverviewPlannedExport()
                    ).getGenericConfiguration());

                    database.updateGenericConfigurationByType(Schedule.TYPE.TRANSFER, new Schedule(
                            isNotificationsTransfer(), isErrorNotificationsTransfer(), false, isStoreOverviewPlannedTransfer()
                    ).getGenericConfiguration());

                    database.updateGenericConfigurationByType(Schedule.TYPE.CALDAV, new Schedule(
                            false, false, false,
                            isStoreOverviewCalDAV()
                    ).getGenericConfiguration());
                }
                catch (Exception ignored) {
                }
            }

            // Creates the marker when the disclaimer is already accepted, so acceptance stored
            // before the marker existed is carried over.
            if (lastVc <= 166) {
                if (!isDisclaimerPending()) {
                    createDisclaimerFile();
                }
            }

            setLastVc(224);
        }
    }

    public Preferences(Context context) {
        super(context);
        // Both fields start with the application context; only context is replaced later, by
        // migrateSettings.
        this.appContext = context.getApplicationContext();
        this.context = this.appContext;
    }

    @Override
    public void acceptDisclaimer() {
        // Sets the stored flag and then writes the marker, so the two sources agree.
        super.acceptDisclaimer();

        createDisclaimerFile();
    }

    /**
     * The marker's presence means the disclaimer is accepted. Failing to create it is ignored,
     * and so is the system clearing the cache directory; in both cases acceptance falls back to
     * the stored flag alone.
     */
    private void createDisclaimerFile() {
        try {
            new File(appContext.getCacheDir(), "disclaimerAccepted").createNewFile();
        }
        catch (Exception e) {
        }
    }

    /**
     * Pending needs both the stored flag and the absence of the marker file. An error while
     * checking counts as pending.
     */
    @Override
    public boolean isDisclaimerPending() {
        if (!super.isDisclaimerPending()) {
            return false;
        }

        try {
            File disclaimerAcceptedFile = new File(appContext.getCacheDir(), "disclaimerAccepted");

            if (disclaimerAcceptedFile.exists()) {
                return false;
            }
        }
        catch (Exception e) {
            logger.error("What the fuck…", e);
        }

        return true;
    }

    /**
     * Fields are split on >;<: 0 is the resource, 1 and 2 are quoted credential fields, 3 is an
     * auth type index, 4 a profile, 5 a renew flag where 1 means true, 6 a certificate alias and 7
     * a base64 private key. Each field from 3 on is read only when the ones before it are present.
     * Empty input or any parse exception gives null.
     */
    public static CredentialInputAdapter parseAdapter(String kvc) {
        if (TextUtils.isEmpty(kvc)) {
            return null;
        }

        String[] split = kvc.split(">;<");

        // Only the resource part is logged, the rest may hold credentials
        logger.debug("input {}", split[0]);

        try {
            // A lone field is parsed as a java.net.URL, so a malformed one throws and yields null;
            // longer entries use Uri.parse instead.
            if (split.length == 1) {
                return new CredentialInputAdapter(new Resource(new URL(split[0])), null, null, null);
            }

            CredentialInputAdapter.TYPE authType = null;
            String profile = null;
            boolean renewCertificate = false;
            String certificateAlias = null;
            String base64PrivateKey = null;

            if (split.length >= 4) {
                // Field 3 indexes TYPE.values(), so reordering that enum changes how saved entries
                // are read; an index out of range throws and the entry is dropped.
                int i = Integer.parseInt(unquote(split[3]));
                authType = CredentialInputAdapter.TYPE.values()[i];

                if (split.length >= 5) {
                    profile = unquote(split[4]);

                    if (split.length >= 6) {
                        renewCertificate = Integer.parseInt(unquote(split[5])) == 1;
                        certificateAlias = split.length > 6 ? unquote(split[6]) : null;

                        if (split.length > 7) {
                            base64PrivateKey = unquote(split[7]);
                        }
                    }
                }
            }

            return new CredentialInputAdapter(new Resource(Uri.parse(split[0])), unquote(split[1]), unquote(split[2]),
                    authType, profile, renewCertificate, certificateAlias, base64PrivateKey);
        }
        catch (Exception e) {
            logger.debug("Failed on adapter loading: {}", split[0], e);
            return null;
        }
    }

    /**
     * Strips the first and last character whatever they are; strings shorter than two characters
     * throw, which parseAdapter turns into null.
     */
    public static String unquote(String s) {
        return s.substring(1, s.length() - 1);
    }

    /**
     * An absent or empty value skips decryption; Splitter then yields one empty entry, which
     * parseAdapter maps to null, giving an empty list. Entries that fail to parse are skipped, so
     * the list can be shorter than what was saved.
     */
    public List<CredentialInputAdapter> getInputAdapters() {
        String input = preferences.getString("input", "");

        if (!TextUtils.isEmpty(input)) {
            input = EncryptionManager.getInstance(context).decrypt(input);
        }

        List<CredentialInputAdapter> adapters = new ArrayList<CredentialInputAdapter>();

        for (String kvc : Splitter.on(inputSeparator).split(input)) {
            CredentialInputAdapter inputAdapter = parseAdapter(kvc);

            if (inputAdapter != null) {
                adapters.add(inputAdapter);
            }
        }

        logger.debug("Loaded: {} adapters.", adapters.size());

        return adapters;
    }

    /**
     * A null or empty list passes null to encrypt. If encryption throws
     * EncryptionMasterPasswordException, nothing is written.
     */
    public void setInputAdapters(List<CredentialInputAdapter> inputAdapters) throws EncryptionMasterPasswordException {
        String output = null;

        if (inputAdapters != null && inputAdapters.size() > 0) {
            output = Joiner.on(inputSeparator).join(Lists.transform(inputAdapters, new AdapterSerializer()));
        }

        applyEditor(preferences.edit().putString("input", EncryptionManager.getInstance(context).encrypt(output)));
    }

    public void saveLastInput(BasicInputAdapter inputAdapter) {
        String lastInput = null;

        try {
            // If encryption fails, null is stored, and SharedPreferences treats putString with
            // null as removing the key, so the previous value is lost.
            lastInput = EncryptionManager.getInstance(context).encrypt(inputAdapter.toConfigString());
        }
        catch (Exception ignored) {
        }

        applyEditor(preferences.edit().putString("lastinput", lastInput));
    }

    public void saveLastArchive(BasicInputAdapter inputAdapter) {
        String lastInput = null;

        try {
            lastInput = EncryptionManager.getInstance(context).encrypt(inputAdapter.toConfigString());
        }
        catch (Exception ignored) {
        }

        applyEditor(preferences.edit().putString("lastarchive", lastInput));
    }

    public void saveLastExport(BasicInputAdapter inputAdapter) {
        String lastExport = null;

        try {
            lastExport = EncryptionManager.getInstance(context).encrypt(inputAdapter.toConfigString());
        }
        catch (Exception ignored) {
        }

        applyEditor(preferences.edit().putString("lastexport", lastExport));
    }

    public CredentialInputAdapter getLastInputAdapter() {
        try {
            // Any exception from decryption or parsing gives null.
            return parseAdapter(EncryptionManager.getInstance(context).decrypt(preferences.getString("lastinput", null)));
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Falls back to the last export adapter when the archive entry parses to null, but an
     * exception while reading the archive value returns null without that fallback.
     */
    public CredentialInputAdapter getLastArchiveAdapter() {
        try {
            CredentialInputAdapter result = parseAdapter(EncryptionManager.getInstance(context).decrypt(preferences.getString("lastarchive", null)));

            if (result != null) {
                return result;
            }
        }
        catch (Exception ignored) {
            return null;
        }

        return getLastExportAdapter();
    }

    public CredentialInputAdapter getLastExportAdapter() {
        try {
            return parseAdapter(EncryptionManager.getInstance(context).decrypt(preferences.getString("lastexport", null)));
        }
        catch (Exception ignored) {
        }

        return null;
    }

    /**
     * Prefers the string form under planIntervalNew; if it is missing or fails to parse, the older
     * millisecond period under planInterval is used, defaulting to a zero period.
     */
    public Interval getPlanInterval() {
        if (preferences.contains("planIntervalNew")) {
            try {
                return Interval.parse(preferences.getString("planIntervalNew", null));
            }
            catch (Exception ignored) {
                return Interval.ofPeriod(preferences.getLong("planInterval", 0));
            }
        }

        return Interval.ofPeriod(preferences.getLong("planInterval", 0));
    }

    public void setPlanInterval(Interval planInterval) {
        applyEditor(preferences.edit().putString("planIntervalNew", planInterval.toString()));
    }

    public void setSetting(String name, String value) {
        SettingsProvider.putSetting(appContext, name, "String", value);
    }

    public String getSetting(String key, String defaultValue) {
        String setting = (String) SettingsProvider.getSetting(appContext, key, "String", defaultValue);

        // A null from the provider is replaced by defaultValue.
        if (setting == null) {
            setting = defaultValue;
        }

        return setting != null ? setting : null;
    }

    public void resetSetting(String key) {
        SettingsProvider.deleteSetting(appContext, key);
    }

    public ArrayList<Reminder> getOneClickReminders() {
        return readReminders("oneClickReminders");
    }

    public void setOneClickReminders(List<Reminder> reminders) {
        applyEditor(preferences.edit().putString("oneClickReminders", Reminder.format(reminders)));
    }

    public long getOneClickCalendarId() {
        return preferences.getLong("oneclickCalendar", 0);
    }

    public void setOneClickCalendar(AndroidCalendar calendar) {
        applyEditor(preferences.edit().putLong("oneclickCalendar", calendar.getId()));
    }

    /**
     * Without stored oneclicksettings flags, the lowest flag bit is set from the older
     * oneclickDelete boolean. Example: oneclickDelete true and no oneclicksettings key gives flags
     * 1, with the encoding still read from oneclickencoding.
     */
    public ImportConfiguration getOneClickImportConfiguration() {
        int defaultSettings = 0;

        if (!preferences.contains("oneclicksettings")) {
            boolean oldDeletionSettings = preferences.getBoolean("oneclickDelete", false);

            if (oldDeletionSettings) {
                defaultSettings |= 1;
            }
        }
        else {
            defaultSettings = preferences.getInt("oneclicksettings", 0);
        }

        String encoding = preferences.getString("oneclickencoding", null);

        return new ImportConfiguration(defaultSettings, encoding);
    }

    public void setOneClickImportConfiguration(ImportConfiguration configuration) {
        applyEditor(preferences.edit().putInt("oneclicksettings", configuration.toFlags()));
        applyEditor(preferences.edit().putString("oneclickencoding", configuration.getEncoding()));
    }

    /**
     * Favorites are comma-joined ids, as written by setCalendarIds. Lists.transform is lazy, so
     * parsing happens while the ArrayList copies it, inside the try; one bad id makes the whole
     * result empty. Example: "1,2,x" gives an empty list.
     */
    public List<Long> getCalendarIds() {
        try {
            String favoriteCalendars = getFavoriteCalendars();

            if (TextUtils.isEmpty(favoriteCalendars)) {
                return new ArrayList<>();
            }
            else {
                ArrayList<Long> calendarIds = new ArrayList<Long>(Lists.transform(Arrays.asList(favoriteCalendars.split(",")), new StringToLongParser(this)));
                return calendarIds;
            }
        }
        catch (Exception minor) {
            return new ArrayList<Long>();
        }
    }

    public void setCalendarIds(List<Long> calendarIds) {
        // Null or empty clears the favorites instead of storing an empty string.
        if (calendarIds == null || calendarIds.isEmpty()) {
            clearFavoriteCalendars();
        }
        else {
            setFavoriteCalendars(Joiner.on(",").join(calendarIds));
        }
    }

    public ArrayList<Reminder> getDefaultReminders() {
        return readReminders("defaultReminders");
    }

    /**
     * When the key is missing, the legacy single default reminder becomes one alert reminder, or
     * an empty list when that value is 0; otherwise the stored string goes to Reminder.parse.
     */
    private ArrayList<Reminder> readReminders(String tag) {
        String reminderString = preferences.getString(tag, null);

        if (reminderString == null) {
            ArrayList<Reminder> reminders = new ArrayList<>();
            long reminder = getDefaultReminder();
            if (reminder != 0) {
                reminders.add(new Reminder(reminder, Reminder.METHOD_ALERT));
            }

            return reminders;
        }
        else {
            return Reminder.parse(reminderString);
        }
    }

    public void setDefaultReminders(List<Reminder> reminders) {
        applyEditor(preferences.edit().putString("defaultReminders", Reminder.format(reminders)));
    }

    public ImportConfiguration getDefaultImportConfiguration() {
        int defaultSettings = preferences.getInt("defaultimportsettings", 0);
        String encoding = preferences.getString("defaultimportencoding", null);

        return new ImportConfiguration(defaultSettings, encoding);
    }

    public void setDefaultImportConfiguration(ImportConfiguration configuration) {
        applyEditor(preferences.edit().putInt("defaultimportsettings", configuration.toFlags()));
        applyEditor(preferences.edit().putString("defaultimportencoding", configuration.getEncoding()));
    }

    /**
     * Cycles the counter 1, 2, 3, then back to 1, so shouldShowBuyPrompt is true on every third
     * increment. A missing counter reads as 0, so the first increment stores 1.
     */
    public void incrementBuyCount() {
        int value = preferences.getInt("buy", 0);

        if (value < 3) {
            value++;
        }
        else {
            value = 1;
        }

        applyEditor(preferences.edit().putInt("buy", value));
    }

    public boolean shouldShowBuyPrompt() {
        // A missing counter reads as 3, so the prompt is due before any increment has been stored.
        int buy = preferences.getInt("buy", 3);
        logger.trace("Current buy count: {}", buy);

        return buy == 3;
    }

    /**
     * Used with Lists.transform in setInputAdapters to turn each adapter into its config string.
     */
    private class AdapterSerializer implements Function<BasicInputAdapter, String> {
        @Override
        public String apply(BasicInputAdapter input) {
            return input.toConfigString();
        }
    }

    /**
     * Reads, changes and writes back the whole mapping string; synchronizing this method and
     * getTimezoneMappingsMap on the instance keeps two concurrent updates from losing one another.
     * Pairs are written as source|target joined by >:<.
     */
    public synchronized void setTimezoneMapping(String source, String target) {
        Map<String, String> timezoneMappings = getTimezoneMappingsMap();

        timezoneMappings.put(source, target);

        setTimezoneMappings(Joiner.on(">:<").withKeyValueSeparator("|").join(timezoneMappings));
    }

    /**
     * Guava's map splitter throws on a malformed entry or a duplicate key; the stored value is
     * then cleared and an empty map returned, so one bad entry loses all mappings. The result is
     * copied into a HashMap so setTimezoneMapping can modify it.
     */
    public synchronized Map<String, String> getTimezoneMappingsMap() {
        String timezoneMappings = getTimezoneMappings();

        if (!TextUtils.isEmpty(timezoneMappings)) {
            try {
                return new HashMap<>(
                        Splitter.on(">:<").withKeyValueSeparator("|").split(
                                timezoneMappings
                        ));
            }
            catch (Exception e) {
                logger.error("Timezone mappings could not be retrieved.", e);
                clearTimezoneMappings();
            }
        }

        return new HashMap<>();
    }

    public boolean hasTimezoneMappings() {
        return !TextUtils.isEmpty(getTimezoneMappings());
    }

    /**
     * Defaults to two hours, 2 * 60 * 60 * 1000 = 7,200,000 ms. A stored value that fails to parse
     * throws to the caller.
     */
    public Interval getCaldavInterval() {
        if (preferences.contains("caldavInterval")) {
            return Interval.parse(preferences.getString("caldavInterval", null));
        }
        else {
            return Interval.ofPeriod(2 * 60 * 60 * 1000);
        }
    }

    public void setCaldavInterval(Interval interval) {
        applyEditor(preferences.edit().putString("caldavInterval", interval.toString()));
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }
}
