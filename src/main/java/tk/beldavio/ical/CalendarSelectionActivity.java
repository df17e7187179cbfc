/*
 * Base for activities that show, in a CalendarView, the calendar chosen in the fragment held by
 * the content_start_fragment container. The view is looked up in setContentView. An applyCalendar
 * call that arrives before then is saved as a pending CalendarUpdateRunnable and replayed once the
 * view exists. The get and set methods for the base and top calendars pass through to that
 * fragment; when the container is empty, the setters do nothing and the getters return null.
 */
package tk.beldavio.ical;

import android.support.v4.app.Fragment;
import android.view.View;

import tk.beldavio.ical.dashboard.BaseCalendarFragment;
import tk.beldavio.ical.dashboard.InsertCallbacks;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.views.CalendarView;
import tk.beldavio.icalimportexport.R;

/**
 * Base activity showing the calendar selected in the content fragment.
 */
public abstract class CalendarSelectionActivity extends ToolbarActivity implements CalendarView.CalendarChangeListener {

	private CalendarView calendarView;

	/**
	 * Holds only the latest early update, so a second applyCalendar call before setContentView
	 * replaces the first.
	 */
	private Runnable pendingUpdate;

	final void updateCalendarView(AndroidCalendar calendar, final Fragment fragment) {
		// The view is hidden unless the fragment implements InsertCallbacks and a calendar is
		// given.
		if (!(fragment instanceof InsertCallbacks) || calendar == null) {
			calendarView.setVisibility(View.GONE);
			return;
		}
		calendarView.setVisibility(View.VISIBLE);
		calendarView.setCalendar(calendar);
	}

	public final void setTopCalendar(AndroidCalendar calendar) {
		BaseCalendarFragment fragment = getCurrentFragment();
		if (fragment != null) {
			fragment.setTopCalendar(calendar);
		}
	}

	@Override
	public void setContentView(int layoutResId) {
		super.setContentView(layoutResId);

		calendarView = (CalendarView) findViewById(R.id.active_selections_view);
		calendarView.setOnCalendarChangedListener(this);
		// Replayed after the listener is set, then cleared so it runs only once.
		if (pendingUpdate != null) {
			pendingUpdate.run();
			pendingUpdate = null;
		}
	}
			
	public final AndroidCalendar getBaseCalendar() {
		AndroidCalendar baseCalendar = null;
		BaseCalendarFragment fragment = getCurrentFragment();
		if (fragment != null) {
			baseCalendar = fragment.getBaseCalendar();
		}
		return baseCalendar;
	}

	public final BaseCalendarFragment getCurrentFragment() {
		// The fragment in that container must be a BaseCalendarFragment, or this cast throws.
		return (BaseCalendarFragment) getSupportFragmentManager().findFragmentById(R.id.content_start_fragment);
	}

	public CalendarView getCalendarView() {
		return calendarView;
	}

	public final AndroidCalendar getSelectedCalendar() {
		AndroidCalendar topcalendar = null;
		BaseCalendarFragment fragment = getCurrentFragment();
		if (fragment != null) {
			topcalendar = fragment.getTopCalendar();
		}
		return topcalendar;
	}

	public void applyCalendar(final AndroidCalendar calendar, final Fragment fragment) {
		if (calendarView == null) {
			// view has not yet been created, delay
			pendingUpdate = new CalendarUpdateRunnable(this, calendar, fragment);
		} else {
			updateCalendarView(calendar, fragment);
		}
	}

	public final void setBaseCalendar(AndroidCalendar calendar) {
		BaseCalendarFragment fragment = getCurrentFragment();
		if (fragment != null) {
			fragment.setBaseCalendar(calendar);
		}
	}
}
