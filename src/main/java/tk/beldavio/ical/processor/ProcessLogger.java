/*
 * Writes start, finish and failure lines for a process to the log, with the elapsed time measured
 * from the most recent logStart call.
 */
package tk.beldavio.ical.processor;

import tk.beldavio.ical.inputAdapters.BasicInputAdapter;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tools.Success;

public class ProcessLogger {

	private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.processor.ProcessLogger");

	/**
	 * Static and shared, so when two processes overlap, the elapsed time is measured from
	 * whichever started last.
	 */
	private static long startMillis = 0L;

	public static enum PROCESSTYPE {
		IMPORT, EXPORT, DELETE, IMPORT_SCHEDULE, EXPORT_SCHEDULE, PURGE, ARCHIVE_DELETE;
	}

	public static void logStart(PROCESSTYPE processtype, BasicInputAdapter adapter, AndroidCalendar calendar) {
		startMillis = System.currentTimeMillis();
		log.info("Starting [{}] on calendar: [{}/{}/{}/{}] width adapter: [{}]", processtype, calendar.getId(),
				calendar.getDisplayName(),
				calendar.getAccountName(),
				calendar.getAccountType(),
				adapter);
	}

	public static void logFinish(PROCESSTYPE processtype, BasicInputAdapter adapter, long calendarId, Success success) {
		// A null Success leaves the result part of the log line empty.
		String res = success == null ? "" : " Result: [" + success.describe() + "]";
		log.info("Finished [{}] on calendar: [{}] width adapter: [{}] finished.{} Time: {}ms", processtype, calendarId,
				adapter,
				res, System
						.currentTimeMillis() - startMillis);
	}

	public static void logFailure(PROCESSTYPE processtype, BasicInputAdapter adapter, Exception e, Success success, long calendarId) {
		String res = success == null ? "" : " Preresult: [" + success.describe() + "]";
		log.error("Failed [{}] on calendar: [{}] width adapter: [{}] failed.{} Time: {}ms", processtype, calendarId,
				adapter,
				res, System
						.currentTimeMillis() - startMillis);
		// The exception goes to the logger as its own entry so the full stack trace is kept.
		log.error("Cause:", e);
	}

}
