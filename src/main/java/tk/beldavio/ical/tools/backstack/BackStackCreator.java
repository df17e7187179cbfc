/*
 * Lets the Parcelable framework rebuild BackStack objects by handing the Parcel to BackStack's
 * Parcel constructor.
 */
package tk.beldavio.ical.tools.backstack;

import android.os.Parcel;
import android.os.Parcelable;

class BackStackCreator implements Parcelable.Creator<BackStack> {

	@Override
	public BackStack createFromParcel(Parcel parcel) {
		return new BackStack(parcel);
	}

	@Override
	public BackStack[] newArray(int i) {
		return new BackStack[i];
	}

}
