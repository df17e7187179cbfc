package de.ralrenor.sardine.impl.interceptors;

import android.text.TextUtils;

import de.ralrenor.sardine.impl.BasicAuthenticator;
import de.ralrenor.sardine.impl.SardineImpl;
import okhttp3.Interceptor;
import okhttp3.Request;
import de.ralrenor.sardine.impl.handler.caldav.xml.Response;

public class PreemptiveAuthInterceptor
				extends AuthInterceptor {
	private final static e.a.b_2 LOG = e.a.c_2
					.a("de.ralrenor.sardine.impl.interceptors.PreemptiveAuthInterceptor");

	public PreemptiveAuthInterceptor(final SardineImpl.AuthCache callback, final String url, final String username, final String digest, final String basicAuthHeader) {
		super(callback, url, digest, basicAuthHeader);
	}

	@Override
	public Response intercept(final Interceptor.Chain chain) {
		final String scheme = getCallback().get(chain.d().g(), getUrl());

		if (scheme != null) {
			LOG.d("[PREEMPTIVE] Using basic: {}", scheme);

			String authHeader = TextUtils.equals(BasicAuthenticator.DIGEST_METHOD, scheme)
							?
							getDigestHeader()
							:
							getBasicHeader();
			Request.Builder builder = chain.d().f();
			builder.b("Authorization", authHeader);

			return chain.proceed(builder.a());
		}

		LOG.b("[PREEMPTIVE] No cached method found…");
		return chain.proceed(chain.d());
	}

}
