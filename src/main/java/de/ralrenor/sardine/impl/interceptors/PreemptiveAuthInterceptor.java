/*
 * Application interceptor that adds a cached Authorization header before a request is sent. It
 * asks the AuthCache for a scheme recorded for the request URL and name; if one exists, the UTF-8
 * header is sent for utf8Name and the Latin-1 header for any other scheme. With no cached scheme
 * the request goes out unchanged and normal challenge handling applies.
 */
package de.ralrenor.sardine.impl.interceptors;

import android.text.TextUtils;

import de.ralrenor.sardine.impl.CharsetAuthenticator;
import de.ralrenor.sardine.impl.SardineImpl;
import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class PreemptiveAuthInterceptor
				extends AuthInterceptor {
	private final static org.slf4j.Logger LOG = org.slf4j.LoggerFactory
					.getLogger("de.ralrenor.sardine.impl.interceptors.PreemptiveAuthInterceptor");

	public PreemptiveAuthInterceptor(final SardineImpl.AuthCache callback, final String url, final String username, final String digest, final String basicAuthHeader) {
		super(callback, url, digest, basicAuthHeader);
	}

	@Override
	public Response intercept(final Interceptor.Chain chain) throws IOException {
		final String scheme = getCallback().get(chain.request().url(), getUrl());

		if (scheme != null) {
			LOG.debug("[PREEMPTIVE] Using basic: {}", scheme);

			String authHeader = TextUtils.equals(CharsetAuthenticator.utf8Name, scheme)
							?
							getDigestHeader()
							:
							getBasicHeader();
			Request.Builder builder = chain.request().newBuilder();
			// header replaces any Authorization value already on the request instead of adding a
			// second one.
			builder.header("Authorization", authHeader);

			return chain.proceed(builder.build());
		}

		LOG.debug("[PREEMPTIVE] No cached method found…");
		return chain.proceed(chain.request());
	}

}
