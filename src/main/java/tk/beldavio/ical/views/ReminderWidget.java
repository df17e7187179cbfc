/*
 * Vertical list of ReminderView rows that edits a list of Reminder models. reminderRows mirrors
 * the child views in order; the last row's button shows an add icon and every other row a remove
 * icon. A click on the last row appends an empty row, and a click on any other row removes it.
 * setReminders resets the list for an event start time and calendar, and validateReminders checks
 * each row against that start time.
 */
package tk.beldavio.ical.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.Reminder;
import tk.beldavio.ical.views.reminder.ReminderView;
import tk.beldavio.icalimportexport.R;

import java.util.ArrayList;
import java.util.List;

public class ReminderWidget extends LinearLayout implements View.OnClickListener {

    private static final Logger LOG = LoggerFactory.getLogger("tk.beldavio.ical.views.ReminderWidget");

    /**
     * Event start time that validateReminders compares each row against; set only by setReminders.
     */
    private long referenceTime = 0;

    private List<ReminderView> reminderRows = new ArrayList<>();

    private AndroidCalendar calendar;

    public ReminderWidget(final Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
    }

    public ReminderWidget(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        setOrientation(LinearLayout.VERTICAL);
    }

    public ReminderWidget(final Context context, final AttributeSet attributeSet, final int i) {
        super(context, attributeSet, i);
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * The calendar is stored for rows added later and pushed to every existing row now.
     */
    public void setCalendar(final AndroidCalendar calendar) {
        this.calendar = calendar;
        for (ReminderView within : this.reminderRows) {
            within.updateTimeVisibility(calendar);
        }
    }

    public ArrayList<Reminder> getReminders() {
        ArrayList<Reminder> arrayList = new ArrayList<>();
        for (ReminderView within : this.reminderRows) {
            arrayList.add(within.getReminder());
        }
        return arrayList;
    }

    @Override
    public void onClick(View view) {
        // The last row adds a new reminder, every other row removes itself
        if (this.reminderRows.indexOf(view) == this.reminderRows.size() - 1) {
            addReminderRow(null);
        } else {
            removeReminderRow((ReminderView) view);
        }
    }

    /**
     * Always leaves at least one row: a null or empty list gives a single empty row.
     */
    public void setReminders(List<Reminder> reminder, long startTime, AndroidCalendar calendar) {
        removeAllViews();
        this.reminderRows.clear();
        this.referenceTime = startTime;
        this.calendar = calendar;
        if ((reminder == null) || reminder.isEmpty()) {
            addReminderRow(null);
            return;
        }

        for (Reminder reminder2 : reminder) {
            addReminderRow(reminder2);
        }
    }

    /**
     * The row that was last until now switches to the remove icon, keeping the add button only on
     * the new last row.
     */
    private void addReminderRow(Reminder reminder) {
        ReminderView reminderView = new ReminderView(getContext(), reminder);
        if (this.calendar != null) {
            reminderView.updateTimeVisibility(this.calendar);
        }
        this.reminderRows.add(reminderView);
        addView(reminderView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        reminderView.setOnClickListener(this);
        if (this.reminderRows.size() > 1) {
            this.reminderRows.get(this.reminderRows.size() - 2).getButton().setImageResource(R.drawable.ic_remove_circle_outline_black_24dp);
        }
    }

    /**
     * Only reached for a row that is not last, so at least one row remains; the new last row gets
     * the add icon back.
     */
    private void removeReminderRow(final ReminderView reminderView) {
        this.reminderRows.remove(reminderView);
        reminderView.setOnClickListener(null);
        removeView(reminderView);
        ReminderView reminderView2 = this.reminderRows.get(this.reminderRows.size() - 1);
        reminderView2.getButton().setImageResource(R.drawable.ic_add_circle_outline_24dp);
    }

    /**
     * Every failing row gets showError; only the last failing one is passed true, for example rows
     * 1 and 3 failing give false for row 1 and true for row 3.
     */
    public boolean validateReminders() {
        List<ReminderView> arrayList = new ArrayList<>();
        for (ReminderView reminderView : this.reminderRows) {
            if (!reminderView.isTimeAtLeast(this.referenceTime)) {
                arrayList.add(reminderView);
            }
        }

        if (arrayList.isEmpty()) {
            return true;
        }

        for (int i = 0; i < (arrayList.size() - 1); i++) {
            arrayList.get(i).showError(false);
        }
        arrayList.get(arrayList.size() - 1).showError(true);
        return false;
    }
}
