/*
 * Imports events from an iCalendar source into an Android calendar through InsertProcessor, then
 * shows a summary dialog with retry, support and event-list buttons. The arguments are an adapter,
 * a calendar, reminders, a configuration and a flag, with optional extra values after index 4. If
 * setCalendar supplied an already parsed ical4j Calendar, that is imported; otherwise the
 * processor reads from the adapter. doInBackground creates its own CountingProcessListener, while
 * runTask uses the caller's listener and reports a deferred-import title first. RetryClickListener
 * calls onConfirm with the flag.
 */
package tk.beldavio.ical.tasks;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.NavigationActivity;
import tk.beldavio.ical.exceptions.ExceptionToString;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.Reminder;
import tk.beldavio.ical.model.models.prettyprint.SummaryBuilder;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.InsertProcessor;
import tk.beldavio.ical.processor.ProcessMessageListener;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.HtmlText;
import tk.beldavio.ical.tools.Success;
import tk.beldavio.ical.tools.provider.BaseProvider;
import tk.beldavio.icalimportexport.R;

public class ImportCalendarTask extends ProcessTask2<Serializable[], Serializable> {

    /**
     * Null unless setCalendar was called; when set, both doInBackground and runTask import it
     * instead of reading from the adapter.
     */
    private net.fortuna.ical4j.model.Calendar icalCalendar;

    protected ImportCalendarTask(Fragment fragment, LoadingPanelView progressView) {
        super(fragment, progressView);
    }

    public static CredentialInputAdapter getAdapter(Serializable[] args) {
        return (CredentialInputAdapter) args[0];
    }

    public static AndroidCalendar getCalendar(Serializable[] args) {
        return (AndroidCalendar) args[1];
    }

    /**
     * The indexes do not follow the order of these getters: reminders sit at 2, the configuration
     * at 3 and the flag at 4.
     */
    public static ImportConfiguration getConfiguration(Serializable[] args) {
        return (ImportConfiguration) args[3];
    }

    /**
     * createArguments boxes a primitive boolean here, so arrays built by it never hold null at
     * index 4.
     */
    protected static boolean getFlag(Serializable[] args) {
        return (Boolean) args[4];
    }

    private static ArrayList<Reminder> getReminders(Serializable[] args) {
        return (ArrayList<Reminder>) args[2];
    }

    /**
     * Returns the listener's counts without showing any dialog; the listener field has to be set
     * by then.
     */
    public Success completeSilently() {
        return listener.getSuccess();
    }

    @Override
    public final Class<?> getTaskClass() {
        return ImportCalendarTask.class;
    }

    public static Serializable[] createArguments(CredentialInputAdapter adapter, AndroidCalendar calendar,
                                                 ArrayList<Reminder> reminders, ImportConfiguration configuration,
                                                 boolean flag, Serializable... additionalArguments) {
        // For createArguments(a, c, r, conf, true, x, y) the result is [a, c, r, conf, true, x,
        // y]; null or empty extras leave five elements.
        List<Serializable> properties = Lists.newArrayList(new Serializable[]{adapter, calendar, reminders,
                configuration, flag});
        if (additionalArguments != null && additionalArguments.length > 0) {
            properties.addAll(Lists.newArrayList(additionalArguments));
        }
        return properties.toArray(new Serializable[properties.size()]);
    }

    @Override
    protected Serializable doInBackground(Serializable[] arguments) {
        // A fresh listener replaces any listener set before, so each run's summary counts only
        // that run.
        this.listener = new CountingProcessListener(this);

        // The provider is never wrapped in AccountProvider here.
        InsertProcessor processor =
                new InsertProcessor(getContext(), BaseProvider.forResolver(getContext().getContentResolver()), listener);

        if (icalCalendar != null) {
            processor.importCalendar(getCalendar(arguments), icalCalendar, getReminders(arguments), getConfiguration(arguments));
        } else {
            processor.importFromAdapter(getCalendar(arguments), getAdapter(arguments), getReminders(arguments),
                                        getConfiguration(arguments));
        }
        return null;
    }

    public void setCalendar(net.fortuna.ical4j.model.Calendar iCal) {
        this.icalCalendar = iCal;
    }

    @Override
    public <T extends CountingProcessListener & ProcessMessageListener> Serializable runTask(
            Context context, T processListener, Serializable[] arguments) {
        // The deferred title is reported before the import starts.
        showDeferredTitle(getCalendar(arguments), context, processListener);

        InsertProcessor processor =
                new InsertProcessor(context, BaseProvider.forResolver(getContext().getContentResolver()), processListener);

        if (icalCalendar != null) {
            processor.importCalendar(getCalendar(arguments), icalCalendar, getReminders(arguments), getConfiguration(arguments));
        } else {
            processor.importFromAdapter(getCalendar(arguments), getAdapter(arguments), getReminders(arguments),
                                        getConfiguration(arguments));
        }

        return null;


    }

    protected <T extends CountingProcessListener & ProcessMessageListener> void showDeferredTitle(
            AndroidCalendar calendar, Context context, T processListener) {
        processListener.report(context.getString(R.string.deferred_import_title, calendar.getDisplayName()), R.string.deferred_import_progress);
    }

    @Override
    protected void onResult(Serializable serializable, Serializable[] arguments) {
        super.onResult(serializable, arguments);
        // Runs after success too; a null exception shows the plain summary.
        showErrorDialog(serializable, arguments, null);
    }

    private void showErrorDialog(Serializable serializable, Serializable[] arguments, Exception e) {
        final NavigationActivity activity = (NavigationActivity) getActivity();
        Success success = listener.getSuccess();

        // The cancel button first runs the support-email behaviour and then the same retry handler
        // as the retry button.
        RetryClickListener onClickRetry = new RetryClickListener(this, activity, arguments);
        RetryAlertDialog onClickCancel = new RetryAlertDialog(this, getActivity(), "Support", onClickRetry);
        ShowEventClickListener onClickSummary = new ShowEventClickListener(this, activity);

        // The summary is built from the listener's Success. When e is set, the error text is
        // appended and only the range from start to the new end is colored red.
        SpannableStringBuilder msg = new SpannableStringBuilder(SummaryBuilder.buildDefaultSpannedSummary(success, activity));
        if (e != null) {
            int start = msg.length();
            msg.append(HtmlText.fromHtml("<br><br>" + activity.getString(R.string.list_item_recent_schedule_error, ExceptionToString
                    .getErrorMessage(e, activity))));
            msg.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.error_red)), start, msg.length(), 0);
        }
        DialogFactory.showImportSuccessDialog(msg, activity, onClickCancel, onClickRetry, onClickSummary);
    }

    @Override
    protected void onErrorWithParam(Exception e, Serializable[] arguments) {
        // Only runs that recorded at least one event get the summary dialog; otherwise the base
        // error handling runs.
        if (listener != null && listener.getEvents() != null && !listener.getEvents().isEmpty()) {
            getProgressView().hide();
            showErrorDialog(null, arguments, e);
        } else {
            super.onError(e);
        }
    }

    @Override
    public void onStarted() {
        // The first progress text shown is the time-zone initialization message.
        setLoadingTextRes(R.string.task_initialize_timezone);
    }

    /**
     * Empty here, so retry does nothing unless a subclass overrides it.
     */
    protected void onConfirm(NavigationActivity activity, boolean isErrorReport) {
        //Subclasses
    }

    /**
     * Left empty; onErrorWithParam calls super.onError directly, which bypasses this override.
     */
    @Override
    protected void onError(Exception e) {

    }


}
