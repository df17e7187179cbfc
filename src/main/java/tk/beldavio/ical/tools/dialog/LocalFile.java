/*
 * Adapts a java.io.File to FileItem for the chooser dialog, answering type and permission
 * questions from the file system. loadChildren and createFolder call the callback before they
 * return and return false, so the dialog shows no loading panel. getStorageRoots turns the app's
 * external files folders into roots for the dialog's storage switcher.
 */
package tk.beldavio.ical.tools.dialog;

import android.content.Context;

import com.google.common.base.Function;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tk.beldavio.ical.Constants;
import tk.beldavio.ical.exceptions.DirectoryCreationFailedException;
import tk.beldavio.ical.exceptions.NoFsReadPermission;

public class LocalFile extends FileItem<LocalFile> {

	private File file;

	public LocalFile(File file) {
		this.file = file;
	}

	@Override
	public boolean canSelect() {
		// Selectable, and given an add-folder button, only when the folder is writable.
		return file.canWrite();
	}

	@Override
	public boolean isReadable() {
		return file.canRead();
	}

	@Override
	public boolean isWritable() {
		return file.canWrite();
	}

	@Override
	public boolean delete() {
		return file.delete();
	}

	@Override
	public String getPath() {
		return file.getAbsolutePath();
	}

	@Override
	public long getLastModified() {
		return file.lastModified();
	}

	@Override
	public long getSize() {
		return file.length();
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public boolean isDirectory() {
		return file.isDirectory();
	}

	@Override
	public boolean isFile() {
		return file.isFile();
	}

	@Override
	public boolean isSupportedFile() {
		if (file == null || file.isDirectory()) {
			return false;
		}
		return Constants.isCalendarFile(file.getName());
	}

	public File getFile() {
		return file;
	}

	public static LocalFile[] toFileArray(File[] items, Function<File, File> transformer) {
		// Null or empty input gives an empty array; a non-null transformer maps each File before
		// wrapping.
		if (items == null || items.length == 0) {
			return new LocalFile[0];
		}
		LocalFile[] files = new LocalFile[items.length];
		for (int i = 0; i < items.length; i++) {
			files[i] = new LocalFile(transformer == null ? items[i] : transformer.apply(items[i]));
		}
		return files;
	}


	public static List<LocalFile> toFileList(File[] items, Function<File, File> transform) {
		return Arrays.asList(toFileArray(items, transform));
	}

	@Override
	public boolean loadChildren(ListingCallback<LocalFile> callback) {
		if (!isReadable()) {
			// An unreadable folder is a fatal error for the dialog, reported synchronously.
			callback.onFatalError(new NoFsReadPermission());
			return false;
		}
		File[] children = file.listFiles();
		// listFiles returns null on an I/O error or for a non-directory; that is shown as an empty
		// folder.
		if (children == null) {
			children = new File[0];
		}
		List<LocalFile> localFiles = new ArrayList<LocalFile>(children.length);
		for (File child : children) {
			localFiles.add(new LocalFile(child));
		}
		callback.onLoaded(this, localFiles);
		return false;
	}

	@Override
	public LocalFile getParent() {
		// An unreadable parent counts as none, which hides the back button and lets goUp close the
		// dialog.
		if (file.getParentFile() != null && file.getParentFile().canRead()) {
			return new LocalFile(file.getParentFile());
		}
		return null;
	}

	@Override
	public boolean createFolder(String folder, ListingCallback<LocalFile> callback) {
		// mkdir fails, among other cases, if the folder exists; that goes to onError, while
		// success reloads this folder's listing.
		if (!new File(file, folder).mkdir()) {
			callback.onError(new DirectoryCreationFailedException());
		} else {
			loadChildren(callback);
		}
		return false;
	}

	@Override
	public List<LocalFile> listChildren() {
		// Unlike loadChildren, an unreadable folder yields null here rather than an error.
		if (!isReadable()) {
			return null;
		}
		File[] children = file.listFiles();
		if (children == null) {
			children = new File[0];
		}
		List<LocalFile> localFiles = new ArrayList<LocalFile>(children.length);
		for (File child : children) {
			localFiles.add(new LocalFile(child));
		}
		return localFiles;
	}

	@Override
	public LocalFile[] getStorageRoots(Context context, FileChooseDialog.WRITE_TYPE writeType) {
		try {
			File[] externalStorages = android.support.v4.content.ContextCompat.getExternalFilesDirs(context, null);
			// Each entry is the app's folder on one storage volume; entries can be null for
			// unavailable volumes.
			if (externalStorages == null || externalStorages.length == 0) {
				return null;
			}
			List<LocalFile> files = new ArrayList<LocalFile>();
			for (File externalStorage : externalStorages) {
				if (externalStorage == null || !externalStorage.canRead() || (writeType == FileChooseDialog.WRITE_TYPE.READ_WRITE && !externalStorage.canWrite())) {
					continue;
				}
				// strip the app specific part to reach the root of the storage
				File externalAppDir = new File(externalStorage.getAbsolutePath().replaceFirst("Android/data/.*", ""));
				// Example: "/storage/X/Android/data/app/files" becomes "/storage/X/"; if that root
				// cannot be read, or written in write mode, the app folder itself is offered.
				if (!externalAppDir.canRead() || (writeType == FileChooseDialog.WRITE_TYPE.READ_WRITE && !externalAppDir.canWrite())) {
					files.add(new LocalFile(externalStorage));
				} else {
					files.add(new LocalFile(externalAppDir));
				}
			}
			return files.toArray(new LocalFile[files.size()]);
		} catch (Exception e) {
			return null;
		}
	}
}
