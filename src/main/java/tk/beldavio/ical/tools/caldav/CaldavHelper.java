/*
 * Discovers a user's CalDAV calendars on a server and wraps them for the app. Discovery starts at
 * the user principal and follows its calendar home sets. It falls back to a flagged search and
 * then to the account URL itself, and adds shared calendars found through proxy principals. Each
 * found calendar is then checked with a calendar info request. Calendars that return 404 are
 * dropped, or a full rediscovery is done when a cached list was given. Small helpers look up a
 * wrapper by URL and fetch or create the matching Schedule record and local Android calendar.
 */
package tk.beldavio.ical.tools.caldav;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;

import de.ralrenor.sardine.impl.CalDavSardineImpl;
import de.ralrenor.sardine.impl.SardineException;
import de.ralrenor.sardine.model.caldav.CalDavCalendar;
import de.ralrenor.sardine.model.caldav.CalDavPrincipal;
import de.ralrenor.sardine.model.caldav.CalendarHomeAndProxy;

import java.io.FileNotFoundException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import app.util.UriUtils;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.caldav.CalDavCalendarWrapper;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tools.CalendarTools;
import tk.beldavio.ical.tools.lifecycle.CalendarManager;

public class CaldavHelper {
	private static final Logger log = LoggerFactory.getLogger(
			"tk.beldavio.ical.tools.caldav.CaldavHelper");

	/**
	 * The count is the number of extra attempts, so a URL containing icloud.com gets up to 11
	 * principal requests in total.
	 */
	private static int getRetryCountFor(String url) {
		// principal lookups on icloud.com are retried
		if (url.toLowerCase().contains("icloud.com")) {
			return 10;
		}

		return 0;
	}

	public static List<CalDavCalendarWrapper> getCalendars(String username, String accountUrl,
	                                                       CalDavSardineImpl sardine
	)
			throws SardineException, FileNotFoundException {
		return loadCalendars(username, accountUrl, sardine, null);
	}

	private static CalDavPrincipal findPrincipal(CalDavSardineImpl sardine, String accountUrl)
			throws SardineException, FileNotFoundException {
		// The retry count is taken from the account URL. A URL containing "icloud.com" in any case
		// gets 10 retries; any other URL gets none.
		return findPrincipalWithRetry(sardine, accountUrl, getRetryCountFor(accountUrl));
	}

	/**
	 * Each failure recurses with one fewer retry and no delay in between. When the count reaches
	 * 0, the last exception is rethrown unchanged.
	 */
	private static CalDavPrincipal findPrincipalWithRetry(CalDavSardineImpl sardine, String accountUrl,
	                                                      int remainingRetries) throws SardineException,
			FileNotFoundException {
		try {
			return sardine.getUserPrincipal2(accountUrl);
		}
		catch (SardineException | FileNotFoundException fileNotFoundException) {
			if (remainingRetries > 0) {
				int responseCode = 404;

				// A FileNotFoundException carries no status code, so it is logged as 404; a
				// SardineException logs its own status code.
				if (!(fileNotFoundException instanceof FileNotFoundException)) {
					responseCode = ((SardineException) fileNotFoundException).getStatusCode();
				}

				log.error("Principal retrieval failed try again [{}] [{}] times…", responseCode,
						remainingRetries);
				return findPrincipalWithRetry(sardine, accountUrl, remainingRetries - 1);
			}

			throw fileNotFoundException;
		}
	}

	public static List<CalDavCalendarWrapper> loadCalendars(String username,
	                                                        String accountUrl,
	                                                        CalDavSardineImpl sardine,
	                                                        List<CalDavCalendar> cachedCalendars)
			throws
			SardineException, FileNotFoundException {
		log.trace("Retrieving calendars for: {}", accountUrl);

		List<CalDavCalendar> calendars = new ArrayList<CalDavCalendar>();

		// A non-empty cached list skips all server discovery. An empty but non-null list runs
		// discovery, and a later 404 will trigger a second full discovery.
		if (cachedCalendars == null || cachedCalendars.isEmpty()) {

			CalDavPrincipal mainPrincipal = findPrincipal(sardine, accountUrl);
			log.trace("Loaded principal: {}", mainPrincipal);


			CalendarHomeAndProxy homeAndProxyWrapper = sardine.getCalendarHomes2(mainPrincipal);
			log.trace("Loaded calendarhomes: {}", homeAndProxyWrapper);


			for (String home : homeAndProxyWrapper.getCalendarHomeSet()) {
				List<CalDavCalendar> princ = sardine.getCalendars2(home, false);

				calendars.addAll(princ);
			}

			// nothing found: search the home sets again with the flag set
			if (calendars.size() == 0) {
				for (String home : homeAndProxyWrapper.getCalendarHomeSet()) {
					List<CalDavCalendar> princ = sardine.getCalendars2(home, true);

					calendars.addAll(princ);
				}
			}

			// As a last fallback, the account URL itself is passed where a home set is passed above.
			if (calendars.size() == 0) {
				log.info("Trying calendar default home-set calendar search.");
				List<CalDavCalendar> princ = sardine.getCalendars2(accountUrl, true);
				calendars.addAll(princ);
			}


			List<String> calendarProxies = homeAndProxyWrapper.getCalendarProxies();
			for (String proxyUrl : calendarProxies) {
				String      princName;
				URI         mainBaseURI = mainPrincipal.getBaseUrl();
				URI         proxyURI;
				URI         relativize;
				CalDavPrincipal proxyPrinc;

				proxyURI = UriUtils.parseUri(proxyUrl);
				relativize = mainBaseURI.relativize(proxyURI);

				princName = relativize.toASCIIString();
				proxyPrinc = new CalDavPrincipal(mainPrincipal.getBaseUrl());
				proxyPrinc.setPrincipalName(princName);

				try {
					CalendarHomeAndProxy  proxyWrapper      = sardine.getCalendarHomes2(proxyPrinc);
					List<String>          souceHome         = proxyWrapper.getCalendarHomeSet();

					for (String s : souceHome) {
						List<CalDavCalendar> currentProxyCalendars = sardine.getCalendars2(s, false);

						for (CalDavCalendar proxiedCal : currentProxyCalendars) {
							// Every proxied calendar is marked as shared, and it takes the proxy's
							// mailto only when that value is not empty.
							if (!TextUtils.isEmpty(proxyWrapper.getMailto())) {
								proxiedCal.setMailTo(proxyWrapper.getMailto());
							}

							proxiedCal.setShared(true);
						}

						for (CalDavCalendar cal : currentProxyCalendars) {
							// Calendars already found are matched by getUrl(), so one also
							// reachable through a proxy is kept once, in its earlier form without
							// the shared mark.
							if (!containsCalendar(calendars, cal)) {
								calendars.add(cal);
							}
						}
					}
				}
				catch (SardineException e) {
					log.warn("Retrieving proxy: {}, failed: {}->{}", new Object[]{proxyPrinc, e.getMessage(),
							e.getResponsePhrase()});
				}
			}
		}
		else {
			calendars.addAll(cachedCalendars);
		}

		for (Iterator<CalDavCalendar> iterator = calendars.iterator(); iterator.hasNext(); ) {
			CalDavCalendar cal = iterator.next();

			try {
				// Each calendar gets a calendar info request; only a 404 is tolerated, and any
				// other status aborts the whole load.
				sardine.getCalendarInfo2(cal);
			}
			catch (SardineException e) {
				if (e.getStatusCode() == 404) {
					// A 404 on a cached calendar means the cached list is out of date, so
					// everything is rediscovered from the server with no cache.
					if (cachedCalendars != null) {
						log.info("Retrying calendar search without persisted calendars, because " +
								"calendar not existant…");
						return loadCalendars(username, accountUrl, sardine, null);
					}

					// During fresh discovery, a calendar that answers 404 is simply dropped from
					// the result.
					iterator.remove();
				} else {
					throw e;
				}
			}
		}

		List<CalDavCalendarWrapper> wrapped = new ArrayList<CalDavCalendarWrapper>();
		for (CalDavCalendar c : calendars) {
			wrapped.add(new CalDavCalendarWrapper(c, null));
		}

		log.trace("Loaded calendars: {}", calendars);

		return wrapped;

	}

	private static boolean containsCalendar(List<CalDavCalendar> calendars, CalDavCalendar cal) {
		for (CalDavCalendar c : calendars) {
			if (c.getUrl().equals(cal.getUrl())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first wrapper whose calendar full URL equals the given URL, or null when none
	 * match.
	 */
	public static CalDavCalendarWrapper findWrapperByUrl(List<CalDavCalendarWrapper> wrappers,
	                                                     String hasUrl) {
		for (CalDavCalendarWrapper wrapper : wrappers) {
			if (wrapper.getCalendar().getFullUrl().equals(hasUrl)) {
				return wrapper;
			}
		}

		return null;
	}

	/**
	 * The schedule is keyed by account name and the calendar's full URI. A new one is a CALDAV
	 * schedule whose last flag comes from the store-overview preference.
	 */
	public static Schedule getOrCreateSchedule(PreferenceStore prefs, Database database,
	                                           String masterAccountName,
	                                           CalendarInfo calendarInfo) {
		Schedule schedule = database.getScheduleByAccount(masterAccountName,
				calendarInfo.getFullUri());

		if (schedule == null) {
			schedule = new Schedule(false, false, false, prefs.isStoreOverviewCalDAV());
			schedule.setAccountName(masterAccountName, calendarInfo.getFullUri());
			schedule.setType(Schedule.TYPE.CALDAV);

			try {
				database.save(schedule);
			}
			catch (Exception e) {
				// A failed save is only logged, and the unsaved schedule is still returned to the
				// caller.
				log.error("Schedule could not be saved.", e);
			}
		}
		return schedule;
	}

	/**
	 * When no local calendar exists for the account and full URI, the account's calendar infos are
	 * refreshed and the lookup is tried once more. The result can still be null, and listeners are
	 * notified either way.
	 */
	public static AndroidCalendar getOrCreateCalendar(Context ctx, Account subAccount,
	                                                  CalendarInfo calendarInfo) {
		AndroidCalendar calendar = CalendarTools.findCalendar(ctx, subAccount.name, subAccount.type, calendarInfo
				.getFullUri());

		if (calendar == null) {
			AccountHelper accHelper = new AccountHelper(ctx);
			accHelper.updateCalendarInfos(subAccount);
			calendar = CalendarTools.findCalendar(ctx, subAccount.name, subAccount.type, calendarInfo.getFullUri
					());
			CalendarManager.notifyCalendarChanged(ctx);
		}
		return calendar;
	}
}
