package de.ralrenor.sardine.oauth.authenticators;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import de.ralrenor.sardine.oauth.TokenSet;
import okhttp3.Authenticator;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * Answers "Bearer" challenges with the access token of the token set. The token is fetched from
 * the sign-in service's token endpoint: from the authorization code the first time, with the
 * refresh token when the server refuses the token sent or it has expired.
 */
public class TokenAuthenticator implements Authenticator {

    /** System property that points the token endpoint elsewhere (e.g. at a local stand-in). */
    public static final String TOKEN_ENDPOINT_PROPERTY = "tk.beldavio.ical.oauth.token_endpoint";
    private static final String DEFAULT_TOKEN_ENDPOINT = "https://oauth2.googleapis.com/token";
    // Same client and redirect as the sign-in request of OAuthFragment.
    private static final String CLIENT_ID = "YOUR_CLIENT_ID.apps.googleusercontent.com";
    private static final String REDIRECT_URI = "http://127.0.0.1:9004";

    private final TokenSet tokenSet;

    public TokenAuthenticator(TokenSet tokenSet) {
        this.tokenSet = tokenSet;
    }

    public TokenSet getTokenSet() {
        return tokenSet;
    }

    @Override
    public synchronized Request authenticate(Route route, Response response) throws IOException {
        int attempts = 0;
        for (Response r = response; r != null; r = r.priorResponse()) {
            attempts++;
        }
        if (attempts > 2) {
            // a fresh token was refused as well
            throw new NoPermissionToGoogleCalendar(null);
        }
        String sent = response.request().header("Authorization");
        if (tokenSet.getAccessToken() == null || System.currentTimeMillis() >= tokenSet.getExpiresAt()
                || ("Bearer " + tokenSet.getAccessToken()).equals(sent)) {
            fetchToken();
        }
        return response.request().newBuilder()
                .header("Authorization", "Bearer " + tokenSet.getAccessToken()).build();
    }

    private void fetchToken() throws IOException {
        FormBody.Builder form = new FormBody.Builder().add("client_id", CLIENT_ID);
        if (tokenSet.getRefreshToken() != null) {
            form.add("grant_type", "refresh_token").add("refresh_token", tokenSet.getRefreshToken());
        } else if (tokenSet.getAuthCode() != null) {
            form.add("grant_type", "authorization_code").add("code", tokenSet.getAuthCode())
                    .add("redirect_uri", REDIRECT_URI);
        } else {
            throw new NoPermissionToGoogleCalendar(null);
        }
        Request request = new Request.Builder()
                .url(System.getProperty(TOKEN_ENDPOINT_PROPERTY, DEFAULT_TOKEN_ENDPOINT))
                .post(form.build()).build();
        try (Response answer = new OkHttpClient().newCall(request).execute()) {
            String body = answer.body().string();
            if (!answer.isSuccessful()) {
                throw new NoPermissionToGoogleCalendar(new IOException(answer.code() + " " + body));
            }
            JSONObject json = new JSONObject(body);
            tokenSet.setTokens(json.getString("access_token"), json.optString("refresh_token", null),
                    System.currentTimeMillis() + json.optLong("expires_in", 3600) * 1000L);
        } catch (JSONException e) {
            throw new NoPermissionToGoogleCalendar(e);
        }
    }
}
