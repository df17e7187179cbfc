/*
 * Wraps an OkHttp client to issue WebDAV requests (MKCOL, HEAD, DELETE, GET, PUT, PROPFIND) and
 * turn their responses into streams, resource lists or exceptions. The constructor only prepares a
 * builder with redirect, empty-response and authentication handling; the client itself is built on
 * the first request and reused after that. Authentication uses a bearer-token handler when the
 * password parses as a Google token set, and otherwise digest and basic handlers. When an
 * AuthCache is supplied, two interceptors record and reuse which basic encoding a server accepted,
 * so later requests can send credentials before any challenge.
 */
package de.ralrenor.sardine.impl;

import android.text.TextUtils;

import com.google.common.base.Charsets;

import app.auth.http.handler.AuthCredentials;
import app.dav.DavResource;
import app.util.UriUtils;
import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import de.ralrenor.sardine.impl.handler.caldav.PrincipalHandler;
import de.ralrenor.sardine.impl.interceptors.AuthChallengeInterceptor;
import de.ralrenor.sardine.impl.interceptors.PreemptiveAuthInterceptor;
import de.ralrenor.sardine.impl.interceptors.ProtocolExceptionEmptyResponseInterceptor;
import de.ralrenor.sardine.impl.interceptors.RedirectInterceptor;
import de.ralrenor.sardine.impl.response.ResponseHandler;
import de.ralrenor.sardine.impl.response.VoidResponseHandler;
import de.ralrenor.sardine.oauth.TokenSet;
import de.ralrenor.sardine.oauth.authenticators.TokenAuthenticator;
import tk.beldavio.android.utils.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Version;
import lombok.SneakyThrows;

public class SardineImpl implements Closeable {
	private final static org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("de.ralrenor.sardine.impl.SardineImpl");

	/**
	 * Holds the configuration only until the first request, when execute builds the client and
	 * sets this to null.
	 */
	private OkHttpClient.Builder clientBuilder;
	private OkHttpClient         client;
	private TokenSet             tokenSet;
	/**
	 * Scheme-keyed authenticator cache shared by the CachingAuthenticatorDecorator and the
	 * AuthenticationCacheInterceptor; it stays null when no username or password was given.
	 */
	private Map<String, CachingAuthenticator> authCache;

	public SardineImpl() {
		this(null, null, null);
	}

	/**
	 * Null or empty username and password both mean requests are sent without any authenticator.
	 */
	public SardineImpl(final String username, final String password, final AuthCache authCache) {
		initialize(username, password, authCache);
	}

	private void initialize(final String username, final String password, final AuthCache authCache) {
		final OkHttpClient.Builder builder = new OkHttpClient.Builder();
		// Application interceptors run in the order they are added, so RedirectInterceptor is
		// outermost and each redirect hop passes through the interceptors added after it,
		// including preemptive auth.
		builder.addInterceptor(new RedirectInterceptor());
		builder.addInterceptor(new ProtocolExceptionEmptyResponseInterceptor());
		// Automatic redirects are off because RedirectInterceptor follows them itself.
		builder.followRedirects(false);
		builder.followSslRedirects(false);
		this.clientBuilder = builder;

		if (!TextUtils.isEmpty(username) || !TextUtils.isEmpty(password)) {
			CharsetAuthenticator basicAuth;
			DigestAuthenticator digestAuth;
			TokenAuthenticator googleAuth;

			DispatchingAuthenticator.Builder authenticatorBuilder = new DispatchingAuthenticator.Builder();

			try {
				// A password that does not parse as a token set gives null or throws; either way
				// no handler is added and the digest/basic branch below runs.
				this.tokenSet = TokenSet.parse(password);
				if (this.tokenSet != null) {
					switch (this.tokenSet.getType()) {
					case GOOGLE:
						googleAuth = new TokenAuthenticator(this.tokenSet);
						authenticatorBuilder.addHandler("bearer", googleAuth);
						break;
					}
				}
			} catch (Exception e) { /* ignore */ }

			// No token handler was registered, so the username and password are used for digest
			// and basic challenges instead.
			if (authenticatorBuilder.handlers.size() == 0) {
				Credentials digestHandler = new Credentials(username, password);
				basicAuth = new CharsetAuthenticator(new AuthCredentials(username, password));
				digestAuth = new DigestAuthenticator(digestHandler);

				authenticatorBuilder.addHandler("digest", digestAuth);
				authenticatorBuilder.addHandler("basic", basicAuth);
			}

			if (authCache != null) {
				// Two precomputed Authorization values for the same credentials: ISO-8859-1 and
				// UTF-8 encodings, which the interceptors compare against and choose between by
				// scheme name.
				final String basicAuthHeader = CharsetAuthenticator.basicCredentials(username, password, Charsets.ISO_8859_1);
				final String digestHeader = CharsetAuthenticator.basicCredentials(username, password, Charsets.UTF_8);

				clientBuilder.addNetworkInterceptor(new AuthChallengeInterceptor(authCache, username, digestHeader, basicAuthHeader));
				clientBuilder.addInterceptor(new PreemptiveAuthInterceptor(authCache, username, password, digestHeader, basicAuthHeader));
			}

			this.authCache = new ConcurrentHashMap<String, CachingAuthenticator>();
			// The decorator answers 401 challenges with the dispatched handler and stores it in
			// authCache, which AuthenticationCacheInterceptor then applies to later requests.
			builder.authenticator(new CachingAuthenticatorDecorator(authenticatorBuilder.build(), this.authCache));
			builder.addInterceptor(new AuthenticationCacheInterceptor(this.authCache));
		}
	}

	/**
	 * The User-Agent is OkHttp's own agent string plus a fixed suffix, passed through
	 * decorateUserAgent so subclasses can change it.
	 */
	private Request.Builder addUserAgent(Request.Builder builder) {
		builder.addHeader("User-Agent",
						decorateUserAgent(Version.userAgent() + "/sardine/0.0"));
		return builder;
	}

	public void createDirectory(final String url) {
		Request.Builder builder =
						new Request.Builder()
										.url(url)
										.method("MKCOL", null);
		execute(builder, new VoidResponseHandler());
	}

	@Override
	public void close() {
		// Nothing to release when no request was ever made, because the client is only created in
		// execute.
		if (this.client != null) {
			this.client.connectionPool().evictAll();
			this.client.dispatcher().cancelAll();
		}
	}

    public void head(String uri) {
        Request.Builder b = new Request.Builder().url(uri).head();
        execute(b, new VoidResponseHandler());
    }

	public void delete(String url) throws URISyntaxException {
		// Converting through URI turns non-ASCII characters into percent-escapes before OkHttp
		// parses the URL; a malformed URL throws URISyntaxException here.
		Request.Builder builder = new Request.Builder().url(new URI(url).toASCIIString()).delete();
		execute(builder, new VoidResponseHandler());
	}

	public InputStream get(String url) throws SardineException {
		return getWithHeaders(url, Collections.<String, String> emptyMap());
	}

	public List<DavResource> list(String url) throws IOException {
		return list(url, 1);
	}

	public List<DavResource> list(String url, int depth) throws IOException {
		// Sends PROPFIND with allprop; the Depth header defaults to 1 from the single-argument
		// overload.
		LOG.warn("list");

		Request.Builder r = new Request.Builder()
										.url(url)
										.addHeader("Depth", Integer.toString(depth))
										.method("PROPFIND", RequestBody.create(MediaType.parse("application/xml; charset=utf-8"),
														"<?xml version=\"1.0\" encoding=\"utf-8\" ?>"
																		+ "<D:propfind xmlns:D=\"DAV:\">"
																		+
																		"  <D:allprop/>"
																		+ "</D:propfind>"));

		List<de.ralrenor.sardine.impl.handler.caldav.xml.Response> responses = execute(r, new DelegatingResponseHandler(this)).getResponses();
		List<DavResource> result = new ArrayList<DavResource>(responses.size());

		for (final de.ralrenor.sardine.impl.handler.caldav.xml.Response response : responses) {
			// Entries reported as not found, entries whose href cannot be parsed as a URI, and
			// entries with an empty content type are all left out of the result.
			if (response.isNotFound()) continue;
			try {
				if (!TextUtils.isEmpty(new DavResource(response).getContentType())) {
					result.add(new DavResource(response));
				}
			} catch (URISyntaxException e) { /* ignore */ }
		}
		return result;
	}

	/**
	 * The caller owns the returned stream and must close it to release the connection.
	 */
	@SneakyThrows
	public InputStream getWithHeaders(String url, Map<String, String> headers)
					throws SardineException {

		Request.Builder builder = new Request.Builder().url(url).get();
		for (String header : headers.keySet()) {
			builder.addHeader(header, headers.get(header));
		}

		Response response = execute(builder);
		try {
			checkResponse(response);
			return response.body().byteStream();
		} catch (IOException e) {
			// On a non-2xx status the response is closed before the SardineException propagates,
			// so the connection is not leaked.
			IoUtils.closeQuietly(response);
			throw e;
		}

	}

	private void checkResponse(final Response response) throws SardineException {
		if (!response.isSuccessful()) {
			throw new SardineException("Unexpected response", response.code(), response.message());
		}
	}

	public void put(String url, byte[] data, String contentType) throws SardineException {
		put(url, RequestBody.create(MediaType.parse(contentType), data), new HashMap<String, String>());
	}

	public void put(String url, InputStream dataStream, String contentType) throws IOException {

		// If no authenticator has been cached yet, a PROPFIND to the same URL is sent first so any
		// challenge is answered and cached before the upload; failures of that probe are ignored.
		if (this.authCache != null && this.authCache.size() == 0) {
			try {
				list(url);
			} catch (Exception e) { /* ignore */ }
		}

		ByteArrayOutputStream tmpOs = new ByteArrayOutputStream();
		// The whole stream is read into memory so the body has a known length and can be resent if
		// authentication retries the request.
		IoUtils.copy(dataStream, tmpOs, 1024, true);
		byte[] data = tmpOs.toByteArray();

		put(url, RequestBody.create(MediaType.parse(contentType), data), new HashMap<String, String>());
	}

	@SneakyThrows
	public void put(String url, RequestBody content, Map<String, String> headers)
					throws SardineException {

		Request.Builder builder = new Request.Builder().url(url).put(content);

		for (String header : headers.keySet()) {
			builder.addHeader(header, headers.get(header));
		}

		Response response = execute(builder);
		try {
			checkResponse(response);
		} finally {
			// The response is closed on both success and failure because a PUT's body is never
			// returned to the caller.
			IoUtils.closeQuietly(response);
		}
	}

	public TokenSet getTokenSet() {
		return this.tokenSet;
	}

	protected Response execute(final Request.Builder r) throws IOException {

		// Builds the client lazily on the first call, after configureClient lets subclasses adjust
		// the builder; later calls reuse the same client.
		if (this.client == null) {
			configureClient(this.clientBuilder);
			this.client = this.clientBuilder.build();
			this.clientBuilder = null;
		}

		OkHttpClient client = this.client;


		addUserAgent(r);
		return client.newCall(r.build()).execute();
	}

	@SneakyThrows
	protected <E> E execute(final Request.Builder r, ResponseHandler<E> responseHandler) {
		Response response = execute(r);
		// PrincipalHandler gets the final URL as its base, taken from the Location header that
		// RedirectInterceptor sets after following redirects, or else from the request URL.
		if (responseHandler instanceof PrincipalHandler) {
			String location = response.header("Location");
			String uri = TextUtils.isEmpty(location) ? r.build().url().toString() : location;
			((PrincipalHandler) responseHandler).setBaseUri(UriUtils.parseUri(uri));
		}
		// The handler receives only the code, body stream and message; closing the stream is left
		// to the handler.
		return responseHandler.handle(response.code(),
						response.body().byteStream(), response.message());
	}

	protected String decorateUserAgent(String userAgent) {
		return userAgent;
	}

	/**
	 * Empty hook that runs once, just before the client is built, so subclasses can add
	 * interceptors or timeouts.
	 */
	protected void configureClient(final OkHttpClient.Builder builder) {
	}


	/**
	 * Remembers per URL and name which basic encoding scheme a server accepted, so
	 * PreemptiveAuthInterceptor can send credentials without waiting for a challenge.
	 */
	public static interface AuthCache {
		void remove(HttpUrl url, String name);

		void put(HttpUrl url, String realm, String scheme);

		String get(HttpUrl url, String realm);
	}

}
