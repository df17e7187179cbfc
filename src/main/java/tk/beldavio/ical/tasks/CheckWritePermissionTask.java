/*
 * Checks in the background that the input's connection handle for the given calendar is writable;
 * nothing is returned on success. A FILE input the handle reports as not writable, or a
 * permission-denied FileNotFoundException on a FILE input, becomes NoFsWritePermission; every
 * other refusal or failure becomes NoFileWritePermission.
 */
package tk.beldavio.ical.tasks;

import android.support.v4.app.Fragment;

import java.io.FileNotFoundException;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.exceptions.NoFileWritePermission;
import tk.beldavio.ical.exceptions.NoFsWritePermission;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.icalimportexport.R;

/**
 * The Class CheckWritePermissionTask.
 */
public abstract class CheckWritePermissionTask extends BaseProgressTask<Void, Void> {

	/**
	 * The input.
	 */
	private CredentialInputAdapter input;

	/**
	 * The cal.
	 */
	private AndroidCalendar cal;

	/**
	 * Instantiates a new check write permission task.
	 *
	 * @param input   the input
	 * @param cal     the cal
	 * @param fragment the fragment
	 */
	public CheckWritePermissionTask(CredentialInputAdapter input, AndroidCalendar cal, Fragment fragment, LoadingPanelView callbacks) {
		super(fragment, callbacks);
		this.input = input;
		this.cal =      cal;
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();
		this.setLoadingTextRes(R.string.task_check_write_progress);
	}

	@Override
	protected Void doInBackground(Void ignore) throws NoFileWritePermission, NoFsWritePermission {
		try {
			if ( ! input.getConnectionHandle(getContext(), cal).isWritable(getContext()) ) {
				if(input.getType() == CredentialInputAdapter.TYPE.FILE) {
					throw new NoFsWritePermission();
				}
				throw new NoFileWritePermission();
			}
		}
		catch (NoFsWritePermission e) {
			// Rethrown as-is; the NoFileWritePermission thrown above falls to the general handler
			// below and is replaced by a new one.
			throw e;
		}
		catch (Exception e) {
			// Only a FileNotFoundException on a FILE input whose message contains "permission
			// denied" (any case) keeps its cause as NoFsWritePermission.
			if((input.getType() == CredentialInputAdapter.TYPE.FILE && e instanceof FileNotFoundException)
					&& e.getMessage() != null && e.getMessage().toLowerCase().contains("permission denied")) {
				throw new NoFsWritePermission(e);
			}
			throw new NoFileWritePermission();
		}
		return null;
	}
}
