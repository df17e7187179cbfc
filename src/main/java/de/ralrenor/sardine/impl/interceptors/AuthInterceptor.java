/*
 * Base class holding the shared state of the two auth interceptors: the AuthCache callback, the
 * name used as the cache key (SardineImpl passes the username), and the UTF-8 and Latin-1
 * Authorization values they compare or send.
 */
package de.ralrenor.sardine.impl.interceptors;

import de.ralrenor.sardine.impl.SardineImpl;
import okhttp3.Interceptor;

abstract class AuthInterceptor implements Interceptor {
	private SardineImpl.AuthCache callback;
	private String                url;
	private String                digestHeader;
	private String                basicHeader;

	AuthInterceptor(final SardineImpl.AuthCache callback, final String url, final String digestHeader, final String basicHeader) {
		this.callback = callback;
		this.url = url;
		this.digestHeader = digestHeader;
		this.basicHeader = basicHeader;
	}

	SardineImpl.AuthCache getCallback() {
		return this.callback;
	}

	String getDigestHeader() {
		return this.digestHeader;
	}

	String getBasicHeader() {
		return this.basicHeader;
	}

	String getUrl() {
		return this.url;
	}
}
