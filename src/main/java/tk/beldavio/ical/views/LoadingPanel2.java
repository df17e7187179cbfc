/*
 * Loading overlay that also blocks taps on the main calendar view while it is shown. When the host
 * is a NavigationActivity, showLoading disables clicks on its calendar view. hide and detaching
 * from the window re-enable them after a delay, except while the current fragment is the
 * choose-calendar or create-calendar screen. With any other host context there is no calendar view
 * to touch, so only the base panel behaviour applies.
 */
package tk.beldavio.ical.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.NavigationActivity;
import tk.beldavio.ical.dashboard.BaseCalendarFragment;
import tk.beldavio.ical.calendarchooser.ChooseCalendarFragment;
import tk.beldavio.ical.calendarchooser.CreateCalendarFragment;

public class LoadingPanel2 extends LoadingPanelView {
    public LoadingPanel2(final Context context, final Config config) {
        super(context, config);
    }

    public LoadingPanel2(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public LoadingPanel2(final Context context, final AttributeSet attributeSet, final int i) {
        super(context, attributeSet, i);
    }

    /**
     * Returns true for a non-NavigationActivity context too, but getMainCalendarView then yields
     * null, so nothing is re-enabled in that case.
     */
    private boolean shouldRefreshCalendar()
    {
            Context context = getContext();
            if (!(context instanceof NavigationActivity)) {
                return true;
            }
            BaseCalendarFragment baseCalendarFragment = ((NavigationActivity) context).getCurrentFragment();
            return (!(baseCalendarFragment instanceof ChooseCalendarFragment)) &&
                   (!(baseCalendarFragment instanceof CreateCalendarFragment));
    }

    private CalendarView getMainCalendarView() {
            Context context = getContext();
            if (context instanceof NavigationActivity) {
                return ((NavigationActivity) context).getCalendarView();
            }

        return null;
    }

    @Override
    public synchronized void showLoading(final CharSequence message, final CharSequence extraMessage, final View.OnClickListener extraMessageClickListener) {
        super.showLoading(message, extraMessage, extraMessageClickListener);
        CalendarView calendarView = getMainCalendarView();
        // Only a calendar view that is still clickable is disabled, so repeated showLoading calls
        // do not disable it again.
        if ((calendarView != null) && calendarView.isClickable()) {
            calendarView.disableClick();
        }
    }

    @Override
    public synchronized void hide() {
        super.hide();
        if (shouldRefreshCalendar()) {
            final CalendarView calendarView = getMainCalendarView();
            if (calendarView != null) {
                calendarView.enableClickAfterDelay();
            }
        }
    }

    /**
     * Detaching without a prior hide would otherwise leave the calendar view unclickable, so the
     * same re-enable path as hide runs here.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (shouldRefreshCalendar()) {
            CalendarView calendarView = getMainCalendarView();
            if (calendarView != null) {
                calendarView.enableClickAfterDelay();
            }
        }
    }
}
