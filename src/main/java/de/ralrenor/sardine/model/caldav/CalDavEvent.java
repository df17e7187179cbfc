package de.ralrenor.sardine.model.caldav;

import app.util.UriUtils;

import java.net.URI;

public class CalDavEvent {

    private String eTag;
    private String vevent;
    private String ref;
    private String fullHref;
    private boolean deleted = false;

    /**
     * Get the absolute href
     * @return the absolute href
     */
    public String getAbsoluteHref() {
        return fullHref;
    }

    /**
     * Encodes only the last path segment with UriUtils.urlEncode and leaves the directory part
     * unchanged. Throws if ref is null.
     */
    public String getFixedRelativeHref() {

        int pos = ref.lastIndexOf('/');
        // With no slash, or a trailing slash, there is no final segment to encode, so ref is
        // returned unchanged.
        if (pos == -1 || pos == (ref.length()-1)) {
            // Invalid
            return ref;
        }
        String eventUri = ref.substring(pos+1, ref.length());
        eventUri = UriUtils.urlEncode(eventUri);

        return ref.substring(0, pos+1) + eventUri;

    }

    /**
     * Return the relative href that was set
     * @return the relative href for this event
     */
    public String getRelativeHref() {
        return ref;
    }

    public String getVevent() {
        return vevent;
    }

    public String geteTag() {
        return eTag;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * Stored separately from ref. Setting one never updates the other.
     */
    public void setAbsoluteHref(String absoluteHref) {
        this.fullHref = absoluteHref;
    }

    /**
     * There is no way to clear the deleted flag once set.
     */
    public void setDeleted() {
        deleted = true;
    }

    public void setRelativeHref(String href) {
        ref = href;
    }

    public void setVevent(String vevent) {
        this.vevent = vevent;
    }

    public void seteTag(String eTag) {
        this.eTag = eTag;
    }

    /**
     * Create an href by merging the given base URI and the reference value
     * @param baseURI the base URI
     * @return the resolved URI
     */
    public URI getAbsoluteHref(URI baseURI) {
        return UriUtils.resolveUri(baseURI, ref);
    }
}
