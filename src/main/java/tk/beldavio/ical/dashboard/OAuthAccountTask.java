/*
 * Loads the CalDAV calendars with a stored token set for an existing account, and on failure goes
 * back to the Google sign-in page. Unlike the base task it does not call super.onError; it only
 * hides the loading panel and restarts the sign-in.
 */
package tk.beldavio.ical.dashboard;

import android.support.v4.app.Fragment;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;

class OAuthAccountTask extends OAuthFragment.CalDavAccountTask {

    final OAuthFragment fragment2;

    OAuthAccountTask(OAuthFragment OAuthFragment1, Fragment fragment, LoadingPanelView loadingPanel, String accessToken, String username) {
        // CalDavAccountTask is an inner class of OAuthFragment, so its constructor needs an
        // enclosing instance, given with the qualified super call.
        OAuthFragment1.super(fragment, loadingPanel, accessToken, username);
        fragment2 = OAuthFragment1;
    }

    @Override
    protected void onError(Exception ex) {
        fragment2.getLoadingPanel().hide();
        fragment2.startGoogleOAuth();
    }
}
