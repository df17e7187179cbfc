/*
 * A refresh layout that follows a background job through broadcasts, spinning and showing HTML
 * status text while the job runs. startJob or startJobById pick a SignalFilter and register the
 * receiver for the filter's actions plus a status action. They then broadcast a resend request and
 * ask JobService which jobs are left, so the current state arrives without waiting. StatusReceiver
 * turns each broadcast into a SIGNAL, passes it to notifyFinished and showSignal, and tells the
 * finished listener when the job or chapter ends. stopListening must be paired with an earlier
 * start call.
 */
package tk.beldavio.ical.views.progress;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import tk.beldavio.ical.broadcasting.Broadcaster;
import tk.beldavio.ical.broadcasting.SIGNAL;
import tk.beldavio.ical.broadcasting.SignalFilter;
import tk.beldavio.ical.broadcasting.SignalFilters;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.tools.HtmlText;
import tk.beldavio.ical.tools.Success;
import tk.beldavio.ical.views.ListAwareRefreshLayout;
import tk.beldavio.icalimportexport.R;

public class ProgressRefreshLayout extends ListAwareRefreshLayout {

    /**
     * Found lazily by a search of the child views; null means no child has the progress text id,
     * and then only the refresh spinner reacts.
     */
    TextView progressText;
    private BroadcastReceiver statusReceiver = new StatusReceiver();
    private String jobKey;
    private Runnable hideRunnable = new HideProgressRunnable(this);
    private SignalFilter signalFilter;
    private ProgressFinishedListener finishedListener;

    public ProgressRefreshLayout(Context context) {
        super(context);
    }

    public ProgressRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void ensureProgressText() {
        if (progressText == null) {
            findProgressText(this);
        }
    }

    /**
     * Android's unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered, so call this only after a start call.
     */
    public void stopListening() {
        getContext().unregisterReceiver(statusReceiver);
    }

    /**
     * Depth-first search that stops at the first match and starts it hidden; returns true once
     * found.
     */
    private boolean findProgressText(View view) {
        if (view.getId() == R.id.view_progress_text) {
            progressText = (TextView) view;
            progressText.setVisibility(GONE);
            return true;
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (findProgressText(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }

        return false;

    }


    /**
     * Tracks one sync remote; jobKey marks the chapter whose broadcasts get the detailed text and
     * the chapter-finished callback.
     */
    public void startJob(String remoteKey, String chapterId) {
        this.signalFilter = SignalFilters.syncFilter(remoteKey);

        IntentFilter filter = Broadcaster.syncIntentFilter();
        filter.addAction("tk.beldavio.ical.actions.JobServiceProgressView.STATUS");
        getContext().registerReceiver(statusReceiver, filter);
        jobKey = Broadcaster.chapterKey(chapterId);

        getContext().sendBroadcast(new Intent(Broadcaster.resendSyncAction(remoteKey)));
        JobService.sendWhoIsLeft("ProgressView", getContext(), "tk.beldavio.ical.actions.JobServiceProgressView.STATUS");

        ensureProgressText();
    }


    /**
     * Same setup keyed on a schedule id; jobKey is not set here and keeps any earlier value.
     */
    public void startJobById(long scheduleId) {
        this.signalFilter = SignalFilters.scheduleFilter(scheduleId);

        IntentFilter filter = Broadcaster.scheduleIntentFilter();
        filter.addAction("tk.beldavio.ical.actions.JobServiceProgressView.STATUS");
        getContext().registerReceiver(statusReceiver, filter);

        getContext().sendBroadcast(new Intent(Broadcaster.resendScheduleAction(scheduleId)));
        JobService.sendWhoIsLeft("ProgressView", getContext(), "tk.beldavio.ical.actions.JobServiceProgressView.STATUS");

        ensureProgressText();

    }

    /**
     * GONE to VISIBLE fades in and shows the text at once. VISIBLE to GONE only starts the
     * fade-out, and FadeOutListener sets GONE at its end. Any other pair, such as an unchanged
     * state, is applied directly without animation.
     */
    void setTextVisibility(int visibility) {

        if (this.progressText == null) {
            return;
        }
        int oldVisibility = progressText.getVisibility();
        if (oldVisibility == View.GONE && visibility == View.VISIBLE) {
            progressText.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
            progressText.setVisibility(View.VISIBLE);
        } else if (oldVisibility == View.VISIBLE && visibility == View.GONE) {
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
            animation.setAnimationListener(new FadeOutListener(this));
            progressText.startAnimation(animation);
        } else {
            progressText.setVisibility(visibility);
        }

    }

    private void showSignal(SIGNAL signal, Intent intent, boolean detailed) {
        // Cancels a pending hide so a new signal within the three seconds keeps the text shown.
        removeCallbacks(hideRunnable);

        if (signal.isRunning()) {
            // Skips setRefreshing when already refreshing.
            if (!isRefreshing()) {
                setRefreshing(true);
            }
            setTextVisibility(View.VISIBLE);
        } else {
            setRefreshing(false);
            // Keeps the final status readable for three seconds before HideProgressRunnable fades
            // it out.
            postDelayed(hideRunnable, 3000);
        }

        if (this.progressText == null) {
            return;
        }

        StringBuilder status = new StringBuilder();

        status.append("<b>");
        status.append(getResources().getString(signal.getTextRes()));
        status.append("</b>");
        // Only chapter broadcasts matching jobKey add a second line with the progress message and
        // counts, separated by a space when both exist.
        if (detailed) {
            String progressMessage = signalFilter.getProgressMessage(intent);
            Success success = signalFilter.getSuccess(intent);

            if (progressMessage != null || success != null) {
                status.append("<br>");
            }
            if (progressMessage != null) {
                status.append(progressMessage);
            }

            if (success != null) {
                if (progressMessage != null) {
                    status.append(" ");
                }

                appendSuccess(success, status);
            }
        }

        progressText.setText(HtmlText.fromHtml(status.toString()));
    }


    /**
     * Counts processed plus deleted events against the total; 5 processed, 2 deleted and 10
     * overall give 7/10.
     */
    private void appendSuccess(Success success, StringBuilder status) {
        status.append(success.overallEventsProcessed + success.overallEventsProcessedDeleted);
        status.append("/");
        status.append(success.overallCount);

    }


    /**
     * A stopped job reports false as the first argument, with the second true only for FAILED. A
     * running job reports (true, false) just when the tracked chapter finishes or fails. Other
     * signals report nothing.
     */
    private void notifyFinished(SIGNAL signal, boolean detailed) {
        if (finishedListener == null) {
            return;
        }

        if (!signal.isRunning()) {
            finishedListener.onFinished(false, signal == SIGNAL.FAILED);
        } else if (detailed && (signal == SIGNAL.CHAPTER_FINISHED || signal == SIGNAL.CHAPTER_FAILED)) {
            finishedListener.onFinished(true, false);
        }
    }

    public void setOnProgressFinishedListener(ProgressFinishedListener listener) {
        this.finishedListener = listener;
    }

    public interface ProgressFinishedListener {
        void onFinished(boolean successful, boolean dataChanged);
    }

    private class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Status replies never come with detail and never notify the listener. A null signal
            // means the reply is not for this filter and is ignored.
            if (TextUtils.equals("tk.beldavio.ical.actions.JobServiceProgressView.STATUS", intent.getAction())) {
                SIGNAL signal = signalFilter.getSignal(intent);
                if (signal != null) {
                    // Fades the whole layout in if it was hidden, so a job already running becomes
                    // visible.
                    if (getVisibility() == View.GONE) {
                        ProgressRefreshLayout.this.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
                        setVisibility(View.VISIBLE);
                    }
                    showSignal(signal, intent, false);
                }
            } else if (signalFilter.matchesIntent(intent)) {
                SIGNAL signal = signalFilter.getSignalFromAction(intent);
                String jobId = signalFilter.getChapterId(intent);
                // Detail applies only to broadcasts for the chapter set by startJob.
                boolean detailed = TextUtils.equals(jobKey, jobId);
                notifyFinished(signal, detailed);
                showSignal(signal, intent, detailed);

            }
        }
    }
}
