/*
 * Static entry points that open a chooser over one of three sources (an FTP-style Resource, a
 * WebDAV URL or a list of local files) and write the picked location into an InternetFavoriteView.
 * The FromFragment methods first run a listing task behind a loading panel and open a
 * DialogFactory chooser on its result. The other show methods open a FileChooseDialog directly on
 * a starting entry. Each route gets a SelectionListener from a create*Callback helper, whose
 * onSelected writes the path through updateInputUrl when the choice is usable.
 */
package tk.beldavio.ical.tools.dialog;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import de.ralrenor.sardine.impl.CalDavSardineImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.net.URL;
import java.util.List;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.inputAdapters.connectionhandles.ConnectionFactory;
import tk.beldavio.ical.views.io.InternetFavoriteView;

public class FileChooserLauncher {

    final static Logger log = LoggerFactory.getLogger("tk.beldavio.ical.tools.dialog.DirectoryChooseFactory");


    /**
     * Builds the FTP selection listener. tmpEntry may be null, as ResourceListingTask passes it,
     * and when it is set it is disconnected when the user backs out.
     */
    static FileChooseDialog.SelectionListener<FtpFileWrapper> createResourceCallback(Resource resource, FtpFileWrapper tmpEntry, InternetFavoriteView view) {
        return new ResourceChooseListener(resource, view, tmpEntry);
    }

    static FileChooseDialog.SelectionListener<WebdavFile> createUrlCallback(URL url, InternetFavoriteView view) {
        return new UrlChooseListener(url, view);
    }

    static FileChooseDialog.SelectionListener<LocalFile> createFileCallback(InternetFavoriteView view) {
        return new LocalFileChooseListener(view);
    }

    // Directories are shown with a trailing slash in the input field.
    static void updateInputUrl(final InternetFavoriteView view, String folder, FileItem item) {
        // Example: folder "host/cal" for a directory item becomes "host/cal/"; a file item, or a
        // folder already ending in "/", is left unchanged.
        if (item.isDirectory() && !folder.endsWith("/")) {
            folder += "/";
        }
        view.setInputUrlText(folder);
    }


    /**
     * Starts a ResourceListingTask on a fresh FTP wrapper built from the adapter's username and
     * password; the chooser opens only when the task delivers its list.
     */
    public static void showResourceChooserFromFragment(Fragment fragment, CredentialInputAdapter credentialInputAdapter, Resource resource, InternetFavoriteView view, LoadingPanelView loadingPanelView) {
        Context context = fragment.getContext();
        new ResourceListingTask(fragment, loadingPanelView, context, resource, view).startTask(new FtpFileWrapper(fragment.getActivity(), resource, credentialInputAdapter.getUsername(), credentialInputAdapter.getPassword()));
    }

    /**
     * isFile picks both modes: true gives LIST_TYPE.BOTH with READ_WRITE, and false gives
     * LIST_TYPE.FILE with READ; forWrite is passed through unchanged.
     */
    public static void showResourceChooser(Activity activity, FtpFileWrapper tmpEntry, Resource resource, InternetFavoriteView view, boolean isFile, boolean forWrite) {
        FileChooseDialog<FtpFileWrapper> dialog = new FileChooseDialog();
        dialog.show(activity, tmpEntry, createResourceCallback(resource, tmpEntry, view), isFile ? FileChooseDialog.LIST_TYPE.BOTH : FileChooseDialog.LIST_TYPE.FILE, isFile ? FileChooseDialog.WRITE_TYPE.READ_WRITE : FileChooseDialog.WRITE_TYPE.READ, forWrite);
    }

    public static void showResourceChooserWithCredentials(Activity activity, CredentialInputAdapter credentialInputAdapter, Resource resource, InternetFavoriteView view, boolean forWrite) {
        FtpFileWrapper tmpEntry = new FtpFileWrapper(activity, resource, credentialInputAdapter.getUsername(), credentialInputAdapter.getPassword());
        // Argument order: this method's forWrite is passed as showResourceChooser's isFile, and
        // false is passed as its forWrite.
        showResourceChooser(activity, tmpEntry, resource, view, forWrite, false);
    }


    public static void showUrlChooserFromFragment(Fragment fragment, CredentialInputAdapter credentialInputAdapter, URL url, InternetFavoriteView view, LoadingPanelView loadingPanelView) {
        Context context = fragment.getContext();
        // One Sardine client is created from the adapter's credentials and wrapped with the start
        // URL; UrlListingTask lists from that WebdavFile.
        CalDavSardineImpl sardine = ConnectionFactory.createSardine(context, credentialInputAdapter.getUsername(), credentialInputAdapter.getPassword());
        WebdavFile webdavFile = new WebdavFile(fragment.getActivity(), sardine, url);
        new UrlListingTask(fragment, loadingPanelView, context, url, view).startTask(webdavFile);
    }


    public static void showUrlChooser(Activity activity, WebdavFile webdavFile, URL url, InternetFavoriteView view, boolean isFile, boolean forWrite) {
        FileChooseDialog dialog = new FileChooseDialog();
        dialog.show(activity, webdavFile, createUrlCallback(url, view), isFile ? FileChooseDialog.LIST_TYPE.BOTH : FileChooseDialog.LIST_TYPE.FILE, isFile ? FileChooseDialog.WRITE_TYPE.READ_WRITE : FileChooseDialog.WRITE_TYPE.READ, forWrite);
    }

    public static void showUrlChooserWithCredentials(Activity activity, CredentialInputAdapter credentialInputAdapter, URL url, InternetFavoriteView view, boolean forWrite) {
        CalDavSardineImpl sardine = ConnectionFactory.createSardine(activity, credentialInputAdapter.getUsername(), credentialInputAdapter.getPassword());
        WebdavFile webdavFile = new WebdavFile(activity, sardine, url);
        // As in the FTP variant, forWrite is forwarded as isFile, and false as forWrite.
        showUrlChooser(activity, webdavFile, url, view, forWrite, false);
    }


    public static void showFileListChooserFromFragment(Fragment fragment, List<LocalFile> list, InternetFavoriteView view, LoadingPanelView loadingPanelView) {
        // The given local files are wrapped in a VirtualFolder for the task to start from; the
        // fragment serves both as task owner and as the host whose context opens the chooser.
        new LocalListingTask(fragment, loadingPanelView, fragment, view).startTask(new VirtualFolder(list));
    }


    public static void showFileChooser(Activity activity, LocalFile file, InternetFavoriteView view, boolean isFile, boolean forWrite) {
        FileChooseDialog dialog = new FileChooseDialog();
        dialog.show(activity, file, createFileCallback(view), isFile ? FileChooseDialog.LIST_TYPE.BOTH : FileChooseDialog.LIST_TYPE.FILE, isFile ? FileChooseDialog.WRITE_TYPE.READ_WRITE : FileChooseDialog.WRITE_TYPE.READ, forWrite);
    }

    public static void showFileChooserForFile(Activity activity, File file, InternetFavoriteView view, boolean isFile) {
        showFileChooser(activity, new LocalFile(file), view, isFile, false);
    }



}
