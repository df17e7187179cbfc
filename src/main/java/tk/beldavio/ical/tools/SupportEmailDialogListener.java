/*
 * On click, creates a share file for the log zip, shows a processing toast and starts a
 * LogsExportTask, which reads this listener's activity, title and error once the zip is written.
 * With the two-argument constructor error stays null, so no error text or stack trace is added to
 * the message.
 */
package tk.beldavio.ical.tools;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.Pair;
import android.widget.Toast;

import java.io.File;

import app.task.BackgroundTask;
import tk.beldavio.ical.FileContentProvider;
import tk.beldavio.icalimportexport.R;

@SuppressWarnings("deprecation")
public class SupportEmailDialogListener implements DialogInterface.OnClickListener {

    /**
     * Package-private so LogsExportTask can read activity, title and error directly.
     */
    Activity activity;
    String title;
    Throwable error;

    @SuppressWarnings("deprecation")
    public SupportEmailDialogListener(Activity pActivity, String pTitle) {
        this(pActivity, pTitle, null);
    }

    @Override
    public void onClick(DialogInterface pDialog, int arg1) {
        Pair<File, Uri> target = FileContentProvider.createShareFile(activity, "ical_logs.zip");
        Toast.makeText(activity, R.string.dialog_support_processing, Toast.LENGTH_LONG).show();
        BackgroundTask<Void, Void> exportTask = new LogsExportTask(this, activity, target);
        exportTask.disableChecking();
        exportTask.execute();
    }

    public SupportEmailDialogListener(Activity pActivity, String pTitle, Throwable pError) {
        activity = pActivity;
        title = pTitle;
        this.error = pError;
    }
}
