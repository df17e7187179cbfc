/*
 * Renders an iCalendar duration as words, such as "1 hour 30 minutes", using unit names supplied
 * by the caller. formatValue turns the input into an ical4j Dur, carries overflowing fields upward
 * and joins the non-zero units. On any failure it falls back to the plain PrettyPrinter output. A
 * constructor flag switches caching of results.
 */
package tk.beldavio.ical.model.models.prettyprint;

import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.property.Duration;

public class DurationPrinter extends PrettyPrinter {
    private String[] pluralUnits;
    private String[] singularUnits;
    private boolean cached;

    /**
     * Both unit arrays are indexed 0 weeks, 1 days, 2 hours, 3 minutes and 4 seconds, so each
     * needs at least five entries.
     */
    public DurationPrinter(String label, String[] singularUnits, String[] pluralUnits, int maxLength, boolean cached) {
        super(label, maxLength);

        this.singularUnits = singularUnits;
        this.pluralUnits = pluralUnits;
        this.cached = cached;
    }

    @Override
    public String formatValue(Object value) {
        String result = null;

        try {
            Dur dur = null;
            if (value instanceof Duration) {
                dur = ((Duration) value).getDuration();
            } else if (value instanceof Dur){
                dur = (Dur) value;
            } else {
                // Any other value is parsed from its text, so a string such as "PT90M" also works.
                Dur duration = new Dur(value.toString());
                dur = duration;
            }

            if (dur != null) {
                StringBuilder s = new StringBuilder();

                int weeks = dur.getWeeks();
                int days = dur.getDays();
                int hours = dur.getHours();
                int minutes = dur.getMinutes();
                int seconds = dur.getSeconds();

                // Overflow carries up one unit at a time. For example, 90 minutes becomes 1 hour
                // 30 minutes, and 30 hours becomes 1 day 6 hours.
                if (seconds > 59) {
                    minutes += seconds / 60;
                    seconds %= 60;
                }

                if (minutes > 59) {
                    hours += minutes / 60;
                    minutes %= 60;
                }
                if (hours > 23) {
                    days += hours / 24;
                    hours %= 24;
                }
                if (days > 6) {
                    weeks += days / 7;
                    days %= 7;
                }

                appendUnit(s, weeks, 0);
                appendUnit(s, days, 1);
                appendUnit(s, hours, 2);
                appendUnit(s, minutes, 3);
                appendUnit(s, seconds, 4);

                // A zero duration prints as 0 with the plural seconds name instead of an empty
                // string.
                if (s.length() == 0) {
                    s.append("0 " + pluralUnits[4]);
                }

                result = s.toString();
            }
        } catch (Exception e) {
            logger.error("Duration pretty printing failed.", e);
        }

        // A null result means the conversion threw, for example on text that is not a duration, so
        // the base printer shows the raw value.
        return result != null ? result : super.formatValue(value);
    }

    /**
     * Zero units are skipped. Exactly 1 takes the singular name and larger values take the plural.
     * Each unit ends with a space, so the text keeps a trailing space.
     */
    private void appendUnit(StringBuilder s, int value, int offset) {
        if (value > 0) {
            s.append(value);
            s.append(" ");
            s.append(value > 1 ? pluralUnits[offset] : singularUnits[offset]);
            s.append(" ");
        }
    }

    @Override
    protected boolean isCacheEnabled() {
        return cached;
    }
}
