/*
 * Runs a WebDAV PUT on its own thread, reading the body from a pipe fed by the writer, and reports
 * either success or the exception to the owner's Completion.
 */
package tk.beldavio.ical.inputAdapters.connectionhandles;

import java.io.IOException;
import java.io.PipedInputStream;

class UploadThread extends Thread {

	final WebdavConnectionHandle owner;
	final String path;
	final PipedInputStream pipe;

	UploadThread(final WebdavConnectionHandle owner, final String path,
			final PipedInputStream pipe) {
		super();
		this.owner = owner;
		this.path = path;
		this.pipe = pipe;
	}

	@Override
	public void run() {
		try {
			owner.sardine.put(
					path,
					pipe,
					"application/octet-stream; charset=utf-8");
			owner.completion.complete(null);
		} catch (final Exception e) {
			try {
				// On failure the pipe is drained until the writer closes it, so writes blocked on
				// a full pipe can proceed instead of hanging.
				while (pipe.read() != -1) {
					;
				}
			} catch (final IOException e1) {
				// ignore
			}
			owner.completion.complete(e);
		}
	}
}
