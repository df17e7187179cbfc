package de.ralrenor.sardine.oauth;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sign-in state of an account that signs in through a token service instead of a password:
 * the authorization code of the sign-in and the tokens it was exchanged for. Stored serialized as
 * the account password.
 */
public class TokenSet {

    public enum TYPE {
        GOOGLE
    }

    private static final String PREFIX = "tokenset:";

    private TYPE type;
    private String authCode;
    private String accessToken;
    private String refreshToken;
    private long expiresAt;

    public TokenSet() {
    }

    /**
     * Returns the token set stored in a password, or null for an ordinary password.
     */
    public static TokenSet parse(String password) {
        if (password == null || !password.startsWith(PREFIX)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(password.substring(PREFIX.length()));
            TokenSet tokenSet = new TokenSet();
            tokenSet.type = TYPE.valueOf(json.getString("type"));
            tokenSet.authCode = json.optString("code", null);
            tokenSet.accessToken = json.optString("access", null);
            tokenSet.refreshToken = json.optString("refresh", null);
            tokenSet.expiresAt = json.optLong("expires", 0);
            return tokenSet;
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The form stored as the account password; parse reads it back.
     */
    public String serialize() {
        try {
            JSONObject json = new JSONObject();
            json.put("type", type.name());
            json.putOpt("code", authCode);
            json.putOpt("access", accessToken);
            json.putOpt("refresh", refreshToken);
            json.put("expires", expiresAt);
            return PREFIX + json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public TYPE getType() {
        return type;
    }

    public void setType(TYPE type) {
        this.type = type;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    /**
     * Takes the answer of the token service; a refresh answer without a new refresh token keeps
     * the old one. The authorization code is used once, so it is dropped.
     */
    public void setTokens(String accessToken, String refreshToken, long expiresAt) {
        this.accessToken = accessToken;
        if (refreshToken != null) {
            this.refreshToken = refreshToken;
        }
        this.expiresAt = expiresAt;
        this.authCode = null;
    }
}
