/*
 * Confirm-button handler for a password dialog. Only a password that passes isPasswordValid is
 * handed to the secret callback, and the dialog is then dismissed. An invalid entry leaves the
 * dialog open for correction, and nothing is reported for it.
 */
package tk.beldavio.ical.tools;

import android.support.v7.app.AlertDialog;
import android.view.View;

import tk.beldavio.ical.views.PasswordView;

class PasswordConfirmListener implements View.OnClickListener {
    final PasswordView passwordView;
    final DialogFactory.SecretCallback callback;
    final AlertDialog dialog;

    PasswordConfirmListener(PasswordView passwordView,
                                   DialogFactory.SecretCallback callback,
                                   AlertDialog dialog) {
        this.passwordView = passwordView;
        this.callback = callback;
        this.dialog = dialog;
    }

    @Override
    public void onClick(final View v) {
        if (passwordView.isPasswordValid()) {
            callback.onSecretEntered(passwordView.getPassword());
            dialog.dismiss();
        }
    }
}
