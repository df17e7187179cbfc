/*
 * Job records one run of a schedule: start and finish times, a report, success and failure counts,
 * and an error message. It is loaded with fromCursor and saved with toContentValues. getStatus and
 * getStatusColor both derive the outcome from the stored error message first, then from the
 * failure count.
 */
package tk.beldavio.ical.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.Serializable;

import tk.beldavio.android.deprecatedutils.storage.StorageItem;
import tk.beldavio.ical.exceptions.ExceptionToString;
import tk.beldavio.icalimportexport.R;

public class Job implements StorageItem, Serializable {

	public static enum STATUS {
		SUCCESS,
		FAILED,
		SOME_ERRORS;
	}

	private static final long serialVersionUID = 1L;
	private long id;
	private long scheduleId;
	private long startedAt;
	private long finishedAt;
	private String report;
	private String exceptionString;
	private int failed;
	private int success;

	/**
	 * Transient fields are left out of both Java serialization and toContentValues, so a Job read
	 * back from the cursor has a null error and notified false.
	 */
	private transient Exception error;
	private transient boolean notified;

	@Override
	public void fromCursor(Cursor cursor) {
		// Columns are read by position in the order id, schedule id, start, finish, report,
		// exception, failed, success. The query's column order must match exactly.
		int i = 0;
		this.id = cursor.getLong(i++);
		this.scheduleId = cursor.getLong(i++);
		this.startedAt = cursor.getLong(i++);
		this.finishedAt = cursor.getLong(i++);
		this.report = cursor.getString(i++);
		this.exceptionString = cursor.getString(i++);
		this.failed = cursor.getInt(i++);
		this.success = cursor.getInt(i++);
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setScheduleId(long scheduleId) {
		this.scheduleId = scheduleId;
	}

	public void setStartedAt(long startedAt) {
		this.startedAt = startedAt;
	}

	public long getId() {
		return id;
	}

	public String getReport() {
		return report;
	}

	public long getScheduleId() {
		return scheduleId;
	}

	public long getStartedAt() {
		return startedAt;
	}

	/**
	 * A non-empty exception string wins over the counts, giving FAILED even when failed is 0.
	 * Otherwise, failed = 3 gives SOME_ERRORS. A null string counts as empty.
	 */
	public STATUS getStatus() {
		if (!TextUtils.isEmpty(getExceptionString())) {
			return STATUS.FAILED;
		} else if (getFailed() > 0) {
			return STATUS.SOME_ERRORS;
		} else {
			return STATUS.SUCCESS;
		}
	}

	/**
	 * Uses the same precedence as getStatus, mapped to red, yellow and green.
	 */
	public int getStatusColor() {
		if (!TextUtils.isEmpty(getExceptionString())) {
			return R.color.status_red;
		} else if (getFailed() > 0) {
			return R.color.status_yellow;
		} else {
			return R.color.status_green;
		}
	}

	public int getSuccess() {
		return success;
	}

	public boolean isNotified() {
		return notified;
	}

	@Override
	public ContentValues toContentValues() {
		// id is not put, so storage supplies the row id.
		ContentValues c = new ContentValues();

		c.put("schedule_id", scheduleId);
		c.put("started_at", startedAt);
		c.put("finished_at", finishedAt);
		c.put("report", report);
		c.put("exception", exceptionString);
		c.put("failed", failed);
		c.put("success", success);
		return c;
	}

	public String getExceptionString() {
		return exceptionString;
	}

	public int getFailed() {
		return failed;
	}

	public long getFinishedAt() {
		return finishedAt;
	}

	public void setSuccess(int success) {
		this.success = success;
	}

	public void setFinishedAt(long finishedAt) {
		this.finishedAt = finishedAt;
	}

	public void setReport(String report) {
		this.report = report;
	}

	/**
	 * Only the message made from the exception for ctx is persisted and drives the status; the
	 * exception object itself is transient.
	 */
	public void setError(Context ctx, Exception e) {
		this.exceptionString = ExceptionToString.getErrorMessage(e, ctx);
		this.error = e;
	}

	public Exception getError() {
		return this.error;
	}

	public void setFailed(int failed) {

		this.failed = failed; 
	}

	public void setNotified(boolean isNotified) {
		this.notified = isNotified;
	}

}
