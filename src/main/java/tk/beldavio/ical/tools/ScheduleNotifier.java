/*
 * Posts notifications for failed scheduled operations and for sync failures. notifyScheduleFailure
 * picks a channel, title and target screen from the schedule's type and from whether
 * isRecoverableError accepts the exception, then builds one notification with the error text, a
 * show-errors action and, for recoverable errors of a known schedule, a sync-again action.
 * showNotification builds a similar notification from text and intents the caller prepares, always
 * on the sync failed channel.
 */
package tk.beldavio.ical.tools;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Spanned;

import tk.beldavio.android.utils.tls.NoTrustFoundCertificateException;
import tk.beldavio.ical.Constants;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.exceptions.CoarseLocationException;
import tk.beldavio.ical.exceptions.ExceptionToString;
import tk.beldavio.ical.exceptions.LicenseException;
import tk.beldavio.ical.exceptions.NoCalendarPermission;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.notify.NotificationHelper;
import tk.beldavio.ical.notify.NotificationIds;
import tk.beldavio.ical.notify.channel.groups.ExportChannels;
import tk.beldavio.ical.notify.channel.groups.ImportChannels;
import tk.beldavio.ical.notify.channel.groups.SyncChannels;
import tk.beldavio.ical.notify.channel.groups.TransferChannels;
import tk.beldavio.ical.sync.SyncerReportActivity;
import tk.beldavio.icalimportexport.R;

public class ScheduleNotifier {

    /**
     * Returns true only when a notification was posted: the exception is non-null and the schedule
     * is null or has option one or two set; in every other case nothing is shown and false is
     * returned.
     */
    public static boolean notifyScheduleFailure(Context pContext, Schedule pSchedule, Exception pException) {

        if (pException == null) {
            // no error, no need to notify.
            return false;
        }

        if ((pSchedule == null
                || pSchedule.isOptionOne() || pSchedule.isOptionTwo())) {
            boolean mRecoverable = isRecoverableError(pException);

            String mChannel = null;
            Intent contentIntent;
            String titleLine;
            // A null schedule has no type or id, so it always uses the import fatal channel and
            // opens StartActivity instead of the report screen.
            if (pSchedule == null) {
                mChannel = ImportChannels.fatalChannel;
                titleLine = pContext.getString(R.string.running_muini_scheduled_operation_failed);
                contentIntent = new Intent(pContext, StartActivity.class);
                contentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // A different action each time makes PendingIntent treat this intent as new, so
                // FLAG_UPDATE_CURRENT below does not overwrite the intent of an earlier
                // notification that shares request code 1.
                contentIntent.setAction("Running muini" + System.currentTimeMillis());
            } else {
                Intent syncerReport = new Intent(pContext, Constants.syncReportClass);
                syncerReport.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The same time-based action keeps the exception extras of one notification from
                // replacing those of another.
                syncerReport.setAction("Running muini" + System.currentTimeMillis());
                // The report screen receives the schedule id and the exception through these
                // extras.
                Bundle args = SyncerReportActivity.createScheduleExceptionArgs(pSchedule.getId(), pException);
                syncerReport.putExtras(args);
                contentIntent = syncerReport;

                // Each type maps to its own channel group and the recoverable flag picks failed or
                // fatal within it; any type other than IMPORT or EXPORT uses the transfer
                // channels.
                switch (pSchedule.getType()) {
                    case IMPORT:
                        if (mRecoverable) {
                            mChannel = ImportChannels.failedChannel;
                        } else {
                            mChannel = ImportChannels.fatalChannel;
                        }
                        titleLine = pContext.getString(R.string.notification_schedule_import_some_failed);
                        break;
                    case EXPORT:
                        if (mRecoverable) {
                            mChannel = ExportChannels.failedChannel;
                        } else {
                            mChannel = ExportChannels.fatalChannel;
                        }
                        titleLine = pContext.getString(R.string.notification_schedule_export_some_failed);
                        break;
                    default:
                        if (mRecoverable) {
                            mChannel = TransferChannels.failedChannel;
                        } else {
                            mChannel = TransferChannels.fatalChannel;
                        }
                        titleLine = pContext.getString(R.string.notification_schedule_transfer_some_failed);
                }
            }

            // The message is parsed as HTML, and the resulting styled text serves both the
            // collapsed and the expanded view.
            Spanned mErrorText = HtmlText.fromHtml(ExceptionToString.getErrorMessage(pException, pContext));

            PendingIntent notificationPendingIntent = PendingIntent.getActivity(pContext, 1, contentIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder = NotificationHelper.getBuilder(pContext, mChannel, titleLine, mErrorText);
            mBuilder.setContentIntent(notificationPendingIntent);
            // Tapping the notification also dismisses it.
            mBuilder.setAutoCancel(true);
            NotificationCompat.BigTextStyle mSyncerStyle = new NotificationCompat.BigTextStyle();
            mSyncerStyle.bigText(mErrorText);
            mSyncerStyle.setBigContentTitle(titleLine);
            mBuilder.setStyle(mSyncerStyle);

            // A null schedule gets no sync-again button, since there is no id to sync again.
            if (mRecoverable && pSchedule != null) {
                // Build and add the sync again button.
                Intent syncAgainIntent = new Intent(pContext, Constants.syncReportClass);
                syncAgainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // An action per schedule keeps this intent from updating another schedule's button.
                syncAgainIntent.setAction("Sync again " + pSchedule.getId());

                Bundle reSyncArguments = SyncerReportActivity.createScheduleSyncAgainArgs(pSchedule.getId());
                syncAgainIntent.putExtras(reSyncArguments);
                PendingIntent syncAgainPendingIntent = PendingIntent.getActivity(pContext, 0, syncAgainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.addAction(0, pContext.getString(R.string.syncer_notification_button_sync_again), syncAgainPendingIntent);
            }

            // The show-errors button reuses the content intent, so it opens the same screen as
            // tapping the notification.
            mBuilder.addAction(0, pContext.getString(R.string.syncer_notification_button_show_errors), notificationPendingIntent);

            // The notification id comes from the schedule through NotificationIds; posting with an
            // id that is already shown replaces that notification.
            NotificationHelper.notify(pContext, NotificationIds.getScheduleId(pSchedule), mBuilder.build());
            return true;
        }

        return false;
    }

    /**
     * Determine if an error could be corrected.
     */
    private static boolean isRecoverableError(Exception pException) {
        // Only these four checks return true; any other exception counts as not recoverable and
        // gets the fatal channel and no sync-again button.
        if (pException instanceof CoarseLocationException) {
            return true;
        }

        if (pException instanceof NoCalendarPermission) {
            return true;
        }

        // Unlike the instanceof checks, this test goes through ExceptionToString.containsCause, so
        // it can match when pException itself is of another class.
        if (ExceptionToString.containsCause(pException, NoTrustFoundCertificateException.class)) {
            return true;
        }

        if (pException instanceof LicenseException) {
            return true;
        }

        // unknown recover...
        return false;
    }

    /**
     * Builds a sync failure notification from text and intents the caller supplies; the report
     * intent serves as both the tap target and the show-errors button.
     */
    public static void showNotification(Context pContext, int pNotificationId, String pStatusLine, String pErrorText, Intent pReportActivity,
            Intent pSyncAgainAction) {

        // Request codes pNotificationId + 1 and + 2 keep the two pending intents apart; for
        // example id 10 gives 11 for the report and 12 for sync again.
        PendingIntent mErrorPendingIntent = PendingIntent.getActivity(pContext, pNotificationId + 1, pReportActivity, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent mSyncAgainPendingIntent = PendingIntent.getActivity(pContext, pNotificationId + 2, pSyncAgainAction,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = NotificationHelper.getBuilder(pContext, SyncChannels.failedChannel, pStatusLine, pErrorText);

        NotificationCompat.BigTextStyle mSyncerStyle = new NotificationCompat.BigTextStyle();
        mSyncerStyle.bigText(pErrorText);
        mSyncerStyle.setBigContentTitle(pStatusLine);

        mBuilder.setStyle(mSyncerStyle);

        mBuilder.setContentIntent(mErrorPendingIntent);
        mBuilder.addAction(0, pContext.getString(R.string.syncer_notification_button_sync_again), mSyncAgainPendingIntent);
        mBuilder.addAction(0, pContext.getString(R.string.syncer_notification_button_show_errors), mErrorPendingIntent);
        mBuilder.setAutoCancel(true);

        NotificationHelper.notify(pContext, pNotificationId, mBuilder.build());

    }
}
