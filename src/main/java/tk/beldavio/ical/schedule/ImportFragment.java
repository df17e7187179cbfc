package tk.beldavio.ical.schedule;

import android.os.Bundle;

import tk.beldavio.ical.dashboard.InputFragment;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.settings.SettingsFragment;
import tk.beldavio.icalimportexport.R;

/**
 * List of the planned imports. Create starts at the source screen in schedule mode, which leads on
 * to FinishImportFragment.
 */
public class ImportFragment extends ScheduleOverviewFragment {

  public ImportFragment() {
    super(Schedule.TYPE.IMPORT);
  }

  @Override
  protected String getTitle() {
    return getString(R.string.fragment_schedule_import_title);
  }

  @Override
  protected void buildResultIntent() {
    startFragmentForResult(InputFragment.class, InputFragment.createArguments(true, getTopCalendar(), true, null), 0, true);
  }

  @Override
  protected void deliverResult() {
    startFragmentForResult(SettingsFragment.class, new Bundle(), 0, true);
  }
}
