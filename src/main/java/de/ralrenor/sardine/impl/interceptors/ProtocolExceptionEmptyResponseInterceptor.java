/*
 * Turns OkHttp's ProtocolException for a 204 or 205 response that declared a body into an ordinary
 * empty response with the same status, so callers treat it as success. Any other exception is
 * logged with the method, URL and elapsed milliseconds and then rethrown unchanged.
 */
package de.ralrenor.sardine.impl.interceptors;

import java.net.ProtocolException;

import lombok.SneakyThrows;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ProtocolExceptionEmptyResponseInterceptor implements Interceptor {

	private final static org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("de.ralrenor.sardine.impl.interceptors.ProtocolExceptionEmptyResponseInterceptor");

	@SneakyThrows
	@Override
	public Response intercept(final Interceptor.Chain chain) {
		final Request request = chain.request();
		final long start = System.currentTimeMillis();

		try {
			return chain.proceed(request);
		} catch (final ProtocolException e) {
			final String message = e.getMessage();
			// Matches messages such as "HTTP 204 had non-zero Content-Length: 12"; any other
			// ProtocolException is rethrown from this block and does not reach the logging catch
			// below.
			if (message != null && message.matches("HTTP (204|205) had non-zero Content-Length:.*")) {
				LOG.warn("{} request: {} with error: [{}] converted to empty response.",
								new Object[]{request.method(), request.url(), e.getMessage()});

				final Response.Builder builder = new Response.Builder();

				builder.request(request);
				// The status is taken from the message text, so "HTTP 205 ..." gives 205 with
				// "Reset Content".
				builder.code(message.contains("204") ? 204 : 205);
				builder.message(message.contains("204") ? "No Content" : "Reset Content");
				// An empty body keeps response.body() non-null for handlers that read its stream.
				builder.body(ResponseBody.create(MediaType.parse("binary/octet-stream"), ""));
				builder.protocol(Protocol.HTTP_1_1);

				return builder.build();
			} else {
				throw e;
			}
		} catch (final Exception e) {
			LOG.error("{} request: {} failed [{}ms]: {}, {}",
							new Object[]{request.method(), request.url(), (System.currentTimeMillis() - start), e.getClass(),
											e.getMessage()});

			throw e;
		}
	}
}
