/*
 * Reads the premium state once in onCreate. That state sets the status text and hides the buy
 * button when the installation is unlocked. A tap on the button opens the payment URL taken from
 * resources.
 */
package tk.beldavio.ical;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.util.IntentUtils;
import tk.beldavio.ical.licensing.LicenseController;
import tk.beldavio.icalimportexport.R;

/**
 * The unlock screen of GENERIC builds: shows whether this installation is unlocked and leads to
 * the payment page.
 */
public class LicenseActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);
        setTitle(R.string.activity_license_title);
        boolean premium = LicenseController.getInstance(this).isPremium();
        ((TextView) findViewById(R.id.activity_license_state)).setText(premium
            ? R.string.activity_license_state_premium : R.string.activity_license_state_free);
        View buy = findViewById(R.id.activity_license_buy);
        // The click listener below is attached either way; while the button is GONE it cannot be
        // tapped.
        buy.setVisibility(premium ? View.GONE : View.VISIBLE);
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtils.openUrl(LicenseActivity.this, getString(R.string.license_payment_url));
            }
        });
    }
}
