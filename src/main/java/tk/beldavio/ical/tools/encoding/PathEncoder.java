package tk.beldavio.ical.tools.encoding;

import java.nio.charset.Charset;

/**
 * Percent-encodes the path of a URL given with a decoded path, e.g. a WebDAV base URL joined with
 * a path read from a listing.
 */
public final class PathEncoder {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();
    // unreserved, sub-delims, ':', '@' and the segment separator '/' (RFC 3986 path characters)
    private static final String ALLOWED = "-._~!$&'()*+,;=:@/";

    private PathEncoder() {
    }

    /**
     * Everything from the first '/' after the authority is encoded as UTF-8; scheme and
     * authority are kept as given. A string without a path is returned unchanged.
     */
    public static String encode(String url) {
        int schemeEnd = url.indexOf("://");
        int pathStart = url.indexOf('/', schemeEnd < 0 ? 0 : schemeEnd + 3);
        if (pathStart < 0) {
            return url;
        }
        StringBuilder result = new StringBuilder(url.length() + 16).append(url, 0, pathStart);
        for (byte b : url.substring(pathStart).getBytes(Charset.forName("UTF-8"))) {
            int c = b & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || (c < 0x80 && ALLOWED.indexOf(c) >= 0)) {
                result.append((char) c);
            } else {
                result.append('%').append(HEX[c >> 4]).append(HEX[c & 0xf]);
            }
        }
        return result.toString();
    }
}
