package tk.beldavio.ical.tools;

import java.util.Date;

/**
 * a() returns the current time as Date.toString renders it, in the device's default time zone.
 */
class DateTimeProvider extends f.a.a.a.c.a_2 {

    @Override
    public String a() {
        Date now = new Date();
        return now.toString();
    }

}
