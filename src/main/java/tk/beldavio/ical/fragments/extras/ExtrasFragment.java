/*
 * Shows a screen with two buttons that open the purge and archive screens, and lets them work only
 * when the license check reports a premium or trial license. Both buttons start disabled in
 * onViewCreated. When onLicenseChecked is called, it sets their enabled state and either tints or
 * clears the icon above each button's text.
 */
package tk.beldavio.ical.fragments.extras;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import android.support.v4.content.ContextCompat;
import tk.beldavio.ical.dashboard.BaseCalendarFragment;
import tk.beldavio.ical.archive.ArchiveFragment;
import tk.beldavio.ical.licensing.LicenseController;
import tk.beldavio.ical.tools.ClickDebouncer;
import tk.beldavio.icalimportexport.R;

public class ExtrasFragment extends BaseCalendarFragment implements View.OnClickListener {

    private Button purgeButton;
    private Button archiveButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_extras, container, false);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.fragment_extras_title);
    }

    @Override
    public void onClick(View v) {
        ClickDebouncer.disableTemporarily(v);

        // Buttons are matched by reference against the fields set in onViewCreated, and any other
        // view is ignored. Each target screen starts with an empty argument bundle and request
        // code 0.
        if (v == purgeButton) {
            startFragmentForResult(PurgeFragment.class, new Bundle(), 0, true);
        } else if (v == archiveButton) {
            startFragmentForResult(ArchiveFragment.class, new Bundle(), 0, true);
        }
    }

    @Override
    protected boolean hasLoadingPanel() {
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        purgeButton = (Button) view.findViewById(R.id.fragment_extras_purge);
        archiveButton = (Button) view.findViewById(R.id.fragment_extras_archive);

        purgeButton.setOnClickListener(this);
        archiveButton.setOnClickListener(this);

        // Both buttons stay disabled until onLicenseChecked decides their state from the license.
        purgeButton.setEnabled(false);
        archiveButton.setEnabled(false);

        super.onViewCreated(view, savedInstanceState);
    }


    @Override
    protected void onLicenseChecked(LicenseController.LICENSE license) {
        // Only PREMIUM and FREE_TRIAL unlock the buttons. Any other value, including null, leaves
        // them disabled.
        boolean enabled = (license == LicenseController.LICENSE.PREMIUM) || (license == LicenseController.LICENSE.FREE_TRIAL);

        purgeButton.setEnabled(enabled);
        archiveButton.setEnabled(enabled);

        if (!enabled) {
            int color = ContextCompat.getColor(getContext(), R.color.grayed_out);

            // Index 1 of getCompoundDrawables is the drawable above the text. SRC_IN repaints its
            // opaque pixels with the grayed-out color and keeps its shape.
            purgeButton.getCompoundDrawables()[1].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            archiveButton.getCompoundDrawables()[1].setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } else {
            // Clearing the filter restores the icons' own colors when the license is valid again.
            purgeButton.getCompoundDrawables()[1].clearColorFilter();
            archiveButton.getCompoundDrawables()[1].clearColorFilter();
        }
    }

    @Override
    protected String getSubtitle() {
        return null;
    }
}
