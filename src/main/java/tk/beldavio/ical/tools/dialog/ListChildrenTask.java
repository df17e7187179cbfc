/*
 * Lists a WebDAV node's children on a background thread and hands them with the node to onLoaded;
 * any failure goes to onFatalError.
 */
package tk.beldavio.ical.tools.dialog;

import android.app.Activity;

import java.util.List;

import app.task.BackgroundTask;

class ListChildrenTask extends BackgroundTask<Void, List<WebdavFile>> {
	final WebdavFile node;
	final ListingCallback callback;

	ListChildrenTask(WebdavFile node, Activity activity, ListingCallback callback) {
		super(activity);
		this.node = node;
		this.callback = callback;
	}

	@Override
	protected List<WebdavFile> doInBackground(Void arg) {
		return node.listChildren();
	}

	@Override
	protected boolean shouldPrintErrors() {
		return false;
	}

	@Override
	protected void onSuccess(List<WebdavFile> result) {
		callback.onLoaded(node, result);
	}

	@Override
	protected void onError(Exception e) {
		callback.onFatalError(e);
	}
}
