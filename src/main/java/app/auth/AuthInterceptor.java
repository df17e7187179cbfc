/*
 * Adds credentials to outgoing OkHttp requests up front. It looks up a handler by the request
 * URL's scheme, host and port key in a shared map, which CachingAuthenticator fills after a
 * successful challenge, and lets that handler rewrite the request.
 */
package app.auth;

import app.auth.handler.AuthRequestHandler;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.Map;

public class AuthInterceptor implements Interceptor {

    private final Map<String, AuthRequestHandler> handlers;

    public AuthInterceptor(Map<String, AuthRequestHandler> handlers) {
        this.handlers = handlers;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        String key = HostKeys.hostKey(request.url());
        AuthRequestHandler handler = handlers.get(key);
        Request authRequest = null;
        if (handler != null) {
            authRequest = handler.prepareRequest(request);
        }

        // If no handler is mapped, or the handler returns null, the untouched original request is
        // sent.
        return chain.proceed(authRequest != null ? authRequest : request);
    }
}
