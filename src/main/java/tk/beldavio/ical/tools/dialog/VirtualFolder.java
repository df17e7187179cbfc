/*
 * A made-up folder over a fixed list of LocalFile children with no backing File, path or parent;
 * it hands its list to the callback synchronously and reports itself readable, writable and not
 * selectable.
 */
package tk.beldavio.ical.tools.dialog;

import java.util.List;

public class VirtualFolder extends LocalFile {
	private List<LocalFile> children;

	public VirtualFolder(List<LocalFile> children) {
		super(null);
		this.children = children;
	}

	@Override
	public boolean loadChildren(ListingCallback<LocalFile> callback) {
		callback.onLoaded(this, children);
		return false;
	}

	@Override
	public List<LocalFile> listChildren() {
		return children;
	}

	@Override
	public boolean canSelect() {
		return false;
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
	public String getPath() {
		// A null path hides the breadcrumb and skips storage setup in the dialog.
		return null;
	}

	@Override
	public LocalFile getParent() {
		return null;
	}

	@Override
	public boolean isDirectory() {
		return true;
	}

	@Override
	public boolean isFile() {
		return false;
	}
}
