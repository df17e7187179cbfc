/*
 * Finds where one byte sequence first occurs inside another with a plain scan.
 */
package app.util.bytes;

import com.google.common.base.Preconditions;

public final class ByteArrays {

    public static int indexOf(byte[] array, byte[] target) {
        // Null arguments throw NullPointerException carrying the parameter name.
        Preconditions.checkNotNull(array, "array");
        Preconditions.checkNotNull(target, "target");
        // An empty target matches at 0, even in an empty array.
        if (target.length == 0) {
            return 0;
        }

        outer:
        for (int i = 0; i < array.length - target.length + 1; i++) {
            for (int j = 0; j < target.length; j++) {
                if (array[i + j] != target[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
