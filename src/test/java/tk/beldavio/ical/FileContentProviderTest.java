/*
 * Checks that a share file created by FileContentProvider can be read back through the content
 * resolver under its content Uri. The Uri must end with the file name, and the file must be
 * deleted when init runs again.
 */
package tk.beldavio.ical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileContentProviderTest {

	@Test
	public void shareFileIsReadThroughResolverAndRemovedAtInit() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Pair<File, Uri> share = FileContentProvider.createShareFile(context, "calendar.ics");
		FileWriter writer = new FileWriter(share.first);
		writer.write("BEGIN:VCALENDAR");
		writer.close();

		// Reading through the resolver rather than the File shows that the Uri leads to the file
		// just written.
		InputStream in = context.getContentResolver().openInputStream(share.second);
		assertEquals("BEGIN:VCALENDAR", new Scanner(in, "UTF-8").nextLine());
		in.close();
		assertEquals("calendar.ics", share.second.getLastPathSegment());

		// init must remove share files left from before, including this one.
		FileContentProvider.init(context);
		assertFalse(share.first.exists());
	}
}
