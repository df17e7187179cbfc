package tk.beldavio.ical.tools;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.ical.processor.ProcessListener.OPERATION;
import tk.beldavio.ical.processor.ProcessListener.STATE;
import tk.beldavio.ical.processor.ProcessListener.TYPE;

/**
 * Serializable tally of a processing run, counted per type, operation and out state; merge adds
 * one tally into another.
 */
public class Success implements Serializable {
    private static final long serialVersionUID = 1L;

    private String addition;

    public int overallEventsProcessed;
    public int overallEventsProcessedDeleted;

    public int overallCount;
    private int[][][] progress;

    private boolean verificationFailed = false;

    /**
     * -1 means not set, -2 means rolling disabled; any other value came from setFileRolling.
     */
    private int fileRolling = -1;

    public Set<String> timezones = new HashSet<String>();

    public Success() {
        // One cell per TYPE, OPERATION and STATE combination, all starting at 0 and sized from the
        // enums, so indexing by ordinal always fits.
        int[] dims = new int[3];
        dims[0] = ProcessListener.TYPE.values().length;
        dims[1] = ProcessListener.OPERATION.values().length;
        dims[2] = ProcessListener.STATE.values().length;

        progress = (int[][][]) Array.newInstance(int.class, dims);
    }

    /**
     * Records a specific progress. The increment specifies how many entries reached the outState.
     *
     * @param type      the type that was processed
     * @param operation the operation that was performed
     * @param outState  the out state of the progress
     * @param increment the increment of this progress
     */
    public void recordProgress(ProcessListener.TYPE type, ProcessListener.OPERATION operation,
                               ProcessListener.STATE outState, int increment) {

        // The event counters grow by one per call whatever the increment; e.g. increment 5 for an
        // EVENT INSERT adds 1 to overallEventsProcessed but 5 to its progress cell.
        if (type == TYPE.EVENT) {
            if (operation != OPERATION.DELETE) {
                this.overallEventsProcessed++;
            } else {
                this.overallEventsProcessedDeleted++;
            }
        }

        progress[type.ordinal()][operation.ordinal()][outState.ordinal()] += increment;
    }

    public void setAddition(String addition) {
        this.addition = addition;
    }

    public String getAddition() {
        return addition;
    }

    /**
     * Counts the overall amount of failed events
     *
     * @return the overall amount of failed events
     */
    public int countFailedEvents() {
        // Only UPDATE, INSERT and SAVE are summed; failed DELETE entries and any other operation
        // are left out.
        return
                getProgress(TYPE.EVENT, OPERATION.UPDATE, STATE.FAILED) +
                        getProgress(TYPE.EVENT, OPERATION.INSERT, STATE.FAILED) +
                        getProgress(TYPE.EVENT, OPERATION.SAVE, STATE.FAILED);
    }

    /**
     * Same three operations as countFailedEvents, for SUCCESS.
     */
    public int countSuccessfulEvents() {
        return
                getProgress(TYPE.EVENT, OPERATION.UPDATE, STATE.SUCCESS) +
                        getProgress(TYPE.EVENT, OPERATION.INSERT, STATE.SUCCESS) +
                        getProgress(TYPE.EVENT, OPERATION.SAVE, STATE.SUCCESS);
    }

    /**
     * @return -1 by default, -2 if rolling was disabled, otherwise the value set via {@link #setFileRolling(int)}.
     */
    public int getFileRolling() {
        return fileRolling;
    }

    public boolean hasProcessedEvents() {
        // Counts recordProgress calls for events, not increments; deletes alone also count.
        return overallEventsProcessed > 0 || overallEventsProcessedDeleted > 0;
    }

    public boolean hasTimezones() {
        return timezones.size() > 0;
    }

    /**
     * Marks rolling as disabled
     */
    public void markRollingDisabled() {
        this.fileRolling = -2;
    }

    /**
     * Marks that the verification failed.
     *
     * @see tk.beldavio.ical.tools.Success#isVerificationFailed()
     */
    public void markVerificationFailed() {
        verificationFailed = true;
    }

    /**
     * @return {@code true} if the verification failed. {@code false} otherwise.
     */
    public boolean isVerificationFailed() {
        return verificationFailed;
    }

    public int getProgress(ProcessListener.TYPE type, ProcessListener.OPERATION operation, ProcessListener.STATE outState) {
        return progress[type.ordinal()][operation.ordinal()][outState.ordinal()];
    }

    /**
     * Describes the state of this Success object
     *
     * @return a string describing the state of this Success object
     */
    public String describe() {

        StringBuilder builder = new StringBuilder();
        // Lists only non-zero cells as type/operation/state/count, e.g. "Overall entrycount: 3,
        // EVENT/INSERT/SUCCESS/3".
        builder.append("Overall entrycount: " + overallCount);
        for (TYPE type : ProcessListener.TYPE.values()) {
            for (OPERATION operation : ProcessListener.OPERATION.values()) {
                for (STATE state : ProcessListener.STATE.values()) {
                    int itemCount = progress[type.ordinal()][operation.ordinal()][state.ordinal()];

                    if (itemCount > 0) {
                        builder.append(", " + type + "/" + operation + "/" + state + "/" + itemCount);
                    }
                }
            }
        }

        // Every pair is followed by a space, so the text ends with a space before "]".
        if (timezones != null && timezones.size() > 0) {
            builder.append(", Timezones[");
            for (String timeZone : timezones) {
                builder.append(timeZone);
                builder.append(" ");
            }
            builder.append("]");
        }

        return builder.toString();
    }

    /**
     * Counts the overall count of entries of all types that match the given {@code state}.
     *
     * @param state the {@link tk.beldavio.ical.processor.ProcessListener.STATE} to search for.
     * @return the overall count of entries that match the given {@code state}.
     */
    public int countByState(STATE state) {
        // Sums over every type and every operation, DELETE included, unlike countFailedEvents.
        int count = 0;
        for (TYPE type : TYPE.values()) {
            for (OPERATION operation : OPERATION.values()) {
                count += progress[type.ordinal()][operation.ordinal()][state.ordinal()];
            }
        }

        return count;
    }

    public void addTimezonePair(TimeZone zone, TimeZone targetTimezone) {
        // A null zone is recorded as "No timezone", e.g. null to UTC gives "No timezone->UTC".
        String from = zone == null ? "No timezone" : zone.getID();
        String to = targetTimezone == null ? "No timezone" : targetTimezone.getID();
        String fromToTo = from + "->" + to;
        if (!timezones.contains(fromToTo)) {
            timezones.add(fromToTo);
        }
    }

    /**
     * Merges the provided {@link tk.beldavio.ical.tools.Success} instance into this instance.
     *
     * @param success The Success instance to merge into this
     */
    public void merge(Success success) {

        // Counters and timezones are added, not replaced; addition, fileRolling and
        // verificationFailed of the other instance are not carried over.
        timezones.addAll(success.timezones);
        overallCount += success.overallCount;

        overallEventsProcessed += success.overallEventsProcessed;
        overallEventsProcessedDeleted += success.overallEventsProcessedDeleted;

        for (TYPE type : TYPE.values()) {
            for (OPERATION operation : OPERATION.values()) {
                for (STATE state : STATE.values()) {
                    int startVal = success.progress[type.ordinal()][operation.ordinal()][state.ordinal()];
                    progress[type.ordinal()][operation.ordinal()][state.ordinal()] += startVal;
                }
            }
        }
    }

    /**
     * Stored as given, so -1 and -2 read back as not set and disabled.
     */
    public void setFileRolling(int numberOfOutputFiles) {
        this.fileRolling = numberOfOutputFiles;
    }
}
