/*
 * Drives the Google sign-in WebView of OAuthFragment. It shows the loading panel while a page
 * loads and hides it afterwards unless the CalDAV task is running. After each page it injects a
 * script that sends the page HTML to the HTMLOUT bridge. It intercepts the loopback redirect to
 * start CalDavAccountTask with the code, or shows an error and restarts the sign-in. A load error
 * leaves the screen with a toast.
 */
package tk.beldavio.ical.dashboard;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import de.ralrenor.sardine.oauth.TokenSet;
import de.ralrenor.sardine.oauth.authenticators.NoPermissionToGoogleCalendar;

import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.icalimportexport.R;

class OAuthWebViewClient extends WebViewClient {

    final OAuthFragment fragment;

    OAuthWebViewClient(OAuthFragment oAuthFragment) {
        this.fragment = oAuthFragment;
    }

    @Override
    public void onLoadResource(final WebView view, final String url) {
        super.onLoadResource(view, url);
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        super.onPageFinished(view, url);
        // Wraps the page HTML and passes it to OAuthJsBridge.processHTML, which updates the
        // fragment's accountEmail.
        view.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
        // The panel stays up while the CalDAV task started from a redirect is still running.
        if (fragment.currentTask == null || !fragment.currentTask.isRunning()) {
            fragment.getLoadingPanel().hide();
        }
    }

    @Override
    public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        // Every page load, including redirects, shows the loading panel again.
        fragment.getLoadingPanel().showErrorText(R.string.task_emptyloading);
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Shows the failure and leaves the screen only when taskRunner.canContinue() returns true.
        if (fragment.taskRunner.canContinue()) {
            Toast.makeText(view.getContext(), R.string.fragment_oauth_failed, Toast.LENGTH_LONG).show();
            fragment.navigateBack();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        // The loopback redirect from startGoogleOAuth carries the result first and is never loaded. For
        // example, ?code=abc# gives split[0] "code" and split[1] "abc" once the trailing # is cut.
        if (url.startsWith("http://127.0.0.1:9004")) {
            // Keeps the part after the first question mark; with no question mark, indexOf gives
            // -1 and the whole URL is kept.
            final String grant = url.substring(url.indexOf("?") + 1);
            // Only the first parameter is used, split into its name and value.
            String[] split = grant.split("&")[0].split("=");
            if (split[1].endsWith("#")) {
                split[1] = split[1].substring(0, split[1].length() - 1);
            }
            // Any first parameter other than code, such as an error, shows the no-permission
            // dialog and reloads the sign-in page.
            if (TextUtils.equals(split[0], "code")) {
                final TokenSet tokenSet = new TokenSet();
                tokenSet.setType(TokenSet.TYPE.GOOGLE);
                tokenSet.setAuthCode(split[1]);
                // The authorization code goes in a Google token set whose serialized form is
                // passed as the access token, with the e-mail taken from the last page.
                fragment.currentTask = fragment.new CalDavAccountTask(fragment, fragment.getLoadingPanel(), tokenSet.serialize(), fragment.accountEmail);
                fragment.currentTask.execute();
                fragment.webView.stopLoading();
            } else {
                DialogFactory.showErrorDialog(fragment.getActivity(), new NoPermissionToGoogleCalendar(null));
                fragment.webView.stopLoading();
                fragment.startGoogleOAuth();
            }

            // Returning true stops the WebView from loading the loopback address.
            return true;
        }
        // Any other URL is handled by the default WebViewClient behaviour.
        return super.shouldOverrideUrlLoading(view, url);
    }
}
