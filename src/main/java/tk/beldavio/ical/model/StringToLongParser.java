/*
 * Guava function that parses strings with Long.parseLong for getCalendarIds; non-numeric input
 * throws NumberFormatException.
 */
package tk.beldavio.ical.model;

import com.google.common.base.Function;

class StringToLongParser implements Function<String, Long> {
    final Preferences preferences;

    StringToLongParser(Preferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public Long apply(String input) {
        return Long.parseLong(input);
    }
}
