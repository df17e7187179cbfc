/*
 * Abstract base for entries the chooser dialog can browse; subclasses supply names, paths, type
 * and permission checks and listings. loadChildren reports through a ListingCallback, and the
 * dialog reads a true return as results still pending.
 */
package tk.beldavio.ical.tools.dialog;

import android.content.Context;

import java.io.IOException;
import java.util.List;

public abstract class FileItem<E extends FileItem<E>> {

	private String parentPath;

	/**
	 * Cuts the path at the last occurrence of the name, so path "/a/b/x.ics" with name "x.ics"
	 * gives "/a/b/"; if the name is missing or at index 0 the whole path is returned and cached,
	 * and a null path or name yields an empty string.
	 */
	public String getParentPath() {
		if (parentPath != null) {
			return parentPath;
		}

		String path = getPath();
		String name = getName();

		if (path == null || name == null) {
			return "";
		}
		int indexOf = path.lastIndexOf(name);

		if (indexOf > 0) {
			return path.substring(0, indexOf);
		}
		parentPath = path;
		return parentPath;
	}

	public abstract boolean isSupportedFile();

	public abstract boolean delete() throws IOException;

	public abstract String getPath();

	public abstract long getLastModified();

	public abstract long getSize();

	public abstract String getName();

	public abstract boolean isDirectory();

	public abstract boolean isFile();

	public abstract boolean loadChildren(ListingCallback<E> callback);

	public boolean createFolder(String name, ListingCallback<E> callback) {
		// do nothing.
		return false;
	}

	public E[] getStorageRoots(Context context, FileChooseDialog.WRITE_TYPE writeType) {
		return null;
	}

	public abstract E getParent();

	public boolean canSelect() {
		return false;
	}

	public abstract boolean isWritable();

	public abstract List<E> listChildren();

	public abstract boolean isReadable();

}
