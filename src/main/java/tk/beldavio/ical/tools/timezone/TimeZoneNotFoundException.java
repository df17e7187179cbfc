package tk.beldavio.ical.tools.timezone;

/**
 * Thrown when a time zone of an iCalendar file matches no time zone the device knows.
 */
public class TimeZoneNotFoundException extends Exception {

    public TimeZoneNotFoundException(String timeZoneId) {
        super("Time zone not found: " + timeZoneId);
    }
}
