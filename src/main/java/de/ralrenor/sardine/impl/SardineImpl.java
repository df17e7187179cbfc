package de.ralrenor.sardine.impl;

import android.text.TextUtils;

import com.google.common.base.m;

import app.dav.DavResource;
import de.ralrenor.sardine.impl.handler.caldav.PrincipalHandler;
import de.ralrenor.sardine.impl.handler.caldav.xml.MultistatusResponse;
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
import de.ralrenor.sardine.impl.handler.caldav.xml.Response;
import okhttp3.a.f_2;

public class SardineImpl implements Closeable {
	private final static e.a.b_2 LOG = e.a.c_2.a("de.ralrenor.sardine.impl.SardineImpl");

	private OkHttpClient.Builder clientBuilder;
	private OkHttpClient         client;
	private TokenSet             tokenSet;
	private Map<String, b.a.a.a.a_2> authCache;

	public SardineImpl() {
		this(null, null, null);
	}

	public SardineImpl(final String username, final String password, final AuthCache authCache) {
		initialize(username, password, authCache);
	}

	private void initialize(final String username, final String password, final AuthCache authCache) {
		final OkHttpClient.Builder builder = new OkHttpClient.Builder();
		builder.a(new RedirectInterceptor());
		builder.a(new ProtocolExceptionEmptyResponseInterceptor());
		builder.a(false);
		builder.b(false);
		this.clientBuilder = builder;

		if (!TextUtils.isEmpty(username) || !TextUtils.isEmpty(password)) {
			BasicAuthenticator basicAuth;
			DigestAuthenticator digestAuth;
			TokenAuthenticator googleAuth;

			DispatchingAuthenticator.Builder authenticatorBuilder = new DispatchingAuthenticator.Builder();

			try {
				this.tokenSet = TokenSet.parse(password);
				if (this.tokenSet != null) {
					switch (this.tokenSet.getType()) {
					case GOOGLE:
						googleAuth = new TokenAuthenticator(this.tokenSet);
						authenticatorBuilder.with("bearer", googleAuth);
						break;
					}
				}
			} catch (Exception e) { /* ignore */ }

			if (authenticatorBuilder.authenticators.size() == 0) {
				b.a.a.a.b_2 digestHandler = new b.a.a.a.b_2(username, password);
				basicAuth = new BasicAuthenticator(digestHandler);
				digestAuth = new DigestAuthenticator(digestHandler);

				authenticatorBuilder.with("digest", digestAuth);
				authenticatorBuilder.with("basic", basicAuth);
			}

			if (authCache != null) {
				final String basicAuthHeader = BasicAuthenticator.createHeader(username, password, m.b);
				final String digestHeader = BasicAuthenticator.createHeader(username, password, m.c);

				clientBuilder.b(new AuthChallengeInterceptor(authCache, username, digestHeader, basicAuthHeader));
				clientBuilder.a(new PreemptiveAuthInterceptor(authCache, username, password, digestHeader, basicAuthHeader));
			}

			this.authCache = new ConcurrentHashMap<String, b.a.a.a.a_2>();
			builder.a(new b.a.a.b_2(authenticatorBuilder.build(), this.authCache));
			builder.a(new b.a.a.a_2(this.authCache));
		}
	}

	private Request.Builder addUserAgent(Request.Builder builder) {
		builder.a("User-Agent",
						decorateUserAgent(f_2.a() + "/sardine/0.0"));
		return builder;
	}

	public void createDirectory(final String url) {
		Request.Builder builder =
						new Request.Builder()
										.b(url)
										.method("MKCOL", null);
		execute(builder, new VoidResponseHandler());
	}

	@Override
	public void close() {
		if (this.client != null) {
			this.client.e().a();
			this.client.h().a();
		}
	}

    public void head(String uri) {
        Request.Builder b = new Request.Builder().b(uri).b();
        execute(b, new VoidResponseHandler());
    }

	public InputStream get(String url) throws SardineException {
		return getWithHeaders(url, Collections.<String, String> emptyMap());
	}

	public List<DavResource> list(String url) {
		return list(url, 1);
	}

	public List<DavResource> list(String url, int depth) {
		LOG.d("list");

		Request.Builder r = new Request.Builder()
										.b(url)
										.a("Depth", Integer.toString(depth))
										.method("PROPFIND", RequestBody.create(MediaType.b("application/xml; charset=utf-8"),
														"<?xml version=\"1.0\" encoding=\"utf-8\" ?>"
																		+ "<D:propfind xmlns:D=\"DAV:\">"
																		+
																		"  <D:allprop/>"
																		+ "</D:propfind>"));

		List<MultistatusResponse> responses = execute(r, new CursorReader(this)).getResponses();
		List<DavResource> result = new ArrayList<DavResource>(responses.size());

		for (final MultistatusResponse response : responses) {
			if (response.isNotFound()) continue;
			try {
				if (!TextUtils.isEmpty(new DavResource(response).getContentType())) {
					result.add(new DavResource(response));
				}
			} catch (URISyntaxException e) { /* ignore */ }
		}
		return result;
	}

	public InputStream getWithHeaders(String url, Map<String, String> headers)
					throws SardineException {

		Request.Builder builder = new Request.Builder().b(url).c();
		for (String header : headers.keySet()) {
			builder.a(header, headers.get(header));
		}

		Response response = execute(builder);
		try {
			checkResponse(response);
			return response.j().j();
		} catch (IOException e) {
			IoUtils.closeQuietly(response);
			throw e;
		}

	}

	private void checkResponse(final Response response) throws SardineException {
		if (!response.p()) {
			throw new SardineException("Unexpected response", response.l(), response.q());
		}
	}

	public void put(String url, byte[] data, String contentType) throws SardineException {
		put(url, RequestBody.create(MediaType.b(contentType), data), new HashMap<String, String>());
	}

	public void put(String url, InputStream dataStream, String contentType) throws IOException {

		if (this.authCache != null && this.authCache.size() == 0) {
			try {
				list(url);
			} catch (Exception e) { /* ignore */ }
		}

		ByteArrayOutputStream tmpOs = new ByteArrayOutputStream();
		IoUtils.copy(dataStream, tmpOs, 1024, true);
		byte[] data = tmpOs.toByteArray();

		put(url, RequestBody.create(MediaType.b(contentType), data), new HashMap<String, String>());
	}

	public void put(String url, RequestBody content, Map<String, String> headers)
					throws SardineException {

		Request.Builder builder = new Request.Builder().b(url).c(content);

		for (String header : headers.keySet()) {
			builder.a(header, headers.get(header));
		}

		Response response = execute(builder);
		try {
			checkResponse(response);
		} finally {
			IoUtils.closeQuietly(response);
		}
	}

	public TokenSet getTokenSet() {
		return this.tokenSet;
	}

	protected Response execute(final Request.Builder r) {

		if (this.client == null) {
			configureClient(this.clientBuilder);
			this.client = this.clientBuilder.a();
			this.clientBuilder = null;
		}

		OkHttpClient client = this.client;


		addUserAgent(r);
		return client.newCall(r.a()).execute();
	}

	protected <E> E execute(final Request.Builder r, ResponseHandler<E> responseHandler) {
		Response response = execute(r);
		if (responseHandler instanceof PrincipalHandler) {
			String location = response.b("Location");
			String uri = TextUtils.isEmpty(location) ? r.a().g().toString() : location;
			((PrincipalHandler) responseHandler).setBaseUri(f.a.a.a.b.c_2.a(uri));
		}
		return responseHandler.handle(response.l(),
						response.j().j(), response.q());
	}

	protected String decorateUserAgent(String userAgent) {
		return userAgent;
	}

	protected void configureClient(final OkHttpClient.Builder builder) {
	}


	public static interface AuthCache {
		void remove(HttpUrl url, String name);

		void put(HttpUrl url, String realm, String scheme);

		String get(HttpUrl url, String realm);
	}

}
