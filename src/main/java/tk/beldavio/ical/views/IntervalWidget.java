/*
 * Lets the user pick weekdays, a daily from/to time window and a repeat period, and turns these
 * into an Interval model or fills itself from one. The layout inflated in initLayout supplies the
 * from and to time labels, two rows that createDayBoxes fills with one check box and one weekday
 * label per day, and a nested PeriodicWidget for the period. Tapping a time label opens a 24-hour
 * TimePickerDialog whose result goes to an IntervalTimeSetListener built with this widget and the
 * tapped label. The labels' "HH:MM" text is the only place the times are kept, and it is parsed
 * again on every read. confirmInterval runs the validity checks before calling the caller's
 * callback.
 */
package tk.beldavio.ical.views;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.util.WeekdayNames;

import java.util.Calendar;

import tk.beldavio.ical.model.Interval;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.HtmlText;
import tk.beldavio.icalimportexport.R;

public class IntervalWidget extends LinearLayout
        implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    /**
     * One box per weekday, in the order of the short weekday names after their first entry; the
     * index is the day index passed to Interval.setDay.
     */
    private CheckBox[] dayBoxes;

    private TextView fromView;
    private TextView toView;
    private PeriodicWidget periodicWidget;

    public IntervalWidget(final Context context) {
        super(context);
        initLayout(null);
    }

    public IntervalWidget(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        initLayout(attributeSet);
    }

    public IntervalWidget(final Context context, final AttributeSet attributeSet, final int i) {
        super(context, attributeSet, i);
        initLayout(attributeSet);
    }

    /**
     * Each day gets an equal-weight column in both rows (width 0, weight 1), so a check box lines
     * up above its label.
     */
    private void createDayBoxes() {
        LinearLayout fromViewGroup = (LinearLayout) findViewById(R.id.view_intervall_days);
        LinearLayout textRow = (LinearLayout) findViewById(R.id.view_intervall_days_text);
        String[] weekdayNames = WeekdayNames.getShortWeekdayNames();
        // The first entry of the names array is not a weekday
        this.dayBoxes = new CheckBox[weekdayNames.length - 1];
        for (int i = 0; i < this.dayBoxes.length; i++) {
            FrameLayout frameLayout = new FrameLayout(getContext());
            CheckBox checkBox = new CheckBox(getContext());
            this.dayBoxes[i] = checkBox;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            frameLayout.addView(checkBox, params);
            fromViewGroup.addView(frameLayout, new LayoutParams(0, FrameLayout.LayoutParams.WRAP_CONTENT, 1));
            final TextView textView = new TextView(getContext());
            textView.setGravity(Gravity.CENTER);
            // Offset by one, so box i is labelled with names entry i + 1.
            textView.setText(weekdayNames[i + 1]);
            textRow.addView(textView, new LayoutParams(0, FrameLayout.LayoutParams.WRAP_CONTENT, 1));
            // The listener is set after creation, so setDefaults checking every box later fires
            // updateEnabledState once per box.
            checkBox.setOnCheckedChangeListener(this);
        }
    }

    private void setDefaults() {
        setTimeText(8, 0, this.fromView);
        setTimeText(18, 0, this.toView);
        for (CheckBox checkBox : this.dayBoxes) {
            checkBox.setChecked(true);
        }
    }

    private void showInvalidToast() {
        Toast.makeText(getContext(), getContext().getString(R.string.view_interval_invalid), Toast.LENGTH_LONG).show();
    }

    /**
     * With no day checked, the time labels and the period inputs are disabled; one checked day is
     * enough to enable them all.
     */
    private void updateEnabledState() {
        boolean enabled = false;
        for (CheckBox checkBox : this.dayBoxes) {
            if (checkBox.isChecked()) {
                enabled = true;
                break;
            }
        }
        this.fromView.setEnabled(enabled);
        this.toView.setEnabled(enabled);
        this.periodicWidget.setEnabled(enabled);
    }

    @Override
    public void addView(View view, final ViewGroup.LayoutParams params) {
        Log.d("TEST", view.toString());
        super.addView(view, params);
    }

    /**
     * A hidden widget yields a freshly constructed Interval and ignores whatever the inputs show.
     */
    public Interval getInterval() {
        if (getVisibility() != View.VISIBLE) {
            return new Interval();
        }

        Interval interval = new Interval();
        for (int i = 0; i < this.dayBoxes.length; i++) {
            interval.setDay(this.dayBoxes[i].isChecked(), i);
        }
        // Times are read back from the label text, for example "08:00" gives hour 8 and minute 0.
        interval.setFrom(getHour(this.fromView), getMinute(this.fromView));
        interval.setTo(getHour(this.toView), getMinute(this.toView));
        interval.setInterval(this.periodicWidget.getTimeInMillis());
        return interval;
    }

    @Override
    public void onCheckedChanged(final CompoundButton checkBox, final boolean newChecked) {
        updateEnabledState();
    }

    /**
     * Only the two time labels open a picker, seeded with the time they currently show.
     */
    @Override
    public void onClick(View view) {
        if ((view == this.fromView) || (view == this.toView)) {
            TextView textView = (TextView) view;
            new TimePickerDialog(getContext(),
                    new IntervalTimeSetListener(this, textView),
                    getHour(textView),
                    getMinute(textView),
                    true).show();
        }
    }

    /**
     * Order matters: periodicWidget, fromView and toView must be assigned before setDefaults,
     * because checking the day boxes triggers updateEnabledState, which uses all three.
     */
    private void initLayout(AttributeSet attributeSet) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_interval, this);
        setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        setOrientation(VERTICAL);
        this.periodicWidget = (PeriodicWidget) findViewById(R.id.view_interval_periodic);
        createDayBoxes();
        this.fromView = (TextView) findViewById(R.id.view_interval_from);
        this.fromView.setOnClickListener(this);
        this.toView = (TextView) findViewById(R.id.view_interval_to);
        this.toView.setOnClickListener(this);
        setDefaults();
        // Reads the PeriodicWidget attribute set at indices 0 to 2 (required flag, warning text
        // resource, warning threshold) and forwards only the values actually present.
        if (attributeSet != null) {
            TypedArray obtainStyledAttributes = getContext().obtainStyledAttributes(attributeSet, R.styleable.PeriodicWidget);
            Boolean required = null;
            if (obtainStyledAttributes.hasValue(0)) {
                required = obtainStyledAttributes.getBoolean(0, false);
            }
            String warningText = null;
            if (obtainStyledAttributes.hasValue(1)) {
                warningText = getResources().getString(obtainStyledAttributes.getResourceId(1, 0));
            }
            Integer warningThresholdMillis = null;
            if (obtainStyledAttributes.hasValue(2)) {
                // The attribute is in minutes, for example 15 becomes 15 * 60 * 1000 = 900000 ms.
                warningThresholdMillis = (obtainStyledAttributes.getInt(2, 0) * 60) * 1000;
            }
            obtainStyledAttributes.recycle();
            // setOptions is skipped when no attribute is set, so the nested widget keeps the
            // options from its own XML.
            if ((required != null) || (warningText != null) || (warningThresholdMillis != null)) {
                this.periodicWidget.setOptions(required, warningText, warningThresholdMillis);
            }
        }
    }

    /**
     * Expects text of the form "HH:MM" as written by setTimeText; anything else throws from
     * parseInt or the array index.
     */
    private int getHour(TextView textView) {
        return Integer.parseInt(textView.getText().toString().split(":")[0]);
    }

    private int getMinute(TextView textView) {
        return Integer.parseInt(textView.getText().toString().split(":")[1]);
    }

    /**
     * The HTML underline and bold only style the label; the visible text is still the plain
     * "HH:MM" that getHour and getMinute parse, for example 8 and 5 become "08:05".
     */
    final void setTimeText(int hour, int minute, TextView textView) {
        textView.setText(HtmlText.fromHtml(String.format("<u><b>%02d:%02d</b></u>", hour, minute)));
    }

    /**
     * The interval's days array must be no longer than dayBoxes, since each entry indexes a box;
     * minimumMillis becomes the lower bound checked by PeriodicWidget.isValid.
     */
    public void setInterval(Interval interval, long minimumMillis) {
        long intervalMillis = interval.getInterval();
        this.periodicWidget.setTimeValue(intervalMillis, minimumMillis);
        for (int i = 0; i < interval.getDays().length; i++) {
            this.dayBoxes[i].setChecked(interval.getDays()[i]);
        }
        setTimeText(interval.getFromHour(), interval.getFromMinute(), this.fromView);
        setTimeText(interval.getToHour(), interval.getToMinute(), this.toView);
    }

    /**
     * The callback is invoked with a null dialog and 0 when the widget is hidden or all checks
     * pass. With no day checked, a confirm dialog is shown instead and the callback is handed to
     * an IntervalClickListener. The period check runs first and short-circuits, so an invalid
     * period never also shows the time-range toast.
     */
    public void confirmInterval(DialogInterface.OnClickListener onClickListener) {
        if (getVisibility() != View.VISIBLE) {
            onClickListener.onClick(null, 0);
        } else if (!hasCheckedDay()) {
            DialogFactory.createConfirmDialog(getContext(), R.string.dialog_empty_interval_title, R.string.dialog_empty_interval_message, android.R.string.ok, android.R.string.cancel, new IntervalClickListener(this, onClickListener), null);
        } else if (this.periodicWidget.isValid() && isIntervalValid()) {
            onClickListener.onClick(null, 0);
        }
    }

    /**
     * Hour and minute are set and seconds are cleared; the date comes from the current moment for
     * both calls, so comparing the two calendars compares times of day.
     */
    private Calendar toCalendar(TextView textView) {
        int hour = getHour(textView);
        int minute = getMinute(textView);
        Calendar instance = Calendar.getInstance();
        instance.set(Calendar.MINUTE, minute);
        instance.set(Calendar.HOUR_OF_DAY, hour);
        instance.set(Calendar.SECOND, 0);
        instance.set(Calendar.MILLISECOND, 0);
        return instance;
    }

    /**
     * The window must end strictly after it starts: 08:00 to 18:00 passes, while 18:00 to 08:00 or
     * 09:00 to 09:00 shows the toast and fails.
     */
    final boolean isIntervalValid() {
        if (toCalendar(this.fromView).compareTo(toCalendar(this.toView)) < 0) {
            return true;
        }
        showInvalidToast();
        return false;
    }

    private boolean hasCheckedDay() {
        for (CheckBox checkBox : this.dayBoxes) {
            if (checkBox.isChecked()) {
                return true;
            }
        }
        return false;
    }
}
