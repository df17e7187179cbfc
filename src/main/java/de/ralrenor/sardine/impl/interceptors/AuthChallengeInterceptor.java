/*
 * Network interceptor that learns from each credentialed exchange whether a server accepted one of
 * the two precomputed basic headers. A 401 on either header removes the cached entry for the
 * request URL and name; any other status records the matching scheme name. Requests without an
 * Authorization header pass through untouched.
 */
package de.ralrenor.sardine.impl.interceptors;

import android.text.TextUtils;

import de.ralrenor.sardine.impl.CharsetAuthenticator;
import de.ralrenor.sardine.impl.SardineImpl;
import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class AuthChallengeInterceptor
				extends AuthInterceptor {

	public AuthChallengeInterceptor(final SardineImpl.AuthCache callback, final String url, final String digestHeader, final String basicHeader) {
		super(callback, url, digestHeader, basicHeader);
	}

	@Override
	public Response intercept(final Interceptor.Chain chain) throws IOException {
		final String oldAuth = chain.request().header("Authorization");
		if (oldAuth != null) {
			final Response response = chain.proceed(chain.request());
			// A rejected cached header must be forgotten, or PreemptiveAuthInterceptor would keep
			// sending it on every request.
			if (response.code() == 401) {
				if (TextUtils.equals(oldAuth, getDigestHeader())
								|| TextUtils.equals(oldAuth, getBasicHeader())) {
					getCallback().remove(chain.request().url(), getUrl());
				}
			} else {
				// Headers from other authenticators, such as digest or bearer, match neither
				// value, so nothing is cached for them.
				String scheme = null;

				if (TextUtils.equals(oldAuth, getDigestHeader())) {
					scheme = CharsetAuthenticator.utf8Name;
				} else if (TextUtils.equals(oldAuth, getBasicHeader())) {
					scheme = CharsetAuthenticator.latin1Name;
				}

				if (scheme != null) {
					getCallback().put(chain.request().url(), getUrl(), scheme);
				}
			}

			return response;
		}

		return chain.proceed(chain.request());
	}
}
