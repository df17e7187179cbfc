/*
 * Renders each schedule as one styled text block, with a status strip coloured by its job and a
 * progress view for selected schedules. bindSchedule builds the text section by section. First
 * comes a bold, enlarged name, then the calendar, or source and destination for transfers. Imports
 * and exports add a data-source description. Unless shortSchedule is set, the last and next sync
 * times follow. select and unselect keep ids in selectedIds and refresh the list only when the set
 * changes; bindSchedule reads that set to show the progress view.
 */
package tk.beldavio.ical.adapters;

import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.TextView;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import tk.beldavio.android.deprecatedutils.views.adapters.ViewHolderAdapter;
import tk.beldavio.ical.Constants;
import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.tools.ExtraLineHeightSpan;
import tk.beldavio.ical.tools.HtmlText;
import tk.beldavio.ical.views.DataSourceView;
import tk.beldavio.icalimportexport.R;

public class ScheduleAdapter extends ViewHolderAdapter<Schedule, ScheduleAdapter.ScheduleHolder> {

    /**
     * Fixed at construction; it only swaps the string resource used for the next-sync line.
     */
    private boolean withoutClick;

    /**
     * HashSet.add returns false for an id already present, so selecting the same schedule twice
     * does not refresh the list again.
     */
    public void select(long scheduleId) {
        if (selectedIds.add(scheduleId)) {
            notifyDataSetChanged();
        }
    }

    public void unselect(long scheduleId) {
        if (selectedIds.remove(scheduleId)) {
            notifyDataSetChanged();
        }
    }

    public class ScheduleHolder {
        private TextView text;
        private View statusView;
        private View progressView;
    }

    /**
     * Ids of the schedules whose rows show the progress view.
     */
    private Set<Long> selectedIds = new HashSet<>();

    public ScheduleAdapter() {
        this(false);
    }

    public ScheduleAdapter(boolean withoutClick) {
        super(R.layout.list_item_schedule);
        this.withoutClick = withoutClick;
    }

    @Override
    public void initViewHolder(View view, ScheduleHolder holder) {
        holder.text = (TextView) view.findViewById(R.id.list_item_schedule_text);
        holder.statusView = view.findViewById(R.id.list_item_schedule_status);
        holder.progressView = view.findViewById(R.id.list_item_schedule_progress);
    }

    @Override
    public void bindView(Schedule element, int position, ScheduleHolder holder) {
        // Adapter rows always use the full form that includes the sync times.
        bindSchedule(element, position, holder, false);
    }


    /**
     * Public so a caller can render a single schedule, including the shortened form without sync
     * lines, into its own holder.
     */
    public void bindSchedule(Schedule element, int position, ScheduleHolder holder, boolean shortSchedule) {
        Resources resources = holder.text.getResources();


        Job job = element.getJob();
        // Without a job the status strip is hidden; with one, its background takes the job's
        // status colour resource.
        if (job != null) {
            holder.statusView.setVisibility(View.VISIBLE);

            holder.statusView.setBackgroundResource(element.getJob().getStatusColor());
        } else {
            holder.statusView.setVisibility(View.GONE);
        }


        SpannableStringBuilder combinedString = new SpannableStringBuilder();

        // Spacing after each section is one sixth of the line height; for example, a 36 px line
        // gives 6.
        int marginSize = holder.text.getLineHeight() / 6;

        // The name section is skipped when the name is null, empty or only whitespace.
        if (!TextUtils.isEmpty(element.getName()) && !TextUtils.isEmpty(element.getName().trim())) {
            combinedString = appendSection(combinedString, HtmlText.fromHtml("<b>" + element.getName() + "</b>"), marginSize);

            // The builder holds only the name at this point, so the enlarging span covers just
            // that first section.
            if (combinedString.length() > 0)
                combinedString.setSpan(new RelativeSizeSpan(1.2f), 0, combinedString.length(), 0);
        }

        String calendarName;

        // A missing calendar falls back to the not-found text instead of failing.
        if (element.getCalendar() != null) {
            calendarName = element.getCalendar().getDisplayName();
        } else {
            calendarName = resources.getString(R.string.service_runningmuini_calendar_not_found);
        }


        // Transfers name both the source and the destination calendar, each with the same
        // not-found fallback.
        if (element.getType() == Schedule.TYPE.TRANSFER) {
            String destinationName;

            if (element.getDestinationCalendar() != null) {
                destinationName = element.getDestinationCalendar().getDisplayName();
            } else {
                destinationName = resources.getString(R.string.service_runningmuini_calendar_not_found);
            }
            combinedString = appendSection(combinedString, HtmlText.fromHtml(resources.getString(R.string.list_item_schedule_calendar_dest, calendarName, destinationName)), marginSize);
        } else {
            combinedString = appendSection(combinedString, HtmlText.fromHtml(resources.getString(R.string.list_item_schedule_calendar, calendarName)), marginSize);
        }

        // The label and description are appended directly, not through appendSection, so they get
        // a plain newline and no spacing span before them.
        if (element.getType() == Schedule.TYPE.IMPORT || element.getType() == Schedule.TYPE.EXPORT) {
            combinedString.append("\n");
            if (element.getType() == Schedule.TYPE.IMPORT) {
                combinedString.append(HtmlText.fromHtml(resources.getString(R.string.list_item_schedule_source)));
            } else {
                combinedString.append(HtmlText.fromHtml(resources.getString(R.string.list_item_schedule_sink)));
            }
            // The description is built with the same margin size, so its spacing matches the other
            // sections.
            combinedString.append(DataSourceView.buildDescription(holder.text, element.getAdapter(), marginSize));
        }

        if (!shortSchedule) {
            String lastSync;
            // A value of 0 is treated as never synced and shown as "-".
            if (element.getLastSync() != 0L) {
                lastSync = Constants.dateTimeFormat.format(new Date(element.getLastSync()));
            } else {
                lastSync = "-";
            }

            combinedString = appendSection(combinedString, HtmlText.fromHtml(resources.getString(R.string.list_item_schedule_lastsync, lastSync)), marginSize);

            String nextSync;
            // computeNextRun is called once for the check and again for formatting; 0 means no
            // next run and shows "-".
            if (element.computeNextRun() != 0L) {
                nextSync = Constants.dateTimeFormat.format(new Date(element.computeNextRun()));
            } else {
                nextSync = "-";
            }

            combinedString = appendSection(combinedString, HtmlText.fromHtml(resources.getString(withoutClick ? R.string.list_item_schedule_nextsync_withoutclick : R.string.list_item_schedule_nextsync, nextSync)), marginSize);
        }

        // The cast makes the lookup box a Long, matching the keys stored by select and unselect.
        holder.progressView.setVisibility(selectedIds.contains((long) element.getId()) ? View.VISIBLE : View.GONE);

        holder.text.setText(combinedString);
    }

    // Appends a line and marks its end with an extra line height span as spacing.
    private SpannableStringBuilder appendSection(SpannableStringBuilder combinedString, CharSequence text, int height) {
        // The newline separator is added only between sections, so the first section has no
        // leading blank line.
        if (combinedString.length() > 0) {
            combinedString.append("\n");
        }

        combinedString.append(text);


        final int padAmountInDp = height;
        // Start equals end, so the span is zero-length and anchored just after the text that was
        // appended.
        int start = combinedString.length();
        int end = start;

        ExtraLineHeightSpan extraLineHeightSpan = new ExtraLineHeightSpan(padAmountInDp);
        combinedString.setSpan(extraLineHeightSpan, start, end, 0);
        // Returns the same builder it was given, so callers can reassign the result without losing
        // earlier content.
        return combinedString;
    }

    @Override
    public ScheduleHolder createViewHolder() {
        return new ScheduleHolder();
    }
}
