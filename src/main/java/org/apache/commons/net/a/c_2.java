/*
 * Wraps a socket's input stream so that closing it closes the stream first and then the socket,
 * releasing both together.
 */
package org.apache.commons.net.a;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public class c_2 extends FilterInputStream {
    private final Socket a;

    public c_2(Socket inputSocket, InputStream inputStream) {
        super(inputStream);
        a = inputSocket;
    }

    @Override
    public void close() throws IOException {
        super.close();
        a.close();
    }
}
