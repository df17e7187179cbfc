package de.ralrenor.sardine.oauth.authenticators;

import java.io.IOException;

/**
 * The sign-in service gave no access to the calendar: consent refused, or the grant was revoked.
 */
public class NoPermissionToGoogleCalendar extends IOException {

    public NoPermissionToGoogleCalendar(Throwable cause) {
        super(cause);
    }
}
