/*
 * Exports an Android calendar into an ical4j Calendar as a background task, then shows a success
 * dialog. The argument array from buildArgs holds the adapter, the calendar and the configuration
 * at fixed positions, and the static getters read them back. runTask chooses a cursor source and
 * builds a TaskExportProcessor that reports into the shared listener field, then runs the export.
 * onResult reads that listener's Success to build the summary and wires the support, upload and
 * display buttons. Subclasses change behavior through shouldCancel, showExportTitle,
 * onCalendarReady and onExportAdapter.
 */
package tk.beldavio.ical.tasks;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.text.Spanned;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import net.fortuna.ical4j.model.Calendar;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.NavigationActivity;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.licensing.LicenseController;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.prettyprint.SummaryBuilder;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.ExportProcessor;
import tk.beldavio.ical.processor.ProcessMessageListener;
import tk.beldavio.ical.processor._export.ExportConfiguration;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.Success;
import tk.beldavio.ical.tools.provider.BaseProvider;
import tk.beldavio.icalimportexport.R;

/**
 * Task that exports the events of an Android calendar into an iCalendar {@link Calendar}.
 * Arguments are the input adapter, the calendar and the export configuration, followed by optional extras.
 */
public class ExportTask extends ProcessTask2<Serializable[], Calendar> {
    /**
     * Assigned only in runTask when deleted events are exported, and never reset, so it stays
     * non-null for later runs of the same task object.
     */
    private ExportProcessor.CursorSource cursorFactory;

    public ExportTask(final Fragment fragment, final LoadingPanelView loadingPanelView) {
        super(fragment, loadingPanelView);
    }

    /**
     * Returns the shared listener field, which is null until runTask or setListener assigns it.
     */
    public CountingProcessListener completeSilently() {
        return listener;
    }

    @Override
    public boolean shouldCancel() {
        return !canContinue();
    }

    @Override
    public final Class<?> getTaskClass() {
        return ExportTask.class;
    }

    /**
     * Positions 0, 1 and 2 are fixed by buildArgs. An array that is shorter, or that holds other
     * types there, fails with an index or cast exception in these getters.
     */
    public static CredentialInputAdapter getAdapter(Serializable[] arguments) {
        return (CredentialInputAdapter) arguments[0];
    }

    public static AndroidCalendar getCalendar(Serializable[] arguments) {
        return (AndroidCalendar) arguments[1];
    }

    public static ExportConfiguration getConfiguration(Serializable[] arguments) {
        return (ExportConfiguration) arguments[2];
    }

    public static Serializable[] buildArgs(CredentialInputAdapter adapter,
                                           AndroidCalendar calendar,
                                           ExportConfiguration configuration,
                                           Serializable ... extraArgs) {
        // The three fixed arguments come first so the getters find them at indices 0 to 2. For
        // example, two extras give an array of length 5 with the extras at 3 and 4. Null or empty
        // extras leave the length at 3.
        List<Serializable> args = Lists.newArrayList(new Serializable[]{adapter, calendar, configuration});
        if (extraArgs != null && extraArgs.length > 0) {
            args.addAll(Lists.newArrayList(extraArgs));
        }
        return args.toArray(new Serializable[args.size()]);
    }

    @Override
    public Calendar doInBackground(Serializable[] arguments) {
        // Passing a null listener makes runTask create its own CountingProcessListener and skip
        // the title report.
        return runTask(getContext(), null, arguments);
    }

    @Override
    public <E extends CountingProcessListener & ProcessMessageListener> Calendar runTask (Context context, E listener, Serializable[] arguments) {

        AndroidCalendar calendar = getCalendar(arguments);
        CredentialInputAdapter adapter = getAdapter(arguments);
        ExportConfiguration configuration = getConfiguration(arguments);

        if (configuration.getExportDeletedEvents()) {
            cursorFactory = new EventCursorProvider(this, calendar);
        }
        // In both branches the exporter reports to this.listener. A listener passed in receives
        // only the title report, and progress goes to this.listener.
        if (listener == null) {
            this.listener = new CountingProcessListener(this);
        } else {
            showExportTitle(calendar, context, listener);
        }

        ExportProcessor exporter = new TaskExportProcessor(this,
                context,
                BaseProvider.forResolver(context.getContentResolver()),
                calendar,
                this.listener);

        Calendar ret;
        if (cursorFactory != null) {
            // License verification runs only on the path that also exports deleted events.
            LicenseController.getInstance(context).verifyLicense(context);
            ret = exporter.export(cursorFactory, adapter, false, false, configuration);
        } else {
            ret = exporter.export(null, adapter, false, false, configuration);
        }
        return ret;
    }

    /**
     * TaskExportProcessor calls this once the exporter has created the calendar. It is empty here
     * so that subclasses can act on that calendar.
     */
    protected void onCalendarReady(Calendar calendar) {}

    protected<E extends CountingProcessListener & ProcessMessageListener> void showExportTitle(AndroidCalendar calendar, Context context, E listener) {
        listener.report(context.getString(R.string.deferred_export_title, calendar.getDisplayName()), R.string.deferred_export_progress);
    }

    @Override
    protected void onResult(Calendar calendar, final Serializable[] arguments) {
        super.onSuccess(calendar);

        final NavigationActivity activity = (NavigationActivity) getActivity();

        final Success success = this.listener.getSuccess();

        // The support listener wraps the upload listener, so choosing support also runs the upload
        // hook afterwards.
        final DialogInterface.OnClickListener onUpload =  new ExportConfirmListener(this, activity, arguments);
        final DialogInterface.OnClickListener onSupport = new SupportDialog(this, getActivity(), "Support", onUpload);
        final DialogInterface.OnClickListener onDisplay = new OpenEventDisplayListener(this, activity);
        final Spanned successString =  SummaryBuilder.buildDefaultSpannedSummary(success, activity);
        DialogFactory.showExportSuccessDialog(successString, activity, onSupport, onUpload, onDisplay);
    }

    /**
     * Hook reached from ExportConfirmListener with the adapter from the arguments. It is empty
     * here.
     */
    protected void onExportAdapter(NavigationActivity activity, CredentialInputAdapter adapter) {}

    @Override
    public void onStarted() {
        setLoadingTextRes(R.string.task_initialize_timezone);
    }
}
