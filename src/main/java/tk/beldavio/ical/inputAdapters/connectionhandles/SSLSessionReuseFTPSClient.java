package tk.beldavio.ical.inputAdapters.connectionhandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;

/**
 * Enhanced FTPSClient that implements session re-use. The session of the
 * control connection is put into the session map of its SSLSessionContext,
 * which is found by reflection. If the implementation of the session context
 * differs, this won't inject a session and will just blam through as if it
 * didn't exist, which is usually okay.
 */
public class SSLSessionReuseFTPSClient extends org.apache.commons.net.ftp.FTPSClient {

	/**
	 * Constructor invoker
	 * 
	 * @param <E>
	 *            type this returns
	 */
	interface ConstructorInvoker<E> {
		/**
		 * Use this construct
		 * 
		 * @param parameter
		 *            construct parameters
		 * @return the constructed item
		 * @throws IllegalAccessException
		 *             bad reference
		 * @throws InstantiationException
		 *             instantiation issue
		 * @throws InvocationTargetException
		 *             target issue
		 */
		E invoke(Object... parameter) throws IllegalAccessException,
				InstantiationException, InvocationTargetException;
	}

	private static final Logger LOG = LoggerFactory
			.getLogger("tk.beldavio.ical.inputAdapters.connectionHandles.SSLSessionReuseFTPSClient");
	/**
	 * How to get the session map.
	 */
	private ConstructorInvoker<Map> sessionMapFinder;
	/**
	 * How to create a key for the session map.
	 */
	private ConstructorInvoker<Object> cachedInvoker;
	/**
	 * Class the key map is using
	 */
	private Class<?> keyClass;

	/**
	 * Only the first injection failure is logged with its exception. Later failures are dropped
	 * silently.
	 */
	private boolean injectionFailureLogged = false;

	@Override
	protected void _prepareDataSocket_(final Socket socket) {
		if (socket instanceof SSLSocket) {
			final long start = System.currentTimeMillis();
			final SSLSession session = ((SSLSocket) _socket_).getSession();
			final SSLSessionContext sessionContext = session
					.getSessionContext();
			try {
				// The fields are searched only until a map is found. After that, the cached
				// accessor serves every socket.
				final Map sessionMap = findSessionMap(sessionContext);
				if (sessionMap != null) {
					// The key class is taken from the first map entry and cached, so every later
					// key assumes the same type.
					if (keyClass == null) {
						keyClass = keyClassOf(sessionMap);
					}
					LOG.debug("Keyclass: {}", keyClass.getName());
					final Object attemptedKey;
					final Object attemptedKey2;
					if (keyClass.isAssignableFrom(String.class)) {
						attemptedKey = socket.getInetAddress()
								.getHostAddress()
								+ ":"
								+ socket.getPort();
						attemptedKey2 = socket.getInetAddress().getHostName()
								+ ":" + socket.getPort();
					} else {
						attemptedKey = createKey(keyClass, socket
								.getInetAddress().getHostAddress(), socket
								.getPort());
						attemptedKey2 = createKey(keyClass, socket
								.getInetAddress().getHostName(), socket
								.getPort());
					}
					// Only the first key is checked. createKey returns null when no (String, int)
					// or (int, String) constructor exists, and then nothing is put.
					if (attemptedKey != null) {
						sessionMap.put(attemptedKey, session);
						sessionMap.put(attemptedKey2, session);
					}
				}
			} catch (final Exception e) {
				if (!injectionFailureLogged) {
					injectionFailureLogged = true;
					LOG.error("Injecting session failed\u2026", e);
				}
				/*
				 * If we are here we were expecting this to go but it didn't.
				 * Eat the exception, not injecting the session is probably
				 * harmless.
				 */
			} finally {
				LOG.debug("Duration: {}ms.", System.currentTimeMillis() - start);
			}
		}
	}

	/**
	 * Figure out the class the map is using for a key.
	 * 
	 * @param map
	 *            to check
	 * @return key class
	 */
	private static Class<?> keyClassOf(final Map<?, ?> map) {
		// The map must not be empty. findSessionMapIn accepts only non-empty maps, so next() has
		// an entry to return.
		return map.keySet().iterator().next().getClass();
	}

	/**
	 * Check a field to see if it holds the map, if so return the map.
	 * 
	 * @param field
	 *            to check
	 * @param sessionContext
	 *            to check in
	 * @return map or null
	 * @throws IllegalAccessException
	 *             bad reference
	 */
	private static Map<?, ?> findSessionMapIn(final Field field,
			final SSLSessionContext sessionContext)
			throws IllegalAccessException {
		Map<?, ?> sessionMap = null;
		// A field qualifies only if its declared type can hold a Map, which means Map itself or
		// Object.
		if (field.getType().isAssignableFrom(Map.class)) {
			field.setAccessible(true);
			sessionMap = (Map<?, ?>) field.get(sessionContext);
			// A null or empty map is rejected because its value type cannot be checked. The first
			// value must be an SSLSession.
			if ((sessionMap == null) || (sessionMap.size() == 0)
					|| !(sessionMap.values().iterator().next() instanceof SSLSession)) {
				sessionMap = null;
			}
		}
		return sessionMap;
	}

	/**
	 * Find and cache how to get the session map.
	 * 
	 * @param sessionContext
	 *            to check
	 * @return map or null if not found
	 * @throws IllegalAccessException
	 *             bad reference
	 * @throws InstantiationException
	 *             instantiation issue
	 * @throws InvocationTargetException
	 *             target issue
	 */
	private Map<?, ?> findSessionMap(final SSLSessionContext sessionContext)
			throws IllegalAccessException, InstantiationException,
			InvocationTargetException {
		// Once an accessor is cached, the field search below never runs again for this client.
		if (sessionMapFinder != null) {
			LOG.debug("Using cached retriever\u2026");
			return sessionMapFinder.invoke(sessionContext);
		}
		final List<Field> fields = new ArrayList<Field>();
		// getFields includes inherited public fields, and getDeclaredFields adds this class's
		// non-public ones. A field may appear twice, but the first match ends the loop.
		fields.addAll(Arrays.asList(sessionContext.getClass().getFields()));
		fields.addAll(Arrays.asList(sessionContext.getClass()
				.getDeclaredFields()));
		Map<?, ?> sessionMap = null;
		for (final Field field : fields) {
			sessionMap = findSessionMapIn(field, sessionContext);
			if (sessionMap != null) {
				sessionMapFinder = new FieldMapAccessor(this, field);
				LOG.debug("MapName: {}", field.getName());
				break;
			}
		}
		return sessionMap;
	}

	/**
	 * Make a key.
	 * 
	 * @param keyClass
	 *            to make
	 * @param host
	 *            to use
	 * @param port
	 *            to use
	 * @return new key or null if failed
	 * @throws IllegalAccessException
	 *             bad reference
	 * @throws InstantiationException
	 *             instantiation issue
	 * @throws InvocationTargetException
	 *             target issue
	 */
	private Object createKey(final Class<?> keyClass, final String host,
			final int port) throws IllegalAccessException,
			InstantiationException, InvocationTargetException {
		// The cached constructor is reused whatever keyClass is passed.
		if (cachedInvoker != null) {
			LOG.debug("Using cached invoker\u2026");
			return cachedInvoker.invoke(host, port);
		}
		final List<Constructor<?>> constructors = new ArrayList<Constructor<?>>();
		constructors.addAll(Arrays.asList(keyClass.getConstructors()));
		constructors.addAll(Arrays.asList(keyClass.getDeclaredConstructors()));
		// Public constructors come before declared ones, so duplicates are possible. The first
		// two-argument String/int match in either order wins and is cached.
		for (final Constructor<?> constructor : constructors) {
			final Class<?>[] parameterTypes = constructor.getParameterTypes();
			if (parameterTypes.length != 2) {
				continue;
			}
			if ((parameterTypes[0] == String.class)
					&& (parameterTypes[1] == Integer.TYPE)) {
				// setAccessible is needed so that non-public constructors from
				// getDeclaredConstructors can be invoked.
				constructor.setAccessible(true);
				cachedInvoker = new StringIntConstructorInvoker(this, constructor);
				return constructor.newInstance(host, port);
			}
			if ((parameterTypes[0] == Integer.TYPE)
					&& (parameterTypes[1] == String.class)) {
				constructor.setAccessible(true);
				cachedInvoker = new IntStringConstructorInvoker(this, constructor);
				return constructor.newInstance(port, host);
			}
		}
		return null;
	}
}
