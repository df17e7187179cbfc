/*
 * Lets a StreamingImportContext be used in for-each loops. Every iterator() call returns that same
 * context, so all loops share its position.
 */
package tk.beldavio.ical.processor._import;

import java.util.Iterator;

import net.fortuna.ical4j.model.component.VEvent;

@SuppressWarnings("rawtypes")
class EventIterable implements Iterable<VEvent> {

	final StreamingImportContext source;

	@SuppressWarnings("unchecked")
	EventIterable(StreamingImportContext source) {
		this.source = source;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Iterator<VEvent> iterator() {
		return source;
	}

}
