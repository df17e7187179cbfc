/*
 * Loads the cached calendar into the owning StreamingImportContext on a background thread. Any
 * Exception is kept in owner.error, and then finished is set and wake called either way.
 */
package tk.beldavio.ical.processor._import;

import tk.beldavio.ical.tasks.CalendarLoadTask;

class StreamLoaderThread extends Thread {

	final StreamingImportContext owner;

	StreamLoaderThread(StreamingImportContext owner) {
		this.owner = owner;
	}

	@Override
	public void run() {

		StreamingImportContext.log.debug("Starting loading stream...");
		try {
			CalendarLoadTask.dismissDialog();
			CalendarLoadTask.loadCachedCalendar(owner.context, owner.adapter, owner.configuration, owner);
		} catch (Exception ex) {
			owner.error = ex;
		}
		owner.finished = true;
		owner.wake();
		StreamingImportContext.log.debug("Loading stream finished...");
	}
}
