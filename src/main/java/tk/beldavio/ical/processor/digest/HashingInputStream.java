/*
 * Wraps an input stream in an MD5 digest; digestWithProgress drains the stream, reports each
 * chunk's byte count to a ProgressTracker and returns the hash as hex.
 */
package tk.beldavio.ical.processor.digest;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import tk.beldavio.ical.processor.ProgressCallback;
import tk.beldavio.ical.processor.ProgressTracker;

public class HashingInputStream extends DigestInputStream {
    public HashingInputStream(InputStream stream) throws NoSuchAlgorithmException {
        super(stream, MessageDigest.getInstance("MD5"));
    }


    public String digestWithProgress(ProgressCallback callback, long progress) throws IOException {
        ProgressTracker progressTracker = new ProgressTracker(callback);
        progressTracker.setTotal(progress);
        byte[] networkData = new byte[1024];
        int len;
        // The loop ends when read returns -1 at end of stream; every byte read passes through the
        // digest.
        while ((len = this.read(networkData)) > 0) {
            progressTracker.addProgress(len);
        }


        // Signum 1 keeps the number non-negative, and toString(16) drops leading zeros, so the hex
        // can be shorter than 32 characters.
        BigInteger bigInteger = new BigInteger(1, getMessageDigest().digest());
        return bigInteger.toString(16);
    }
}
