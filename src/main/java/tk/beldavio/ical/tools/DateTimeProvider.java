package tk.beldavio.ical.tools;

import java.util.Date;

/**
 * getTime() returns the current time as Date.toString renders it, in the device's default time zone.
 */
class DateTimeProvider {

    public String getTime() {
        Date now = new Date();
        return now.toString();
    }

}
