package tk.beldavio.ical.processor;

import tk.beldavio.ical.inputAdapters.BasicInputAdapter;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tools.Success;

public class ProcessLogger {

	private static final e.a.b_2 log = e.a.c_2.a("tk.beldavio.ical.processor.ProcessLogger");

	/**
	 * There is one start time shared by all processes, so a second logStart resets the duration
	 * reported for any run still in progress.
	 */
	private static long startMillis = 0L;

	public static enum PROCESSTYPE {
		IMPORT, EXPORT, DELETE, IMPORT_SCHEDULE, EXPORT_SCHEDULE, PURGE, ARCHIVE_DELETE;
	}

	public static void logStart(PROCESSTYPE processtype, BasicInputAdapter adapter, AndroidCalendar calendar) {
		startMillis = System.currentTimeMillis();
		log.e("Starting [{}] on calendar: [{}/{}/{}/{}] width adapter: [{}]", processtype, calendar.getId(),
				calendar.getDisplayName(),
				calendar.getAccountName(),
				calendar.getAccountType(),
				adapter);
	}

	public static void logFinish(PROCESSTYPE processtype, BasicInputAdapter adapter, long calendarId, Success success) {
		// A null success leaves the result suffix out.
		String res = success == null ? "" : " Result: [" + success.describe() + "]";
		log.e("Finished [{}] on calendar: [{}] width adapter: [{}] finished.{} Time: {}ms", processtype, calendarId,
				adapter,
				res, System
						.currentTimeMillis() - startMillis);
	}

	public static void logFailure(PROCESSTYPE processtype, BasicInputAdapter adapter, Exception e, Success success, long calendarId) {
		String res = success == null ? "" : " Preresult: [" + success.describe() + "]";
		log.b("Failed [{}] on calendar: [{}] width adapter: [{}] failed.{} Time: {}ms", processtype, calendarId,
				adapter,
				res, System
						.currentTimeMillis() - startMillis);
		// Logged separately so the cause appears with its stack trace.
		log.a("Cause:", e);
	}

}
