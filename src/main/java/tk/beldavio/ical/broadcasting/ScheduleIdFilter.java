/*
 * Accepts only the schedule with the given id, and names the per-schedule key that
 * SignalReader.getSignal looks up.
 */
package tk.beldavio.ical.broadcasting;

import android.text.TextUtils;

class ScheduleIdFilter extends SignalFilter {
    final long scheduleId;

    ScheduleIdFilter(long scheduleId) {
        this.scheduleId = scheduleId;
    }

    @Override
    public boolean matches(String key, Object scheduleId) {
        // The cast is reached only when the key is "P", and for that key parseIdExtra yields a
        // Long.
        return TextUtils.equals("P", key)
                && this.scheduleId == (Long) scheduleId;
    }

    @Override
    protected String getExtraKey() {
        return Broadcaster.scheduleKey(scheduleId);
    }
}
