/*
 * Before forwarding a dialog click, stores planner-or-import value 2 in the preferences if the
 * checkbox is checked. An unchecked box leaves the stored value as it is. The wrapped listener
 * gets the same dialog and which in either case.
 */
package tk.beldavio.ical.tools;

import android.content.DialogInterface;
import android.widget.CheckBox;

import tk.beldavio.ical.model.Preferences;

class CheckBoxFlagTwoListener implements DialogInterface.OnClickListener {
    final CheckBox checkBox;
    final Preferences settings;
    final DialogInterface.OnClickListener listener;

    CheckBoxFlagTwoListener(CheckBox checkBox, Preferences settings, DialogInterface.OnClickListener listener) {
        this.checkBox = checkBox;
        this.settings = settings;
        this.listener = listener;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        if (checkBox.isChecked()) {
            settings.setPlannerOrImport(2);
        }
        listener.onClick(dialog, which);
    }
}
