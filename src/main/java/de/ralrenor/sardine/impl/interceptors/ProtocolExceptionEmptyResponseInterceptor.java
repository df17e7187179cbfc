package de.ralrenor.sardine.impl.interceptors;

import java.net.ProtocolException;

import lombok.SneakyThrows;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import de.ralrenor.sardine.impl.handler.caldav.xml.Response;
import okhttp3.ResponseBody;

public class ProtocolExceptionEmptyResponseInterceptor implements Interceptor {

	private final static e.a.b_2 LOG = e.a.c_2.a("de.ralrenor.sardine.impl.interceptors.ProtocolExceptionEmptyResponseInterceptor");

	@SneakyThrows
	@Override
	public Response intercept(final Interceptor.Chain chain) {
		final Request request = chain.d();
		final long start = System.currentTimeMillis();

		try {
			return chain.proceed(request);
		} catch (final ProtocolException e) {
			final String message = e.getMessage();
			if (message != null && message.matches("HTTP (204|205) had non-zero Content-Length:.*")) {
				LOG.a("{} request: {} with error: [{}] converted to empty response.",
								new Object[]{request.e(), request.g(), e.getMessage()});

				final Response.Builder builder = new Response.Builder();

				builder.request(request);
				builder.code(message.contains("204") ? 204 : 205);
				builder.body(ResponseBody.create(MediaType.b("binary/octet-stream"), ""));
				builder.protocol(Protocol.HTTP_1_1);

				return builder.a();
			} else {
				throw e;
			}
		} catch (final Exception e) {
			LOG.b("{} request: {} failed [{}ms]: {}, {}",
							new Object[]{request.e(), request.g(), (System.currentTimeMillis() - start), e.getClass(),
											e.getMessage()});

			throw e;
		}
	}
}
