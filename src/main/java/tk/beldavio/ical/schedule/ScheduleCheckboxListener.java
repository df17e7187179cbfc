/*
 * Binds four checkable views in a dialog to the schedule's four option flags and saves changes to
 * them. onItemsCollected fills the views from the schedule, and onItemToggled keeps the second
 * view disabled while the first is checked. onCheckedStatesChanged writes the chosen states back
 * to the schedule and persists them through Database. Views are addressed by index, with 0 to 3
 * mapping to options One, Two, Four and Eight.
 */
package tk.beldavio.ical.schedule;

import android.util.Log;
import android.view.View;
import android.widget.Checkable;

import java.util.List;

import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.tools.DialogFactory;

class ScheduleCheckboxListener implements DialogFactory.CheckableGroupCallback {
    final ScheduleDetailFragment fragment;
    final Database          settings;

    ScheduleCheckboxListener(final ScheduleDetailFragment fragment, final Database settings) {
        this.fragment = fragment;
        this.settings = settings;
    }

    @Override
    public <E extends View & Checkable> void onItemToggled(int position, List<E> checkables, boolean checked) {
        // Only the first item controls another one: checking it disables item 1 and unchecking it
        // re-enables it, while item 1's checked state is left as it is.
        if (position == 0) {
            checkables.get(1).setEnabled(!checked);
        }
    }

    @Override
    public <E extends View & Checkable> void onItemsCollected(List<E> checkables) {
        checkables.get(0).setChecked(fragment.schedule.isOptionOne());
        // The enabled state mirrors item 0 as just set, which matches the rule in onItemToggled;
        // the list must hold at least four views.
        checkables.get(1)
                  .setEnabled(!checkables.get(0)
                                         .isChecked());
        checkables.get(1).setChecked(fragment.schedule.isOptionTwo());
        checkables.get(2).setChecked(fragment.schedule.isOptionFour());
        checkables.get(3).setChecked(fragment.schedule.isOptionEight());
    }

    @Override
    public void onCheckedStatesChanged(boolean[] checked) {
        // Snapshot of the model's flags, in the same order as the checked array, used to roll back
        // if saving fails.
        final boolean[] previous = {fragment.schedule.isOptionOne(), fragment.schedule.isOptionTwo(),
                fragment.schedule.isOptionFour(), fragment.schedule.isOptionEight()};
        try {
            fragment.schedule.setOptionOne(checked[0]);
            fragment.schedule.setOptionTwo(checked[1]);
            fragment.schedule.setOptionFour(checked[2]);
            fragment.schedule.setOptionEight(checked[3]);
            // Persists the whole generic configuration built from the four flags, keyed by the
            // schedule id.
            settings.updateGenericConfiguration(fragment.schedule.getId(), fragment.schedule.getGenericConfiguration());
        } catch (Exception ex) {
            // Any failure, including a checked array shorter than four, restores the flags held
            // before this call; e.g. if index 2 throws, options One and Two have already changed
            // and are put back.
            fragment.schedule.setOptionOne(previous[0]);
            fragment.schedule.setOptionTwo(previous[1]);
            fragment.schedule.setOptionFour(previous[2]);
            fragment.schedule.setOptionEight(previous[3]);
            Log.e("ScheduleCheckboxListener", "Could not save schedule options", ex);
        }
    }
}
