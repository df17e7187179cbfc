/*
 * Follows redirects itself, at most 10 hops, resending each request to its Location. Absolute
 * locations are used directly and relative ones are resolved against the current URL. The final
 * non-redirect response gets the last Location as a header, so callers can learn where the
 * resource ended up.
 */
package de.ralrenor.sardine.impl.interceptors;

import android.text.TextUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class RedirectInterceptor implements Interceptor {
	private final static org.slf4j.Logger LOG = org.slf4j.LoggerFactory
					.getLogger("de.ralrenor.sardine.impl.interceptors.RedirectInterceptor");

	@Override
	public Response intercept(final Interceptor.Chain chain) throws IOException {
		Request  request = chain.request();
		Response response = chain.proceed(request);
		int      depth = 0;

		while (depth < 10 && response.isRedirect()) {
			final String  location = response.header("Location");
			// A redirect without a Location cannot be followed, so that redirect response is
			// returned as it is.
			if (TextUtils.isEmpty(location)) break;

			// Each intermediate response is closed before the next call so its connection can be
			// reused.
			response.close();

			try {
				request = request.newBuilder().url(location).build();
			} catch (Exception e) {
				// Fall back to resolving the location against the current request URL
				request = request.newBuilder()
								.url(
												request.url().resolve(location))
								.build();
			}

			response = chain.proceed(request);
			if (!response.isRedirect()) {
				// Only the last non-redirect response gets the header; after 10 hops the tenth
				// redirect response is returned with its own Location.
				response = response.newBuilder().header("Location", location).build();
			}

			depth++;
		}

		return response;
	}
}
