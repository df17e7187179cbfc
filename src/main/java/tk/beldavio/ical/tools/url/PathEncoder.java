package tk.beldavio.ical.tools.url;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Checks URLs typed by the user.
 */
public final class PathEncoder {

    private PathEncoder() {
    }

    /**
     * True when the URL, with its path encoded, parses and names a scheme and a host.
     */
    public static boolean isValid(String url) {
        try {
            URI uri = new URI(tk.beldavio.ical.tools.encoding.PathEncoder.encode(url));
            return uri.getScheme() != null && uri.getHost() != null;
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
