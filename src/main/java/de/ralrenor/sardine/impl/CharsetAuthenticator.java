/*
 * Sends HTTP Basic credentials encoded as UTF-8 first and, once a challenge answers them, retries
 * a single time with ISO-8859-1. Both entry points go through applyAuthorization, which records
 * the header it sends for each host key in fallbackByHost. A later prepareRequest copies that
 * value once into authByHost, which fixes the variant that later requests to that host start with.
 */
package de.ralrenor.sardine.impl;

import android.text.TextUtils;

import app.auth.HostKeys;
import app.auth.http.handler.AuthCredentials;
import app.auth.handler.AuthRequestHandler;

import com.google.common.base.Charsets;

import java.nio.charset.Charset;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.Credentials;

/**
 * Implements basic authentication with both UTF-8 and latin1 character encodings, falling back to
 * latin1 when a challenge follows and remembering the header last used by host.
 */
public class CharsetAuthenticator implements AuthRequestHandler {
    public static String utf8Name = "UTF_8";

    public static String latin1Name = "ISO_8859_1";

    /**
     * Header each host key starts with. It is written only in prepareRequest and is never replaced
     * once set.
     */
    private ConcurrentHashMap<String, String> authByHost = new ConcurrentHashMap<>();
    /**
     * Last header sent to each host key, overwritten each time a header is applied while the two
     * encodings differ.
     */
    private ConcurrentHashMap<String, String> fallbackByHost = new ConcurrentHashMap<>();
    private String utf8Credentials;
    private String latin1Credentials;
    private boolean hasDistinctCredentials;

    public CharsetAuthenticator(AuthCredentials authCredentials) {
        utf8Credentials = basicCredentials(authCredentials.username(), authCredentials.password(),
                Charsets.UTF_8);
        latin1Credentials = basicCredentials(authCredentials.username(), authCredentials.password(),
                Charsets.ISO_8859_1);
        // False when the name and password encode to the same bytes in both charsets, as plain
        // ASCII does. In that case the latin1 retry is skipped and both maps stay empty.
        hasDistinctCredentials = !TextUtils.equals(utf8Credentials, latin1Credentials);
    }

    public static String basicCredentials(String username, String password, Charset charset) {
        return Credentials.basic(username, password, charset);
    }

    private Request applyAuthorization(Request request) {
        String requestAuthHeader = request.header("Authorization");
        String hostKey = HostKeys.hostKey(request.url());
        String authHeader = null;
        if (hasDistinctCredentials) {
            authHeader = authByHost.get(hostKey);
        }
        // Only a header starting with Basic or basic counts as already sent. A header with any
        // other scheme goes to the else branch and is overwritten.
        if (requestAuthHeader != null && (requestAuthHeader.startsWith("Basic") || requestAuthHeader.startsWith("basic"))) {
            // Trace: a utf8 header is challenged, so latin1 is sent next. If that is challenged
            // too, the header now equals latin1Credentials and null is returned, which tells
            // okhttp to stop retrying.
            if (hasDistinctCredentials && !TextUtils.equals(latin1Credentials, requestAuthHeader)) {
                fallbackByHost.put(hostKey, latin1Credentials);
                Request.Builder builder = request.newBuilder();
                builder.header("Authorization", latin1Credentials);
                return builder.build();
            } else {
                // Basic "Authorization" header was already present and no other charset variant
                // is left to try - do nothing
                return null;
            }
        } else {
            // No Basic auth was present
            if (authHeader == null) {
                authHeader = utf8Credentials;
            }
            if (hasDistinctCredentials) {
                fallbackByHost.put(hostKey, authHeader);
            }
            Request.Builder builder = request.newBuilder();
            builder.header("Authorization", authHeader);
            return builder.build();
        }
    }

    @Override
    public Request authenticate(Route route, Response response) {
        return applyAuthorization(response.request());
    }

    @Override
    public Request prepareRequest(Request request) {
        if (hasDistinctCredentials) {
            String hostKey = HostKeys.hostKey(request.url());
            String lastUsed = fallbackByHost.get(hostKey);
            // Example: the first request to a host finds no fallback and sends utf8. If a 401 then
            // switched it to latin1, the next prepareRequest pins latin1 for that host.
            if (!authByHost.containsKey(hostKey) && lastUsed != null) {
                authByHost.put(hostKey, lastUsed);
            }
        }
        return applyAuthorization(request);
    }
}
