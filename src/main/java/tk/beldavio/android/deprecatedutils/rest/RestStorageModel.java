/*
 * Fetches JSON over HTTP with OkHttp and turns it into entity objects, checking an optional cache
 * first. getEntity looks in the cache, falls back to request for a GET, parses the body through
 * parseEntity and parseJsonFor, and stores the result with the body length as its size. request
 * builds the call for the chosen method, adds a User-Agent header, turns non-2xx responses into a
 * StorageException carrying the status code, and maps empty bodies to null. Each failure is logged
 * before it propagates.
 */
package tk.beldavio.android.deprecatedutils.rest;

import android.net.Uri;

import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import tk.beldavio.android.deprecatedutils.storage.StorageException;
import tk.beldavio.android.utils.IoUtils;

public class RestStorageModel {

	protected OkHttpClient httpClient = new OkHttpClient.Builder().build();

	private static final Logger LOG = LoggerFactory.getLogger(RestStorageModel.class);
	/**
	 * While this is null, getEntity always goes to the network and stores nothing.
	 */
	private RestCache cache;

	public enum HTTP_OPERATION_TYPE {
		PUT,
		DELETE,
		GET,
		POST
	}

	/**
	 * Unwraps a StorageException to its cause, so the log shows the underlying message rather than
	 * the wrapper's.
	 */
	private void logError(String operationType, Uri uri, Throwable throwable) {
		if (throwable instanceof StorageException && throwable.getCause() != null) {
			throwable = throwable.getCause();
		}
		String message = throwable != null && throwable.getMessage() != null ? throwable.getMessage() : null;
		LOG.error("{} error: {} -> {}", new Object[]{operationType, uri, message});
	}

	/**
	 * entityClass needs a public no-argument constructor. Any reflection or JSON failure is
	 * wrapped in a StorageException, while one already of that type is rethrown as is.
	 */
	private <E extends JsonDeserializable> E parseEntity(String body, Class<E> entityClass, Uri uri) throws StorageException {
		try {
			E entity;
			JSONObject json = parseJsonFor(body, entityClass, uri);
			entity = entityClass.newInstance();
			entity.fromJson(json);
			return entity;
		} catch (StorageException e) {
			throw e;
		} catch (Exception e) {
			throw new StorageException(e);
		}
	}

	protected JSONObject parseJson(String body) throws JSONException {
		return new JSONObject(body);
	}

	/**
	 * Treats an empty string, an empty JSON object and an empty JSON array alike as no content and
	 * returns null; any other text comes back unchanged.
	 */
	public String nullIfEmpty(String body) {
		if (body.equals("") || body.equals("{}") || body.equals("[]")) {
			body = null;
		}
		return body;
	}

	/**
	 * Ignores entityClass and uri and just parses the body; because it is protected, an override
	 * can choose how to parse based on either.
	 */
	protected <E extends JsonDeserializable> JSONObject parseJsonFor(String body, Class<E> entityClass, Uri uri) throws JSONException, StorageException {
		return parseJson(body);
	}

	public <E extends JsonDeserializable> E getEntity(Uri uri, Class<E> entityClass) throws StorageException {
		return getEntity(uri, entityClass, true);
	}

	/**
	 * A cache hit returns without any request. logError only controls logging of parse failures
	 * here, because errors inside request are already logged there.
	 */
	public <E extends JsonDeserializable> E getEntity(Uri uri, Class<E> entityClass, boolean logError) throws StorageException {
		if (cache != null) {
			E possibleEntry = cache.get(uri, entityClass);
			if (possibleEntry != null) {
				return possibleEntry;
			}
		}
		String body = request(HTTP_OPERATION_TYPE.GET, uri, null);
		// Bodies that were empty, {} or [] arrive here as null, so the caller gets null and
		// nothing is cached.
		if (body == null) {
			return null;
		}
		try {
			E entity = parseEntity(body, entityClass, uri);
			if (cache != null) {
				cache.put(uri, entity, body.length());
			}
			return entity;
		} catch (StorageException e) {
			if (logError) {
				logError("get", uri, e);
			}
			throw e;
		}
	}

	public String request(HTTP_OPERATION_TYPE operationType, Uri uri, String body) throws StorageException {
		Response response = null;
		try {
			LOG.debug("{} request: {}", operationType, uri);
			if (operationType == HTTP_OPERATION_TYPE.GET) {
				response = httpClient.newCall(addUserAgent(new Request.Builder().url(uri.toString()).get()).build()).execute();
			} else if (operationType == HTTP_OPERATION_TYPE.DELETE) {
				response = httpClient.newCall(addUserAgent(new Request.Builder().url(uri.toString()).delete()).build()).execute();
			} else if (operationType == HTTP_OPERATION_TYPE.POST) {
				response = httpClient.newCall(addUserAgent(new Request.Builder().url(uri.toString()).post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body))).build()).execute();
			} else if (operationType == HTTP_OPERATION_TYPE.PUT) {
				response = httpClient.newCall(addUserAgent(new Request.Builder().url(uri.toString()).put(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body))).build()).execute();
			} else {
				// Reached only when operationType is null, because the enum's four constants are
				// all handled above.
				return null;
			}

			int statusCode = response.code();

			LOG.debug("{} request: {} code: {}", new Object[]{operationType, uri, Integer.valueOf(statusCode)});

			// isSuccessful covers codes 200 to 299. Anything else, for example 404, becomes a
			// StorageException with status code 404.
			if (!response.isSuccessful()) {
				StorageException exception = new StorageException(String.format(Locale.getDefault(), "Error during %s request: %s statuscode: %d message: %s", operationType, uri, response
						.code(), response.message()));
				exception.setStatusCode(statusCode);
				throw exception;
			}

			body = response.body().string();
			LOG.debug("{} result: {} data: {}", new Object[]{operationType, uri, body});
			body = nullIfEmpty(body);
			return body;
		} catch (StorageException e) {
			logError(operationType.toString(), uri, e);
			throw e;
		} catch (Exception e) {
			logError(operationType.toString(), uri, e);
			throw new StorageException(e);
		} finally {
			// Hands the response to IoUtils.close on every path, including thrown errors.
			IoUtils.close(response);
		}
	}

	private Request.Builder addUserAgent(Request.Builder requestBuilder) {
		requestBuilder.addHeader("User-Agent", "iCal Import/Export 3.1/okhttp 3.4.1");
		return requestBuilder;
	}

}
