/*
 * Merges legacy accounts, each tied to one calendar URL, into a single account per user and
 * server, then moves their local calendars over. Accounts are grouped by a "username@baseUri" key.
 * For each key an account is created, or an existing one for the same user and server is looked up
 * and reused. Each legacy calendar is then appended to that account's list of calendar infos, and
 * its calendar row is rewritten to point at the new owner. Last, the legacy accounts are deleted,
 * or their calendar URL is cleared when they were reused, and the preference flag is cleared.
 */
package tk.beldavio.ical.tools.caldav;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tools.CalendarTools;
import tk.beldavio.ical.tools.UriTools;

public class AccountLegacyConverter {
	private static final Logger log = LoggerFactory.getLogger(
			"tk.beldavio.ical.tools.caldav.AccountLegacyConverter");

	/**
	 * Merges legacy accounts, which carry a calendar full url each, into one account per
	 * user and server and moves their calendars over.
	 */
	public static boolean migrateLegacyAccounts(AccountHelper accountHelper, Context ctx) throws MigrationException {
		PreferenceStore preferenceStore = PreferenceStore.getInstance(ctx);

		// Migration runs only while isAccountMigrated() returns true. The flag is cleared only
		// after a run finishes, so a run that throws leaves it set and the next call tries again.
		if (!preferenceStore.isAccountMigrated()) {
			log.debug("No account migrating needed.");
			return false;
		}

		try {
			List<Account> reuseOldAccounts = new ArrayList<Account>();
			List<Account> newAccounts      = new ArrayList<Account>();
			List<Account> oldAccounts      = new ArrayList<Account>();

			Account[] acc = accountHelper.getICalAccounts();

			// Only accounts with a non-empty calendar full URL count as legacy. Reused accounts
			// get this URL cleared at the end, which keeps them out of this list on later runs.
			for (Account ca : acc) {
				String tmpUrl = accountHelper.getCalendarFullUrl(ca);

				if (!TextUtils.isEmpty(tmpUrl)) {
					oldAccounts.add(ca);
				}
			}

			// Pull out "main" accounts from old account collection.
			List<Account> mainAccounts = new ArrayList<Account>(oldAccounts);

			// No legacy accounts means nothing to merge, and the flag stays as it is.
			if (oldAccounts.size() == 0) {
				return false;
			}

			log.info("---Account migration starting---");
			log.info("Found {} old accounts.", oldAccounts.size());


			Map<String, Account> mainAccountMap = new HashMap<String, Account>();

			for (Account main : mainAccounts) {
				mainAccountMap.put(getAccountKey(accountHelper, main), main);
			}

			for (Account ca : mainAccountMap.values()) {
				String              baseUrl = accountHelper.getBaseUri(ca);
				String              user    = accountHelper.getUsername(ca);
				String              pass    = accountHelper.getPassword(ca);
				List<CalendarInfo>  ci      = new ArrayList<CalendarInfo>();
				Account             newAcc;

				try {
					// The account is created with an empty calendar info list; the legacy
					// calendars are added to it further down.
					newAcc = accountHelper.createAccount(baseUrl, user, pass, ci);
					log.info("Created account: {}", ca.name);
				}
				catch (Exception accEx) {
					// Creation failed, so an account for this base URL and user may already exist
					// and is looked up instead.
					newAcc = accountHelper.getAccount(baseUrl, user);

					if (newAcc != null) {
						Account oldAcc = AccountHelper.find(mainAccounts, newAcc);

						if (oldAcc != null) {
							log.info("Reusing old account: {}", newAcc.name);
							// Removing the reused account from mainAccounts keeps it out of the
							// deletion loop, and listing it in reuseOldAccounts gets its calendar
							// URL cleared later.
							mainAccounts.remove(oldAcc);
							reuseOldAccounts.add(oldAcc);
						}
						else {
							log.warn("Account was already created.");
						}
					}
					else {
						log.error("Account could not be created.", accEx);
						// With no account to move calendars into, this key gets no entry in
						// newAccounts. Its legacy calendars are then skipped, and its legacy
						// accounts are not deleted.
						continue;
					}
				}

				newAccounts.add(newAcc);
			}

			for (Account main : newAccounts) {
				// Overwriting each key with the new account makes later lookups by key return the
				// account that will own the calendars.
				mainAccountMap.put(getAccountKey(accountHelper, main), main);
			}

			log.info("Merging {} into {} accounts", oldAccounts.size(), mainAccountMap.size());

			log.info("---Old accounts---");
			for (Account acc1 : oldAccounts) {
				log.info("Accountname: {}", acc1.name);
			}

			log.info("---New accounts---");
			for (Account acc1 : newAccounts) {
				log.info("Accountname: {}", acc1.name);
			}

			Map<String, List<CalendarInfo>> subAccountsMap = new HashMap<String, List<CalendarInfo>>();
			Map<String, Account>            subAccountList = new HashMap<String, Account>();
			Map<String, AndroidCalendar>    oldCalendars   = new HashMap<String, AndroidCalendar>();

			// preparation
			for (Account newAcc : newAccounts) {
				// The list starts from the calendar infos the new account already holds, so reruns
				// or reused accounts keep their entries.
				List<CalendarInfo> calendarInfos = accountHelper.getCalendarInfos(newAcc);
				subAccountsMap.put(getAccountKey(accountHelper, newAcc), calendarInfos);
			}

			for (Account subAcc : oldAccounts) {
				// Legacy accounts without a local calendar are skipped entirely: they get no info,
				// no calendar move, and are still deleted if their key was merged.
				AndroidCalendar oldCal = CalendarTools.loadCalendarByAccount(ctx, subAcc.name, subAcc.type);

				if (oldCal != null) {
					String          baseUrl = accountHelper.getBaseUri(subAcc);
					String          fullUrl = accountHelper.getCalendarFullUrl(subAcc);
					String          displayName = oldCal.getDisplayName();
					String          pass = accountHelper.getPassword(subAcc);
					String          user = accountHelper.getUsername(subAcc);

					CalendarInfo    ci = new CalendarInfo();
					ci.setServerUrl(baseUrl);
					ci.setFullUri(fullUrl);
					ci.setDisplayName(displayName);
					ci.setPassword(pass);
					ci.setUsername(user);

					// Both maps are keyed by full URL, so the move step can find the local
					// calendar row and its current owner for each info.
					subAccountList.put(ci.getFullUri(), subAcc);
					oldCalendars.put(ci.getFullUri(), oldCal);

					List<CalendarInfo> calendarInfos =
							subAccountsMap.get(getAccountKey(accountHelper, subAcc));

					if (calendarInfos == null) {
						continue;
					}

					boolean containsCalInfo = false;
					for (CalendarInfo info : calendarInfos) {
						if (info.getFullUri().equals(ci.getFullUri())) {
							containsCalInfo = true;
							break;
						}
					}

					// An info is added only when no info with the same full URI is already in the
					// list, which keeps repeated runs from duplicating entries.
					if (!containsCalInfo) {
						calendarInfos.add(ci);
					}
				}
			}

			for (String key : mainAccountMap.keySet()) {
				if (subAccountsMap.get(key) == null) {
					continue;
				}
				log.info("Migrated {} calendarinfos to account: {}", subAccountsMap.get(key).size(),
						mainAccountMap.get(key).name);
			}

			// Only keys that got a new or reused account have an info list, so keys whose creation
			// failed are skipped here.
			for (String mainAccKey : mainAccountMap.keySet()) {
				List<CalendarInfo> cis = subAccountsMap.get(mainAccKey);
				if (cis == null) {
					continue;
				}
				Account current = mainAccountMap.get(mainAccKey);
				log.info("Migrating calendars for account: {}", current.name);

				for (CalendarInfo ci : cis) {
					AndroidCalendar ac  = oldCalendars.get(ci.getFullUri());

					if (ac == null) {
						// Infos that did not come from a legacy calendar have no local row to
						// move.
						continue;
					}

					if (ac != null) {
						ContentValues values = new ContentValues();
						values.put(AndroidCalendar.ACCOUNT_NAME, current.name);
						values.put(AndroidCalendar.ACCOUNT_TYPE, current.type);
						values.put(AndroidCalendar.USERNAME, ci.getUsername());
						values.put(AndroidCalendar.FULL_URL, ci.getFullUri());
						values.put(AndroidCalendar.SYNC_EVENTS, 1);

						Account            subAcc = subAccountList.get(ci.getFullUri());

						// The row is addressed with the legacy account's name and type, since it
						// still belongs to that account until this update runs.
						Uri uri = UriTools.withQueryParams(UriTools.appendId(AndroidCalendar.CONTENT_URI, ac.getId()),
								subAcc.name, subAcc.type);

						int result = ctx.getContentResolver().update(uri, values, null, null);
						log.info("Calendar updated: {}", result);
				
						// test
						AndroidCalendar loadedCal = CalendarTools.findCalendar(ctx, current.name,
								current.type, ci.getFullUri());

						if (loadedCal == null) {
							log.warn("Calendar not migrated!");
						} else {
							log.info("Calendar successfully migrated.");
						}
					}
				}
				// The merged list, including infos whose calendar row was not found, is stored on
				// the new account.
				accountHelper.updateCalendarInfos(current, cis);
			}

			// Removeing old accounts
			for (Account acc1 : mainAccounts) {
				// Only legacy accounts whose key got an account are deleted; mainAccounts no
				// longer holds the reused ones.
				if (subAccountsMap.get(getAccountKey(accountHelper, acc1)) == null) {
					continue;
				}
				log.info("Deleteing account: {}", acc1.name);
				accountHelper.deleteLegacyAccount(acc1);
			}

			for (Account acc1 : reuseOldAccounts) {
				log.info("Migrate old account: {}", acc1.name);
				accountHelper.setCalendarFullUrl(acc1, null);
			}

			log.info("---Account migration finished...");
			preferenceStore.clearAccountMigrated();
			return true;
		}
		catch (SecurityException e) {
			// SecurityException passes through unwrapped; every other failure becomes a
			// MigrationException, and the migrated flag stays set.
			throw e;
		}
		catch (Exception e) {
			throw new MigrationException(e);
		}
	}

	private static String getAccountKey(AccountHelper accountHelper, Account main) {
		return accountHelper.getUsername(main) + "@" + accountHelper.getBaseUri(main);
	}
}
