/*
 * Keeps the CalDAV state for one Android account. The constructor reads the username and password
 * through the AccountHelper and opens a single sardine connection, which initSyncs later hands to
 * both the export helper and the import helper. initSyncs must run before getImportSync,
 * getExportSync or resetSyncs, because the two helper fields stay null until then. fetchCalendars
 * turns locally stored calendar records into bare remote calendar objects and has CaldavHelper
 * load their details over the shared connection.
 */
package tk.beldavio.ical.sync;

import android.accounts.Account;
import android.content.Context;

import de.ralrenor.sardine.impl.CalDavSardineImpl;
import de.ralrenor.sardine.impl.SardineException;
import de.ralrenor.sardine.model.caldav.CalDavCalendar;

import app.util.UriUtils;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import tk.beldavio.ical.broadcasting.Broadcaster;
import tk.beldavio.ical.inputAdapters.connectionhandles.ConnectionFactory;
import tk.beldavio.ical.model.caldav.CalDavCalendarWrapper;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.ical.tools.caldav.CaldavHelper;
import tk.beldavio.ical.tools.provider.BaseProvider;

/**
 * Holds information about one specific account.
 */
public class CalDavAccountSync {

	private AccountHelper accountHelper;
	private Account account;
	private String username;

	private ExportSyncUtils exportSync;

	private ImportSyncUtils importSync;

	private CalDavSardineImpl sardine;

	public CalDavAccountSync(final Context context, final Account account, final AccountHelper caldavHelper) {
		this.accountHelper = caldavHelper;
		this.username = caldavHelper.getUsername(account);
		this.account = account;

		// One connection is created per account and reused for every calendar and for both sync
		// directions.
		sardine = ConnectionFactory.createSardine(context, username, caldavHelper.getPassword(account));
	}

	public List<CalDavCalendarWrapper> fetchCalendars(final List<CalendarInfo> list) throws SardineException, FileNotFoundException {
		List<CalDavCalendar> remoteCalendars = new ArrayList<CalDavCalendar>();

		for (CalendarInfo info : list) {
			// Each remote calendar is built from the stored calendar home and then given its full
			// URL, which findCalendarWrapper later uses to match it with a local record.
			CalDavCalendar calendar = new CalDavCalendar(UriUtils.parseUri(info.getCalendarHome()));
			calendar.setFullUrl(info.getFullUri());
			remoteCalendars.add(calendar);
		}

		// The account's base URI is looked up again on every call rather than cached.
		return CaldavHelper.loadCalendars(username, accountHelper.getBaseUri(account), sardine, remoteCalendars);
	}

	public ImportSyncUtils getImportSync() {
		return importSync;
	}

	public String getUsername() {
		return username;
	}

	/**
	 * Gives both helpers a fresh listener so counts from one sync run do not leak into the next;
	 * this throws if initSyncs has not run yet.
	 */
	public void resetSyncs() {
		exportSync.startListening();
		importSync.startListening();
	}

	public static CalDavCalendarWrapper findCalendarWrapper(final List<CalDavCalendarWrapper> remoteCaldavCalendars, final CalendarInfo local) {
		return CaldavHelper.findWrapperByUrl(remoteCaldavCalendars, local.getFullUri());
	}

	public void initSyncs(final Broadcaster broadcaster, final Context context, final BaseProvider database) {
		exportSync = new ExportSyncUtils(broadcaster, this, context, database, sardine);
		// The account's ignore-empty-body setting is read once, when the helpers are created.
		importSync = new ImportSyncUtils(broadcaster, this, context, database, sardine, accountHelper.isIgnoreEmptyEventBody(account));
	}

	public ExportSyncUtils getExportSync() {
		return exportSync;
	}

}
