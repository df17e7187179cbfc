/*
 * Factory for the package-private filter classes, so callers outside this package see only
 * SignalFilter.
 */
package tk.beldavio.ical.broadcasting;

public class SignalFilters {

    public static SignalFilter scheduleFilter(long scheduleId) {
        return new ScheduleIdFilter(scheduleId);
    }

    public static SignalFilter allScheduleFilter() {
        return new ScheduleAllFilter();
    }

    public static SignalFilter allSyncFilter() {
        return new SyncAllFilter();
    }

    /**
     * Expects the bare name passed to Broadcaster.forSync, such as "me", and not the prefixed key
     * "S>:<me" that syncKey builds.
     */
    public static SignalFilter syncFilter(String syncKey) {
        return new SyncKeyFilter(syncKey);
    }

    public static SignalFilter matchAllFilter() {
        return new MatchAllFilter();
    }
}
