/*
 * Provides read-only access through a WebDAV client built from the given user and password. It
 * fetches the resource by its string form and checks existence by reading, and it offers no
 * writing, deletion or browsing.
 */
package tk.beldavio.ical.inputAdapters.connectionhandles;

import android.content.Context;

import de.ralrenor.sardine.impl.SardineException;
import de.ralrenor.sardine.impl.SardineImpl;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.tools.dialog.FileItem;

public class SardineConnectionHandle extends
		ConnectionHandle {
	private SardineImpl sardine;

	public SardineConnectionHandle(Context context, final Resource aResource,
			final String user, final String pw) {
		super(aResource);
		sardine = ConnectionFactory.createSardine(context, user, pw);
	}

	@Override
	protected InputStream createInputStream(Context context)
			throws SardineException {
		// The resource's full string form is used as the request address.
		return sardine.get(getResource().toString());
	}

	@Override
	public void close() {
		super.close();
		// The WebDAV client is released after the base class's close has run.
		IoUtils.closeQuietly(sardine);
	}

	@Override
	public boolean exists2(final Context context) throws IOException {
		boolean exists;
		try {
			// Existence is proven by reading one byte. Only FileNotFoundException means absent,
			// other IOExceptions propagate, and the close in finally runs in every case.
			openInput(context).read();
			exists = true;
		} catch (final FileNotFoundException e) {
			exists = false;
		} finally {
			close();
		}
		return exists;
	}

	@Override
	public boolean isWritable(Context context) {
		boolean writable;
		writable = false;
		return writable;
	}

	@Override
	public boolean delete2(Context context) {
		return false;
	}

	@Override
	public FileItem createDialog(Context context) {
		return null;
	}
}
