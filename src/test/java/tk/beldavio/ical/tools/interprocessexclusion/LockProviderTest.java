/*
 * Checks the calendar lock that LockAcquirer and LockProvider keep across processes. While one
 * holder has calendar 5, a second acquire is blocked until the first is released. A lock file
 * whose time is over 30 s old is handed to the next requester. The waiting side's listener lets
 * the test control the wait: shouldCancel true makes the blocked acquire give up with
 * ProcessingCancelledException, and false lets it go ahead.
 */
package tk.beldavio.ical.tools.interprocessexclusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tk.beldavio.ical.exceptions.ProcessingCancelledException;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor.CountingProcessListener;

@RunWith(RobolectricTestRunner.class)
public class LockProviderTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static class Cancel extends CountingProcessListener {
		volatile boolean cancel = true;

		@Override
		public boolean shouldCancel() {
			return cancel;
		}
	}

	@Test
	public void twoHoldersOfOneCalendarExcludeEachOther() throws Exception {
		AndroidCalendar calendar = AndroidCalendar.fromJson(new org.json.JSONObject("{\"id\":5}"));
		LockHolder first = LockAcquirer.acquire("Import", context, calendar, (CountingProcessListener) null);
		// the manifest's provider answers with the holder
		assertEquals("Import", LockProvider.fetchLock(context, "Sync", "other", 5).getLockerName());
		Cancel waiting = new Cancel();
		try {
			// Because shouldCancel is true, this acquire stops with a cancellation instead of
			// waiting forever while the first holder still has the lock.
			LockAcquirer.acquire("Sync", context, calendar, waiting);
			fail("second holder got the lock");
		} catch (Exception e) {
			// The exact class is compared, so a subclass or a wrapping exception would fail.
			assertEquals(ProcessingCancelledException.class, e.getClass());
		}

		first.release();
		waiting.cancel = false;
		// After release the same listener gets the lock, and it is released at once so no lock
		// file is left held.
		LockAcquirer.acquire("Sync", context, calendar, waiting).release();
	}

	@Test
	public void lockNotRefreshedFor30SecondsIsTakenOver() throws Exception {
		File dir = new File(context.getCacheDir(), "lockerfolder");
		dir.mkdirs();
		FileWriter writer = new FileWriter(new File(dir, "6.lock"));
		// The file holds a holder name, an id and a time in milliseconds, here 31000 ms ago, which
		// is 1 s past the 30 s limit.
		writer.write("Gone:1:" + (System.currentTimeMillis() - 31000));
		writer.close();
		// The stale lock goes to the requester "new". The second fetch, by another requester,
		// still sees "new" because that lock's time is now fresh.
		assertEquals("new", LockProvider.fetchLock(context, "Sync", "new", 6).getLockerId());
		assertEquals("new", LockProvider.fetchLock(context, "Import", "other", 6).getLockerId());
	}
}
