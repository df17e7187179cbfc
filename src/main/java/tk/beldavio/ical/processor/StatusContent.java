/*
 * Holds what is known about one processed item: a href and raw text, a parsed object with its
 * content values, or an exception. Custom serialization writes the content values and the
 * exception after the default fields, and wraps a plain exception in a SerializableException built
 * with the context.
 */
package tk.beldavio.ical.processor;

import android.content.ContentValues;
import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import net.fortuna.ical4j.model.Calendar;

import tk.beldavio.ical.exceptions.SerializableException;
import tk.beldavio.ical.tools.ContentValuesSerializer;

public class StatusContent<E> implements Serializable {

	private static final long serialVersionUID = 1L;
	private String href;
	private String rawValue;
	private E object;
	/**
	 * Transient because it is written and read by ContentValuesSerializer in the custom hooks.
	 */
	private transient ContentValues contentValues;
	private transient Context context;
	private transient Exception exception;
	private Calendar calendar;

	/**
	 * The order here (default fields, then content values, then exception) must match readObject
	 * exactly.
	 */
	private void writeObject(java.io.ObjectOutputStream stream) throws IOException {
		stream.defaultWriteObject();
		ContentValuesSerializer.write(contentValues, stream);

		// A plain exception is wrapped with the context so that it can be written; one already
		// wrapped is written as is.
		if (exception != null && !(exception instanceof SerializableException)) {
			stream.writeObject(new SerializableException(exception, context));
		} else {
			stream.writeObject(exception);
		}

		// The context is cleared after each write, so setContext is needed before every
		// serialization.
		context = null;
	}

	private void readObject(java.io.ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		contentValues = ContentValuesSerializer.read(stream);
		exception = (Exception) stream.readObject();
	}

	public StatusContent(Exception exception) {
		this.exception = exception;
	}

	public void setHref(final String href) {
		this.href = href;
	}

	public ContentValues getContentValues() {
		return contentValues;
	}

	public Exception getException() {
		return exception;
	}

	public String getHref() {
		return href;
	}

	public E getObject() {
		return object;
	}

	public String getRawValue() {
		return rawValue;
	}

	public void setCalendar(Calendar calendar) {
		this.calendar = calendar;
	}

	public Calendar getCalendar() {
		return calendar;
	}

	public StatusContent(String href, String rawValue) {
		this.href = href;
		this.rawValue = rawValue;
	}

	public StatusContent(E object, ContentValues contentValues) {
		this.object = object;
		this.contentValues = contentValues;
	}

	public void setContext(Context context) {
		this.context = context;
	}
}
