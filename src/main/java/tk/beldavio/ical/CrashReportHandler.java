/*
 * Records each uncaught exception through the application, then passes it to the handler that was
 * installed before, if there was one, so that handler's crash handling still runs.
 */
package tk.beldavio.ical;

class CrashReportHandler implements Thread.UncaughtExceptionHandler {
	final ICalApplication application;
	final Thread.UncaughtExceptionHandler handler;

	CrashReportHandler(final ICalApplication application,
					   final Thread.UncaughtExceptionHandler originalCrashReportHandler) {

		this.application = application;
		this.handler = originalCrashReportHandler;
	}

	@Override
	public void uncaughtException(final Thread thread, final Throwable ex) {
		application.saveCrash(ex);
		if (this.handler != null) {
			this.handler.uncaughtException(thread, ex);
		}
	}
}
