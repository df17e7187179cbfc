package tk.beldavio.ical.licensing;

import java.util.Date;

/**
 * A licence granted by the licence server: valid until a point in time. Stored as the number of
 * milliseconds of that point.
 */
public class ServerLicense {

    private final long validUntil;

    public ServerLicense(long validUntil) {
        this.validUntil = validUntil;
    }

    /**
     * @return the stored form, or null for a malformed one.
     */
    public static ServerLicense parse(String stored) {
        try {
            return stored == null ? null : new ServerLicense(Long.parseLong(stored));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public boolean isValid() {
        return validUntil > System.currentTimeMillis();
    }

    public Date getValidUntil() {
        return new Date(validUntil);
    }

    @Override
    public String toString() {
        return String.valueOf(validUntil);
    }
}
