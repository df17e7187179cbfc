/*
 * Extends the counting listener to show progress in an Android notification and to pause on errors
 * until a dialog can be shown. Each recorded item, each merge and each finish calls
 * postNotification, which is throttled and skipped altogether while a dialog context is attached.
 * reportError blocks the worker thread. With no dialog attached, it posts an ongoing interaction
 * notification and waits for setDialogContext to supply one. It then hands the error to the
 * continue dialog with a latch that setDialogContext releases if the dialog goes away.
 */
package tk.beldavio.ical.processor;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.Serializable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.notify.NotificationHelper;
import tk.beldavio.ical.notify.channel.groups.BackgroundChannels;
import tk.beldavio.ical.processor._import.ExceptionHandlingListener;
import tk.beldavio.ical.tools.HtmlText;
import tk.beldavio.ical.tools.Success;
import tk.beldavio.ical.tools.Throttle;
import tk.beldavio.ical.tools.backstack.BackStack;
import tk.beldavio.icalimportexport.R;

public class NotificationProcessListener extends CountingProcessListener implements Serializable,
		ProcessMessageListener {

	/**
	 * Limits notification updates; a forced post is passed to tryAcquire as such.
	 */
	private transient Throttle throttle = new Throttle(500);

	private int notificationId;
	/**
	 * String resource that receives two numbers, the items processed and the expected total, when
	 * no message is given.
	 */
	private int progressResource;

	private transient Context notificationContext;
	private transient Context dialogContext;

	private transient BackStack intentConfigurer;

	private String title;
	/**
	 * Waited on in reportError until a dialog context arrives.
	 */
	private transient CountDownLatch latch;
	/**
	 * Handed to the continue dialog; counted down early if the dialog context is cleared.
	 */
	private transient CountDownLatch dialogLatch;

	public NotificationProcessListener(final Context context, final int notificationId, BackStack intentConfigurer) {

		this.notificationContext = context;
		this.notificationId = notificationId;
		this.intentConfigurer = intentConfigurer;
	}

	@Override
	public void onFinished(String message, boolean throwable, boolean forced) {
		super.onFinished(message, throwable, forced);
		// The throwable flag is passed as the forced flag, so a finish caused by an error always
		// gets through the throttle.
		notifyProgress(message, false, throwable);
	}

	public void notifyProgress(final String message, final boolean showNewNotification, final boolean forced) {
		postNotification(message, showNewNotification, forced, false);
	}

	/**
	 * Synchronized with the latch setup in reportError, so a context that arrives between creating
	 * the latch and waiting still releases it.
	 */
	public synchronized void setDialogContext(Context context) {
		this.dialogContext = context;
		if (dialogContext != null && latch != null) {
			latch.countDown();
		}

		if (dialogContext == null && dialogLatch != null && dialogLatch.getCount() > 0) {
			CountDownLatch old = this.dialogLatch;
			this.dialogLatch = null;
			old.countDown();
		}
	}

	@Override
	protected void recordEvent(ProcessListener.TYPE type, ProcessListener.OPERATION op, ProcessListener.STATE state,
			int position) {
		super.recordEvent(type, op, state, position);
		// Every recorded item asks for a progress update, and the throttle decides whether it is
		// posted.
		notifyProgress(null, false, false);
	}

	@Override
	public void merge(CountingProcessListener other) {
		super.merge(other);
		notifyProgress(null, false, true);
	}

	@Override
	public void report(final String title, final int progressResource) {
		this.title = title;
		this.progressResource = progressResource;
	}

	public void postNotification(final String message, final boolean showNewNotification, final boolean forced,
			final boolean isDialog) {

		if (dialogContext != null) {
			// Do not stupidly post notifications if dialog is set...
			return;
		}

		if (!throttle.tryAcquire(forced)) {
			return;
		}

		// Processed means inserted or updated plus deleted, as summed on the next line.
		Success success = getSuccess();

		int eventsProcessed = success.overallEventsProcessed + success.overallEventsProcessedDeleted;

		CharSequence text;
		if (message != null) {
			text = HtmlText.fromHtml(message);
		} else {
			text = notificationContext.getString(progressResource, eventsProcessed, success.overallCount);
		}

		String channelId = BackgroundChannels.runningServiceChannel;
		if (isDialog) {
			channelId = BackgroundChannels.interactionChannel;
		} else if (showNewNotification) {
			channelId = BackgroundChannels.finishedChannel;
		}

		NotificationCompat.Builder builder = NotificationHelper.getBuilder(notificationContext, channelId, title, text);

		builder.setContentTitle(title);

		// Notifications that need attention get a higher priority and defaults
		if (isDialog || showNewNotification) {
			builder.setPriority(1);
			builder.setDefaults(2);

			if (isDialog) {
				builder.setOngoing(true);
			}
		}

		if (!showNewNotification) {
			// When the total is unknown or nearly reached, the bar is indeterminate: with a total
			// of 10 and 9 processed, 10 <= 10 holds; with 3 processed the bar shows 3 of 10.
			if (success.overallCount <= eventsProcessed + 1) {
				builder.setProgress(-1, eventsProcessed, true);
			} else {
				builder.setProgress(success.overallCount, eventsProcessed, false);
			}
		} else {
			builder.setAutoCancel(true);
		}

		Intent intent = new Intent(notificationContext, StartActivity.class);

		// Unique action per notification id.
		intent.setAction("detached_" + notificationId);
		// The back stack adds extras so that tapping the notification reopens the right screen.
		intentConfigurer.putInto(intent);

		PendingIntent pendingIntent = PendingIntent.getActivity(notificationContext, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		builder.setContentIntent(pendingIntent);

		NotificationHelper.notify(notificationContext, notificationId, builder.build());
	}

	@Override
	public <E extends Exception> void reportError(Context context, E e) {
		try {
			// Waits up to 10 * 60 * 1000 = 600000 ms, ten minutes, for a dialog context before
			// asking the user.
			if (dialogContext == null) {
				synchronized (this) {
					latch = new CountDownLatch(1);
					if (dialogContext != null) {
						latch.countDown();
					}
				}
				dialogLatch = null;
				postNotification(context.getString(R.string.deferred_notification_userinteraction_required), false,
						true, true);
				try {
					latch.await(10 * 60 * 1000, TimeUnit.MILLISECONDS);
				} catch (InterruptedException exc) {
					Thread.currentThread().interrupt();
				}
				// After a timeout or an interrupt, dialogContext may still be null when it is
				// passed to askToContinue.
				latch = null;

				dialogLatch = new CountDownLatch(1);
				ExceptionHandlingListener.askToContinue(dialogContext, e, dialogLatch);
			} else {
				dialogLatch = new CountDownLatch(1);
				ExceptionHandlingListener.askToContinue(dialogContext, e, dialogLatch);
			}
		} catch (Exception exc) {
			// Failures raised while posting the interaction request, or after dialogLatch was
			// created, are rethrown. A failure after the dialog was detached restarts the request.
			if (dialogLatch != null || latch != null) {
				throw exc;
			}

			// Try to rerun
			reportError(context, e);
		}
	}
}
