/*
 * Records an ordered list of fragment class names, each paired with an argument Bundle, plus a
 * flag for showing the support dialog, so a stack of screens can travel inside an Intent and be
 * rebuilt. A stack is built with the constructor and chained addFragment calls, attached with
 * putInto, read back with fromIntent and replayed by startStack. classNames and arguments are
 * parallel lists: addFragment appends to both, and the Parcel write and read sides use the same
 * field order.
 */
package tk.beldavio.ical.tools.backstack;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.dashboard.BaseCalendarFragment;
import tk.beldavio.ical.dashboard.DashboardFragment;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.SupportEmailDialogListener;

public class BackStack implements Parcelable {

	private static final String EXTRA_STACK_REBUILDER = "ExtraStackRebuilder";
	/**
	 * Index i here names the fragment whose arguments sit at index i of arguments.
	 */
	private List<String> classNames = new ArrayList<String>();
	private List<Bundle> arguments = new ArrayList<Bundle>();
	private boolean showSupport = false;

	public static BackStack fromIntent(Intent buildIntent) {
		if (buildIntent.hasExtra(EXTRA_STACK_REBUILDER)) {
			return buildIntent.getParcelableExtra(EXTRA_STACK_REBUILDER);
		}
		return null;
	}

	public static boolean hasBackStack(final Intent buildIntent) {
		return buildIntent.hasExtra(EXTRA_STACK_REBUILDER);
	}

	public BackStack() {
		// Every stack built this way starts with the dashboard, so it becomes the root fragment in
		// startStack.
		addFragment(DashboardFragment.class);
	}

	public BackStack addFragment(Class<? extends Fragment> clz) {
		return addFragment(clz, null);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		// The order must match the Parcel constructor: string list, bundle list, then the flag as
		// an int.
		parcel.writeStringList(classNames);
		parcel.writeTypedList(arguments);
		parcel.writeInt(showSupport ? 1 : 0);
	}

	public BackStack addFragment(Class<? extends Fragment> clz, Bundle args) {
		classNames.add(clz.getName());
		// A null argument is stored as an empty Bundle, so getLastArguments and startStack always
		// have a bundle to write into.
		arguments.add(args == null ? new Bundle() : args);
		return this;
	}

	public BackStack setShowSupport(boolean showSupport) {
		this.showSupport = showSupport;
		return this;
	}

	public Bundle getLastArguments() {
		return arguments.get(arguments.size() - 1);
	}

	public void putInto(Intent buildIntent) {
		buildIntent.putExtra(EXTRA_STACK_REBUILDER, this);
	}

	public void startStack(StartActivity activity) {
		try {
			AndroidCalendar androidCalendar = activity.getBaseCalendar();
			for (int i = 0; i < classNames.size(); i++) {
				String name = classNames.get(i);
				Bundle bundle = arguments.get(i);
				if (bundle == null) {
					bundle = new Bundle();
				}
				// Only the first fragment skips the back stack, so Back walks from the last
				// fragment down to the first.
				boolean addToBackStack = i > 0;

				if (androidCalendar != null) {
					BaseCalendarFragment.putBaseCalendar(bundle, androidCalendar);
				}

				activity.startFragment((Class<? extends Fragment>) Class.forName(name), bundle, 0, addToBackStack);

			}
			if (showSupport) {
				DialogFactory.showSupportDialog(activity, new SupportEmailDialogListener(activity, "Support"), null);
			}
		} catch (Exception e) {

		}
	}

	public BackStack(Parcel parcel) {
		parcel.readStringList(classNames);
		parcel.readTypedList(arguments, Bundle.CREATOR);
		showSupport = parcel.readInt() != 0;
	}

	public static final Parcelable.Creator CREATOR = new BackStackCreator();

}
