/*
 * Routes every finish of the activity, including the back button, through an optional rating
 * dialog when the subclass asks for confirmation. All three dialog listeners end in the base
 * finish, so they never re-enter the overridden finish. The rate and don't-ask buttons turn off
 * the rating preference read in onCreate, so later exits skip the dialog.
 */
package tk.beldavio.ical;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import tk.beldavio.ical.licensing.AppType;
import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.tools.DialogFactory;

public abstract class ConfirmFinishActivity extends CalendarSelectionActivity {

	private class ExitClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			finishActivity();
		}
	}

	private class RateClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			settings.setRating(false);

			// If no app can open the store link, the exception is swallowed and the activity still
			// closes.
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=" + getPackageName())));
			} catch (final Exception e) {
				// ignored
			}
			finishActivity();
		}
	}

	private class NoAskClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			settings.setRating(false);
			finishActivity();
		}
	}

	private Preferences settings;

	private void confirmFinish() {
		// The dialog appears only for non-GENERIC app types while rating is still enabled.
		if ((AppType.getType(this) != AppType.TYPE.GENERIC) && (settings.isRating())) {
			DialogFactory.showRateDialog(this, new RateClickListener(),
					new ExitClickListener(), new NoAskClickListener());
		} else {
			finishActivity();
		}
	}

	/**
	 * Calls the base finish to bypass the override; calling finish here would loop back into
	 * confirmFinish.
	 */
	private void finishActivity() {
		super.finish();
	}

	@Override
	public void finish() {
		if (shouldConfirmExit()) {
			confirmFinish();
		} else {
			super.finish();
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.settings = PreferenceStore.getInstance(getApplicationContext());
	}

	public void finishDirectly() {
		super.finish();
	}

	public abstract boolean shouldConfirmExit();
}
