/*
 * Signs in to Google in a WebView, turns the returned authorization code into a token set and
 * loads the account's CalDAV calendars, then opens CaldavCreateFragment with them.
 * OAuthWebViewClient injects a script after each page load that sends the page HTML to
 * OAuthJsBridge, which takes the account e-mail from it. When the loopback redirect arrives, that
 * client starts CalDavAccountTask with the code and the e-mail. With an existing account in the
 * arguments, the stored token set is used instead, and the account is updated with the refreshed
 * token set and calendars.
 */
package tk.beldavio.ical.dashboard;

import android.accounts.Account;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import de.ralrenor.sardine.impl.CalDavSardineImpl;
import de.ralrenor.sardine.impl.SardineException;
import de.ralrenor.sardine.oauth.TokenSet;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.caldav.setup.CaldavCreateFragment;
import tk.beldavio.ical.inputAdapters.connectionhandles.ConnectionFactory;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.tasks.BaseProgressTask;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.ical.tools.caldav.CaldavHelper;
import tk.beldavio.icalimportexport.R;

/**
 * Signs the user in to Google in a WebView and loads the CalDAV calendars of the
 * account. When started with the arguments of an existing account, the stored
 * token set is used to load the calendars and update that account.
 */
public class OAuthFragment extends BaseCalendarFragment {
    private Pattern emailPattern = Pattern.compile("title=\".*?(\\S*?@\\S*?)\"", Pattern.MULTILINE);
    /**
     * The four fields below are set only when the arguments name an existing account;
     * CalDavAccountTask updates an account only when accountHelper and account are set.
     */
    private String username;
    private String baseUri;
    private Account account;
    private AccountHelper accountHelper;

    WebView webView;
    /**
     * Set by OAuthJsBridge from the last loaded page and used as the user name when the
     * authorization code arrives.
     */
    String accountEmail;

    /**
     * Created in onCreate; OAuthWebViewClient asks it whether it may leave the screen after a load
     * error.
     */
    app.task.ContinueCheck taskRunner;

    /**
     * Set by OAuthWebViewClient when a code arrives; while it runs, a finished page load keeps the
     * loading panel visible.
     */
    BaseProgressTask<?, ?> currentTask;

    /**
     * The endpoint can be overridden with a system property, and the loopback redirect address
     * must match the prefix that OAuthWebViewClient intercepts.
     */
    final void startGoogleOAuth() {
        webView.loadUrl("" +
                System.getProperty("tk.beldavio.ical.oauth.auth_endpoint", "https://accounts.google.com/o/oauth2/v2/auth") + "?\n" +
                "scope=https://www.googleapis.com/auth/calendar&\n" +
                "redirect_uri=http://127.0.0.1:9004&\n" +
                "response_type=code&\n" +
                "client_id=YOUR_CLIENT_ID.apps.googleusercontent.com");
    }

    @Override
    protected String getTitle() {
        return getString(R.string.fragment_oauth_title);
    }

    @Override
    protected String getSubtitle() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        taskRunner = new app.task.FragmentContinueCheck(this);
    }

    /**
     * The presence of the "username" key selects the existing-account path in onViewCreated;
     * "tokenset" is passed to the task as its access token.
     */
    public static Bundle createArguments(final String baseUri, final String accountName, final String tokenSet) {
        final Bundle bundle = new Bundle();
        bundle.putString("baseUri", baseUri);
        bundle.putString("username", accountName);
        bundle.putString("tokenset", tokenSet);
        return bundle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_oauth, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView = (WebView) view.findViewById(R.id.fragment_oauth_webview);
        // JavaScript must be on both for the sign-in page and for the script that calls the bridge
        // registered below as HTMLOUT.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(false);
        webView.addJavascriptInterface(new OAuthJsBridge(), "HTMLOUT");
        webView.setWebViewClient(new OAuthWebViewClient(this));
        if (getArguments() != null && getArguments().containsKey("username")) {
            accountHelper = new AccountHelper(getContext());
            username = getArguments().getString("username");
            baseUri = getArguments().getString("baseUri");
            account = accountHelper.getAccount(baseUri, username);
            // The stored token set string takes the place of an access token, so no sign-in page
            // is loaded unless this task fails.
            new OAuthAccountTask(this, this, getLoadingPanel(), getArguments().getString("tokenset"), username).execute();
        } else {
            startGoogleOAuth();
        }
    }

    /**
     * Lists the calendars under the account's CalDAV URL using the given token, and returns them
     * with the token set the connection holds afterwards.
     */
    class CalDavAccountTask extends BaseProgressTask<Void, Pair<List<CalendarInfo>, TokenSet>> {

        private String calendarUrl;
        private String username;
        private String accessToken;

        CalDavAccountTask(Fragment fragment, LoadingPanelView loadingPanel, String accessToken, String accountEmail) {
            super(fragment, loadingPanel);
            this.accessToken = accessToken;
            this.username = accountEmail;
            this.calendarUrl = System.getProperty("tk.beldavio.ical.oauth.caldav_base", "https://apidata.googleusercontent.com/caldav/v2/") + accountEmail + "/user";
        }

        @Override
        protected Pair<List<CalendarInfo>, TokenSet> doInBackground(final Void aVoid) throws SardineException, FileNotFoundException {
            CalDavSardineImpl sardine = ConnectionFactory.createSardine(getContext(), username, accessToken);
            final List<CalendarInfo> calendarInfos = CalendarInfo.fromWrappers(CaldavHelper.getCalendars(username, calendarUrl, sardine));
            // Only the existing-account path sets both fields, so a new sign-in never updates a
            // stored account here.
            if (accountHelper != null && account != null) {
                accountHelper.updateAccount(account, baseUri, username, sardine.getTokenSet().serialize(), calendarInfos);
            }

            // The token set is read again after the calendar request, so the pair carries the one
            // the connection holds after the calls.
            return new Pair<List<CalendarInfo>, TokenSet>(calendarInfos, sardine.getTokenSet());
        }

        @Override
        protected void onError(Exception ex) {
            super.onError(ex);
            // Any failure sends the user back to the sign-in page.
            startGoogleOAuth();
        }

        @Override
        protected void onSuccess(final Pair<List<CalendarInfo>, TokenSet> listTokenSetPair) {
            super.onSuccess(listTokenSetPair);
            // The token set is serialized so the next screen gets it in its arguments along with
            // the calendar URL, calendars and user name.
            final Bundle bundle = CaldavCreateFragment.createArguments(calendarUrl, listTokenSetPair.first, username, listTokenSetPair.second.serialize());

            OAuthFragment.this.getStartActivity().startFragmentOrChooseCalendar(CaldavCreateFragment.class, bundle, 0, true, true);
        }
    }

    /**
     * JavaScript bridge registered as HTMLOUT; WebView calls it from its own thread, not the UI
     * thread.
     */
    class OAuthJsBridge {

        @JavascriptInterface
        public void processHTML(String html) {
            final Matcher matcher = emailPattern.matcher(html);
            // When nothing matches, accountEmail keeps its earlier value.
            if (matcher.find()) {
                accountEmail = matcher.group(1);
            }
        }
    }
}
