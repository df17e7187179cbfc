/*
 * Moves CalDAV account setup between the device's account store and a JSON backup array. Export
 * reads every user-data key AccountHelper lists, plus the password, into one object per account,
 * and keeps only objects with a base URI, username and password. Import skips entries lacking any
 * of these three or matching an existing account by base URI and username. It rewrites older
 * backup keys when an 'infos' array is present, copies the recognized keys into a Bundle and
 * creates the account. It then marks the account syncable for the calendar provider and retriggers
 * its sync job. Per-type counters in TransferStats record each outcome.
 */
package tk.beldavio.ical.tools.settings;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tk.beldavio.ical.model.Interval;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.tools.caldav.AccountHelper;

public class CalDavBackup {
    /**
     * An exception while reading one account drops only that account; each written account is
     * counted in the CALDAV slot of importedByType.
     */
    static void exportCalDav(Context context, JSONArray remoter, SettingsTransfer.TransferStats remoter1) {
        AccountHelper accountHelper = new AccountHelper(context);
        Account[] accounts = accountHelper.getICalAccounts();

        if (accounts == null || accounts.length == 0) {
            return;
        }

        for (Account account : accounts) {
            try {
                JSONObject baseObject = new JSONObject();

                for (String key : AccountHelper.getAllKeys()) {
                    String val = accountHelper.getUserData(account, key);

                    if (!TextUtils.isEmpty(val)) {
                        baseObject.put(key, val);
                    }
                }

                // The password lives outside user data, so it is added separately; in org.json,
                // putting a null value removes the key, so a missing password fails the check
                // below.
                baseObject.put("password", accountHelper.getPassword(account));
                String baseUri = getStringOrDefault(baseObject, "baseuri");
                String username = getStringOrDefault(baseObject, "username");
                String password = getStringOrDefault(baseObject, "password");

                if (!TextUtils.isEmpty(baseUri) && !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                    remoter.put(baseObject);
                    remoter1.importedByType[Schedule.TYPE.CALDAV.ordinal()]++;
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Existing accounts are listed once before the loop, so each entry is checked only against
     * accounts present at the start.
     */
    static void importCalDav(Context context, JSONArray remoter, SettingsTransfer.TransferStats remoter1) throws JSONException {
        AccountHelper accountHelper = new AccountHelper(context);
        List<AccountEntry> accountEntries = listAccounts(accountHelper);

        for (int i = 0; i < remoter.length(); i++) {
            JSONObject baseObject = remoter.getJSONObject(i);
            String baseUri = getStringOrDefault(baseObject, "baseuri");
            String username = getStringOrDefault(baseObject, "username");
            String password = getStringOrDefault(baseObject, "password");

            if (TextUtils.isEmpty(baseUri) || TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                remoter1.skippedByType[Schedule.TYPE.CALDAV.ordinal()]++;
                continue;
            }

            // A match needs equal base URI and username text; the password plays no part.
            if (findAccount(accountEntries, baseUri, username) != null) {
                remoter1.skippedByType[Schedule.TYPE.CALDAV.ordinal()]++;
                continue;
            }

            if (baseObject.has("infos")) {
                // Each info string is parsed with the given separator pattern, and the list is
                // re-encoded under 'uris'.
                JSONArray infoArray = baseObject.getJSONArray("infos");
                List<CalendarInfo> infos = new ArrayList<CalendarInfo>();

                for (int z = 0; z < infoArray.length(); z++) {
                    infos.add(CalendarInfo.fromString(infoArray.getString(z), ">\\|<"));
                }

                baseObject.put("uris", AccountHelper.createCalendarInfos(infos));

                if (baseObject.has("wlanitems")) {
                    baseObject.put("networkPinning", baseObject.getString("wlanitems"));
                }

                if (baseObject.has("networktype")) {
                    baseObject.put("networkType", baseObject.getInt("networktype"));
                }

                // The old 'interval' is removed, then re-added as 'intervalNew' if Interval.parse
                // accepts it, or kept as 'interval' if it reads as a number Interval.ofPeriod
                // accepts; a value neither accepts is dropped.
                if (baseObject.has("interval")) {
                    String interval = baseObject.getString("interval");
                    baseObject.remove("interval");

                    try {
                        Interval.parse(interval);

                        baseObject.put("intervalNew", interval);
                    } catch (Exception e1) {
                        try {
                            Interval.ofPeriod(Long.parseLong(interval));

                            baseObject.put("interval", interval);
                        } catch (Exception ignored) {
                        }
                    }
                }

                // Boolean flags become 1 or 0; forgetCTag keeps its name and is only converted in
                // place.
                renameBooleanKey("allowEmailReminder", "allowEmailReminders", baseObject);
                renameBooleanKey("forgetCTag", "forgetCTag", baseObject);
            }

            // The id is handed out anew; the backed-up one may belong to an account already here.
            baseObject.remove("accountId");

            Bundle accountData = new Bundle();
            // Only keys AccountHelper lists reach the account, each stored as a string.
            for (String key : AccountHelper.getAllKeys()) {

                if (baseObject.has(key) && !baseObject.isNull(key)) {
                    accountData.putString(key, baseObject.getString(key));
                }
            }

            Account account = accountHelper.createAccount(baseUri, username, password, accountData);

            // A null account counts as skipped, and no sync is set up for it.
            if (account == null) {
                remoter1.exportSkippedByType[Schedule.TYPE.CALDAV.ordinal()]++;
                continue;
            }

            ContentResolver.setIsSyncable(account, "com.android.calendar", 1);

            // The new account gets its sync job scheduled right away through JobService.
            JobService.retriggerJob("CalDavImporter", context, JobService.whoFromAccount(context, account));

            remoter1.importedByType[Schedule.TYPE.CALDAV.ordinal()]++;
        }
    }

    /**
     * Returns null for absent or JSON-null keys, so callers can test with TextUtils.isEmpty; other
     * value types come back as their string form.
     */
    private static String getStringOrDefault(JSONObject baseObject, String baseuri) throws JSONException {

        return baseObject.has(baseuri) && !baseObject.isNull(baseuri) ? baseObject.getString(baseuri) : null;
    }

    /**
     * Only a real Boolean is converted; a string "true" or a number stays under the old key. JSON
     * errors are swallowed, leaving the object as it was.
     */
    private static void renameBooleanKey(String from, String to, JSONObject obj) {
        try {

            if (obj.has(from) && !obj.isNull(from)) {
                Object o = obj.get(from);

                if (o instanceof Boolean) {
                    obj.remove(from);
                    obj.put(to, ((Boolean) o) ? 1 : 0);
                }
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Accounts lacking a base URI or username, or whose lookup throws, are left out and so never
     * block an import.
     */
    private static List<AccountEntry> listAccounts(AccountHelper accountHelper) {
        List<AccountEntry> list = new ArrayList<AccountEntry>();
        Account[] accounts = accountHelper.getICalAccounts();

        if (accounts != null && accounts.length > 0) {
            for (Account account : accounts) {
                try {
                    String uri = accountHelper.getBaseUri(account), username = accountHelper.getUsername(account);

                    if (TextUtils.isEmpty(uri) || TextUtils.isEmpty(username)) {
                        continue;
                    }
                    AccountEntry entry = new AccountEntry(uri, username, account);
                    list.add(entry);
                } catch (Exception ignored) {
                }

            }
        }
        return list;
    }

    private static AccountEntry findAccount(List<AccountEntry> accounts, String baseUri, String username) {
        for (AccountEntry entry : accounts) {
            if (TextUtils.equals(entry.baseUri, baseUri) && TextUtils.equals(entry.username, username)) {
                return entry;
            }
        }
        return null;
    }

    private static class AccountEntry {
        private String baseUri;
        private String username;
        private Account account;

        public AccountEntry(String uri, String username, Account account) {
            this.baseUri = uri;
            this.username = username;
            this.account = account;
        }
    }
}
