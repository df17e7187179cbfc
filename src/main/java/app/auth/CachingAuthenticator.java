/*
 * Wraps an OkHttp authenticator and remembers which handler answered a challenge. It stores the
 * delegate under the retry request's host key in the shared map that AuthInterceptor reads.
 */
package app.auth;

import app.auth.handler.AuthRequestHandler;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import java.io.IOException;
import java.util.Map;

public class CachingAuthenticator implements Authenticator {

    private final Authenticator delegate;
    private final Map<String, AuthRequestHandler> cache;

    public CachingAuthenticator(Authenticator delegate, Map<String, AuthRequestHandler> cache) {
        this.delegate = delegate;
        this.cache = cache;
    }

    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        Request result = delegate.authenticate(route, response);
        // A null result means the delegate gave up, and a request without an Authorization header
        // carries no credentials, so neither is cached; only delegates that can also prepare
        // requests are stored.
        if (result != null && result.header("Authorization") != null
                && delegate instanceof AuthRequestHandler) {
            String key = HostKeys.hostKey(result.url());
            cache.put(key, (AuthRequestHandler) delegate);
        }
        return result;
    }
}
