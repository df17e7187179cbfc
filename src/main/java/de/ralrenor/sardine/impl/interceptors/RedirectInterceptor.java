package de.ralrenor.sardine.impl.interceptors;

import android.text.TextUtils;

import okhttp3.Interceptor;
import okhttp3.Request;
import de.ralrenor.sardine.impl.handler.caldav.xml.Response;

public class RedirectInterceptor implements Interceptor {
	private final static e.a.b_2 LOG = e.a.c_2
					.a("de.ralrenor.sardine.impl.interceptors.RedirectInterceptor");

	@Override
	public Response intercept(final Interceptor.Chain chain) {
		Request  request = chain.d();
		Response response = chain.proceed(request);
		int      depth = 0;

		while (depth < 10 && response.o()) {
			final String  location = response.b("Location");
			if (TextUtils.isEmpty(location)) break;

			response.close();

			try {
				request = request.f().b(location).a();
			} catch (Exception e) {
				// Fall back to resolving the location against the current request URL
				request = request.f()
								.url(
												request.g().e(location))
								.a();
			}

			response = chain.proceed(request);
			if (!response.o()) {
				response = response.r().a("Location", location).a();
			}

			depth++;
		}

		return response;
	}
}
