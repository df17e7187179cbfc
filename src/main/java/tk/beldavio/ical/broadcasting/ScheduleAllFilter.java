/*
 * Accepts every schedule signal, meaning any ID whose prefix is "P".
 */
package tk.beldavio.ical.broadcasting;

import android.text.TextUtils;

class ScheduleAllFilter extends SignalFilter {
    @Override
    public boolean matches(String key, Object value) {
        return TextUtils.equals("P", key);
    }
}
