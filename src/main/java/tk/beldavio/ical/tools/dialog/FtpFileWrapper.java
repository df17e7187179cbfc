/*
 * Wraps one entry of an FTP server's directory tree for a file-picker dialog. It opens and logs in
 * a connection through ConnectionFactory only when a listing first needs one, then shares that
 * FTPClient with every child and parent wrapper it creates. listChildren changes into the stored
 * path, lists it, and builds one child wrapper per entry, using the server's working directory as
 * their parent path. When the directory change fails, it falls back to the parent directory.
 * Listing for the dialog and folder creation are handed to background tasks, and disconnect closes
 * the shared client away from the main thread.
 */
package tk.beldavio.ical.tools.dialog;

import android.app.Activity;
import android.os.Looper;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import tk.beldavio.ical.Constants;
import tk.beldavio.ical.exceptions.InvalidUsernamePasswordException;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.inputAdapters.connectionhandles.ConnectionFactory;

public class FtpFileWrapper extends FileItem<FtpFileWrapper> {
    final static Logger LOG = LoggerFactory.getLogger("tk.beldavio.ical.tools.dialog.FtpFileWrapper");
    /**
     * Shared by this wrapper, its children and its parents; null on a root wrapper until
     * listChildren connects.
     */
    org.apache.commons.net.ftp.FTPClient client;
    /**
     * Listing entry this wrapper stands for; null for wrappers built from a path alone, which then
     * count as directories.
     */
    private FTPFile file;
    /**
     * Server path of this entry; child directories end in '/', which getParentPath2 strips before
     * looking for the parent.
     */
    private String path;
    private Resource resource;
    private Activity activity;
    /**
     * Only root and parent wrappers carry credentials; children built from a listing leave them
     * null and reuse the already logged-in client.
     */
    private String username, password;

    public FtpFileWrapper(Activity activity, Resource resource, String username, String password) {
        // Root wrapper with no client yet, so its first listChildren call connects and logs in.
        this(activity, null, resource, username, password);
    }

    public FtpFileWrapper(Activity activity, org.apache.commons.net.ftp.FTPClient client, FTPFile file, String parentPath, Resource resource) {
        this.file = file;
        // listChildren passes a parent path that ends in '/', so plain concatenation gives a full
        // path.
        this.path = parentPath + file.getName();
        this.resource = resource;
        if (file.isDirectory()) {
            path += "/";
        }
        this.client = client;
        this.activity = activity;
    }

    public FtpFileWrapper(Activity activity, org.apache.commons.net.ftp.FTPClient client, Resource path, String username, String password) {
        this.client = client;
        this.resource = path;
        this.path = path.getPath();
        this.username = username;
        this.password = password;
        this.activity = activity;
    }

    /**
     * Used by getParent; file stays null, so the wrapper reports itself as a directory.
     */
    protected FtpFileWrapper(Activity activity, org.apache.commons.net.ftp.FTPClient client, String path, Resource resource) {
        this.path = path;
        this.resource = resource;
        this.client = client;
        this.activity = activity;
    }

    /**
     * Called only from listChildren, and only when no client exists yet.
     */
    private org.apache.commons.net.ftp.FTPClient connect() throws IOException {
        org.apache.commons.net.ftp.FTPClient client = ConnectionFactory.createFtpClient(activity, resource);
        ConnectionFactory.login(client, resource, username, password);

        return client;
    }

    /**
     * Works on a local copy of the path. A trailing slash is dropped first, so '/a/b/' yields '/a'
     * rather than '/a/b', and '/a/' yields the root '/'. '/' itself becomes empty and returns
     * null, as does any path without a slash.
     */
    private String getParentPath2() {
        int lastIndex = path.lastIndexOf((int) '/');

        String path = this.path;

        if (lastIndex != -1 && lastIndex == path.length() - 1) {
            path = path.substring(0, lastIndex);
            lastIndex = path.lastIndexOf((int) '/');
        }

        if (lastIndex == -1) {
            return null;
        }

        String parentPath = lastIndex == 0 ? "/" : path.substring(0, lastIndex);

        LOG.debug("Parent of: {} is {}", this.path, parentPath);

        return parentPath;
    }

    @Override
    public boolean delete() throws IOException {
        // Deletes by bare name, so the name resolves against the client's current working
        // directory.
        return client.deleteFile(file.getName());
    }

    @Override
    public String getPath() {
        // An empty or null path reports as the root.
        return TextUtils.isEmpty(path) ? "/" : path;
    }

    @Override
    public long getLastModified() {
        return file.getTimestamp().getTimeInMillis();
    }

    @Override
    public long getSize() {
        return file.getSize();
    }

    @Override
    public boolean canSelect() {
        return true;
    }

    @Override
    public boolean isReadable() {
        return true;
    }

    @Override
    public boolean isWritable() {
        return true;
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public boolean isDirectory() {
        // Path-only wrappers (file null) are treated as directories.
        return file == null ? true : file.isDirectory();
    }

    @Override
    public boolean isFile() {
        return !isDirectory();
    }

    @Override
    public boolean isSupportedFile() {
        // When file is null, isDirectory is true, so that branch yields false; otherwise only
        // non-directory entries whose name Constants.isCalendarFile accepts count as supported.
        return file == null ? !isDirectory() : (!isDirectory() && Constants.isCalendarFile(file.getName()));
    }

    /**
     * Network calls are not allowed on Android's main thread, so closing moves to a new thread
     * there and runs inline on any other thread.
     */
    public void disconnect() {
        if (client != null && client.isConnected()) {
            LOG.debug("FTPClient Closing ftp connection...{}", client.hashCode());
            Runnable ftpCloseRunnable = new FtpCloseRunnable(this);

            if (Looper.myLooper() == Looper.getMainLooper()) {
                new Thread(ftpCloseRunnable).start();
            } else {
                ftpCloseRunnable.run();
            }
        }
    }

    @Override
    public boolean loadChildren(ListingCallback<FtpFileWrapper> listener) {
        // Returns true whatever the task later reports.
        new DirectoryListingTask(this, activity, listener).execute();

        return true;
    }

    @Override
    public boolean createFolder(String name, ListingCallback<FtpFileWrapper> callback) {
        new DirectoryCreateTask(this, activity, name, callback).execute();

        return true;
    }

    @Override
    public FtpFileWrapper getParent() {
        String parentPath = getParentPath2();

        if (parentPath == null) {
            return null;
        }

        // The parent shares the client and copies the credentials, so it can still connect on its
        // own if the client is null.
        FtpFileWrapper parentWrapper = new FtpFileWrapper(activity, client, parentPath, resource);
        parentWrapper.username = username;
        parentWrapper.password = password;

        return parentWrapper;
    }

    @Override
    public List<FtpFileWrapper> listChildren() {
        try {
            String pathName;

            // The first listing on a root wrapper connects here; later calls and all children
            // reuse this client.
            if (client == null) {
                client = connect();
                LOG.debug("FTPClient connecting… {}", client.hashCode());
            }

            // The success flag is only kept here, so the listing below still runs; a failed change
            // is handled after it.
            boolean success = client.changeWorkingDirectory(path);

            // 530: not logged in
            if (client.getReplyCode() == 530) {
                throw new InvalidUsernamePasswordException();
            }

            LOG.debug("Changing to dir: {}, with success: {}", path, success);

            FTPFile[] ftpFiles = client.listFiles();
            // The server's own view of the current directory becomes every child's parent path,
            // given a trailing '/' so child paths concatenate correctly.
            pathName = client.printWorkingDirectory();

            if (!pathName.endsWith("/")) {
                pathName += "/";
            }

            List<FtpFileWrapper> result = new ArrayList<FtpFileWrapper>(ftpFiles.length);

            for (FTPFile file : ftpFiles) {
                result.add(new FtpFileWrapper(this.activity, client, file, pathName, resource));
            }

            // If a non-empty path could not be entered, the path moves one level up and the
            // listing repeats there, discarding this result; '/a/b' retries '/a'. When no parent
            // exists, the listing made after the failed change is returned. Otherwise the path
            // becomes the directory the server reports.
            if (!TextUtils.isEmpty(path) && !success) {
                pathName = getParentPath2();

                if (pathName != null) {
                    path = pathName;
                    return listChildren();
                }
            } else {
                path = pathName;
            }

            return result;
        } catch (Throwable throwable) {
            // Any failure, checked ones included, escapes unchanged through rethrow, since this
            // overriding method declares none.
            throw rethrow(throwable);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
