package tk.beldavio.ical.tools;

import android.text.TextUtils;
import android.util.Pair;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tk.beldavio.ical.Constants;
import tk.beldavio.ical.tools.dialog.FileItem;
import java.util.Collections;

/**
 * Decides which backups are kept: the newest ones plus daily, weekly and monthly entries.
 */
public class BackupRetentionPolicy {

    /**
     * Any non-empty string yields a policy and its content is never read; a null or empty string
     * yields null.
     */
    public static BackupRetentionPolicy create(String pString) {

        if (TextUtils.isEmpty(pString)) {
            return null;
        }

        return new BackupRetentionPolicy();
    }

    /**
     * Add up to 4 backups of different weeks, starting at the last persisted entry.
     */
    private <E extends FileItem<E>> void addWeeklyEntries(List<Pair<Date, E>> pPersist,
            List<Pair<Date, E>> pSorted) {
        // Needs at least one persisted entry. Counting starts from the entry added last, so this
        // step continues where the previous one stopped.
        Pair<Date, E> lastPersistEntry = pPersist.get(pPersist.size() - 1);

        Calendar myCal = Calendar.getInstance();
        Date lastAddedDate = lastPersistEntry.first;
        myCal.setTime(lastAddedDate);
        // Only a change of week number from the previously added entry counts as a new week, so a
        // run of backups within one week adds a single entry.
        int lastAddedWeek = myCal.get(Calendar.WEEK_OF_YEAR);

        // since now we look for weeks.
        int myAddedWeeks = 0;

        // The starting entry itself is visited first, but it has the same week as itself and is
        // never added twice.
        int myIndex = pSorted.indexOf(lastPersistEntry);
        while (myIndex < pSorted.size() && myAddedWeeks < 4) {
            Pair<Date, E> myPair = pSorted.get(myIndex);

            Date mCurrentDate = myPair.first;

            myCal.setTime(mCurrentDate);
            int mCurrentDay = myCal.get(Calendar.WEEK_OF_YEAR);

            if (mCurrentDay != lastAddedWeek) {
                myAddedWeeks++;
                pPersist.add(myPair);
                lastAddedWeek = mCurrentDay;
            }

            myIndex++;
        }
    }

    /**
     * Add up to 7 backups of different days, starting at the last persisted entry.
     */
    private <E extends FileItem<E>> void addDailyEntries(List<Pair<Date, E>> pPersist,
            List<Pair<Date, E>> pSorted) {

        // Needs at least one persisted entry; selectRetained only calls this after the first five
        // entries were added.
        Pair<Date, E> lastPersistEntry = pPersist.get(pPersist.size() - 1);

        Calendar myCal = Calendar.getInstance();
        Date lastAddedDate = lastPersistEntry.first;
        myCal.setTime(lastAddedDate);
        // A new day is detected by a change of weekday from the previously added entry. At most 7
        // entries are added here.
        int lastAddedDay = myCal.get(Calendar.DAY_OF_WEEK);

        int myAddedDays = 0;

        // Starts at the last persisted entry, which matches itself and is skipped.
        int myIndex = pSorted.indexOf(lastPersistEntry);
        while (myIndex < pSorted.size() && myAddedDays < 7) {
            Pair<Date, E> myPair = pSorted.get(myIndex);

            Date mCurrentDate = myPair.first;

            myCal.setTime(mCurrentDate);
            int mCurrentDay = myCal.get(Calendar.DAY_OF_WEEK);

            if (mCurrentDay != lastAddedDay) {
                myAddedDays++;
                pPersist.add(myPair);
                lastAddedDay = mCurrentDay;
            }

            myIndex++;
        }

    }

    /**
     * Deletes outdated backups.
     * 
     * @param pBackup
     *            A backup file.
     * @return The number of deleted backups.
     * @throws IOException
     */
    public <E extends FileItem<E>> int purgeBackups(E pBackup) throws IOException, ParseException {
        // The name is a timestamp of four digits followed by five dash-separated two-digit groups,
        // then an underscore and an arbitrary suffix.
        String date = "([0-9]{4}-[0-9]{2}-[0-9]{2}-[0-9]{2}-[0-9]{2}-[0-9]{2})";
        String extension = "(.*)";

        Pattern pattern = Pattern.compile(date + "_" + extension);
        String backupName = pBackup.getPath();
        // Drops any directory part. Without a slash, lastIndexOf is -1 and the whole path is kept.
        int lastIndexOf = backupName.lastIndexOf("/");
        backupName = backupName.substring(lastIndexOf + 1);
        Matcher matcher = pattern.matcher(backupName);
        // A name without the timestamp pattern deletes nothing.
        if (!matcher.find()) {
            return 0;
        }

        // Only siblings with the same suffix belong to the same backup series. The passed backup
        // is one of them.
        String folderName = matcher.group(1 + 1);

        String datumString = matcher.group(0 + 1);

        FileItem<?> mParent = pBackup.getParent();
        List<? extends FileItem<?>> mChildren = mParent.listChildren();

        List<Pair<Date, E>> persist = new ArrayList<>();
        for (FileItem<?> mFolder : mChildren) {
            Matcher double_matcher = pattern.matcher(mFolder.getName());
            if (!double_matcher.find()) {
                continue;
            }

            String double_folderName = double_matcher.group(1 + 1);

            String double_datumString = double_matcher.group(0 + 1);

            if (TextUtils.equals(folderName, double_folderName)) {
                // A sibling with an unparsable timestamp throws before anything is deleted,
                // because deletion only starts after this loop.
                Pair<Date, E> mEntry = new Pair<>(Constants.fileTimestampFormat.parse(double_datumString),
                        (E) mFolder);
                persist.add(mEntry);
            }
        }

        // Afterwards persist holds only the entries to discard.
        selectRetained(persist);

        for (Pair<Date, E> mDiscarded : persist) {
            mDiscarded.second.delete();
        }

        // Counts the discarded entries. delete() results do not change it.
        return persist.size();
    }

    /**
     * Removes the backups that fit the retention criteria from the list, so that only the backups
     * to delete remain.
     * 
     * @param pSorted
     *            Backups, sorted in place by this method.
     */
    private <E extends FileItem<E>> void selectRetained(List<Pair<Date, E>> pSorted) {
        // store daily backups - max 7
        // store weekly backup - max 4 of latest weeks.
        // store monthly backup - max 12.

        Collections.sort(pSorted, new PairDateComparator(this));

        // store the original dates, dates will be removed from the list
        // over the course of this method.
        List<Date> mOriginalDates = new ArrayList<Date>();
        for (Pair<Date, E> mIterationPair : pSorted) {
            mOriginalDates.add(mIterationPair.first);
        }

        ArrayList<Pair<Date, E>> mPersist = new ArrayList<Pair<Date, E>>();

        // Add first 5 entries
        for (int i = 0; i < pSorted.size() && i < 5; i++) {
            mPersist.add(pSorted.get(i));
        }

        List<Date> mPersistDates = new ArrayList<Date>();

        // now fill up daily, weekly and monthly
        if (mPersist.size() > 0) {
            // Order matters: each step resumes from the last entry of the previous one, so daily
            // follows the first five, weekly follows daily and monthly follows weekly.
            addDailyEntries(mPersist, pSorted);
            addWeeklyEntries(mPersist, pSorted);
            addMonthlyEntries(mPersist, pSorted);

            for (Pair<Date, E> mIterationPair : mPersist) {
                mPersistDates.add(mIterationPair.first);
            }

            // Removal relies on Pair equality; every kept pair came from this list.
            pSorted.removeAll(mPersist);
        }

    }

    /**
     * Adds up to 12 entries whose month differs from the previously added one. MONTH is 0 to 11,
     * so equal months of different years do not count as a change.
     */
    private <E extends FileItem<E>> void addMonthlyEntries(List<Pair<Date, E>> pPersist,
            List<Pair<Date, E>> pSorted) {
        Pair<Date, E> lastPersistEntry = pPersist.get(pPersist.size() - 1);

        Calendar myCal = Calendar.getInstance();
        Date lastAddedDate = lastPersistEntry.first;
        myCal.setTime(lastAddedDate);
        int lastAddedMonth = myCal.get(Calendar.MONTH);

        // since now we look for months.
        int myAddedMonths = 0;

        int myIndex = pSorted.indexOf(lastPersistEntry);
        while (myIndex < pSorted.size() && myAddedMonths < 12) {
            Pair<Date, E> myPair = pSorted.get(myIndex);

            Date mCurrentDate = myPair.first;

            myCal.setTime(mCurrentDate);
            int mCurrentMonth = myCal.get(Calendar.MONTH);

            if (mCurrentMonth != lastAddedMonth) {
                myAddedMonths++;
                pPersist.add(myPair);
                lastAddedMonth = mCurrentMonth;
            }

            myIndex++;
        }
    }
}
