package tk.beldavio.ical.tasks;

import android.support.v4.app.Fragment;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.models.AndroidCalendar;

/**
 * The Class CalendarWriteAction.
 */
public abstract class CalendarWriteAction {

	/**
	 * The fragment.
	 */
	Fragment fragment;
	LoadingPanelView callbacks;

	/**
	 * The input.
	 */
	CredentialInputAdapter input;

	/**
	 * The cal.
	 */
	AndroidCalendar cal;

	/**
	 * The fields are package-visible so ExistsCheckAction can pass them on to the permission
	 * check.
	 */
	public CalendarWriteAction(CredentialInputAdapter input, AndroidCalendar cal, Fragment fragment, LoadingPanelView callbacks) {
		this.fragment = fragment;
		this.callbacks = callbacks;
		this.input =		input;
		this.cal =			cal;
	}

	/**
	 * checks whether the input file exists or not. The file will be only
	 * written if the file doesnt exists or if the existing file will be
	 * overwritten
	 */
	public void startCheck() {
		// Each call starts a new task chain. onWriteAllowed follows only if both the existence and
		// the write checks succeed.
		final ExistsCheckAction action = new ExistsCheckAction(this, input, cal, fragment, callbacks);
		action.execute();
	}

	/**
	 * Called only after the write permission check succeeded.
	 */
	public abstract void onWriteAllowed();
}
