/*
 * Orders calendars with local accounts first, then by lower-cased account type, account name and
 * display name. Any type found in the adapter's localAccountNames counts as "local", so local
 * calendars of different types tie on type and are ordered by account name next.
 */
package tk.beldavio.ical.adapters;

import java.util.Comparator;

import tk.beldavio.ical.model.models.AndroidCalendar;

class CalendarComparator implements Comparator<AndroidCalendar> {
	final CalendarListAdapter adapter;

	CalendarComparator(final CalendarListAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public int compare(final AndroidCalendar lhs, final AndroidCalendar rhs) {
		boolean lhsIsLocal = false;
		boolean rhsIsLocal = false;

		// The lookup runs on the lower-cased type, so only lower-case entries in localAccountNames
		// can match.
		String lhsName = lhs.getAccountType().toLowerCase();
		String rhsName = rhs.getAccountType().toLowerCase();

		if (this.adapter.localAccountNames.contains(lhsName)) {
			lhsName = "local";
			lhsIsLocal = true;
		}
		if (this.adapter.localAccountNames.contains(rhsName)) {
			rhsName = "local";
			rhsIsLocal = true;
		}

		if (lhsIsLocal && !rhsIsLocal) {
			return -1;
		} else if (!lhsIsLocal && rhsIsLocal) {
			return 1;
		}
		final int accountTypeCompare = lhsName.compareTo(rhsName);

		if (accountTypeCompare != 0) {
			return accountTypeCompare;
		}
		final int accountNameCompare = lhs.getAccountName().toLowerCase().compareTo(rhs.getAccountName().toLowerCase());

		if (accountNameCompare != 0) {
			return accountNameCompare;
		}
		return lhs.getDisplayName().toLowerCase().compareTo(rhs.getDisplayName().toLowerCase());
	}
}
