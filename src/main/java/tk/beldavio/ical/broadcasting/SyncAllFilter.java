/*
 * Accepts every sync signal, meaning any ID whose prefix is "S".
 */
package tk.beldavio.ical.broadcasting;

import android.text.TextUtils;

class SyncAllFilter extends SignalFilter {
    @Override
    public boolean matches(String key, Object value) {
        return TextUtils.equals("S", key);
    }
}
