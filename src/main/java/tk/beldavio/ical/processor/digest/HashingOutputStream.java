/*
 * Writes pass through an MD5 digest to the wrapped stream while a running byte count is kept, so
 * after writing the caller can read both the hash as hex and the total size.
 */
package tk.beldavio.ical.processor.digest;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashingOutputStream extends DigestOutputStream {

    private long bytesWritten = 0;

    public HashingOutputStream(OutputStream stream) throws NoSuchAlgorithmException {
        super(stream, MessageDigest.getInstance("MD5"));

    }

    public String getDigestHex() {
        // MessageDigest.digest() resets the digest, so a second call with no writes in between
        // returns the hash of empty input.
        BigInteger bigInteger = new BigInteger(1, getMessageDigest().digest());
        return bigInteger.toString(16);
    }

    public long getBytesWritten() {
        return bytesWritten;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        super.write(b, off, len);
        // The count grows only after the write returns, so a write that throws is not counted.
        bytesWritten += len;
    }

    @Override
    public void write(int b) throws IOException {
        super.write(b);
        bytesWritten++;
    }

}
