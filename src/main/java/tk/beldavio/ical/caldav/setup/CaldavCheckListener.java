/*
 * Binds the single toggle in the CalDAV settings dialog to the schedule's option-eight flag. When
 * the dialog collects its views, the first one is set from the fragment's in-memory schedule. When
 * checked states change, the schedule is reloaded by id, updated and saved. Toggling an item does
 * nothing by itself.
 */
package tk.beldavio.ical.caldav.setup;

import android.view.View;
import android.widget.Checkable;

import java.util.List;

import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.tools.DialogFactory;

class CaldavCheckListener implements DialogFactory.CheckableGroupCallback {

    final OneCaldavFragment fragment;

    CaldavCheckListener(OneCaldavFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E extends View & Checkable> void onItemsCollected(List<E> toggleButtons) {
        E toggleButton1 = toggleButtons.get(0);
        toggleButton1.setChecked(fragment.schedule.isOptionEight());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E extends View & Checkable> void onItemToggled(int position, List<E> toggleButtons, boolean isChecked) {
        // Nothing here
    }

    @Override
    public void onCheckedStatesChanged(boolean checkedStates[]) {
        try {
            // The schedule is reloaded from the database rather than saving fragment.schedule, so
            // the write starts from the stored row. Any failure is swallowed and the setting stays
            // as stored, including an empty checkedStates array.
            Schedule schedule = fragment.calendarDatabase.getSchedule(fragment.schedule.getId());
            schedule.setOptionEight(checkedStates[0]);
            fragment.calendarDatabase.save(schedule);
        } catch (Exception e) {
            // Don't care here
        }
    }
}
