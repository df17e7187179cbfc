package tk.beldavio.ical.schedule;

import android.util.Log;
import android.view.View;
import android.widget.Checkable;

import java.util.List;

import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.tools.DialogFactory;

/**
 * Binds three checkable reminder options in a dialog to the owner's schedule. Items 0, 1 and 2 map
 * to option one, option two and option eight, and item 1 is disabled while item 0 is checked.
 */
class ReminderOptionsListener implements DialogFactory.CheckableGroupCallback {
    final ScheduleDetailFragment owner;

    final Database database;

    ReminderOptionsListener(final ScheduleDetailFragment owner, final Database database) {
        this.owner = owner;
        this.database = database;
    }

    @Override
    public <E extends View & Checkable> void onItemToggled(final int position, final List<E> items, final boolean newChecked) {
        // Only item 0 affects another item: checking it disables item 1, and unchecking it enables
        // item 1 again.
        if (position == 0) {
            items.get(1).setEnabled(!newChecked);
        }
    }

    @Override
    public <E extends View & Checkable> void onItemsCollected(final List<E> items) {
        // Item 1's enabled state is set from item 0's state after item 0 is checked, so the dialog
        // opens consistent with the toggle rule.
        items.get(0).setChecked(owner.schedule.isOptionOne());

        items.get(1).setEnabled(!items.get(0).isChecked());
        items.get(1).setChecked(owner.schedule.isOptionTwo());

        items.get(2).setChecked(owner.schedule.isOptionEight());
    }

    @Override
    public void onCheckedStatesChanged(final boolean[] states) {
        // The old values are kept so that the schedule in memory can be rolled back if saving
        // fails.
        final boolean[] previous = {owner.schedule.isOptionOne(), owner.schedule.isOptionTwo(),
                owner.schedule.isOptionEight()};
        try {
            owner.schedule.setOptionOne(states[0]);
            owner.schedule.setOptionTwo(states[1]);
            owner.schedule.setOptionEight(states[2]);

            // The updated options are persisted by schedule id as one generic configuration.
            // Exceptions here are caught and logged, and the options in memory are restored.
            this.database.updateGenericConfiguration(owner.schedule.getId(), owner.schedule.getGenericConfiguration());
        } catch (Exception e) {
            // Restores all three options so the schedule in memory matches what is still stored.
            owner.schedule.setOptionOne(previous[0]);
            owner.schedule.setOptionTwo(previous[1]);
            owner.schedule.setOptionEight(previous[2]);
            Log.e("ReminderOptionsListener", "Failed to save reminder options", e);
        }
    }
}
