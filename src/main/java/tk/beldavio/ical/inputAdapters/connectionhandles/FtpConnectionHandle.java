/*
 * Transfers a single file over FTP or FTPS using a client from ConnectionFactory. It connects and
 * logs in lazily, on the first operation that needs the server. Each operation sets the data
 * timeout to the read or write timeout before using the connection. After a stream from openInput
 * or openOutput has been fully used and closed, completePending finishes the transfer on the
 * server. delete2 and exists2 close the handle when done.
 */
package tk.beldavio.ical.inputAdapters.connectionhandles;

import android.content.Context;
import android.text.TextUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTPClient;

import tk.beldavio.ical.exceptions.FtpException;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.tools.dialog.FileItem;
import tk.beldavio.ical.tools.dialog.FtpFileWrapper;

public class FtpConnectionHandle extends ConnectionHandle {

    private static final Logger log4 = LoggerFactory.getLogger(FtpConnectionHandle.class.getName());
    private FTPClient client;
    private String user;
    private String password;
    private int readTimeout;
    private int writeTimeout;

    /**
     * With no Context, the timeouts match ConnectionFactory's defaults. The connect timeout is
     * already set on the client by the factory.
     */
    public FtpConnectionHandle(Context context, final Resource resource, String user, String password) {
        super(resource);
        client = ConnectionFactory.createFtpClient(context, resource);

        if (context != null) {
            readTimeout = PreferenceStore.getInstance(context).getReadTimeout();
            writeTimeout = PreferenceStore.getInstance(context).getWriteTimeout();
        } else {
            readTimeout = 90000;
            writeTimeout = 45000;
        }
        this.user = user;
        this.password = password;
    }

    private void connect() throws IOException {
        // A connected client is reused, so login runs once per connection.
        if (client.isConnected()) {
            return;
        }
        ConnectionFactory.login(client, getResource(), user, password);
    }

    @Override
    protected InputStream createInputStream(Context context) throws IOException {
        connect();
        client.setDataTimeout(readTimeout);
        final InputStream s = client.retrieveFileStream(getResource().getPath());
        // A null stream becomes FtpException carrying the reply string, as with every failing call in
        // this class.
        if (s == null) {
            throw new FtpException(client.getReplyString());
        }
        return s;
    }

    @Override
    protected OutputStream createOutputStream(Context context) throws IOException {
        connect();
        client.setDataTimeout(writeTimeout);
        String path = getResource().getDirectoryPath();
        // The directory is changed only when the server's current one differs, which saves a round
        // trip on repeated writes. storeFileStream then uses the bare file name relative to that
        // directory.
        if (!TextUtils.equals(client.printWorkingDirectory(), path)) {
            if (!client.changeWorkingDirectory(path)) {
                throw new FtpException(client.getReplyString());
            }
        }
        final OutputStream out = client.storeFileStream(getResource().getFileName());
        if (out == null) {
            throw new FtpException(client.getReplyString());
        }
        return out;
    }

    /**
     * An IOException from client.disconnect() is ignored so the streams still get closed.
     */
    @Override
    public void close() {
        try {
            client.disconnect();
        } catch (IOException ignore) {
        }
        super.close();
    }

    @Override
    public boolean delete2(Context context) throws IOException {
        try {
            connect();
            client.setDataTimeout(readTimeout);
            return client.deleteFile(getResource().getPath());
        } finally {
            // Closing here disconnects even when the call fails, so these checks leave no open
            // session behind.
            close();
        }
    }

    @Override
    public boolean exists2(Context context) throws IOException {
        try {
            connect();
            client.setDataTimeout(readTimeout);
            return client.listFiles(getResource().getPath()).length > 0;
        } finally {
            close();
        }
    }

    @Override
    public FileItem createDialog(Context context) {
        try {
            // Any failure while building the wrapper yields null instead of an exception.
            return new FtpFileWrapper(null, client, getResource(), user, password);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A false result from completePendingCommand() becomes FtpException with the reply string.
     */
    @Override
    public void completePending() throws IOException {
        log4.debug("Completing pending command started…");
        if (!client.completePendingCommand()) {
            throw new FtpException(client.getReplyString());
        }
        log4.debug("Completing pending command finished…");

    }

    @Override
    public boolean isWritable(Context context) {
        return true;
    }

}
