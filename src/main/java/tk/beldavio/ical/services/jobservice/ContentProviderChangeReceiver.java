/*
 * A job service for Android N and later that reacts to calendar provider changes. onStartJob
 * passes the work to a ContentChangeThread and keeps the job open until that thread calls
 * jobFinished. syncChangedAccounts first maps this account type's calendars to their account
 * names. It then finds dirty events in those calendars. For each affected account found on the
 * device that is not already syncing, it starts a sync job through JobService.
 */
package tk.beldavio.ical.services.jobservice;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Build;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.EventColumns;
import tk.beldavio.ical.tools.query.QueryBuilder;
import tk.beldavio.ical.tools.provider.BaseProvider;
import tk.beldavio.ical.tools.caldav.AccountHelper;

@TargetApi(Build.VERSION_CODES.N)
public class ContentProviderChangeReceiver extends android.app.job.JobService {
    static final Logger log = LoggerFactory.getLogger(ContentProviderChangeReceiver.class);

    @Override
    public boolean onStartJob(final JobParameters params) {

        ContentChangeThread t = new ContentChangeThread(this, params);

        t.start();

        // Returning true tells the scheduler the work goes on in another thread, which must call
        // jobFinished later; ContentChangeThread does that after its work.
        return true;
    }

    final void syncChangedAccounts() {
        final BaseProvider provider = BaseProvider.forResolver(getContentResolver());
        // Calendar id to account name; several calendars may share one account name.
        final Map<Long, String> accounts = new HashMap<>();

        Cursor cursor = null;

        try {
            QueryBuilder qb = new QueryBuilder(AndroidCalendar.CONTENT_URI);
            qb.selectColumns(new String[]{AndroidCalendar.ID, AndroidCalendar.ACCOUNT_NAME});
            qb.whereClause(AndroidCalendar.ACCOUNT_TYPE, "tk.beldavio.icalimportexport.free");

            cursor = qb.queryWith(provider);

            while (cursor.moveToNext()) {
                accounts.put(cursor.getLong(0), cursor.getString(1));
            }
        } finally {
            IoUtils.closeQuietly(cursor);
        }

        // The bracket is opened only inside the loop below, so at least one calendar id is needed
        // before closeBracket is reached.
        if (accounts.size() > 0) {
            QueryBuilder qb = new QueryBuilder(EventColumns.CONTENT_URI);
            qb.selectColumns(new String[]{EventColumns.CALENDAR_ID, EventColumns.ID});
            qb.whereClause(EventColumns.DIRTY, 1);

            boolean first = true;

            // With calendar ids 3 and 7, id 3 opens the bracket after the dirty condition and id 7
            // is joined with or, so the filter reads dirty and (3 or 7).
            for (long a : accounts.keySet()) {
                if (first) {
                    qb.andOpenBracket(EventColumns.CALENDAR_ID, a);
                    first = false;
                } else {
                    qb.or(EventColumns.CALENDAR_ID, a);
                }
            }

            qb.closeBracket();

            // Keyed by calendar id, so only one event id per calendar is kept; only the keys are
            // used below.
            Map<Long, Long> dirtyEvents = new HashMap<>();

            try {
                cursor = qb.queryWith(provider);
                while (cursor.moveToNext()) {
                    dirtyEvents.put(cursor.getLong(0), cursor.getLong(1));
                }
            } finally {
                IoUtils.closeQuietly(cursor);
            }

            // A set, so an account with several dirty calendars still gets one sync.
            Set<String> recipients = new HashSet<>();

            for (Map.Entry<Long, String> res : accounts.entrySet()) {
                if (dirtyEvents.containsKey(res.getKey())) {
                    recipients.add(res.getValue());
                }
            }

            if (recipients.size() > 0) {
                AccountHelper accountHelper = new AccountHelper(getBaseContext());
                for (String s : recipients) {
                    Account a = accountHelper.getAccountByName(s);
                    if (a != null) {
                        // No second sync is queued while one is already active for this account's
                        // calendars.
                        if (ContentResolver.isSyncActive(a, AndroidCalendar.AUTHORITY)) {
                            log.debug("Sync already running…");
                        } else {
                            JobService.startJobFromUser("ContentProviderChange", getBaseContext(), JobService.whoFromAccount(getBaseContext(), a), false);
                            log.debug("Starting sync…");
                        }
                    } else {
                        log.debug("Could not find account: {}", s);
                    }
                }
            } else {
                log.debug("Nobody to notify…");
            }
        } else {
            log.debug("Nobody to notify…");
        }
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        return false;
    }
}
