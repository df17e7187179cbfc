/*
 * Base of the ID-based filters: matchesIntent parses the ID extra through
 * Broadcaster.parseIdExtra, records the two parts and hands them to the subclass's matches.
 */
package tk.beldavio.ical.broadcasting;

import android.content.Intent;
import android.util.Pair;

public abstract class SignalFilter extends SignalReader {
    private String key;
    private Object value;

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    /**
     * The parts are kept even when matches returns false; an intent that does not parse returns
     * false and leaves the previous parts in place.
     */
    public final boolean matchesIntent(Intent intent) {

        Pair<String, Object> idExtra = Broadcaster.parseIdExtra(intent);
        if (idExtra == null) {
            return false;
        }

        key = idExtra.first;
        value = idExtra.second;

        return matches(key, value);
    }

    protected abstract boolean matches(String key, Object value);
}
