package tk.beldavio.ical.schedule;

import android.view.View;

import tk.beldavio.ical.model.Preferences;

class DisableClickListener implements View.OnClickListener {
    final SchedulerFragment      fragment;
    final Preferences            settings;

    DisableClickListener(final SchedulerFragment fragment, final Preferences settings) {
        this.fragment = fragment;
        this.settings = settings;
    }

    @Override
    public void onClick(View view) {
        // This only ever turns the setting off. Nothing in this listener turns it back on.
        settings.setEnabled(false);
    }
}
