/*
 * Returns short weekday names indexed by the Calendar day constants, with an empty slot 0 so index
 * 1 is Sunday. API levels above 8 use the default locale's DateFormatSymbols; older ones get a
 * fixed table chosen by whether the default language is German.
 */
package app.util;

import android.annotation.SuppressLint;
import android.os.Build;

import java.text.DateFormatSymbols;
import java.util.Locale;

@SuppressLint("NewApi")
public class WeekdayNames {

    public static String[] getShortWeekdayNames() {
        if (Build.VERSION.SDK_INT > 8) {
            return DateFormatSymbols.getInstance().getShortWeekdays();
        } else {
            if (Locale.getDefault().getDisplayLanguage().equals(Locale.GERMAN.getDisplayLanguage())) {
                return new String[] {"", "So", "Mo", "Di", "Mi", "Do", "Fr", "Sa"};
            }
            return new String[] {"", "So", "Mo", "Tue", "Wed", "Thu", "Fr", "Sa"};
        }
    }

}
