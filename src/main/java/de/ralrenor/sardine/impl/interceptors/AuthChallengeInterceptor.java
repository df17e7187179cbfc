package de.ralrenor.sardine.impl.interceptors;

import android.text.TextUtils;

import de.ralrenor.sardine.impl.BasicAuthenticator;
import de.ralrenor.sardine.impl.SardineImpl;
import okhttp3.Interceptor;
import de.ralrenor.sardine.impl.handler.caldav.xml.Response;

public class AuthChallengeInterceptor
				extends AuthInterceptor {

	public AuthChallengeInterceptor(final SardineImpl.AuthCache callback, final String url, final String digestHeader, final String basicHeader) {
		super(callback, url, digestHeader, basicHeader);
	}

	@Override
	public Response intercept(final Interceptor.Chain chain) {
		final String oldAuth = chain.d().a("Authorization");
		if (oldAuth != null) {
			final Response response = chain.proceed(chain.d());
			if (response.l() == 401) {
				if (TextUtils.equals(oldAuth, getDigestHeader())
								|| TextUtils.equals(oldAuth, getBasicHeader())) {
					getCallback().remove(chain.d().g(), getUrl());
				}
			} else {
				String scheme = null;

				if (TextUtils.equals(oldAuth, getDigestHeader())) {
					scheme = BasicAuthenticator.DIGEST_METHOD;
				} else if (TextUtils.equals(oldAuth, getBasicHeader())) {
					scheme = BasicAuthenticator.BASIC_METHOD;
				}

				if (scheme != null) {
					getCallback().put(chain.d().g(), getUrl(), scheme);
				}
			}

			return response;
		}

		return chain.proceed(chain.d());
	}
}
