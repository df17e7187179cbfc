/*
 * Holds a principal path together with its absolute form, resolved against the base URI given at
 * construction. setPrincipalName keeps the two values in step, setting both together or clearing
 * both.
 */
package de.ralrenor.sardine.model.caldav;

import android.text.TextUtils;

import app.util.UriUtils;

import java.io.Serializable;
import java.net.URI;

public class CalDavPrincipal implements Serializable {

    private String principalName;

    private URI baseUrl;
    private String fullPrincipalName;

    public CalDavPrincipal(URI baseUrl) {
        this.baseUrl = baseUrl;
    }

    public URI getBaseUrl() {
        return baseUrl;
    }

    public String getFullPrincipalName() {
        return fullPrincipalName;
    }

    public String getPrincipalName() {
        return principalName;
    }

    public void setPrincipalName(String principalName) {
        // A null or empty name clears both fields, so getFullPrincipalName never keeps a value
        // resolved from an earlier name.
        if (TextUtils.isEmpty(principalName)) {
            this.fullPrincipalName = null;
            this.principalName = null;
        } else {
            this.fullPrincipalName = UriUtils.resolveUriAsString(baseUrl, principalName);
            this.principalName = principalName;
        }
    }
}
