/*
 * Builds a zip of the app's log files in the background and then starts a share intent carrying
 * the zip and a support message. doInBackground writes a main entry with device info and the
 * top-level log files, then one entry for each process log directory found there; onSuccess runs
 * afterward and composes the message body from a string resource, device info, a client id and,
 * when present, the owner's error. The owner supplies the activity, title and error; target
 * supplies the zip file and the Uri handed to the email app.
 */
package tk.beldavio.ical.tools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import com.google.common.collect.Lists;

import app.task.BackgroundTask;
import app.util.ViewUtils;
import java.util.Collections;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.android.utils.logging.AndroidLogger;
import tk.beldavio.ical.exceptions.ExceptionToString;
import tk.beldavio.ical.licensing.impls.AbstractServerLicenseImpl;
import tk.beldavio.icalimportexport.R;

class LogsExportTask extends BackgroundTask<Void, Void> {
    /**
     * Contains file location and share location.
     */
    final Pair<File, Uri> target;

    final SupportEmailDialogListener owner;

    LogsExportTask(SupportEmailDialogListener pOuterClass, Activity pActivity, Pair<File, Uri> pTarget) {
        super(pActivity);
        this.owner = pOuterClass;
        this.target = pTarget;
    }

    @Override
    protected void onSuccess(Void pT) {
        StringBuilder myBuilder = new StringBuilder(owner.activity.getString(R.string.dialog_support_email_body));

        myBuilder.append("\n\n" + DeviceInfo.buildDeviceInfo(getContext()));

        // A failure while generating the client id is caught so the message is still sent, with a
        // placeholder line in its place.
        try {
            String mClientId = AbstractServerLicenseImpl.generateClientId(getContext());
            myBuilder.append("Client id: " + mClientId + "\n\n");
        } catch (Exception exception) {
            myBuilder.append("Client id: [could not be generated]" + "\n\n");
        }

        if (owner.error != null) {
            String mErrorMessage = ExceptionToString.getErrorMessage(owner.error, owner.activity);

            if (!TextUtils.isEmpty(mErrorMessage)) {
                // Strips b and i tags, opening or closing, and turns br tags into newlines; for
                // example "<b>Failed</b><br>" becomes "Failed" followed by a newline.
                mErrorMessage = mErrorMessage.replaceAll("<.?b>", "").replaceAll("<.?i>", "").replaceAll("<.?br>", "\n");
                myBuilder.append(mErrorMessage);
                myBuilder.append("\n\n");
            }

            myBuilder.append(ViewUtils.stackTraceToString(owner.error));
        }

        Intent mEmailIntent = ShareIntentFactory.buildShareIntent("support@mail.example",
                owner.activity.getString(R.string.app_name) + " " + owner.title,
                myBuilder.toString(), target.second);
        try {
            // Any exception from starting the intent, such as no app being able to handle it, is
            // turned into a toast instead of a crash.
            owner.activity.startActivity(mEmailIntent);
        } catch (Exception exception) {
            Toast.makeText(owner.activity, R.string.toast_no_email_intent, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected Void doInBackground(Void pT) throws IOException {
        // Device info is built once and written at the head of every zip entry.
        StringBuilder myDeiceInfo = DeviceInfo.buildDeviceInfo(owner.activity);
        // Called before any log file is read, so whatever it writes to the log files ends up in
        // the zip.
        AndroidLogger.flushLogFile();
        ZipOutputStream myOutputStream = null;

        try {
            myOutputStream = new ZipOutputStream(new FileOutputStream(target.first));
            myOutputStream.putNextEntry(new ZipEntry("logs.log"));
            myOutputStream.write(myDeiceInfo.toString().getBytes());

            File logsDir = new File(owner.activity.getFilesDir(), "logs");
            // Top-level log files fill the logs.log entry; each process directory it returns gets
            // its own entry below, so a directory logs_proc_sync becomes logs_proc_sync.log.
            List<File> subDirs = addLogFiles(myOutputStream, logsDir);
            myOutputStream.closeEntry();

            for (File mLoggingDir : subDirs) {
                myOutputStream.putNextEntry(new ZipEntry(mLoggingDir.getName() + ".log"));
                myOutputStream.write(myDeiceInfo.toString().getBytes());
                addLogFiles(myOutputStream, mLoggingDir);
                myOutputStream.closeEntry();
            }
            myOutputStream.close();
        } finally {
            IoUtils.closeQuietly(myOutputStream);
        }

        return null;
    }

    /**
     * Writes the non-empty log files of a directory, oldest first, and returns its process log
     * directories.
     */
    private List<File> addLogFiles(OutputStream pWriteTo, File pDir) throws IOException {
        List<File> mReturn = new LinkedList<File>();
        // Sorting oldest first makes each entry read in chronological order.
        List<File> mLogFiles = Lists.newArrayList(pDir.listFiles());
        Collections.sort(mLogFiles, new FileAgeComparator(this));

        for (File menuFile : mLogFiles) {
            // Directories whose names start with logs_proc_ are collected for the caller instead
            // of written; other files whose names end in log and have content are appended after a
            // LOGFILE header line, and empty ones are skipped.
            if (menuFile.getName().matches("logs_proc_.*") && menuFile.isDirectory()) {
                mReturn.add(menuFile);
            } else if (menuFile.getName().endsWith("log") && menuFile.length() > 0) {
                pWriteTo.write(String.format("%sLOGFILE: %s%s", "\r\n", menuFile.getName(), "\r\n").getBytes());
                FileInputStream mLogStream = new FileInputStream(menuFile);
                try {
                    // Only the input stream is closed afterward; pWriteTo stays open because later
                    // files and entries still write to it.
                    IoUtils.copy(mLogStream, pWriteTo, 1024, false);
                } finally {
                    IoUtils.closeQuietly(mLogStream);
                }
            }
        }

        return mReturn;
    }
}
