/*
 * Base for the migration steps: gives each step typed access to the enclosing
 * MigrationContainerFragment and keeps no saved state.
 */
package tk.beldavio.ical.migration;

import android.os.Bundle;
import android.support.annotation.NonNull;

import tk.beldavio.ical.fragments.workflow.WorkflowStepFragment;

public abstract class MigrationFragment extends WorkflowStepFragment {
	protected MigrationContainerFragment getContainer() {
		return (MigrationContainerFragment) getWorkflow();
	}

	@Override
	public void restoreState(@NonNull Bundle savedInstanceState) {

	}

	@Override
	public void saveState(@NonNull Bundle outState) {

	}
}
