/*
 * Dialog click handler that opens a donation link for a positive choice, finishes the activity
 * when owner.unused is set, and then forwards the click to the owner's listener.
 */
package tk.beldavio.ical;

import android.content.DialogInterface;

import java.util.Locale;

import app.util.IntentUtils;
import tk.beldavio.icalimportexport.R;

class PaypalDonationListener implements DialogInterface.OnClickListener {
	final ToolbarActivity.DonateClickListener owner;

	PaypalDonationListener(ToolbarActivity.DonateClickListener owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which > 0) {
			// opens the donation link, the amount is 3.5 per selected step
			String link = owner.activity.getApplicationContext().getString(R.string.paypal_link, Locale.getDefault().getCountry(), which,
					String.format("%.02f", 3.5d * ((double) which)).replace(',', '.'));
			IntentUtils.openUrl(owner.activity, link);
		}
		if (owner.unused) {
			owner.activity.finish();
		}
		if (owner.listener != null) {
			owner.listener.onClick(dialog, which);
		}
	}
}
