/*
 * Keeps each CalDAV account's settings in AccountManager user data, and keeps the Android
 * calendars and database schedules in step with the account's list of calendars. That list is
 * stored under one key as comma-joined serialized CalendarInfo entries. getCalendarInfos parses it
 * and fills in server URL, username and password, and createCalendarInfos writes it back.
 * updateCalendarInfos is the central step: it compares the stored list with a new one, drops the
 * schedules and calendars that fell out, updates or creates the rest, stores the list and then
 * removes the account or schedules a content trigger. The list-taking createAccount and
 * deleteAccount both finish through it.
 */
package tk.beldavio.ical.tools.caldav;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import tk.beldavio.ical.Constants;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Interval;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.WlanItem;
import tk.beldavio.ical.model.caldav.CalDavCalendarWrapper;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.AndroidCalendar.AccessLevel;
import tk.beldavio.ical.model.models.AndroidCalendar.AndroidCalendarBuilder;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.tools.CalendarTools;
import tk.beldavio.ical.views.network.NetworkTypeWidget.NETWORK_TYPE;
import tk.beldavio.icalimportexport.R;

/**
 * Reads and writes the settings of this app's CalDAV accounts, stored as string user data in the
 * Android AccountManager. Account lookups use the type "tk.beldavio.icalimportexport.free". Every
 * stored key is a static field whose name starts with KEY, so getAllKeys finds it by reflection.
 */
public class AccountHelper {
    /**
     * Flag keys like this one and the next hold "1" or "0"; readers go through getInt, so any
     * all-digit value above zero counts as true and anything else as false.
     */
    public static final String        KEY_ALLOW_EMAIL_REMINDERS = "allowEmailReminders";
    public static final String        KEY_FORGET_CTAG           = "forgetCTag";

    /**
     * Written with KEY_USERNAME into the initial bundle by createBundle; getAccount matches
     * accounts on these two values.
     */
    public static final String        KEY_CALENDAR_BASE_URL     = "baseuri";
    /**
     * Holds the calendar list written by createCalendarInfos; an empty or missing value reads back
     * as an empty list.
     */
    public static final String        KEY_CALENDAR_INFOS        = "uris";
    public static final String        KEY_NETWORK_TYPE          = "networkType";
    /**
     * Holds Interval.toString output and takes precedence over the legacy KEY_INTERVAL value in
     * getInterval.
     */
    public static final String        KEY_INTERVAL_NEW          = "intervalNew";
    public static final String        KEY_IGNORE_EMPTY_EVENT_BODY = "ignoreEmptyEventBody";
    /**
     * Holds the text produced by WlanItem.serialize and is read back through WlanItem.deserialize.
     */
    public static final String        KEY_NETWORK_PINNING       = "networkPinning";
    public static final String        KEY_IO_RETRIES            = "ioretries";
    public static final String        KEY_USERNAME              = "username";
    public static final String        KEY_NAME                  = "name";

    /**
     * Lowest id getId hands out: with no ids stored anywhere, the first account gets 100000.
     */
    public static final int           FIRST_ID                  = 100000;
    /**
     * Private, but getAllKeys still finds it, because getDeclaredFields includes private fields
     * and the name starts with KEY.
     */
    private static final String       KEY_ID                    = "accountId";
    public static final String        KEY_INTERVAL              = "interval";
    private static final String       KEY_CALENDAR_FULL_URL     = "uri";
    /**
     * The href fix counts as pending while this key is empty; setHrefFixed stores a non-empty
     * value to mark it done.
     */
    private static final String       KEY_NEEDS_HREF_FIX        = "needsHrefFix";
    private static final Logger       LOGGER                    = LoggerFactory.getLogger("tk.beldavio.ical.tools.caldav.AccountHelper");

    /**
     * Every user data and password read or write in this class goes through this manager.
     */
    private AccountManager            manager;
    /**
     * Source of the schedules that are renamed or deleted together with account calendars.
     */
    private Database                  database;
    /**
     * Used for calendar provider calls, string resources and scheduling the content trigger.
     */
    private Context                   context;

    public AccountHelper(final Context context) {
        this.manager = AccountManager.get(context);
        this.context = context;
        this.database = Database.getInstance(context);
    }

    /**
     * Joins as username, "@", url; for example url "U" and username "N" give "N@U". Both
     * createAccount overloads use this as the account name.
     */
    public static String createAccountName(final String url, final String username) {
        return username + "@" + url;
    }

    /**
     * Initial user data for a new account, so getBaseUri and getUsername work as soon as the
     * account exists.
     */
    private static Bundle createBundle(final String url, final String username) {
        final Bundle bundle = new Bundle();
        bundle.putString(KEY_USERNAME, username);
        bundle.putString(KEY_CALENDAR_BASE_URL, url);
        return bundle;
    }

    /**
     * Each entry is serialized by CalendarInfoSerializer and the results are joined with commas,
     * so two infos A and B become "A,B". An empty list gives an empty string, which
     * getCalendarInfos reads back as an empty list.
     */
    public static String createCalendarInfos(final List<CalendarInfo> calendarInfos) {
        return Joiner.on(",").join(Lists.transform(calendarInfos, new CalendarInfoSerializer()));
    }

    /**
     * Compares names only and ignores the account type; returns the first match from the list, or
     * null if none matches.
     */
    public static Account find(final List<Account> accountList, final Account account) {
        for (final Account searchForMe : accountList) {
            if (searchForMe.name.equals(account.name)) {
                return searchForMe;
            }
        }

        return null;
    }

    public static List<String> getAllKeys() {
        final List<String> result = new ArrayList<String>();

        // Scans this class's own fields, so a new key only needs a static field whose name starts
        // with KEY; LOGGER and FIRST_ID are skipped because of their names.
        for (final Field field : AccountHelper.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getName().startsWith("KEY")) {
                // Needed for the private KEY fields; without it field.get would throw and the key
                // would be silently left out.
                field.setAccessible(true);
                try {
                    // Reading a static field ignores the object passed, so the class argument has
                    // no effect.
                    result.add(field.get(AccountHelper.class).toString());
                } catch (final Exception e) {
                }
            }
        }

        return result;
    }

    /**
     * Returns the display name and color to write into an Android calendar. Local calendars keep
     * the values already in Android, so user edits survive; other calendars take them from the
     * CalendarInfo.
     */
    private Pair<String, Integer> getCalendarProperties(final AndroidCalendar calendar, final CalendarInfo info) {
        // Re-reading displayname and color from android, if calendar is local.
        final String displayName;
        final int color;

        if (calendar.isLocal()) {
            displayName = calendar.getDisplayName();
            color = calendar.getColor();
        } else {
            displayName = info.getDisplayName();
            color = info.getColorInt();
        }

        return new Pair<String, Integer>(displayName, color);
    }

    /**
     * Narrows the long with a plain cast, so values beyond the int range wrap; for example
     * 4294967297 becomes 1.
     */
    private int getInt(final Account account, final String key, final int defaultValue) {
        return (int) getLong(account, key, defaultValue);
    }

    private long getLong(final Account account, final String key, final long defaultValue) {
        final String value = manager.getUserData(account, key);

        // Only unsigned digit strings are parsed; empty, negative or otherwise non-numeric values
        // yield the default. A digit string too long for a long still makes Long.parseLong throw.
        if (!TextUtils.isEmpty(value) && value.matches("[0-9]+")) {
            return Long.parseLong(value);
        }

        return defaultValue;
    }

    /**
     * Does nothing unless legacy accounts are enabled; otherwise adds the fixed "icalimportexport"
     * account of the local package type if it is not already there. A failure to add it is logged,
     * not thrown.
     */
    public static void legacyAccountCreator(final Context context) {
        if (!AndroidCalendar.legacyAccountsEnabled) { return; }

        // (Re)create the legacy dummy account if it is missing
        final AccountManager androidAccountManager = AccountManager.get(context);

        boolean legacyAccountExists = false;

        // Both name and type must match; the type check repeats the filter already applied by
        // getAccountsByType.
        for (final Account iterAccount : androidAccountManager.getAccountsByType(Constants.localPackageName)) {
            if (iterAccount.name.equals("icalimportexport") && iterAccount.type.equals(Constants.localPackageName)) {
                legacyAccountExists = true;
                break;
            }
        }

        if (!legacyAccountExists) {
            try {
                androidAccountManager.addAccountExplicitly(new Account("icalimportexport", Constants.localPackageName), "asdfoiweurowieruwr", null);
                LOGGER.info("Created legacy dummy account.");
            } catch (final Exception e) {
                LOGGER.error("Legacy account could not be created.", e);
            }
        }
    }

    /**
     * Removes only the Android account and leaves calendars and schedules alone. From API 22 it
     * removes synchronously; older versions call removeAccount without callback or handler, so
     * removal finishes asynchronously.
     */
    private void removeAccountOnly(final Account account) {

        if (Build.VERSION.SDK_INT >= 22) {
            manager.removeAccountExplicitly(account);
        } else {
            manager.removeAccount(account, null, null);
        }
    }

    public boolean allowEmailReminders(final Account account) {
        return getInt(account, KEY_ALLOW_EMAIL_REMINDERS, 0) > 0;
    }

    /**
     * Copies the value of every key from getAllKeys, missing ones as null, and the password into a
     * new account with the same name and the given type. Returns false if AccountManager refuses
     * to add it.
     */
    public boolean cloneAccount(final Account original, final String newType) {
        final Bundle userData = new Bundle();

        for (final String key : getAllKeys()) {
            userData.putString(key, manager.getUserData(original, key));
        }

        final Account newAccount = new Account(original.name, newType);
        return manager.addAccountExplicitly(newAccount, manager.getPassword(original), userData);
    }

    /**
     * Removes the "password" entry so the password is stored only as the account password and not
     * also as user data; the rest of the bundle becomes user data. Returns null when adding fails.
     */
    public Account createAccount(final String host, final String username, final String password, final Bundle bundle) {
        final Account newAccount = new Account(createAccountName(host, username), "tk.beldavio.icalimportexport.free");

        // Remove the password from the bundle
        bundle.remove("password");

        // addAccountExplicitly returns false if the account already exists or cannot be added.
        if (manager.addAccountExplicitly(newAccount, password, bundle)) {
            return newAccount;
        }

        LOGGER.error("Account could not be added…");

        return null;
    }

    /**
     * Passing an empty list makes updateCalendarInfos treat every stored calendar as removed, so
     * their schedules and Android calendars are deleted before the account itself goes.
     */
    public void deleteAccount(final Account account) {
        LOGGER.debug("Deleting account: {}", account);

        final List<CalendarInfo> infos = new ArrayList<CalendarInfo>();
        updateCalendarInfos(account, infos);
        removeAccountOnly(account);
    }

    /**
     * Setting null removes the value, so getCalendarInfos then returns an empty list.
     */
    public void deleteCalendarInfos(final Account account) {
        manager.setUserData(account, KEY_CALENDAR_INFOS, null);
    }

    /**
     * Deletes the schedule found by account name first, then removes the account. Each step has
     * its own try block, so a failed schedule deletion does not stop the account removal.
     */
    public void deleteLegacyAccount(final Account account) {
        try {
            final Schedule schedule = database.getScheduleByAccount(account.name);

            if (schedule != null) {
                LOGGER.info("Schedule for account was deleted.");
                database.delete(schedule.getId());
            }
        } catch (final Exception e) {
            LOGGER.error("Schedule for account could not be deleted.", e);
        }

        try {
            manager.removeAccount(account, null, null);
        } catch (final Exception e) {
            LOGGER.error("Account could not be deleted.", e);
        }
    }

    /**
     * Returns the first account whose base URL and username both equal the arguments, or null.
     */
    public Account getAccount(final String url, final String username) {
        final Account[] accounts = getICalAccounts();

        for (Account account : accounts) {
            try {
                final String baseuri = getBaseUri(account);

                // An account with no base URL makes equals throw here; the catch logs that account
                // and the loop moves on to the next one.
                if (baseuri.equals(url)) {
                    LOGGER.debug("Found matching account url: {}", baseuri);

                    if (username.equals(getUsername(account))) {
                        LOGGER.debug("Found matching account username: {}", username);
                        return account;
                    }
                }
            } catch (final Exception e) {
                LOGGER.debug("Failed account request: {}/{}", account.name, account.type);
            }
        }

        return null;
    }

    public Account getAccountById(final int accountId) {
        for (final Account iterAccount : manager.getAccountsByType("tk.beldavio.icalimportexport.free")) {
            final String storedId = manager.getUserData(iterAccount, KEY_ID);

            // A stored id that is not a number makes Integer.parseInt throw out of this method.
            if (!TextUtils.isEmpty(storedId) && Integer.parseInt(storedId) == accountId) { return iterAccount; }
        }

        return null;
    }

    public Account getAccountByName(final String accountName) {
        for (final Account iterAccount : manager.getAccountsByType("tk.beldavio.icalimportexport.free")) {
            if (TextUtils.equals(accountName, iterAccount.name)) { return iterAccount; }
        }

        return null;
    }

    public String getBaseUri(final Account account) {
        return manager.getUserData(account, KEY_CALENDAR_BASE_URL);
    }

    public String getCalendarFullUrl(final Account account) {
        return manager.getUserData(account, KEY_CALENDAR_FULL_URL);
    }

    /**
     * The account's base URL, username and password are copied into every parsed CalendarInfo.
     */
    public List<CalendarInfo> getCalendarInfos(final Account account) {
        final String infoString = manager.getUserData(account, KEY_CALENDAR_INFOS);
        return getCalendarInfos(infoString, getBaseUri(account), getUsername(account), getPassword(account), account.name);
    }

    public Account[] getICalAccounts() {
        return manager.getAccountsByType("tk.beldavio.icalimportexport.free");
    }

    public int getIORetries(final Account account) {
        return getInt(account, KEY_IO_RETRIES, 0);
    }

    /**
     * Returns the stored id, or assigns one on first call and stores it, so later calls return the
     * same value.
     */
    public int getId(final Account account) {
        final String value = manager.getUserData(account, KEY_ID);

        int id;

        if (TextUtils.isEmpty(value)) {
            // Starting one below FIRST_ID makes the increment yield FIRST_ID when no account has
            // an id yet.
            id = FIRST_ID - 1;

            for (final Account inner : getICalAccounts()) {
                final String innerValue = manager.getUserData(inner, KEY_ID);

                if (!TextUtils.isEmpty(innerValue)) {
                    id = Math.max(id, Integer.parseInt(innerValue));
                }
            }

            // One above the highest id in use: with stored ids 100000 and 100003 the new id is
            // 100004.
            id++;

            manager.setUserData(account, KEY_ID, Integer.toString(id));
        } else {
            id = Integer.parseInt(value);
        }

        return id;
    }

    /**
     * Prefers the value under KEY_INTERVAL_NEW; if that is empty, falls back to the legacy numeric
     * KEY_INTERVAL value, with 7200000 as default when that is missing or not all digits.
     */
    public Interval getInterval(final Account account) {
        final String newIntervalString = manager.getUserData(account, KEY_INTERVAL_NEW);

        if (!TextUtils.isEmpty(newIntervalString)) {
            return Interval.parse(newIntervalString);
        } else {
            // read the old interval if new one is not set
            final long interval = getLong(account, KEY_INTERVAL, 7200000L);
            return Interval.ofPeriod(interval);
        }
    }

    public String getName(final Account account) {
        return manager.getUserData(account, KEY_NAME);
    }

    public ArrayList<WlanItem> getNetworkPinning(final Account account) {
        return WlanItem.deserialize(manager.getUserData(account, KEY_NETWORK_PINNING));
    }

    public NETWORK_TYPE getNetworkType(final Account account) {
        // Stored as an enum ordinal, so reordering NETWORK_TYPE constants changes what stored
        // values mean; a stored number beyond the constants makes the array index throw.
        return NETWORK_TYPE.values()[getInt(account, KEY_NETWORK_TYPE, NETWORK_TYPE.ALL.ordinal())];
    }

    public String getPassword(final Account account) {
        return manager.getPassword(account);
    }

    public String getUserData(final Account account, final String key) {
        return manager.getUserData(account, key);
    }

    public String getUsername(final Account account) {
        return manager.getUserData(account, KEY_USERNAME);
    }

    /**
     * Read, add one, write back: a missing value counts as 0, so the first call stores "1".
     */
    public void increaseIORetries(final Account account) {
        final int retries = getIORetries(account);
        manager.setUserData(account, KEY_IO_RETRIES, Integer.toString(retries + 1));
    }

    public boolean isForgetCTag(final Account account) {
        return getInt(account, KEY_FORGET_CTAG, 0) > 0;
    }

    public boolean isIgnoreEmptyEventBody(final Account account) {
        return getInt(account, KEY_IGNORE_EMPTY_EVENT_BODY, 0) > 0;
    }

    /**
     * True until setHrefFixed has stored a value, including for accounts that never had the key.
     */
    public boolean needsHrefFix(final Account account) {
        return TextUtils.isEmpty(manager.getUserData(account, KEY_NEEDS_HREF_FIX));
    }

    /**
     * Clearing the key makes getIORetries fall back to 0.
     */
    public void resetIORetries(final Account account) {
        manager.setUserData(account, KEY_IO_RETRIES, null);
    }

    public void setAllowEmailReminders(final Account account, final boolean allow) {
        manager.setUserData(account, KEY_ALLOW_EMAIL_REMINDERS, Integer.toString(allow ? 1 : 0));
    }

    public void setBaseUri(final Account account, final String uri) {
        manager.setUserData(account, KEY_CALENDAR_BASE_URL, uri);
    }

    public void setCalendarFullUrl(final Account account, final String fullUri) {
        manager.setUserData(account, KEY_CALENDAR_FULL_URL, fullUri);
    }

    public void setForgetCTag(final Account account, final boolean forgetCTag) {
        manager.setUserData(account, KEY_FORGET_CTAG, Integer.toString(forgetCTag ? 1 : 0));
    }

    /**
     * Any non-empty value ends the pending state checked by needsHrefFix; the text itself is never
     * read.
     */
    public void setHrefFixed(final Account account) {
        manager.setUserData(account, KEY_NEEDS_HREF_FIX, "false");
    }

    public void setIgnoreEmptyEventBody(final Account account, final boolean ignore) {
        manager.setUserData(account, KEY_IGNORE_EMPTY_EVENT_BODY, Integer.toString(ignore ? 1 : 0));
    }

    public void setInterval(final Account account, final Interval newInterval) {
        manager.setUserData(account, KEY_INTERVAL_NEW, newInterval.toString());
    }

    public void setName(final Account account, final String name) {
        manager.setUserData(account, KEY_NAME, name);
    }

    public void setNetworkPinning(final Account account, final List<WlanItem> networkPinning) {
        manager.setUserData(account, KEY_NETWORK_PINNING, WlanItem.serialize(networkPinning));
    }

    /**
     * Writes the ordinal that getNetworkType indexes back into NETWORK_TYPE.values().
     */
    public void setNetworkType(final Account account, final NETWORK_TYPE networkType) {
        manager.setUserData(account, KEY_NETWORK_TYPE, Integer.toString(networkType.ordinal()));
    }

    public void setPassword(final Account account, final String password) {
        manager.setPassword(account, password);
    }

    public void setUsername(final Account account, final String username) {
        manager.setUserData(account, KEY_USERNAME, username);
    }

    /**
     * Moves schedules and Android calendars to new full URIs for calendars that match an old entry
     * but whose URI changed, then stores host, username and password. Only user data and the
     * password change; the account keeps its existing name.
     */
    public void updateAccount(final Account account, final String newHost, final String newUsername, final String password, final List<CalendarInfo> calendarInfos) {
        LOGGER.info("Updateing account…");

        // Read before anything is overwritten, because schedules are looked up by the old username
        // and old full URIs.
        final List<CalendarInfo> oldCalendarInfos = getCalendarInfos(account);
        final String oldUsername = getUsername(account);

        final List<CalendarInfo> newCalendarInfos = new ArrayList<CalendarInfo>();

        final List<Pair<CalendarInfo, CalendarInfo>> updateSet = new ArrayList<Pair<CalendarInfo, CalendarInfo>>();

        // Find out withc CalendarInfos are present in both lists. If the fullUri differs it means, that the calendar must be renamed in account manager, android calendar and also database schedule.
        for (final CalendarInfo oldCalendarInfo : oldCalendarInfos) {
            for (final CalendarInfo newCalendarInfo : calendarInfos) {
                // Each old entry pairs with the first new entry that matchesCalendar accepts. The
                // stored list built here holds only old entries that found a match.
                if (newCalendarInfo.matchesCalendar(oldCalendarInfo)) {
                    if (!newCalendarInfo.getFullUri().equals(oldCalendarInfo.getFullUri())) {
                        updateSet.add(new Pair<CalendarInfo, CalendarInfo>(oldCalendarInfo, newCalendarInfo));
                    }
                    // For a changed calendar this is the same object as pair.first, so the URI and
                    // home set on it below also end up in the stored list.
                    newCalendarInfos.add(oldCalendarInfo);

                    break;
                }
            }
        }

        if (updateSet.size() > 0) {
            LOGGER.info("Updateing schedules…");

            for (final Pair<CalendarInfo, CalendarInfo> pair : updateSet) {
                // Looked up by old username and old URI, then given the new username and URI; a
                // failed save is logged and the loop continues.
                final Schedule schedule = database.getScheduleByAccount(oldUsername, pair.first.getFullUri());

                if (schedule != null) {
                    schedule.setAccountName(newUsername, pair.second.getFullUri());

                    try {
                        database.save(schedule);
                        LOGGER.info("Schedule updated…");
                    } catch (final Exception e) {
                        LOGGER.error("Schedule could not be saved.", e);
                    }
                }
            }

            LOGGER.info("Updateing android calendars…");

            for (final Pair<CalendarInfo, CalendarInfo> pair : updateSet) {
                // Must run before pair.first gets the new URI below, because the Android calendar
                // is still stored under the old one.
                final AndroidCalendar androidCalendar = CalendarTools.findCalendar(context, account.name, account.type, pair.first.getFullUri());

                // set new values
                pair.first.setFullUri(pair.second.getFullUri());
                pair.first.setCalendarHome(pair.second.getCalendarHome());

                if (androidCalendar != null) {
                    // Called after pair.first was updated, so non-local calendars take name and
                    // color from the changed info.
                    final Pair<String, Integer> properties = getCalendarProperties(androidCalendar, pair.first);

                    final AndroidCalendarBuilder builder = new AndroidCalendarBuilder();
                    builder.setAccountName(account.name);
                    builder.setAccountType(account.type);
                    builder.setUsername(newUsername);
                    builder.setDisplayName(properties.first);
                    builder.setColor(properties.second);
                    builder.setUrl(pair.first.getFullUri());
                    builder.setLocal(androidCalendar.isLocal());

                    final boolean updated = builder.update(androidCalendar, context);

                    LOGGER.error("Calendar updated: {}", updated);
                }
            }

            // The calendar list is written only when at least one full URI changed; otherwise the
            // stored list stays as it was.
            manager.setUserData(account, KEY_CALENDAR_INFOS, createCalendarInfos(newCalendarInfos));
        }

        // Stored last, after every lookup that needed the old username.
        setBaseUri(account, newHost);
        setUsername(account, newUsername);
        manager.setPassword(account, password);

        LOGGER.info("Account updated.");
    }

    /**
     * Copies a non-empty display name and color from each fetched CalDAV calendar into its
     * CalendarInfo, and the access mode unless it is READ_ONLY_FORCED. Only the objects change;
     * nothing is written to AccountManager here, so the caller must store them. Returns true if
     * any pair differed.
     */
    public boolean updateAttributesOnDemand(final List<Pair<CalendarInfo, CalDavCalendarWrapper>> hrefToUpdate) {
        boolean didChange = false;

        for (final Pair<CalendarInfo, CalDavCalendarWrapper> pair : hrefToUpdate) {
            // Pairs with either side null are skipped.
            if (pair.first != null && pair.second != null) {
                final CalendarInfo fetchedCalendarInfo = CalendarInfo.fromCalDavCalendar(pair.second.getCalendar());

                // Only differing infos are touched, so didChange stays false when every pair
                // already agrees.
                if (!pair.first.isSameAs(fetchedCalendarInfo)) {

                    if (!TextUtils.isEmpty(fetchedCalendarInfo.getDisplayName())) {
                        pair.first.setDisplayName(fetchedCalendarInfo.getDisplayName());
                    }

                    if (!TextUtils.isEmpty(fetchedCalendarInfo.getColor())) {
                        pair.first.setColor(fetchedCalendarInfo.getColor());
                    }

                    if (pair.first.getAccessMode() != CalendarInfo.ACCESS_MODE.READ_ONLY_FORCED) {
                        pair.first.setAccessMode(fetchedCalendarInfo.getAccessMode());
                    }

                    didChange = true;
                }
            }
        }

        return didChange;
    }

    /**
     * Updates the {@link CalendarInfo} which are stored with the {@link Account}.
     */
    public List<CalendarInfo> updateCalendarInfos(final Account account) {
        // Reapplying the stored list removes nothing; existing Android calendars are refreshed and
        // any missing ones are created.
        return updateCalendarInfos(account, getCalendarInfos(account));
    }

    /**
     * Updates the {@link CalendarInfo} which are stored with the {@link Account} and deletes the corresponding {@link Account} if all {@link CalendarInfo} have been deleted.
     *
     * @param account
     *            Account to modify.
     * @param newList
     *            List which contains all active calenders, all other will be removed from account and all corresponding schedules will be deleted.
     */
    public List<CalendarInfo> updateCalendarInfos(final Account account, final List<CalendarInfo> newList) {
        // Uses true for deleteAccountWhenEmpty, so an empty list removes the account.
        return updateCalendarInfos(account, newList, true);
    }

    /**
     * Updates the {@link CalendarInfo} which are stored with the {@link Account} and deletes the corresponding {@link Account} if all {@link CalendarInfo} have been deleted.
     *
     * @param account
     *            Account to modify.
     * @param newList
     *            List which contains all active calenders, all other will be removed from account and all corresponding schedules will be deleted.
     * @param deleteAccountWhenEmpty
     *            Should account be deleted when it has no {@link CalendarInfo} objects attatched.
     */
    public List<CalendarInfo> updateCalendarInfos(final Account account, final List<CalendarInfo> newList, final boolean deleteAccountWhenEmpty) {
        // Stored entries that match a new one are removed from this list below, so what remains
        // are the calendars to drop.
        final List<CalendarInfo> oldList = getCalendarInfos(account);

        // Copy of the caller's list; it is what gets stored and iterated, and the caller's list is
        // never modified.
        final List<CalendarInfo> cleanedList = new LinkedList<CalendarInfo>(newList);

        // Find all calendars that are being there from the beginning and remove them from list
        for (final CalendarInfo activeInfo : newList) {
            for (final CalendarInfo inActiveInfo : oldList) {
                if (activeInfo.matchesCalendar(inActiveInfo)) {
                    // The break right after removing matters: continuing to iterate oldList after
                    // the removal would throw ConcurrentModificationException. Each new entry
                    // removes at most one old entry.
                    oldList.remove(inActiveInfo);
                    break;
                }
            }
        }

        // Remaining calendars are the unused calendars which schedules can be deleted.
        final String username = getUsername(account);

        // Schedule and Android calendar are deleted in separate try blocks, so a failure in one is
        // logged and the other is still attempted.
        for (final CalendarInfo remove : oldList) {
            try {
                database.deleteByAccount(username, remove.getFullUri());
            } catch (final Exception e) {
                LOGGER.error("Deleting schedule failed.", e);
            }

            try {
                CalendarTools.deleteCalendarByAccount(context, account.name, account.type, remove.getFullUri());
            } catch (final Exception e) {
                LOGGER.error("Deleting calendar failed.", e);
            }
        }

        // Update existing android calendars and create missing ones
        final boolean emailReminders = new AccountHelper(context).allowEmailReminders(account);

        // Receives only calendars created in this call, not the ones that were updated.
        final List<CalendarInfo> resultList = new ArrayList<CalendarInfo>();

        for (final CalendarInfo newItem : cleanedList) {

            final AndroidCalendarBuilder builder = new AndroidCalendarBuilder();
            builder.setAccountName(account.name);
            builder.setAccountType(account.type);
            builder.setUsername(username);
            builder.setUrl(newItem.getFullUri());

            // Android calendars are matched by account name, type and full URI.
            final AndroidCalendar androidCalendar = CalendarTools.findCalendar(context, account.name, account.type, newItem.getFullUri());

            // Existing calendar: keeps its local flag and takes name and color from
            // getCalendarProperties; writable access maps to OWNER, anything else to READ.
            if (androidCalendar != null) {
                final Pair<String, Integer> properties = getCalendarProperties(androidCalendar, newItem);

                builder.setDisplayName(properties.first);
                builder.setColor(properties.second);
                builder.setLocal(androidCalendar.isLocal());
                builder.setAllowEmailReminders(emailReminders);
                builder.setAccessLevel(newItem.getAccessMode().getCanWrite() ? AccessLevel.OWNER : AccessLevel.READ);

                builder.update(androidCalendar, context);
            } else {
                LOGGER.info("Created new calendar.");

                builder.setDisplayName(newItem.getDisplayName());
                builder.setColor(newItem.getColorInt());
                builder.setLocal(false);
                builder.setAllowEmailReminders(emailReminders);
                builder.setAccessLevel(newItem.getAccessMode().getCanWrite() ? AccessLevel.OWNER : AccessLevel.READ);

                builder.create(context);

                resultList.add(newItem);
            }
        }

        // Stores the full new list, including calendars that were only updated.
        manager.setUserData(account, KEY_CALENDAR_INFOS, createCalendarInfos(cleanedList));

        // An empty list removes the account only when the flag is set; empty with the flag unset
        // does neither, so no content trigger is scheduled.
        if (cleanedList.size() == 0 && deleteAccountWhenEmpty) {
            removeAccountOnly(account);
        } else if (cleanedList.size() > 0) {
            JobService.scheduleContentTrigger(context, null);
        }

        return resultList;
    }

    /**
     * Splits on commas and parses each entry. The separator is passed as ">\\|<", which as a
     * regular expression matches the literal ">|<" written by CalendarInfoSerializer.
     */
    public static List<CalendarInfo> getCalendarInfos(final String calendarInfoString, final String url, final String username, final String password, final String accountName) {
        // Empty or null input returns a new empty list rather than null.
        if (TextUtils.isEmpty(calendarInfoString)) { return Lists.newArrayList(); }

        final List<CalendarInfo> infoList = new LinkedList<CalendarInfo>();

        try {
            // A comma inside an entry would split it into two entries.
            for (final String split : Splitter.on(",").split(calendarInfoString)) {
                final CalendarInfo info = CalendarInfo.fromString(split, ">\\|<");
                info.setServerUrl(url);
                info.setUsername(username);
                info.setPassword(password);
                infoList.add(info);
            }
        } catch (final Exception e) {
            // This account contains invalid calendar information.
            LOGGER.error("Invalid calendarinfo found in account [" + accountName + "]", e);
        }

        return infoList;
    }

    /**
     * Same as the five-argument form with no calendars to move.
     */
    public Account createAccount(final String host, final String username, final String password, final List<CalendarInfo> items) throws Exception {
        return this.createAccount(host, username, password, items, null);
    }

    /**
     * Adds the account with base URL and username as user data, optionally moves existing Android
     * calendars to it, then stores the calendar list with deleteAccountWhenEmpty false, so an
     * empty items list still leaves the account in place. Throws with a localized message if the
     * account cannot be added.
     */
    public Account createAccount(final String host, final String username, final String password, final List<CalendarInfo> items, final List<Long> swapList) throws Exception {
        // Create Account
        final Bundle bundle = createBundle(host, username);
        final Account newAccount = new Account(createAccountName(host, username), "tk.beldavio.icalimportexport.free");

        if (!manager.addAccountExplicitly(newAccount, password, bundle)) {
            throw new Exception(context.getString(R.string.error_account_creation));
        }

        // Each listed calendar id is loaded and moved to the new account name and type; ids that
        // load no calendar are skipped.
        if (swapList != null) {
            LOGGER.info("Swiching calendars from local to account starting…");

            for (final Long swapItem : swapList) {
                final AndroidCalendar swapCalendar = CalendarTools.loadCalendarById(context, swapItem);

                if (swapCalendar != null) {
                    final AndroidCalendarBuilder builder = new AndroidCalendarBuilder();
                    builder.setAccountName(newAccount.name);
                    builder.setAccountType(newAccount.type);

                    // Only account name and type are set on the builder; the result of the update
                    // is logged and does not stop the loop.
                    final boolean result = builder.update(swapCalendar, context);

                    LOGGER.error("Swapping calendar to account: {}", result);
                }
            }

            LOGGER.info("Swiching calendars from local to account finished…");
        }

        // add calendarInfo to account
        updateCalendarInfos(newAccount, items, false);

        return newAccount;
    }

    public List<Long> switchAccountCalendarsToLocal(final List<CalendarInfo> newCalendarInfos) {
        return null;
    }
}
