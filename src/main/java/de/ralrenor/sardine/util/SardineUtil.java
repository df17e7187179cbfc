package de.ralrenor.sardine.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class SardineUtil {

    /**
     * Date formats used by WebDAV servers: RFC 1123 (getlastmodified), ISO 8601 (creationdate),
     * and the older RFC 1036 and asctime forms.
     */
    private static final String[] FORMATS = {
            "EEE, dd MMM yyyy HH:mm:ss zzz",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "EEEE, dd-MMM-yy HH:mm:ss zzz",
            "EEE MMM d HH:mm:ss yyyy"
    };

    private SardineUtil() {
    }

    /**
     * Returns the date, or null when the value matches none of the formats.
     */
    public static Date parseDate(String value) {
        if (value == null) {
            return null;
        }
        for (String format : FORMATS) {
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return parser.parse(value.trim());
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }
}
