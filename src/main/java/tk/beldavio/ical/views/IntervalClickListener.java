package tk.beldavio.ical.views;

import android.content.DialogInterface;

/**
 * Forwards the click to the provided OnClickListener,
 * passing no dialog and no button.
 *
 * @see IntervalWidget
 */
class IntervalClickListener implements DialogInterface.OnClickListener {
	// The interval widget instance...
	final IntervalWidget widget;
	// ...and the OnClickListener that should be called.
	final DialogInterface.OnClickListener listener;

	/**
	 * This constructor creates the listener instance
	 * associated with a certain {@link IntervalWidget} and
	 * {@link android.content.DialogInterface.OnClickListener}
	 *
	 * @param widget The {@link IntervalWidget} instance that belongs to this listener.
	 * @param listener The {@link android.content.DialogInterface.OnClickListener} that
	 *                 will be called.
	 */
	IntervalClickListener(IntervalWidget widget,
	                      DialogInterface.OnClickListener listener) {
		this.widget = widget;
		// The listener must not be null, or onClick throws a NullPointerException.
		this.listener = listener;
	}

	/**
	 * Call the provided listener.
	 */
	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		// The real dialog and button index are dropped; the wrapped listener always receives null
		// and 0, so it must not depend on either.
		this.listener.onClick(null, 0);
	}
}
