package de.ralrenor.sardine.impl;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An {@link IOException} carrying the HTTP status code and response phrase of a failed call.
 */
public class SardineException extends IOException {

    private static final long serialVersionUID = -3900043433469104564L;

    private int statusCode;
    private String responsePhrase;

    /**
     * Constructor.
     *
     * @param message the message passed to {@link IOException#IOException(String)}.
     * @param statusCode the HTTP status code.
     * @param responsePhrase the HTTP response phrase.
     */
    public SardineException(String message, int statusCode, String responsePhrase) {
        super(message);
        this.statusCode = statusCode;
        this.responsePhrase = responsePhrase;
    }

    /**
     * Gets the response phrase.
     *
     * @return the response phrase.
     */
    public String getResponsePhrase() {
        return responsePhrase;
    }

    /**
     * Gets the HTTP status code.
     *
     * @return the HTTP status code.
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Returns the status code and response phrase in parentheses.
     */
    @Override
    public String getMessage() {
        // Ignores the constructor message and reports only status and phrase, e.g. 404 and "Not
        // Found" give "(404 Not Found)", which parseStatusCode can read back.
        return "(" + statusCode + " " + responsePhrase + ")";
    }

    /**
     * @see java.lang.Throwable#toString()
     */
    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Tries to parse the status code from a string.
     *
     * @param message the {@link String} to parse the status code from.
     * @return the parsed status, or -1 if none was found.
     */
    public static int parseStatusCode(String message) {
        // Takes the first "(" followed by exactly three digits: "(404 Not Found)" gives 404. A
        // null message throws NullPointerException.
        final Pattern statusCodePattern = Pattern.compile("\\(([0-9]{3})");

        Matcher matcher = statusCodePattern.matcher(message);
        if (matcher.find()) {
            return Integer.parseInt(matcher.group(1));
        }

        // No three-digit code after "(" was found.
        return -1;
    }
}
