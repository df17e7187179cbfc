/*
 * Callback contract for reporting the progress of calendar processing: one call per event, alarm,
 * attendee or raw status item, plus start, finish and a cancellation poll. The STATE and OPERATION
 * enums each carry three string resources and pick one by transfer direction for display.
 */
package tk.beldavio.ical.processor;

import android.content.ContentValues;

import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Attendee;

import tk.beldavio.icalimportexport.R;

public interface ProcessListener {
	public enum STATE {
		/**
		 * SUCCESS carries 0 for every direction, so callers get no text resource for it.
		 */
		SUCCESS(0, 0, 0), FAILED(R.string.status_failed, R.string.status_failed_server, R.string.status_failed_local), QUITE_FAILED(
				R.string.status_failed, R.string.status_failed_server, R.string.status_failed_local), SKIPPED(
				R.string.status_skipped, R.string.status_skipped_server, R.string.status_skipped_local);

		private int stringResLocal;
		private int stringResServer;
		private int stringResNone;

		private STATE(int stringResNone, int stringResServer, int stringResLocal) {
			this.stringResNone = stringResNone;
			this.stringResServer = stringResServer;
			this.stringResLocal = stringResLocal;
		}

		/**
		 * A null or NONE direction gives the neutral text and TO_SERVER the server text; any other
		 * direction falls through to the local text.
		 */
		public int getStringRes(StatusObject.DIRECTION direction) {
			if (direction == null || direction == StatusObject.DIRECTION.NONE) {
				return stringResNone;
			}
			if (direction == StatusObject.DIRECTION.TO_SERVER) {
				return stringResServer;
			}

			return stringResLocal;
		}
	}

	public enum OPERATION {
		INSERT(R.string.status_inserted, R.string.status_inserted_server, R.string.status_inserted_local), UPDATE(
				R.string.status_updated, R.string.status_updated_server, R.string.status_updated_local), DELETE(
				R.string.status_deleted, R.string.status_deleted_server, R.string.status_deleted_local), SAVE(
				R.string.status_saved, R.string.status_saved_server, R.string.status_saved_local);

		private int stringResLocal;
		private int stringResServer;
		private int stringResNone;

		private OPERATION(int stringResNone, int stringResServer, int stringResLocal) {
			this.stringResNone = stringResNone;
			this.stringResServer = stringResServer;
			this.stringResLocal = stringResLocal;
		}

		public int getStringRes(StatusObject.DIRECTION direction) {
			if (direction == null || direction == StatusObject.DIRECTION.NONE) {
				return stringResNone;
			}
			if (direction == StatusObject.DIRECTION.TO_SERVER) {
				return stringResServer;
			}

			return stringResLocal;
		}
	}

	/**
	 * Picks which counter in Success a recorded item updates.
	 */
	public enum TYPE {
		EVENT, REMINDER, ATTENDEE;
	}

	public void onStarted();

	public void onFinished(String message, boolean throwable, boolean forced);

	/**
	 * The position argument is an index within the current run, passed on unchanged to
	 * Success.recordProgress.
	 */
	void onAlarm(OPERATION op, STATE state, long uid, VAlarm alarm, ContentValues values, int position, Exception exc);

	void onEvent(OPERATION op, STATE state, long uid, VEvent component,
			ContentValues values, int position, Exception exc);

	void onAttendee(OPERATION op, STATE state, long uid, Attendee inAttendee, ContentValues values, int position,
			Exception exc);

	void onStatusEvent(OPERATION op, STATE state, String id, String raw, int position, Exception exc);

	/**
	 * Polled during processing; true asks the running process to stop.
	 */
	boolean shouldCancel();
}
