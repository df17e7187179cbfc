/*
 * Hosts the four-step migration workflow and holds its shared state. That state is the migration
 * JSON, kept in memory and in a data file, plus a lock file marking prepared calendars. Steps read
 * and write this state through the public methods. Navigation rules keep the user on the import
 * step once the lock exists, block the import step without data, and block leaving the
 * prerequisites step on a version mismatch. onCreate must run first because it sets both files and
 * loads saved data. Finishing deletes both files.
 */
package tk.beldavio.ical.migration;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tk.beldavio.ical.fragments.workflow.WorkflowFragment;
import tk.beldavio.ical.fragments.workflow.WorkflowStep;
import tk.beldavio.ical.fragments.workflow.WorkflowStepFragment;
import tk.beldavio.ical.tasks.StartupTask;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.icalimportexport.R;

public class MigrationContainerFragment extends WorkflowFragment {
	private static final Logger LOG = LoggerFactory.getLogger("tk.beldavio.ical.fragment.migration.MigrationContainer");
	private List<WorkflowStep> steps = new ArrayList<>();
	private File dataFile;
	private File preparedLock;
	private JSONObject migrationData;

	/**
	 * Steps are added in this order in the constructor, so the step list runs info, prerequisites,
	 * get data, import.
	 */
	private WorkflowStep infoStep = new WorkflowStep(1, MigrationInfoFragment.class, true);
	private WorkflowStep prerequisitesStep = new WorkflowStep(2, PrerequisitesFragment.class, true);
	private WorkflowStep getDataStep = new WorkflowStep(3, GetDataFragment.class, true);
	private WorkflowStep importDataStep = new WorkflowStep(4, ImportDataFragment.class, true);

	public MigrationContainerFragment() {
		steps.add(infoStep);
		steps.add(prerequisitesStep);
		steps.add(getDataStep);
		steps.add(importDataStep);
	}

	/**
	 * Returns null when the data file is missing, unreadable or not valid JSON.
	 */
	private JSONObject readMigrationData() {
		if (dataFile.exists()) {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(dataFile));
				return parseJson(reader);
			}
			catch (Exception e) {
				// nothing to do
			}
			finally {
				IoUtils.close(reader);
			}
		}
		return null;
	}

	public static boolean hasBackup(Context context) {
		return getBackupFile(context).exists();
	}

	/**
	 * Creates an empty lock file; if creation fails it is logged and isPrepared stays false.
	 */
	public void markPrepared() {
		if (!preparedLock.exists()) {
			try {
				preparedLock.createNewFile();
			}
			catch (IOException e) {
				LOG.error("Failed to create prepared file…", e);
			}
		}
	}


	public JSONObject getMigrationData() {
		return migrationData;
	}

	public boolean isPrepared() {
		return preparedLock.exists();
	}

	@Override
	public void onResume() {
		super.onResume();
		// With the free app uninstalled and no saved data, there is nothing to migrate, so the
		// workflow ends.
		if (!StartupTask.isFreeInstalled(getContext()) && !dataFile.exists()) {
			finishWithResult(false);
		}
	}

	@Override
	public void switchFragment(WorkflowStepFragment oldFragment, Class<? extends WorkflowStepFragment> newFragmentClass, Runnable switcher) {
		// Prevent "getData <-> prepareUninstall" switching if prepared-lock is set.
		// Also, with data already present, start at the get-data step.
		if (newFragmentClass != ImportDataFragment.class && preparedLock.exists()) {
			selectStep(importDataStep);
		} else if (null == oldFragment && null != migrationData && newFragmentClass != ImportDataFragment.class && newFragmentClass != GetDataFragment.class) {
			selectStep(getDataStep);
		} else switcher.run();
	}

	@Override
	public void onCreate(
			@Nullable
					Bundle savedInstanceState
	) {
		super.onCreate(savedInstanceState);
		dataFile = getBackupFile(getContext());
		preparedLock = new File(getContext().getFilesDir(), "prepared.lock");
		migrationData = readMigrationData();
	}

	@Override
	public void finishWithResult(boolean result) {
		// Both files are removed before finishing, so a new migration starts with no data and no
		// lock.
		if (dataFile.exists()) {
			dataFile.delete();
		}
		if (preparedLock.exists()) {
			preparedLock.delete();
		}
		super.finishWithResult(result);
	}

	@Override
	protected String getTitle() {
		return getString(R.string.fragment_migration_container_title);
	}

	@Nullable
	@Override
	protected String getSubtitle() {
		return null;
	}

	@Override
	public List<WorkflowStep> deliverResult() {
		return steps;
	}

	@Override
	protected void finishWorkflow() {
		// Reaching the end only shows a dialog; the workflow ends through finishWithResult, e.g.
		// after the import dialog is dismissed.
		DialogFactory.showInfoDialog(R.string.fragment_migration_dont_close, getContext());
	}

	/**
	 * Drops the migration data from memory and disk; MigrationInfoFragment calls it before sending
	 * the user to uninstall.
	 */
	public void updateLayoutForOrientation() {
		migrationData = null;
		if (dataFile.exists()) {
			dataFile.delete();
		}
	}

	@Override
	protected boolean canGoForward(Class<? extends WorkflowStepFragment> oldFragment, Class<? extends WorkflowStepFragment> newFragment) {
		if (newFragment == ImportDataFragment.class && null == migrationData) {
			return false;
		}
		// A prerequisites version that differs from the expected one in either direction blocks
		// moving forward.
		if ((oldFragment == PrerequisitesFragment.class) && (PrerequisitesFragment.getAppVersionCode(getContext()) != PrerequisitesFragment.EXPECTED_API_VERSIONCODE)) {
			return false;
		}
		return super.canGoForward(oldFragment, newFragment);
	}

	@Override
	public void initFragment(WorkflowStepFragment fragment, Bundle arguments, boolean isLateInit) {

	}

	private static File getBackupFile(Context context) {
		return new File(context.getFilesDir(), "data.bak");
	}

	@Override
	protected boolean canGoBack(Class<? extends WorkflowStepFragment> oldFragment, Class<? extends WorkflowStepFragment> newFragment) {
		// Going back is refused for every step pair while the lock file exists.
		return !preparedLock.exists();
	}

	/**
	 * Null is ignored. Memory is updated before the write, so a failed write leaves the data only
	 * in memory until the fragment is recreated.
	 */
	protected void saveMigrationData(JSONObject jsonObject) {
		if (null == jsonObject) {
			return;
		}
		migrationData = jsonObject;
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(dataFile));
			writer.write(jsonObject.toString());
		}
		catch (IOException e) {
			// silently ignore
		}
		finally {
			IoUtils.close(writer);
		}
	}

	/**
	 * Lines are joined without separators. JSON forbids raw line breaks inside strings, so
	 * dropping them does not change the parsed value. Read and parse errors propagate to the
	 * caller.
	 */
	public static JSONObject parseJson(BufferedReader reader) throws IOException, JSONException {
		String line;
		StringBuilder stringBuilder = new StringBuilder();
		while(null != (line = reader.readLine()))  {
			stringBuilder.append(line);
		}
		return new JSONObject(stringBuilder.toString());
	}

}
