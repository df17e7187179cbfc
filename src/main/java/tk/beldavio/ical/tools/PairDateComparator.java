/*
 * Orders Pairs by the Date in their first slot, newest first. A first value that is not a Date
 * fails with ClassCastException.
 */
package tk.beldavio.ical.tools;

import android.util.Pair;

import java.util.Comparator;
import java.util.Date;

class PairDateComparator implements Comparator<Pair>
{

    final BackupRetentionPolicy owner;

    PairDateComparator(BackupRetentionPolicy owner)
    {
        this.owner = owner;
    }

    // Newest date first.
    @Override
    public int compare(Pair lhs, Pair rhs)
    {
        return ((Date) rhs.first).compareTo((Date) lhs.first);
    }
}
