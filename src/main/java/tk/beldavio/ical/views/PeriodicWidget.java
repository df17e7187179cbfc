/*
 * Lets the user enter a repeat period as a number plus a time unit chosen in a spinner, and
 * converts between that and milliseconds. When not required, spinner position 0 means no period (0
 * ms). When required, that first entry is removed, so every later position shifts down by one and
 * the code adds it back before mapping units. Styled attributes or setOptions set the required
 * flag and an optional warning text shown while the period is below a threshold. setTimeValue also
 * stores the minimum that isValid enforces.
 */
package tk.beldavio.ical.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.collect.Lists;

import java.util.List;

import tk.beldavio.icalimportexport.R;

public class PeriodicWidget extends LinearLayout {
    private String warningText = null;

    private long minimumMillis = 0L;

    boolean required = false;

    EditText timeEditText;

    private TextView warningView;

    private Spinner unitSpinner;

    /**
     * Threshold in milliseconds below which the warning is shown; stays 0 unless set, so no
     * positive period shows a warning.
     */
    private int warningThresholdMillis;

    public PeriodicWidget(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView(attributeSet);
    }

    /**
     * Without a warning text nothing changes. Otherwise, with a 15-minute threshold (900000 ms),
     * an active period of 10 minutes (600000 ms) shows the warning and 20 minutes hides it.
     */
    final void updateWarningVisibility() {
        if (warningText == null) {
            return;
        }

        boolean visible = (required || (this.unitSpinner.getSelectedItemPosition() != 0)) && (getTimeInMillis() < this.warningThresholdMillis);

        this.warningView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * An empty number field counts as 10 minutes (600000 ms). Otherwise the number is multiplied
     * by the unit: for example, not required, position 2 and text "3" give 3 * 3600000 = 10800000
     * ms. When required, position 0 is shifted to id 1 and means minutes.
     */
    public long getTimeInMillis() {
        if ((!required) && (this.unitSpinner.getSelectedItemPosition() == 0)) {
            return 0;
        }

        if (TextUtils.isEmpty(this.timeEditText.getText())) {
            return 10 * 60 * 1000;
        }

        long multiplier;
        long time = Long.parseLong(this.timeEditText.getText().toString());
        long selectedItemId = this.unitSpinner.getSelectedItemId();

        // Without the "none" entry the spinner positions are shifted by one
        if (required) {
            selectedItemId++;
        }
        if (selectedItemId == 1) {
            multiplier = 60000;
        } else if (selectedItemId == 2) {
            multiplier = 3600000;
        } else if (selectedItemId == 3) {
            multiplier = 86400000;
        } else if (selectedItemId == 4) {
            multiplier = 604800000;
        } else {
            return 0;
        }
        return multiplier * time;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.timeEditText.setEnabled(enabled);
        this.unitSpinner.setEnabled(enabled);
    }

    private void initView(final AttributeSet attrs) {
        setOrientation(VERTICAL);

        TypedArray obtainStyledAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.PeriodicWidget);
        required = obtainStyledAttributes.getBoolean(0, false);

        // The warning is only configured from XML when both the text and the threshold attributes
        // are present.
        if (obtainStyledAttributes.hasValue(1) && obtainStyledAttributes.hasValue(2)) {
            this.warningText = getResources().getString(obtainStyledAttributes.getResourceId(1, 0));
            this.warningThresholdMillis = (obtainStyledAttributes.getInt(2, 0) * 60) * 1000;
        }
        obtainStyledAttributes.recycle();

        LayoutInflater.from(getContext()).inflate(R.layout.view_periodic, this);
        this.unitSpinner = (Spinner) findViewById(R.id.view_periodic_reminder_timeunit);
        this.timeEditText = (EditText) findViewById(R.id.view_periodic_reminder_time);
        this.warningView = (TextView) findViewById(R.id.view_periodic_reminder_warning);

        if (this.warningText != null) {
            this.warningView.setText(this.warningText);
        }

        setupUnitSpinner();
    }

    /**
     * Rebuilds the unit list from the timeunits array each time, so a changed required flag is
     * reflected. The selection is reset to position 0 and the warning is re-evaluated.
     */
    private void setupUnitSpinner() {
        List<CharSequence> asList = Lists.newArrayList(getContext().getResources().getTextArray(R.array.timeunits));
        if (required) {
            asList.remove(0);
        }
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getContext(),
                android.R.layout.simple_spinner_item,
                asList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.unitSpinner.setAdapter(adapter);
        this.unitSpinner.setOnItemSelectedListener(new PeriodicSelectionListener(this));
        this.timeEditText.addTextChangedListener(new ReminderTextWatcher(this));
        this.unitSpinner.setSelection(0);
        updateWarningVisibility();
    }

    private void showTooShortError() {
        this.timeEditText.setError(getContext().getString(R.string.view_interval_too_short, Integer.toString((int) (this.minimumMillis / 60000))));
        this.timeEditText.requestFocus();
    }

    /**
     * Null arguments keep the current value; the spinner is always rebuilt, which resets the
     * chosen unit.
     */
    public void setOptions(Boolean required, String warningText, Integer thresholdMillis) {
        if (required != null) {
            this.required = required.booleanValue();
        }
        if (warningText != null) {
            this.warningText = warningText;
            this.warningView.setText(this.warningText);
        }
        if (thresholdMillis != null) {
            this.warningThresholdMillis = thresholdMillis;
        }
        setupUnitSpinner();
    }

    /**
     * Only an active period is checked. An empty field fails here even though getTimeInMillis
     * would read it as 10 minutes, as does a result of 0 or one below minimumMillis.
     */
    public boolean isValid() {
        if (required || (this.unitSpinner.getSelectedItemPosition() > 0)) {
            if (TextUtils.isEmpty(this.timeEditText.getText())) {
                showTooShortError();
                return false;
            }
            long timeInMillis = getTimeInMillis();
            if (timeInMillis == 0 || (timeInMillis < minimumMillis)) {
                showTooShortError();
                return false;
            }
        }
        return true;
    }

    /**
     * Picks the largest of days, hours and minutes that divides the value evenly; weeks are never
     * chosen. For example 7200000 ms gives text "2" and position 2, or 1 when required. A value of
     * 0 selects position 0 and leaves the number text unchanged.
     */
    public void setTimeValue(long intervalMillis, long minimumMillis2) {
        int selectedItem;
        this.minimumMillis = minimumMillis2;

        if (intervalMillis == 0) {
            selectedItem = 0;
        } else if (intervalMillis % 86400000 == 0) {
            this.timeEditText.setText(Long.toString(intervalMillis / 86400000));
            selectedItem = 3;
        } else if (intervalMillis % 3600000 == 0) {
            this.timeEditText.setText(Long.toString(intervalMillis / 3600000));
            selectedItem = 2;
        } else {
            this.timeEditText.setText(Long.toString(intervalMillis / 60000));
            selectedItem = 1;
        }
        if ((selectedItem > 0) && required) {
            selectedItem--;
        }
        this.unitSpinner.setSelection(selectedItem);
        this.timeEditText.setSelection(this.timeEditText.getText().length());
    }
}
