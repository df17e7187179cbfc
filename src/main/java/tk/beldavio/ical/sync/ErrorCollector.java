/*
 * Gathers the outcome of a sync run: one optional overall exception and, for each CalendarInfo, a
 * Collector that holds that calendar's exception and its import and export counting listeners. The
 * setters create a calendar's Collector the first time it is used. hasErrors and
 * hasConnectionError scan the overall exception and every Collector. The whole object is
 * Serializable. attachContext supplies the Context that each Collector's writeObject uses to wrap
 * its exception and to pass on to its listeners, and it cuts the listeners down to failed events.
 * A Collector drops its Context once it has been written.
 */
package tk.beldavio.ical.sync;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.fortuna.ical4j.model.component.VEvent;

import tk.beldavio.ical.exceptions.ExceptionToString;
import tk.beldavio.ical.exceptions.SerializableException;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.ical.processor.StatusObject;

public class ErrorCollector implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Non-static inner class, so serializing a Collector also writes its enclosing ErrorCollector;
	 * exception and context are transient, and writeObject writes the exception by hand.
	 */
	public class Collector implements Serializable {
		private static final long serialVersionUID = 1L;

		private CountingProcessListener importListener;
		private CountingProcessListener exportListener;
		private transient Exception exception;
		private transient Context context;

		/**
		 * Reads back in the same order writeObject wrote: first the default fields, then the
		 * exception object added after them.
		 */
		private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
			stream.defaultReadObject();
			this.exception = (Exception) stream.readObject();
		}

		private void writeObject(ObjectOutputStream stream) throws IOException {
			// Both listeners get this Collector's Context before defaultWriteObject serializes
			// them.
			if (importListener != null) {
				importListener.setContext(context);
			}

			if (exportListener != null) {
				exportListener.setContext(context);
			}

			stream.defaultWriteObject();

			// A non-serializable exception is written as a SerializableException built with the
			// Context; a null or already serializable one is written as it is, so readObject
			// always finds one object here.
			if (this.exception != null && !(this.exception instanceof SerializableException)) {
				// create a serializable counterpart
				stream.writeObject(new SerializableException(this.exception, context));
			} else {
				stream.writeObject(this.exception);
			}

			// we won't need the context anymore
			context = null;
		}

		/**
		 * True if this calendar has its own exception, or if either listener counted at least one
		 * FAILED or QUITE_FAILED event; export is checked before import.
		 */
		public boolean hasErrors() {
			if (this.exception != null) {
				return true;
			} else if (hasFailures(exportListener)) {
				return true;
			} else if (hasFailures(importListener)) {
				return true;
			} else {
				return false;
			}
		}

		public Exception getException() {
			return exception;
		}

		public CountingProcessListener getImportListener() {
			return importListener;
		}

		public CountingProcessListener getExportListener() {
			return exportListener;
		}

		/**
		 * A null listener counts as having no failures; for example 0 FAILED plus 1 QUITE_FAILED
		 * gives 1, which is above zero.
		 */
		private boolean hasFailures(CountingProcessListener processListener) {
			if (processListener == null) {
				return false;
			}

			return processListener.getSuccess().countByState(ProcessListener.STATE.FAILED)
				+ processListener.getSuccess().countByState(ProcessListener.STATE.QUITE_FAILED) > 0;
		}

		public void setContext(Context context) {
			this.context = context;
		}
	}

	private Map<CalendarInfo, Collector> collectorMap = new HashMap<CalendarInfo, Collector>();

	private Exception overallException;

	public void setOverallException(Exception overallException) {
		this.overallException = overallException;
	}

	public Exception getOverallException() {
		return overallException;
	}

	/**
	 * Returns true at the first Collector whose own exception is a connection exception or whose
	 * import or export listener reports one.
	 */
	public boolean hasConnectionError() {
		if (this.collectorMap == null) {
			return false;
		}

		for (Collector collector : this.collectorMap.values()) {
			if (ExceptionToString.isConnectionException(collector.exception)) {
				return true;
			}

			if ((collector.importListener != null) && collector.importListener.hasConnectionException()) {
				return true;
			}

			if ((collector.exportListener != null) && collector.exportListener.hasConnectionException()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The overall exception is checked first; an empty map with no overall exception means there
	 * are no errors.
	 */
	public boolean hasErrors() {
		if (overallException != null) {
			return true;
		}

		if (this.collectorMap == null || this.collectorMap.size() == 0) {
			return false;
		}

		for (Collector collector : this.collectorMap.values()) {
			if (collector.hasErrors()) {
				return true;
			}
		}

		return false;
	}

	public void setCollectorException(CalendarInfo accountInfo, Exception e) {
		getCollector(accountInfo).exception = e;
	}

	public void setImportListener(CalendarInfo accountInfo, CountingProcessListener e) {
		getCollector(accountInfo).importListener = e;
	}

	public void setExportListener(CalendarInfo accountInfo, CountingProcessListener e) {
		getCollector(accountInfo).exportListener = e;
	}

	public Map<CalendarInfo, Collector> getCollectorMap() {
		return collectorMap;
	}

	/**
	 * Creates and stores an empty Collector for a calendar not seen before, so the setters never
	 * get null; the equals and hashCode of CalendarInfo decide which calendars share a Collector.
	 */
	private Collector getCollector(CalendarInfo account) {
		Collector collector = this.collectorMap.get(account);
		if (collector == null) {
			collector = new Collector();
			this.collectorMap.put(account, collector);
		}

		return collector;
	}

	/**
	 * Only an overall exception that already is a SerializableException is wrapped again with the
	 * new Context; after that every Collector gets the Context and has its listeners pruned.
	 */
	public void attachContext(Context context) {
		if ((overallException != null) && (overallException instanceof SerializableException)) {
			this.overallException = new SerializableException(overallException, context);
		}

		if (this.collectorMap == null) {
			return;
		}

		for (Collector collector : this.collectorMap.values()) {
			collector.setContext(context);

			pruneListener(collector.importListener);
			pruneListener(collector.exportListener);
		}
	}

	/**
	 * Removes in place, through the events iterator, every StatusObject whose state is neither
	 * FAILED nor QUITE_FAILED; a null listener or a null event list is left alone.
	 */
	private void pruneListener(CountingProcessListener listener) {
		if (listener == null || (listener.getEvents() == null)) {
			return;
		}

		Iterator<StatusObject<VEvent>> iterator = listener.getEvents().iterator();
		while (iterator.hasNext()) {
			StatusObject<VEvent> o = iterator.next();

			// keep only failure states
			if ((o.getState() != ProcessListener.STATE.FAILED) && (o.getState() != ProcessListener.STATE.QUITE_FAILED)) {
				iterator.remove();
			}
		}
	}
}
