/*
 * Adds a CalDAV account by OAuth sign-in, with the test acting as the browser. signIn goes from
 * the CalDAV overview to the provider list and opens the provider named Google. It then fetches
 * the authorization page the fragment's WebView was told to load, hands the markup to the HTMLOUT
 * bridge, and passes the page's link to the WebViewClient as a navigation. One test follows the
 * success path to a saved account and calendar, and the other replaces the code and expects the
 * permission error with the sign-in page shown again.
 */
package tk.beldavio.ical.dashboard;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import de.ralrenor.sardine.oauth.TokenSet;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.caldav.setup.CalDavOverviewFragment;
import tk.beldavio.ical.caldav.setup.CalDavProvidersFragment;
import tk.beldavio.ical.caldav.setup.CaldavCreateFragment;
import tk.beldavio.ical.caldav.setup.CaldavSetupFragment;
import tk.beldavio.ical.testing.Radicale;
import tk.beldavio.ical.testing.Screens;
import tk.beldavio.ical.testing.SignIn;
import tk.beldavio.ical.testing.StartExample;
import tk.beldavio.ical.tools.CalendarTools;
import tk.beldavio.icalimportexport.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A Google account by sign-in (the Google entry of the CalDAV providers list), against the sign-in
 * stand-in in front of Radicale. The test is the browser: it loads the page the app asks for, runs the
 * page's script (the HTMLOUT bridge gets the markup) and follows the "Allow" link, which the app's
 * WebViewClient catches.
 */
@RunWith(RobolectricTestRunner.class)
public class OAuthTest {

    @After
    public void tearDown() {
        Screens.close();
    }

    /** Signs in on the stand-in's page; a non-null code replaces the one the service handed out. */
    private static OAuthFragment signIn(StartActivity activity, String code) throws Exception {
        // The test opens the overview fragment directly instead of reaching it from the dashboard.
        activity.startFragment(CalDavOverviewFragment.class, new Bundle(), 0, true);
        Screens.waitFor(activity, CalDavOverviewFragment.class);
        Screens.tap(activity, R.id.fragment_caldavoverview_connect);
        Screens.waitFor(activity, CalDavProvidersFragment.class);
        ListView providers = (ListView) activity.findViewById(R.id.fragment_caldavproviders_list);
        // Each provider row is built with getView and its name read; only the row named Google has
        // its container clicked.
        for (int i = 0; i < providers.getAdapter().getCount(); i++) {
            View row = providers.getAdapter().getView(i, null, providers);
            if ("Google".equals(((TextView) row.findViewById(R.id.list_item_caldavprovider_name)).getText().toString())) {
                row.findViewById(R.id.list_item_caldavprovider_container).performClick();
            }
        }
        OAuthFragment fragment = Screens.waitFor(activity, OAuthFragment.class);
        ShadowWebView browser = shadowOf(fragment.webView);
        String page = browser.getLastLoadedUrl().replaceAll("[\t\n\r]", ""); // the WebView's URL parser drops them
        // The authorization endpoint comes from a system property, so the loaded page must be that
        // endpoint followed by a query string.
        assertTrue(page, page.startsWith(System.getProperty("tk.beldavio.ical.oauth.auth_endpoint") + "?"));
        String html;
        // The page is fetched over real HTTP, and try-with-resources closes the response once the
        // body has been read.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(page).build()).execute()) {
            html = response.body().string();
        }
        WebViewClient client = browser.getWebViewClient();
        // The shadow WebView neither loads nor runs the page, so the test signals the finish
        // itself and then calls the bridge with the fetched markup wrapped in a head element.
        client.onPageFinished(fragment.webView, page);
        ((OAuthFragment.OAuthJsBridge) browser.getJavascriptInterface("HTMLOUT")).processHTML("<head>" + html + "</head>");
        // The leading greedy .* keeps only the last href in the page, and (?s) lets the match span
        // lines. On text holding href="a" and then href="b", the result is b; with no href at all,
        // the page comes back unchanged.
        String allow = html.replaceAll("(?s).*href=\"([^\"]*)\".*", "$1");
        // With a code given, each code= value is swapped, so ...?code=abc&state=s becomes
        // ...?code=forged&state=s. A true result means the client took over the redirect instead
        // of loading it.
        assertTrue(client.shouldOverrideUrlLoading(fragment.webView, code == null ? allow : allow.replaceAll("code=[^&]*", "code=" + code)));
        return fragment;
    }

    @Test
    public void signInListsTheCalendarsAndSavesTheAccountWithItsTokens() throws Exception {
        // Both resources close when the block ends, in reverse order: first the SignIn service,
        // then the calendar server.
        try (Radicale radicale = new Radicale("anna@mail.example", "s3cret"); SignIn service = new SignIn(radicale)) {
            // The server gets one calendar named Work, which the sign-in must then list.
            radicale.mkcalendar("work", "Work", "#11223344");
            StartActivity activity = Screens.start();
            signIn(activity, null);

            Screens.waitFor(activity, CaldavCreateFragment.class);
            assertTrue(StartExample.visibleTexts(activity.getWindow().getDecorView()).toString().contains("Work"));
            // The test selects the listed calendar, creates it, confirms the settings and
            // dismisses the resulting dialog, and the flow ends back on the overview.
            Screens.tap(activity, R.id.list_item_caldavcalendar_root);
            Screens.tap(activity, R.id.fragment_caldavcreate_create);
            Screens.waitFor(activity, CaldavSetupFragment.class);
            Screens.tap(activity, R.id.fragment_caldavsettings_create);
            Screens.dismissDialog();
            Screens.waitFor(activity, CalDavOverviewFragment.class);

            AccountManager manager = AccountManager.get(RuntimeEnvironment.getApplication());
            Account[] accounts = manager.getAccountsByType("tk.beldavio.icalimportexport.free");
            // Exactly one account of the app's type must exist, and its password holds the token
            // set that TokenSet.parse reads back.
            assertEquals(1, accounts.length);
            assertEquals(service.accessToken, TokenSet.parse(manager.getPassword(accounts[0])).getAccessToken());
            // The local calendar found by the account's name and type carries the server
            // calendar's display name.
            assertEquals("Work", CalendarTools.loadCalendarByAccount(activity, accounts[0].name, accounts[0].type).getDisplayName());
        }
    }

    @Test
    public void aRefusedCodeShowsThePermissionErrorAndTheSignInPageAgain() throws Exception {
        try (Radicale radicale = new Radicale("anna@mail.example", "s3cret"); SignIn service = new SignIn(radicale)) {
            StartActivity activity = Screens.start();
            // The forged code makes the token exchange fail while the rest of the redirect stays
            // valid.
            OAuthFragment fragment = signIn(activity, "forged");
            // the token request runs in the background, so its error may come after a quiet spell
            String error = activity.getString(R.string.error_no_permission_to_google_calendar);
            // The loop settles up to 20 times and stops as soon as a dialog shows the error text;
            // while there is no dialog, it keeps going.
            for (int i = 0; i < 20 && !(Screens.dialog() != null && StartExample.visibleTexts(Screens.dialog().getWindow().getDecorView()).toString().contains(error)); i++) {
                Screens.settle();
            }

            assertTrue(StartExample.visibleTexts(Screens.dialog().getWindow().getDecorView()).toString().contains(error));
            // After the error, the WebView has loaded the authorization endpoint again and the
            // OAuth fragment is still the current screen.
            assertTrue(shadowOf(fragment.webView).getLastLoadedUrl().startsWith(System.getProperty("tk.beldavio.ical.oauth.auth_endpoint")));
            assertTrue(activity.getCurrentFragment() instanceof OAuthFragment);
        }
    }
}
