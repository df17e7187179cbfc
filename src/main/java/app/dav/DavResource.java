/*
 * Turns one WebDAV multistatus response entry into a resource view. The constructor parses the
 * href into a URI and copies the creation and last-modified dates, content type, content length
 * and ETag from the response's property blocks. The getters then return those copies, and any
 * property the response lacks stays null. The name and href both derive from the URI path.
 */
package app.dav;

import de.ralrenor.sardine.impl.handler.caldav.xml.Response;
import de.ralrenor.sardine.util.SardineUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;

public class DavResource {
    private static Logger logger = LoggerFactory.getLogger("de.ralrenor.sardine.DavResource");

    private final URI uri;
    private Date creationDate;
    private Date modifiedDate;
    private String contentType;
    private Long contentLength;
    private String etag;

    /**
     * Throws URISyntaxException for an href that is not a valid URI, and Long.parseLong throws
     * NumberFormatException for a non-numeric content length.
     */
    public DavResource(Response response) throws URISyntaxException {
        uri = new URI(response.getHref());

        Object creationDate = findProperty(response, "creationdate");
        if (creationDate != null) {
            this.creationDate = SardineUtil.parseDate(creationDate.toString());
        }

        Object modifiedDate = findProperty(response, "getlastmodified");
        if (modifiedDate != null) {
            this.modifiedDate = SardineUtil.parseDate(modifiedDate.toString());
        }

        Object contentType = findProperty(response, "getcontenttype");
        if (contentType != null) {
            this.contentType = contentType.toString();
        }

        Object contentLength = findProperty(response, "getcontentlength");
        if (contentLength != null) {
            this.contentLength = Long.parseLong(contentLength.toString());
        }

        Object etag = findProperty(response, "getetag");
        if (etag != null) {
            this.etag = etag.toString();
        }
    }

    /**
     * Returns null when no usable block has the property, which the constructor treats as absent.
     */
    private Object findProperty(Response response, String name) {
        // The first matching entry wins; entries that are not found are skipped.
        for (de.ralrenor.sardine.impl.handler.caldav.xml.PropStat propStat : response.getPropStats()) {
            if (propStat.isNotFound()) {
                continue;
            }
            if (propStat.getProp().hasValue(name)) {
                return propStat.getProp().getValue(name);
            }
        }
        return null;
    }

    public String getContentType() {
        return this.contentType;
    }

    public Date getModifiedDate() {
        return this.modifiedDate;
    }

    /**
     * For /dav/files/ the trailing slash is dropped and the result is files; for the root path /
     * it becomes the empty string, since lastIndexOf returns -1 and substring(0) keeps the empty
     * rest.
     */
    public String getName() {
        String path = uri.getPath();
        try {
            // Strip a trailing slash
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            // Name is the last part of the URL
            return path.substring(path.lastIndexOf('/') + 1);
        } catch (StringIndexOutOfBoundsException e) {
            logger.warn(String.format("Failed to parse name from path %s", path));
            return null;
        }
    }

    public String getHref() {
        return uri.getPath();
    }

    /**
     * Needs a content type to have been present in the response, because the field is dereferenced
     * without a null check.
     */
    public boolean isDirectory() {
        return contentType.startsWith("httpd/unix-directory");
    }

    @Override
    public String toString() {
        return getHref();
    }

    public Long getContentLength() {
        return contentLength;
    }
}
