/*
 * Creates a folder on the WebDAV server off the main thread; on success it reloads the node's
 * listing through the same callback so the new folder shows up, and on failure it passes the
 * exception to the callback's onError.
 */
package tk.beldavio.ical.tools.dialog;

import android.app.Activity;

import app.task.BackgroundTask;
import tk.beldavio.ical.tools.encoding.PathEncoder;

class CreateFolderTask extends BackgroundTask<Void, Void> {
	final WebdavFile node;
	final String folderName;
	final ListingCallback callback;

	CreateFolderTask(WebdavFile node, Activity activity, String folderName, ListingCallback callback) {
		super(activity);
		this.node = node;
		this.folderName = folderName;
		this.callback = callback;
	}

	@Override
	protected void onSuccess(Void aVoid) {
		super.onSuccess(aVoid);
		node.loadChildren(callback);
	}

	@Override
	protected Void doInBackground(Void arg) {
		node.sardine.createDirectory(PathEncoder.encode(node.baseUrl + node.path + folderName));
		return null;
	}

	@Override
	protected void onError(Exception e) {
		super.onError(e);
		callback.onError(e);
	}
}
