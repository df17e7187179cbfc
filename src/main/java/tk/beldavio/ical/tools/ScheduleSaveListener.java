/*
 * Handles the save click of a schedule dialog. It proceeds only when the password view holds a
 * valid password or a fixed password was supplied. It then collects the schedule types whose boxes
 * are ticked and passes the password, the help and flag states and the types to the callback.
 * Otherwise nothing happens and the dialog stays open.
 */
package tk.beldavio.ical.tools;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import java.util.HashSet;
import java.util.Set;

import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.tools.DialogFactory.ScheduleDialogCallback;
import tk.beldavio.ical.views.HelpCheckBox;
import tk.beldavio.ical.views.PasswordView;

class ScheduleSaveListener implements View.OnClickListener {

    final PasswordView passwordView;
    final String password;
    final CheckBox caldavBox;
    final CheckBox importBox;
    final CheckBox exportBox;
    final CheckBox transferBox;
    final ScheduleDialogCallback callback;
    final HelpCheckBox helpBox;
    final CheckBox flagBox;
    final AlertDialog dialog;

    ScheduleSaveListener(
            PasswordView passwordView, String password, CheckBox caldavBox,
            CheckBox importBox, CheckBox exportBox, CheckBox transferBox,
            ScheduleDialogCallback callback, HelpCheckBox helpBox, CheckBox flagBox,
            AlertDialog dialog) {
        this.passwordView = passwordView;
        this.password = password;
        this.caldavBox = caldavBox;
        this.importBox = importBox;
        this.exportBox = exportBox;
        this.transferBox = transferBox;
        this.callback = callback;
        this.helpBox = helpBox;
        this.flagBox = flagBox;
        this.dialog = dialog;
    }


    @Override
    public void onClick(View v) {
        // A non-null preset password skips validation of the typed one.
        if (passwordView.isPasswordValid() || password != null) {
            // The set can stay empty when no type box is checked; it is still passed on.
            Set<Schedule.TYPE> types = new HashSet<Schedule.TYPE>();

            if (caldavBox.isChecked()) {
                types.add(Schedule.TYPE.CALDAV);
            }
            if (importBox.isChecked()) {
                types.add(Schedule.TYPE.IMPORT);
            }
            if (exportBox.isChecked()) {
                types.add(Schedule.TYPE.EXPORT);
            }
            if (transferBox.isChecked()) {
                types.add(Schedule.TYPE.TRANSFER);
            }

            // The preset password wins over anything typed; with password "x", "x" is passed
            // whatever the view holds.
            callback.onScheduleChosen(
                    password == null ? passwordView.getPassword() : password
                    , helpBox.isChecked(), flagBox.isChecked(), types);
            // Dismissal follows the callback, so the callback runs while the dialog is still
            // showing.
            dialog.dismiss();
        }
    }
}
