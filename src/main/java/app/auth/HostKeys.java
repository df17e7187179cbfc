/*
 * Builds scheme:host:port map keys, for example https:example.com:443.
 */
package app.auth;

import okhttp3.HttpUrl;

public final class HostKeys {

    public static String hostKey(HttpUrl url) {
        if (url == null) {
            return null;
        }

        return url.scheme() + ":" + url.host() + ":" + url.port();
    }
}
