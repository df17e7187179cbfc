package tk.beldavio.ical.schedule;

import android.os.Bundle;

import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.settings.SettingsFragment;
import tk.beldavio.icalimportexport.R;

/**
 * List of the planned transfers. Create starts at the transfer screen in schedule mode, which
 * leads on to FinishTransferFragment.
 */
public class TransferFragment extends ScheduleOverviewFragment {

  public TransferFragment() {
    super(Schedule.TYPE.TRANSFER);
  }

  @Override
  protected String getTitle() {
    return getString(R.string.fragment_schedule_transfer_title);
  }

  @Override
  protected void buildResultIntent() {
    startFragmentForResult(tk.beldavio.ical.fragments.extras.TransferFragment.class,
        tk.beldavio.ical.fragments.extras.TransferFragment.createArguments(true, true), 0, true);
  }

  @Override
  protected void deliverResult() {
    startFragmentForResult(SettingsFragment.class, new Bundle(), 0, true);
  }
}
