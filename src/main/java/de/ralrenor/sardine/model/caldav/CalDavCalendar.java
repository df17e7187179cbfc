/*
 * Serializable holder for one calendar's properties, filled in through setters. The base URI fixed
 * at construction is used by setUrl to derive fullUrl from the relative url through
 * UriUtils.resolveUriAsString, so the two URL fields are normally set together. getBaseUrl returns
 * the base in ASCII form.
 */
package de.ralrenor.sardine.model.caldav;

import android.text.TextUtils;

import app.util.UriUtils;

import java.io.Serializable;
import java.net.URI;

public class CalDavCalendar implements Serializable {

    private String calendarColor;
    private String displayName;
    /**
     * False until setCanWrite is called; the same default applies to shared.
     */
    private boolean canWrite;
    private String fullUrl;
    private String url;
    private String cTag;
    private String sync_token;
    private String defaultVTimeZone;
    private boolean shared;
    private String mailTo;

    /**
     * Set only by the constructor; setUrl resolves against it, and getBaseUrl dereferences it, so
     * a null base makes getBaseUrl throw.
     */
    private URI baseUrl;

    public CalDavCalendar(URI baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl() {
        // URI.toASCIIString percent-encodes any non-ASCII characters, so the result may differ
        // from the text the URI was built from.
        return baseUrl.toASCIIString();
    }

    public String getCalendarColor() {
        return calendarColor;
    }

    public String getDefaultVTimeZone() {
        return defaultVTimeZone;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFullUrl() {
        return fullUrl;
    }

    public String getMailTo() {
        return mailTo;
    }

    public String getSyncToken(){
        return sync_token;
    }

    public String getUrl() {
        return url;
    }

    public String getcTag() {
        return cTag;
    }

    public boolean isCanWrite() {
        return canWrite;
    }

    public boolean isShared() {
        return shared;
    }

    public void setCalendarColor(String calendarColor) {
        this.calendarColor = calendarColor;
    }

    public void setCanWrite(boolean canWrite) {
        this.canWrite = canWrite;
    }

    public void setDefaultVTimeZone(String defaultVTimeZone) {
        this.defaultVTimeZone = defaultVTimeZone;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Overwrites the value setUrl derived, and a later setUrl call replaces it again, so the order
     * of these two calls decides which value is kept.
     */
    public void setFullUrl(String fullUrl) {
        this.fullUrl = fullUrl;
    }

    public void setMailTo(String mailTo) {
        this.mailTo = mailTo;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public void setSyncToken(String sync_token) {
        this.sync_token = sync_token;
    }

    /**
     * A null or empty url clears both url and fullUrl; otherwise url is kept as given and fullUrl
     * is resolved against baseUrl.
     */
    public void setUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            this.url = null;
            this.fullUrl = null;
            return;
        }
        this.url = url;
        this.fullUrl = UriUtils.resolveUriAsString(baseUrl, url);
    }

    public void setcTag(String cTag) {
        this.cTag = cTag;
    }

    @Override
    public String toString() {
        // Lists only colour, name, url and cTag; the other fields are left out.
        return "Calendar [calendarColor=" + calendarColor + ", displayName=" + displayName + ", url=" + url + ", cTag=" + cTag + "]";
    }
}
