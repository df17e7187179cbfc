/*
 * Per-row check listener for a multi-choice list. It reports the toggle of the item at its fixed
 * position to the callback, then records the new state in the shared checkedStates array. The
 * callback runs first, so during onItemToggled checkedStates still holds the old value.
 */
package tk.beldavio.ical.tools;

import android.widget.CompoundButton;

import java.util.List;

class SelectionCheckListener implements CompoundButton.OnCheckedChangeListener {
    final DialogFactory.CheckableGroupCallback callback;
    final int position;
    final List items;
    final boolean[] checkedStates;

    SelectionCheckListener(DialogFactory.CheckableGroupCallback callback, int position, List items, boolean[] checkedStates) {
        this.callback = callback;
        this.position = position;
        this.items = items;
        this.checkedStates = checkedStates;
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        callback.onItemToggled(position, items, isChecked);
        checkedStates[position] = isChecked;
    }
}
