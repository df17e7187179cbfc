/*
 * Wraps a socket's output stream so that close shuts the stream and then the socket.
 */
package org.apache.commons.net.a;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class d_2 extends FilterOutputStream {
    private final Socket a;

    public d_2(Socket outputSocket, OutputStream outputStream) {
        super(outputStream);
        a = outputSocket;
    }

    @Override
    public void close() throws IOException {
        super.close();
        a.close();
    }

    /**
     * Sends the whole range in one call rather than using FilterOutputStream's default of writing
     * one byte at a time.
     */
    @Override
    public void write(byte[] buffer, int off, int len) throws IOException {
        out.write(buffer, off, len);
    }
}
