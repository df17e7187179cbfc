/*
 * Renders each job run as a row with start and finish times, a colored status strip, an optional
 * HTML report and an optional error line. Each optional view has its visibility set on every bind,
 * so a reused row reflects only the current job. The extra "more" view is shown only for jobs
 * marked as notified.
 */
package tk.beldavio.ical.adapters;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.Date;

import tk.beldavio.android.deprecatedutils.views.adapters.ViewHolderAdapter;
import tk.beldavio.ical.Constants;
import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.tools.HtmlText;
import tk.beldavio.icalimportexport.R;

public class JobAdapter extends ViewHolderAdapter<Job, JobAdapter.JobHolder> {

    public JobAdapter() {
        super(R.layout.list_item_job);
    }

    @Override
    public void initViewHolder(View view, JobHolder holder) {
        holder.startText = (TextView) view.findViewById(R.id.list_item_job_start);
        holder.finishedText = (TextView) view.findViewById(R.id.list_item_job_finished);
        holder.reportText = (TextView) view.findViewById(R.id.list_item_job_report);
        holder.exceptionText = (TextView) view.findViewById(R.id.list_item_job_exception);
        holder.statusView = view.findViewById(R.id.list_item_job_status);
        holder.moreView = view.findViewById(R.id.list_item_job_more);
    }

    @Override
    public void bindView(Job element, int position, JobHolder holder) {
        Resources resources = holder.exceptionText.getResources();


        // A null or empty exception string hides the error line; otherwise the string is inserted
        // into the error template and parsed as HTML.
        if (TextUtils.isEmpty(element.getExceptionString())) {
            holder.exceptionText.setVisibility(View.GONE);
        } else {
            holder.exceptionText.setVisibility(View.VISIBLE);
            holder.exceptionText.setText(HtmlText.fromHtml(resources.getString(R.string.list_item_recent_schedule_error, element.getExceptionString())));
        }


        // Start and finish values are epoch milliseconds, formatted with the shared
        // Constants.dateTimeFormat and wrapped in HTML templates.
        holder.startText.setText(HtmlText.fromHtml(resources.getString(R.string.list_item_recent_schedule_started_at, Constants.dateTimeFormat.format(new Date(element.getStartedAt())))));

        holder.finishedText.setText(HtmlText.fromHtml(resources.getString(R.string.list_item_recent_schedule_finished_at, Constants.dateTimeFormat.format(new Date(element.getFinishedAt())))));

        // Visibility and text are set in separate steps; when the report is empty the view is
        // hidden and its text is left unchanged.
        holder.reportText.setVisibility(TextUtils.isEmpty(element.getReport()) ? View.GONE : View.VISIBLE);
        // getStatusColor supplies a resource id that is used as the background of the status
        // strip.
        holder.statusView.setBackgroundResource(element.getStatusColor());

        if (!TextUtils.isEmpty(element.getReport())) {
            // The report is parsed as HTML directly, without a surrounding string template.
            holder.reportText.setText(HtmlText.fromHtml(element.getReport()));

        }

        holder.moreView.setVisibility(element.isNotified() ? View.VISIBLE : View.GONE);
    }

    @Override
    public JobHolder createViewHolder() {
        return new JobHolder();
    }

    public class JobHolder {
        private TextView startText;
        private TextView finishedText;
        private TextView reportText;
        private TextView exceptionText;
        private View statusView;
        private View moreView;
    }
}
