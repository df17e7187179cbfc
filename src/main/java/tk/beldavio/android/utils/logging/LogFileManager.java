/*
 * Keeps a folder of timestamp-named log files, hands out one file to write to and deletes old ones
 * once there are too many. The constructor scans the folder into a list ordered by
 * LogFileComparator over each file's modification time. getLogFile reuses the list's last file
 * while it is writable and under 10240 bytes; otherwise it creates a new file named from
 * DATE_FORMAT and appends it. Once the list reaches maxFiles, a CleanupTask thread drops entries
 * whose files vanished and deletes files from the front of the list. List access in getLogFile,
 * deleteAll, addFile and CleanupTask happens under `lock`.
 */
package tk.beldavio.android.utils.logging;

import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class LogFileManager {

    private final Object lock = new Object();
    /**
     * Month-day-hour-minute stamp used as the base name of new files; two files created in the
     * same minute share a base, which getLogFile separates with a numeric suffix.
     */
    public static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM-dd-HH-mm");
    /**
     * Regex for the names getLogFile produces: a base plus an optional "-N" suffix, e.g.
     * "03-14-09-05.log" or "03-14-09-05-2.log".
     */
    public static String LOG_FILE_PATTERN = "[0-9]{2}-[0-9]{2}-[0-9]{2}-[0-9]{2}(-[0-9]+)?.log";
    /**
     * Size at which addFile starts a cleanup; the cleanup then trims the list below 75 % of this
     * value.
     */
    private int maxFiles;
    private File folder;
    /**
     * Tracked log files; the last element is the one getLogFile tries to reuse.
     */
    private List<File> files;

    public LogFileManager(String logFolder, int fileAmount) {
        folder = new File(logFolder);
        this.maxFiles = fileAmount;
        refreshFiles();
    }


    /**
     * Reads each file's lastModified once into a pair, so the sort keys stay fixed during sorting,
     * then appends the files to sortedFiles in the comparator's order.
     */
    private void sortByModified(File[] targetFiles, List<File> sortedFiles) {
        List<Pair<Long,File>> fileList = new ArrayList<Pair<Long, File>>(targetFiles.length);
        for (File file : targetFiles) {
            fileList.add(new Pair<Long, File>(file.lastModified(), file));
        }

        Collections.sort(fileList, new LogFileComparator(this));
        for (Pair<Long, File> longFilePair : fileList)
            sortedFiles.add(longFilePair.second);
    }


    /**
     * Replaces the list rather than clearing it; when listFiles returns null because the folder is
     * missing or unreadable, the list stays empty.
     */
    private synchronized void refreshFiles() {
        files = new ArrayList<File>();
        File[] list = folder.listFiles(new LogFileFilter(this));
        if (null != list && list.length > 0) {
            sortByModified(list, files);
            Log.d("LogFileManager", "Logfolder contains: " + files.size() + " logfiles…");
        } else {
            Log.d("LogFileManager", "Logfolder is currently empty…");
        }
    }


    public File getLogFile() throws IOException {
        // If the folder vanished, it is recreated and rescanned, so entries for deleted files do
        // not get reused.
        if (!folder.exists()) {
            folder.mkdirs();
            refreshFiles();
        }
        synchronized (lock) {
            if (files.size() > 0) {
                File lastFile = files.get(files.size() - 1);
                if (isReusable(lastFile)) {
                    Log.d("LogFileManager", "Reusing file: " + lastFile);
                    return lastFile;
                }
            }
        }

        // At 09:05 on 14 March the base is "<folder>/03-14-09-05"; if "03-14-09-05.log" exists,
        // the loop tries "-1", "-2" and so on until it finds a free name.
        final String name = folder + File.separator + DATE_FORMAT.format(new Date());
        File newFile = new File(name+".log");

        int index = 1;
        while (newFile.exists()) {
            newFile = new File(name+"-"+(index++)+".log");
        }

        newFile.createNewFile();
        Log.d("LogFileManager", "Created file: " + newFile);
        addFile(newFile);
        return newFile;
    }

    /**
     * Deletes only the tracked files; other files in the folder are left alone.
     */
    protected synchronized void deleteAll() {
        synchronized (lock) {
            for (File logFile : files) {
                boolean delete = logFile.delete();
                Log.d("LogFileManager", "Deleting: " + logFile.getName() + " success: " + delete);
            }
            files.clear();
        }
    }

    /**
     * The just-added file is handed to the cleanup so that the missing-file purge never drops it.
     */
    private synchronized void addFile(File file) {
        synchronized (lock) {
            files.add(file);
            if (files.size() >= maxFiles) {
                Thread t = new Thread(new CleanupTask(file));
                t.start();
            }
        }
    }

    /**
     * A file stays current until it reaches 10240 bytes (10 KiB) or can no longer be written.
     */
    private boolean isReusable(File file) {
        return file.canWrite() && file.length() < 10240L;
    }

    private class CleanupTask implements Runnable {
        private File file;

        public CleanupTask(File file) {
            this.file = file;
        }

        @Override
        public void run() {
            Log.d("LogFileManager", "Cleaning files.");
            // Holds the lock for the whole pass so getLogFile cannot hand out a file while entries
            // are being removed.
            synchronized (lock) {
                Iterator<File> iterator = files.iterator();
                while (iterator.hasNext()) {
                    File file = iterator.next();
                    if (file != this.file && !file.exists()) {
                        Log.d("LogFileManager", "File does not exist anymore: " + file);
                        iterator.remove();
                    }
                }

                // Trim the oldest files until fewer than 75 % of the maximum remain.
                while (files.size() >= maxFiles * 0.75) {
                    // With maxFiles 10 the bound is 7.5, so a list of 10 loses its first three
                    // entries and keeps 7.
                    File file = files.remove(0);
                    Log.d("LogFileManager", "Deleting file: " + file);
                    file.delete();
                }
            }
        }

    }

}
