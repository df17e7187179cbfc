/*
 * Rewrites line endings on the way out so that each bare LF becomes CRLF, while an LF already
 * preceded by CR passes through unchanged. Both array writes funnel through the single-byte write.
 */
package org.apache.commons.net.a;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class e_2 extends FilterOutputStream {

    /**
     * True only when the last byte written was CR, so the next LF needs no CR added.
     */
    private boolean a = false;

    public e_2(OutputStream output) {
        super(output);
        a = false;
    }


    @Override
    public synchronized void write(int ch) throws IOException {
        switch (ch) {
            // Example: bytes a, LF go out as a, CR, LF; bytes CR, LF go out unchanged.
            case '\n':
                if (!a) {
                    out.write('\r');
                }
                a = false;
                out.write('\n');
                break;
            case '\r':
                a = true;
                out.write('\r');
                break;
            default:
                a = false;
                out.write(ch);
                break;
        }
    }


    @Override
    public synchronized void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }


    @Override
    public synchronized void write(byte[] b, int offset, int length) throws IOException {
      while (length-- > 0) {
        write(b[offset++]);
      }
    }

}
