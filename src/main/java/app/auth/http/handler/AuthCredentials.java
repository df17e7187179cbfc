/*
 * Holds a user name and a password fixed at construction; the accessors return them exactly as
 * given, with no check for null or empty values.
 */
package app.auth.http.handler;

/**
 * User name and password handed to an authenticator.
 */
public class AuthCredentials {

    private final String username;
    private final String password;

    public AuthCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String username() {
        return username;
    }

    public String password() {
        return password;
    }
}
