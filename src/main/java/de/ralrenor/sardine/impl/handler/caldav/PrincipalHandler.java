/*
 * Finds the current user's principal from a multistatus response to a principal lookup. Only the
 * first response is examined. Its propstats are scanned until both the current-user-principal href
 * and the principal-URL href have been seen. The name is taken from the former, falling back to
 * the latter. If there are no responses, or neither href is present, FileNotFoundException is
 * thrown.
 */
package de.ralrenor.sardine.impl.handler.caldav;

import android.text.TextUtils;

import de.ralrenor.sardine.impl.handler.caldav.xml.MultiStatus;
import de.ralrenor.sardine.impl.handler.caldav.xml.PropStat;
import de.ralrenor.sardine.model.caldav.CalDavPrincipal;

import java.io.FileNotFoundException;
import java.net.URI;
import java.util.List;

public class PrincipalHandler extends CalDavResponseHandler<CalDavPrincipal> {

    /**
     * Passed unchanged to the resulting CalDavPrincipal. It stays null unless setBaseUri is called
     * before parsing.
     */
    private URI baseUri;

    public void setBaseUri(final URI baseUri) {
        this.baseUri = baseUri;
    }

    @Override
    public CalDavPrincipal handleMultistatus(final MultiStatus multistatus) throws FileNotFoundException {
        if (multistatus.getResponses().isEmpty()) {
            throw new FileNotFoundException();
        }

        final List<PropStat> propStats = multistatus.getResponses().get(0).getPropStats();

        String principalName = null;
        String principalUrl = null;

        // For each of the two hrefs, the first non-null value wins. Propstat status is not checked
        // here; only a missing prop skips a propstat.
        for (final PropStat ps: propStats) {
            if (ps.getProp() == null) {
                continue;
            }

            if (principalName == null) {
                final String s = ps.getProp().getText("current-user-principal", "href");
                if (s != null) {
                    principalName = s;
                }
            }

            if (principalUrl == null) {
                final String s = ps.getProp().getText("principal-url", "href");
                if (s != null) {
                    principalUrl = s;
                }
            }

            if ((principalName != null) && (principalUrl != null)) {
                break;
            }
        }


        // Empty strings count as missing, so two empty hrefs also throw.
        if (TextUtils.isEmpty(principalName) && TextUtils.isEmpty(principalUrl)) {
            throw new FileNotFoundException();
        }

        final CalDavPrincipal result = new CalDavPrincipal(this.baseUri);
        if (!TextUtils.isEmpty(principalName)) {
            result.setPrincipalName(principalName);
        } else if (!TextUtils.isEmpty(principalUrl)) {
            result.setPrincipalName(principalUrl);
        }

        return result;
    }
}
