/*
 * Reads a byte as 0 to 255, so -1 becomes 255.
 */
package app.util.bytes;

public final class UnsignedBytes {

    public static int unsigned(byte b) {
        return b & 0xff;
    }
}
