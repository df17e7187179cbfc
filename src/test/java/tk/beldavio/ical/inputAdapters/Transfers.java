package tk.beldavio.ical.inputAdapters;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.inputAdapters.connectionhandles.ConnectionHandle;

/** Test helper: writes and reads back through a connection handle in the export task's order. */
final class Transfers {
	private Transfers() {
	}

	/** openOutput, write, close, completePending (as ExportProcessor writes). */
	static void write(Context context, ConnectionHandle handle, String text) throws Exception {
		OutputStream out = handle.openOutput(context);
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.close();
		handle.completePending();
	}

	/** openInputStream2, read all, close, completePending (as ExportProcessor reads back). */
	static String read(Context context, ConnectionHandle handle) throws Exception {
		InputStream in = handle.openInputStream2(context);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		IoUtils.copy(in, bytes, 1024, true);
		handle.completePending();
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}
}
