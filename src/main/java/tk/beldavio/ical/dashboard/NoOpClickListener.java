/*
 * Click listener whose onClick does nothing, so clicks on the view it is set on are ignored.
 */
package tk.beldavio.ical.dashboard;

import android.view.View;

class NoOpClickListener implements View.OnClickListener {
    final BaseCalendarFragment fragment;

    NoOpClickListener(BaseCalendarFragment baseCalendarFragment) {
        fragment = baseCalendarFragment;

    }

    @Override
    public void onClick(View v) {

    }
}
