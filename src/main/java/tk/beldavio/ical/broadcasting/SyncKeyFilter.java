/*
 * Accepts only the sync with the given account name; getExtraKey rebuilds the full "S>:<name" key
 * from that name.
 */
package tk.beldavio.ical.broadcasting;

import android.text.TextUtils;

class SyncKeyFilter extends SignalFilter {
    final String syncKey;

    SyncKeyFilter(String syncKey) {
        this.syncKey = syncKey;
    }

    @Override
    public boolean matches(String key, Object syncKey) {
        // The cast is reached only for the key "S", and for that key parseIdExtra yields a String.
        return TextUtils.equals("S", key)
                && TextUtils.equals(this.syncKey, (String) syncKey);
    }

    @Override
    protected String getExtraKey() {
        return Broadcaster.syncKey(syncKey);
    }
}
