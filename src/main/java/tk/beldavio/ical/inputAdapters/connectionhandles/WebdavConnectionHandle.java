/*
 * Accesses a resource over WebDAV: it reads with GET, writes through a background upload, and
 * checks existence, writability and deletion with direct requests. Writing hands back one end of a
 * pipe whose other end is consumed by an UploadThread. That thread signals a Completion, and
 * completePending blocks until the signal arrives and then rethrows any upload error. The delete,
 * existence and writability checks close the handle, and with it the WebDAV client, when they
 * finish.
 */
package tk.beldavio.ical.inputAdapters.connectionhandles;

import android.content.Context;

import app.dav.DavResource;
import de.ralrenor.sardine.impl.SardineException;
import de.ralrenor.sardine.impl.SardineImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.tools.dialog.WebdavFile;

@SuppressWarnings("synthetic-access")
public class WebdavConnectionHandle extends
		ConnectionHandle {
	/**
	 * One-shot signal between the upload thread and the caller; both methods hold the instance
	 * monitor, so finished and error are read consistently.
	 */
	public class Completion {

		private boolean finished = false;

		private Exception error;

		public Completion() {

			super();
		}

		public synchronized void complete(final Exception error) {
			this.error = error;
			finished = true;
			// Wakes a thread blocked in awaitCompletion.
			notify();
		}

		/**
		 * Waits for the upload to finish and rethrows its exception, if any.
		 */
		public synchronized void awaitCompletion() {
			try {
				if (!finished) {
					LOG.debug(
							"Waiting for sardine to finish...");
					// The loop re-checks finished after each wakeup. An interrupt leaves it early,
					// and the error check then runs on whatever has been recorded so far.
					while (!finished) {
						wait();
					}
				} else {
					LOG.debug(
							"Waiting for sardine to finish...already finished.");

				}
			} catch (final InterruptedException e) {
				// ignore
			}
			if (error != null) {
				// sneakyThrow lets a checked exception, such as an IOException from the upload,
				// escape although this method declares none; the outer throw is never reached
				// because sneakyThrow always throws.
				throw this.<RuntimeException> sneakyThrow(error);
			}
		}

		// rethrows a checked exception without declaring it
		@SuppressWarnings("unchecked")
		private <T extends Throwable> RuntimeException sneakyThrow(
				final Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

	private static final Logger LOG = LoggerFactory
			.getLogger(
					"tk.beldavio.ical.inputAdapters.connectionHandles.WebdavConnectionHandle");

	SardineImpl sardine;

	Completion completion;

	public WebdavConnectionHandle(Context context, final Resource aResource,
			final String user, final String pw) {
		super(aResource);
		sardine = ConnectionFactory.createSardine(context, user, pw);
	}

	@Override
	protected OutputStream createOutputStream(Context context)
			throws IOException {
		final PipedOutputStream pos = new PipedOutputStream();
		final PipedInputStream pis = new PipedInputStream();
		pos.connect(pis);
		// A fresh Completion is made for each stream, so completePending waits on the most recent
		// upload.
		completion = new Completion();
		try {
			final String path = encodeUrl();
			// The upload runs on another thread because a pipe written and read by a single thread
			// blocks forever once its buffer fills.
			new UploadThread(this, path, pis).start();
		} catch (final URISyntaxException e) {
			throw ConnectionHandle.toIOException(e);
		}
		// Callers write the body here and close the stream to end the upload; the outcome is only
		// known after completePending.
		return pos;
	}

	@Override
	public void close() {
		super.close();
		IoUtils.closeQuietly(sardine);
	}

	@Override
	public boolean delete2(Context context) throws URISyntaxException {
		try {
			// Any failure propagates, so true is returned only when the delete completes without
			// throwing.
			sardine.delete(encodeUrl());
		}

		finally {
			close();
		}
		return true;
	}

	@Override
	public boolean exists2(final Context context) {
		boolean r;
		try {
			try {
				final List<DavResource> l = sardine.list(encodeUrl());
				// A listing counts as existing only when it has at least one entry, and the close
				// in finally still runs despite the early return.
				return l != null && !l.isEmpty();
			} catch (final SardineException e) {
				// Status 404 means the resource is definitely absent; any other server status
				// falls back to reading one byte.
				if (e.getStatusCode() == 404) {
					return false;
				}
				try {
					openInput(context).read();
					r = true;
				} catch (final Exception ex) {
					r = false;
				}
			}
		} catch (final Exception ex) {
			// Failures other than a server status, such as a bad URL, also fall back to a one-byte
			// read.
			try {
				openInput(context).read();
				r = true;
			} catch (final Exception e) {
				r = false;
			}
		} finally {
			close();
		}
		return r;
	}

	@Override
	public void completePending() {
		if (completion != null) {
			// Returns at once when no upload has been started.
			completion.awaitCompletion();
		}
	}

	@Override
	public boolean isWritable(Context context) throws SardineException,
			URISyntaxException {
		try {
			// Probes by uploading a single zero byte to the resource address and then deleting it.
			// Any failure propagates, so a result, when returned, is true.
			final byte[] nullByte = new byte[1];
			nullByte[0] = 0;
			sardine.put(
					encodeUrl(),
					nullByte,
					"application/octet-stream; charset=utf-8");
			sardine.delete(encodeUrl());
		}

		finally {
			close();
		}
		return true;
	}

	@Override
	protected InputStream createInputStream(Context context) throws IOException {
		try {
			InputStream open;
			// The resource URL in ASCII URI form takes precedence; without a URL, the resource's
			// string form is used.
			if (getResource().getUrl() != null) {
				open = sardine.get(getResource().getUrl().toURI()
						.toASCIIString());
			} else {
				open = sardine.get(getResource().toString());
			}
			return open;
		} catch (URISyntaxException e) {
			throw ConnectionHandle.toIOException(e);
		}
	}

	@Override
	public WebdavFile createDialog(final Context context) {
		try {
			// Any failure while building the URL or the browsing view yields null.
			return new WebdavFile(null, sardine, new URL(encodeUrl()));
		} catch (final Exception e) {
			return null;
		}
	}
}
