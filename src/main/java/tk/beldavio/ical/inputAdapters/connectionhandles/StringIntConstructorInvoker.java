/*
 * Builds session-map keys through a constructor taking a String and then an int, passing the
 * caller's (host, port) arguments straight through.
 */
package tk.beldavio.ical.inputAdapters.connectionhandles;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

class StringIntConstructorInvoker implements
		SSLSessionReuseFTPSClient.ConstructorInvoker<Object> {

	final SSLSessionReuseFTPSClient client;
	final Constructor constructor;

	StringIntConstructorInvoker(final SSLSessionReuseFTPSClient client,
			final Constructor constructor) {
		this.client = client;
		this.constructor = constructor;
	}

	@Override
	public Object invoke(final Object... parameter)
			throws IllegalAccessException, InstantiationException,
			InvocationTargetException {
		return constructor.newInstance(parameter[0], parameter[1]);
	}
}
