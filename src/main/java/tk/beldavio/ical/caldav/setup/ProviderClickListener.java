/*
 * Handles taps on the provider buttons of the connect screen, reading the CalDAVProvider from the
 * tapped view's tag. OAuth providers open OAuthFragment with empty arguments. Any other provider
 * clears the errors on the username and password fields and passes its URL to the fragment's
 * setUrlAndFocus.
 */
package tk.beldavio.ical.caldav.setup;

import android.os.Bundle;
import android.view.View;

import tk.beldavio.ical.dashboard.OAuthFragment;
import tk.beldavio.ical.model.CalDAVProvider;

class ProviderClickListener implements View.OnClickListener {

    final CalDavConnectFragment calDavConnectFragment;

    ProviderClickListener(CalDavConnectFragment calDavConnectFragment) {
        this.calDavConnectFragment = calDavConnectFragment;
    }

    @Override
    public void onClick(View v) {
        // The tag must hold a CalDAVProvider; any other tag makes this cast fail.
        CalDAVProvider provider = (CalDAVProvider) v.getTag();
        if (provider.getUrlType() == CalDAVProvider.URL_TYPE.OAUTH) {
            calDavConnectFragment.getStartActivity().startFragment(OAuthFragment.class, new Bundle(), 0, true);
        } else {
            // Restore texts because they could be red
            calDavConnectFragment.usernameInput.setError(null);
            calDavConnectFragment.passwordInput.setError(null);
            calDavConnectFragment.setUrlAndFocus(provider.getUrl());
        }
    }
}
