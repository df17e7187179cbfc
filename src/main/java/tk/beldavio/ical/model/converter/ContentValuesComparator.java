package tk.beldavio.ical.model.converter;

import android.content.ContentValues;
import android.util.Pair;

import java.util.List;

public abstract class ContentValuesComparator {
    public static long NO_VALUE = -1;

    public static long currentValue;

    /**
     * A key absent from both sides counts as equal, and a key present on only one side never does.
     * Two null values under the same key are also equal.
     */
    public boolean valuesEqual(ContentValues lhs, ContentValues rhs, String key) {
        boolean lhsContainsKey = lhs.containsKey(key);
        boolean rhsContainsKey = rhs.containsKey(key);

        if (!lhsContainsKey && !rhsContainsKey) {
            return true;
        }

        if (lhsContainsKey && rhsContainsKey) {
            Object lhsObj = lhs.get(key);

            Object rhsObj = rhs.get(key);

            // Integers are widened to Long so Integer 5 and Long 5 compare equal, since
            // Long.equals is false for any non-Long argument.
            if (lhsObj instanceof Integer) {
                lhsObj = ((Integer) lhsObj).longValue();
            }

            if (rhsObj instanceof Integer) {
                rhsObj = ((Integer) rhsObj).longValue();
            }

            if (lhsObj == null && rhsObj == null) return true;

            if (lhsObj != null && rhsObj != null) {
                return lhsObj.equals(rhsObj);
            }
        }

        return false;
    }

    /**
     * Finds the stored row matching the given values: NO_VALUE with that row when nothing changes,
     * the row's id with the values to write, or currentValue with the values to insert.
     */
    public abstract Pair<Long, ContentValues> resolveMatch(List<ContentValues> existing, ContentValues values);
}
