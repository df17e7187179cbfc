/*
 * Shared base for the sync helpers of one account. It holds the connection, the provider, the
 * broadcaster and the current local calendar, plus three listeners. The per-item listener comes
 * from the subclass's createProcessListener. The current listener gathers one run and exists only
 * after startListening. The overall listener accumulates every run through mergeCurrentListener.
 * Subclasses call setCalendar before any calendar-based query, clear the per-item listener with
 * finishProcessing before each item, and merge at the end of a run.
 */
package tk.beldavio.ical.sync;

import android.content.Context;

import de.ralrenor.sardine.impl.CalDavSardineImpl;

import tk.beldavio.ical.broadcasting.Broadcaster;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.tools.provider.BaseProvider;

public abstract class SyncTaskBase<E extends CountingProcessListener> {

	private AndroidCalendar calendar;

	private Context context;

	private CalDavSardineImpl sardine;

	/**
	 * Null until startListening runs, and null again after resetCurrentListener.
	 */
	private CountingProcessListener currentListener;

	private CountingProcessListener overallListener;

	private CalDavAccountSync session;

	private E processListener;

	private BaseProvider database;

	private Broadcaster broadcaster;

	private boolean writeLocally;

	public SyncTaskBase(final Broadcaster broadcaster, final CalDavAccountSync session,
						final Context context, final BaseProvider database, final CalDavSardineImpl sardine) {
		this.session = session;
		this.database = database;
		this.context = context;

		this.sardine = sardine;

		this.overallListener = new CountingProcessListener();

		// This runs inside the superclass constructor, so a subclass's createProcessListener must
		// not depend on that subclass's own fields.
		this.processListener = createProcessListener();

		this.broadcaster = broadcaster;
	}

	public void setWriteLocally(final boolean writeLocally) {
		this.writeLocally = writeLocally;
	}

	protected abstract E createProcessListener();

	public AndroidCalendar getCalendar() {
		return calendar;
	}

	public Broadcaster getBroadcaster() {
		return broadcaster;
	}

	public Context getContext() {
		return context;

	}

	public CountingProcessListener getCurrentListener() {
		// Without an active listener, a fresh one is returned on each call, so anything reported
		// through it is discarded.
		if (currentListener == null) {
			return new CountingProcessListener();
		} else {
			return currentListener;
		}
	}

	public CalDavSardineImpl getSardine() {
		return sardine;
	}

	public CountingProcessListener getOverallListener() {
		return overallListener;
	}

	public BaseProvider getDatabase() {
		return database;
	}

	public CalDavAccountSync getSession() {
		return session;
	}

	public E getProcessListener() {
		return processListener;
	}

	public boolean isWriteLocally() {
		return writeLocally;
	}

	public void resetCurrentListener() {
		currentListener = null;
	}

	protected void finishProcessing() {
		// Clears both the collected events and the success counters of the per-item listener, so
		// each item starts from zero.
		processListener.clear();
		processListener.resetSuccess();
	}

	/**
	 * Allocates a new listener to start collecting sync data.
	 */
	public void startListening() {
		currentListener = new CountingProcessListener();
	}

	/**
	 * Stores the current listeners data to the overall listener.
	 */
	protected void mergeCurrentListener() {
		// This adds to the overall totals without resetting the current listener; startListening
		// replaces the listener before the next run.
		overallListener.merge(currentListener);
	}

	protected void setCalendar(final AndroidCalendar calendar) {
		this.calendar = calendar;
	}
}
