/*
 * UI-thread task that builds the continue-or-cancel dialog for one parsing error and ties it to
 * the state askToContinue waits on. The exception's message is placed into a localized template.
 * The dialog is stored in dialogs[0] so DismissDialogTask can close it later. The continue button
 * sets continueRequested[0] through ContinueClickListener, and any dismissal counts the latch down
 * through ContinueDismissListener.
 */
package tk.beldavio.ical.processor._import;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import java.util.concurrent.CountDownLatch;

import tk.beldavio.ical.exceptions.ExceptionToString;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.icalimportexport.R;

class ParsingErrorDialog implements Runnable {
    final Context context;
    final Exception error;
    final Dialog[] dialogs;
    final Activity activity;
    final boolean[] continueRequested;
    final CountDownLatch latch;

    ParsingErrorDialog(Context context, Exception error, Dialog[] dialogs, Activity activity, boolean[] continueRequested, CountDownLatch latch) {
        this.context = context;
        this.error = error;
        this.dialogs = dialogs;
        this.activity = activity;
        this.continueRequested = continueRequested;
        this.latch = latch;
    }

    @Override
    public void run() {
        String errorMessage = ExceptionToString.getErrorMessage(error, context);
        errorMessage = context.getString(R.string.dialog_parsing_error_continue_message, errorMessage);
        dialogs[0] = DialogFactory.createConfirmDialog(activity,
                context.getString(R.string.dialog_parsing_error_continue_title),
                errorMessage,
                context.getString(R.string.dialog_parsing_error_continue_continue),
                context.getString(android.R.string.cancel),
                new ContinueClickListener(ParsingErrorDialog.this),
                null);
        // Without this listener, the parser thread would keep waiting until the ten-minute
        // timeout.
        dialogs[0].setOnDismissListener(new ContinueDismissListener(ParsingErrorDialog.this));
    }
}
