package tk.beldavio.ical.schedule;

import android.os.Bundle;

import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.settings.SettingsFragment;
import tk.beldavio.icalimportexport.R;

/**
 * List of the planned exports. Create starts at the export target screen in schedule mode, which
 * leads on to ScheduleExportFragment.
 */
public class ExportFragment extends ScheduleOverviewFragment {

  public ExportFragment() {
    super(Schedule.TYPE.EXPORT);
  }

  @Override
  protected String getTitle() {
    return getString(R.string.fragment_schedule_export_title);
  }

  @Override
  protected void buildResultIntent() {
    startFragmentForResult(tk.beldavio.ical.dashboard.ExportFragment.class,
        tk.beldavio.ical.dashboard.ExportFragment.createArguments(true, getTopCalendar(), true, null, null), 0, true);
  }

  @Override
  protected void deliverResult() {
    startFragmentForResult(SettingsFragment.class, new Bundle(), 0, true);
  }
}
