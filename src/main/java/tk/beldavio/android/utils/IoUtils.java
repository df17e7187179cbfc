package tk.beldavio.android.utils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers: quiet closing, copying and deleting files.
 */
public final class IoUtils {

    private IoUtils() {
    }

    /**
     * Closes the given object and ignores any error; null is allowed.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // ignored
            }
        }
    }

    public static void closeQuietly(Closeable closeable) {
        close(closeable);
    }

    /**
     * Copies all bytes from in to out with a buffer of the given size. With closeStreams both
     * streams are closed afterwards, also when the copy fails.
     */
    public static void copy(InputStream in, OutputStream out, int bufferSize, boolean closeStreams)
        throws IOException {
        try {
            byte[] buffer = new byte[bufferSize];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } finally {
            if (closeStreams) {
                close(in);
                close(out);
            }
        }
    }

    public static boolean deleteFile(File file) {
        return file != null && file.delete();
    }

    /**
     * Deletes a file, or a directory with everything below it.
     */
    public static boolean deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }
}
