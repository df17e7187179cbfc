/*
 * Helpers that turn strings into java.net.URI values and URL-encode text as UTF-8. Spaces are
 * replaced with %20 first, because URI.create and resolve reject raw spaces.
 */
package app.util;

import java.net.URI;
import java.net.URLEncoder;

public class UriUtils {

    public static URI resolveUri(URI source, String path) {
        // spaces are escaped before resolving
        String pathWithoutSpaces = path.replace(" ", "%20");
        return source.resolve(pathWithoutSpaces);
    }

    public static String resolveUriAsString(URI source, String path) {
        return resolveUri(source, path).toASCIIString();
    }

    public static URI parseUri(String path) {
        return URI.create(path.replace(" ", "%20"));
    }

    public static String urlEncode(String s) {
        try {
            // Form encoding: a space becomes + here, not %20 as in the URI helpers above.
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            // Returns the input unchanged if encoding fails.
            return s;
        }
    }

}
