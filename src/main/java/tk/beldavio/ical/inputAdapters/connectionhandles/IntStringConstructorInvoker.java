/*
 * Builds session-map keys through a constructor taking an int and then a String, while callers
 * still pass host first and port second.
 */
package tk.beldavio.ical.inputAdapters.connectionhandles;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

class IntStringConstructorInvoker implements
		SSLSessionReuseFTPSClient.ConstructorInvoker<Object> {

	final SSLSessionReuseFTPSClient client;
	final Constructor constructor;

	IntStringConstructorInvoker(final SSLSessionReuseFTPSClient client,
			final Constructor constructor) {
		this.client = client;
		this.constructor = constructor;
	}

	@Override
	public Object invoke(final Object... parameter)
			throws IllegalAccessException, InstantiationException,
			InvocationTargetException {
		return constructor.newInstance(parameter[1], parameter[0]);
	}
}
