/*
 * Shows the selected Android calendar as a colored card: a message line names it, and a second
 * line shows details that depend on the display type. setCalendar stores a calendar and paints the
 * texts and background tint from its color. While attached, the view listens to the shared
 * CalendarManager; each reload re-finds the current calendar by id and forces a repaint. A null
 * calendar shows a gray "no calendar" card when canAcceptNull is set, and otherwise hides the
 * view. A click asks the manager for calendars through a CalendarLoadListener.
 */
package tk.beldavio.ical.views;

import android.support.v4.content.ContextCompat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import tk.beldavio.ical.NavigationActivity;
import tk.beldavio.ical.dashboard.BaseCalendarFragment;
import tk.beldavio.ical.calendarchooser.ChooseCalendarFragment;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tools.ClickDebouncer;
import tk.beldavio.ical.tools.CalendarTools;
import tk.beldavio.ical.tools.ColorTools;
import tk.beldavio.ical.tools.HtmlText;
import tk.beldavio.ical.tools.lifecycle.CalendarManager;
import tk.beldavio.icalimportexport.R;

/**
 * Visualization of the currently selected calendar.
 */
public class CalendarView extends RelativeLayout implements CalendarManager.CalendarsCallback, View.OnClickListener {
    /**
     * Static, so it turns the fade on show and hide on or off for every CalendarView at once, not
     * just one instance.
     */
    public static boolean animateVisibility = true;
    /**
     * Notified when the calendar changes.
     */
    CalendarChangeListener changeListener;
    boolean preventEdit = false;
    /**
     * When false, a null calendar hides the whole view instead of showing the "no calendar
     * selected" placeholder.
     */
    private boolean canAcceptNull = false;
    /**
     * Selects the texts that updateMessage and updateEditText build; changing it through
     * setDisplayType only takes effect on the next repaint.
     */
    private DISPLAY_TYPE displayType = DISPLAY_TYPE.ACTIVE_CALENDAR_FOOTER;
    private TextView messageView;
    private TextView editView;
    private AndroidCalendar calendar;
    /**
     * Non-null only between attach and detach, while this view is registered as a listener on the
     * manager.
     */
    private CalendarManager calendarManager;

    public CalendarView(Context context) {
        super(context);

        initView();
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    /**
     * Fills the full-info format string, using a dash for empty account name, account type, owner
     * and name, and localized yes or no for the visible and synced flags; calendar must be
     * non-null.
     */
    private String buildFullInfo() {
        return getResources().getString(R.string.view_active_calendar_full_info, orDash(calendar.getAccountName()), calendar.getEventCount(),
            orDash(calendar.getAccountType()), orDash(calendar.getOwnerAccount()), orDash(calendar.getName()), yesOrNo(calendar.isVisible()),
            yesOrNo(calendar.isSynced()), getResources().getString(calendar.getType().getLabelRes()));
    }

    /**
     * Each field is cut to at most 20 characters so the compact layout stays short.
     */
    private String buildSkipUselessInfo() {
        return getResources().getString(R.string.view_active_calendar_full_info_skip_useless,
            shortenText(calendar.getAccountName()), shortenText(calendar.getAccountType()), shortenText(calendar.getOwnerAccount()), shortenText(calendar.getName()));
    }

    private void initView() {
        setClickable(true);

        // mutate gives this view its own drawable state, so the color filter set later tints only
        // this background and not other users of the same resource.
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.crystalbg_small).mutate();
        ViewCompat.setBackground(this, drawable);

        LayoutInflater.from(getContext()).inflate(R.layout.view_active_calendar_footer, this);

        messageView = (TextView) findViewById(R.id.view_active_calendar_footer_message);
        editView = (TextView) findViewById(R.id.view_active_calendar_footer_edit);
    }

    /**
     * The switch covers all four display types: FULL_SKIP_UNINFORMATIVE wraps the text in small,
     * FULL and DEFAULT use the same "current calendar" text, and the footer type uses the "active
     * calendar" wording.
     */
    private void updateMessage() {

        switch (displayType) {
            case FULL_SKIP_UNINFORMATIVE:
                messageView.setText(HtmlText.fromHtml("<small>" + getResources().getString(R.string.view_active_selections_current_calendar, calendar.getDisplayName()) + "</small>"));
                break;
            case FULL:
            case DEFAULT:
                messageView.setText(HtmlText.fromHtml(getResources().getString(R.string.view_active_selections_current_calendar, calendar.getDisplayName())));
                break;
            case ACTIVE_CALENDAR_FOOTER:
                messageView.setText(HtmlText.fromHtml(getResources().getString(R.string.view_active_selections_active_calendar, calendar.getDisplayName())));
        }
    }

    /**
     * Does nothing unless the view is hosted directly by a NavigationActivity.
     */
    final void openCalendarPicker() {
        Context context = getContext();

        if (context instanceof NavigationActivity) {
            ((NavigationActivity) context).startFragmentOrChooseCalendar(ChooseCalendarFragment.class,
                BaseCalendarFragment.createScheduleArguments(false), 400, true, false);
        }
    }

    public AndroidCalendar getCalendar() {
        return calendar;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The null check keeps a second attach from registering the same listener twice.
        if (calendarManager == null) {
            calendarManager = CalendarManager.getInstance(getContext());
            calendarManager.addListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Briefly disables the clicked view so a double tap does not start two loads.
        ClickDebouncer.disableTemporarily(v);

        CalendarManager manager = CalendarManager.getInstance(getContext());

        manager.requestCalendars(new CalendarLoadListener(this));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (calendarManager != null) {
            calendarManager.removeListener(this);
            // Cleared so a later attach registers again with the current manager instance.
            calendarManager = null;
        }
    }

    private String orDash(String data) {
        if (TextUtils.isEmpty(data)) {
            return "-";
        }
        return data;
    }

    /**
     * Null or empty becomes a dash; a 26-character name keeps its first 20 characters plus an
     * ellipsis, 21 in total.
     */
    private String shortenText(String text) {
        if (TextUtils.isEmpty(text)) {
            text = "-";
        } else if (text.length() > 20) {
            text = text.substring(0, 20) + "\u2026";
        }

        return text;
    }

    public void setCalendar(AndroidCalendar calendar) {
        boolean clickable = isClickable();

        // setOnClickListener also makes the view clickable, so the state saved just above is put
        // back right after.
        setOnClickListener(this);
        setClickable(clickable);

        // Not forced, so passing a calendar with the same id as the current one changes nothing on
        // screen.
        setCalendarInternal(calendar, false);
    }

    @Override
    public void onCalendarsLoaded(List<AndroidCalendar> calendars) {
        if (this.calendar != null) {
            // An id of 0 is not looked up and the old object is kept; otherwise the fresh list
            // supplies the object, and if the lookup gives null the null branch of
            // setCalendarInternal applies.
            if (this.calendar.getId() != 0) {
                this.calendar = CalendarTools.findCalendarInList(this.calendar.getId(), calendars);
            }
            // Forced, because the id matches the current one and would otherwise be skipped.
            setCalendarInternal(this.calendar, true);
        }
    }

    public void setCanAcceptNull(boolean canAcceptNull) {
        this.canAcceptNull = canAcceptNull;
    }

    public void setDisplayType(DISPLAY_TYPE displayType) {
        this.displayType = displayType;
    }

    public void setOnCalendarChangedListener(CalendarChangeListener calendarChangeListener) {
        changeListener = calendarChangeListener;
    }

    public void setPreventEdit(boolean preventEdit) {
        this.preventEdit = preventEdit;
    }

    @Override
    public void setVisibility(int visibility) {
        if (animateVisibility) {
            // Fades in over 500 ms only when the view really goes from hidden to VISIBLE, and
            // fades out only on a change to GONE; INVISIBLE and repeated calls with the same value
            // are not animated.
            if (visibility == View.VISIBLE && getVisibility() != View.VISIBLE) {
                clearAnimation();
                AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                alphaAnimation.setDuration(500);
                startAnimation(alphaAnimation);
            } else if (visibility == View.GONE && getVisibility() != View.GONE) {
                clearAnimation();
                AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                alphaAnimation.setDuration(500);
                startAnimation(alphaAnimation);
            }
        }
        // Always applied, whether or not an animation started.
        super.setVisibility(visibility);
    }

    /**
     * Clickability comes back at once; the screen refresh is left to a CalendarRefreshTask that
     * runs 500 ms later.
     */
    public void enableClickAfterDelay() {
        setClickable(true);
        postDelayed(new CalendarRefreshTask(this), 500);
    }

    public void disableClick() {
        setClickable(false);

        updateEditText(false);
    }

    /**
     * The clickable flag only decides whether the "edit" hint is added after the details; with no
     * calendar the text stays as it was.
     */
    void updateEditText(boolean clickable) {
        if (calendar != null) {
            switch (displayType) {
                case FULL:
                    if (clickable) {
                        editView.setText(HtmlText.fromHtml(buildFullInfo() + "<br>" + getResources().getString(R.string.view_active_selections_current_calendar_edit)));
                    } else {
                        editView.setText(HtmlText.fromHtml(buildFullInfo()));
                    }
                    break;
                case FULL_SKIP_UNINFORMATIVE:
                    if (clickable) {
                        editView.setText(HtmlText.fromHtml("<small>" + buildSkipUselessInfo() + "<br>" + getResources().getString(R.string.view_active_selections_current_calendar_edit) + "</small>"));
                    } else {
                        editView.setText(HtmlText.fromHtml("<small>" + buildSkipUselessInfo() + "</small>"));
                    }
                    break;
                case DEFAULT:
                case ACTIVE_CALENDAR_FOOTER:
                    // DEFAULT and footer types show the calendar type in bold followed by its
                    // entry count.
                    String type = getResources().getString(calendar.getType().getLabelRes());
                    String entries = getResources().getString(R.string.list_item_calendar_entries, calendar.getEventCount());

                    if (clickable) {
                        editView.setText(HtmlText.fromHtml("<b>" + type + "</b>" + ", " + entries + "&nbsp;&nbsp;&nbsp;" +
                            getResources().getString(R.string.view_active_selections_current_calendar_edit)));
                    } else {
                        editView.setText(HtmlText.fromHtml("<b>" + type + "</b>" + ", " + entries));
                    }
                    break;
            }
        }
    }

    private void setCalendarInternal(AndroidCalendar calendar, boolean forceUpdate) {
        // Unless forced, the same non-null id keeps the current state; any other case, including a
        // change to or from null, stores the new value first.
        if (!forceUpdate && this.calendar != null && calendar != null && this.calendar.getId() == calendar.getId()) {
            return;
        } else {
            this.calendar = calendar;
        }

        if (calendar == null) {
            if (canAcceptNull) {
                messageView.setText(HtmlText.fromHtml(getResources().getString(R.string.view_active_calendar_no_calendar_selected)));
                editView.setText(HtmlText.fromHtml(getResources().getString(R.string.view_active_calendar_no_calendar_select)));

                Drawable drawable = getBackground();

                int color = Color.LTGRAY;

                int textColor = ColorTools.getContrastTextColor(color);

                messageView.setTextColor(textColor);
                editView.setTextColor(textColor);

                // The gray tint and contrast text color replace whatever the previous calendar's
                // color had set.
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            } else {
                // Without canAcceptNull a null calendar hides the view, fading out if animation is
                // enabled.
                setVisibility(GONE);
            }
        } else {
            updateMessage();
            updateEditText(isClickable());

            Drawable drawable = getBackground();

            int color = calendar.getColor();

            // Picks a text color that contrasts with the calendar color, so both lines stay
            // readable on the tinted card.
            int textColor = ColorTools.getContrastTextColor(color);

            messageView.setTextColor(textColor);
            editView.setTextColor(textColor);

            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private String yesOrNo(boolean value) {
        return getResources().getString(value ?  R.string.yes :  R.string.no);
    }

    public interface CalendarChangeListener {
        void onCalendarCleared();

        void onCalendarSelected(AndroidCalendar calendar);
    }

    public enum DISPLAY_TYPE {
        ACTIVE_CALENDAR_FOOTER,
        DEFAULT,
        FULL,
        FULL_SKIP_UNINFORMATIVE
    }
}
