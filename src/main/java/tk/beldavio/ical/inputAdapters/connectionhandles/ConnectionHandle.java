/*
 * Base class for handles that read or write one Resource through some transport. Subclasses supply
 * createInputStream and the operations for existence, deletion, writability and dialogs. This
 * class opens and remembers the streams so that close() can release them. Output is wrapped in
 * gzip compression when gzipped is set, and input is decompressed only through openInputStream2.
 * The default output path uses the resource's URL connection when a URL is present, and the
 * Android content resolver for its Uri otherwise.
 */
package tk.beldavio.ical.inputAdapters.connectionhandles;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.tools.dialog.FileItem;

public abstract class ConnectionHandle<E extends FileItem<E>> implements Closeable {
    private static final Logger log = LoggerFactory.getLogger("tk.beldavio.ical.inputAdapters.connectionhandles.BasicConnectionHandle");
    private Resource resource;
    private InputStream input;
    private OutputStream output;
    /**
     * This only affects streams opened after it is set. Streams already returned are not wrapped
     * again.
     */
    private boolean gzipped = false;


    public ConnectionHandle(Resource address) {
        log.debug("Creating connection handle [{}] to: {}", getClass().getSimpleName(), address);
        this.resource = address;
    }

    @SuppressLint("NewApi")
    public static IOException toIOException(Throwable e) {
        // The constructor that takes a cause exists from API level 9. Older systems keep only the
        // message, with a null message turned into an empty string.
        if (Build.VERSION.SDK_INT >= 9) {
            return new IOException(e);
        } else {
            return new IOException(e.getMessage() == null ? "" : e.getMessage());
        }
    }

    protected OutputStream createOutputStream(Context context) throws IOException {
        if (resource.getUrl() != null) {
            return resource.getUrl().openConnection().getOutputStream();
        } else {
            return context.getContentResolver().openOutputStream(resource.getUri());
        }
    }

    @Override
    public void close() {
        log.debug("Closing connection [{}] to: {}", getClass().getSimpleName(), resource);
        IoUtils.closeQuietly(input);
        IoUtils.closeQuietly(output);
    }

    public void completePending() throws IOException {
    }

    public InputStream openInput(Context context) throws IOException {
        log.debug("Openning connection [{}] to: {}", getClass().getSimpleName(), resource);
        input = createInputStream(context);

        // A subclass that returns null is reported as FileNotFoundException rather than as a null
        // stream.
        if (input == null) {
            throw new FileNotFoundException();
        }

        return input;
    }

    /**
     * Unlike openInput, this wraps the raw stream in gzip decompression when gzipped is set. The
     * wrapper is not stored, so close() closes only the underlying stream.
     */
    public InputStream openInputStream2(Context context) throws IOException {
        final InputStream input = openInput(context);

        if (gzipped) {
            return new GZIPInputStream(input);
        } else {
            return input;
        }
    }


    public final OutputStream openOutput(Context context) throws IOException {
        log.debug("Openning connection [{}] to: {}", getClass().getSimpleName(), resource);
        output = createOutputStream(context);

        // The compressing wrapper is stored in output, so close() writes the gzip trailer when it
        // closes the stream.
        if (gzipped) {
            output = new GZIPOutputStream(output);
        }

        return output;
    }

    protected String encodeUrl() throws URISyntaxException {
        final URL url = resource.getUrl();
        if (url == null) {
            return resource.getUri().toString();
        } else {
            try {
                // The multi-argument URI constructor quotes characters that are illegal in each
                // component, and toASCIIString escapes non-ASCII characters. For example, the path
                // "/my cal.ics" becomes "/my%20cal.ics".
                return new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef()).toASCIIString();
            } catch (URISyntaxException e) {
                log.error("Url conversion failed on :" + url, e);
                throw e;
            }
        }
    }


    protected abstract InputStream createInputStream(Context context) throws IOException;


    public Resource getResource() {
        return resource;
    }


    public abstract FileItem<E> createDialog(Context context);

    public abstract boolean isWritable(Context context) throws IOException, URISyntaxException;

    public abstract boolean delete2(Context context) throws IOException, URISyntaxException;


    public abstract boolean exists2(Context context) throws IOException;

    public void setGzipped(boolean gzipped) {
        this.gzipped = gzipped;
    }

    public void setResource(Resource resource) {
        this.resource = resource;
    }

}
