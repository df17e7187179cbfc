/*
 * Round-trips one export schedule through the Database singleton: it is saved, read back, filtered
 * by type, given a job history and deleted. The fields set on Schedule, including its adapter,
 * both configurations, reminders, name and option flags, must survive storage. The job history
 * must be trimmed to the newest entries. Deleting the schedule must remove its jobs too.
 */
package tk.beldavio.ical.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.model.models.Reminder;
import tk.beldavio.ical.processor._export.ExportConfiguration;
import tk.beldavio.ical.processor._import.ImportConfiguration;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	@Test
	public void scheduleAndJobsAreSavedAndReadBack() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Database database = Database.getInstance(context);
		// The four constructor flags come back through the option getters checked further down.
		Schedule schedule = new Schedule(true, false, true, false);
		schedule.setType(Schedule.TYPE.EXPORT);
		schedule.setAdapter(new CredentialInputAdapter(new Resource(new URL("https://example.org/cal.ics")), "user",
				"secret", CredentialInputAdapter.TYPE.WEBDAV));
		schedule.setConfiguration(new ImportConfiguration(5, "UTF-8", "tag"));
		schedule.setExportConfiguration(new ExportConfiguration(3));
		schedule.setInterval(Interval.ofPeriod(3600000));
		schedule.setReminders(new ArrayList<Reminder>());
		schedule.getReminders().add(new Reminder(900000, Reminder.METHOD_EMAIL));
		schedule.setCalendarId(12);
		schedule.setName("nightly");
		// save assigns the id that every later lookup uses.
		database.save(schedule);

		Schedule read = database.getSchedule(schedule.getId());
		assertEquals(schedule, read);
		assertEquals("user", read.getAdapter().getUsername());
		assertEquals("tag", read.getConfiguration().getTag());
		assertEquals(12, read.getCalendarId());
		assertEquals("nightly", read.getName());
		// Reminder lists are compared through Reminder.format, their string form.
		assertEquals(Reminder.format(schedule.getReminders()), Reminder.format(read.getReminders()));
		assertTrue(read.isOptionOne() && read.isOptionFour() && !read.isOptionTwo());
		// The export schedule is found only when asking for EXPORT, and the IMPORT query finds
		// none.
		assertEquals(1, database.getSchedules(Schedule.TYPE.EXPORT, true).size());
		assertEquals(0, database.getSchedules(Schedule.TYPE.IMPORT, true).size());

		// more than 100 jobs: the oldest go, 40 stay
		for (int i = 1; i <= 101; i++) {
			// 101 jobs with finishedAt from 1 to 101; i % 2 sets failed to 1 for odd i and 0 for
			// even i.
			Job job = new Job();
			job.setScheduleId(schedule.getId());
			job.setFinishedAt(i);
			job.setFailed(i % 2);
			database.saveJob(job);
		}
		List<Job> jobs = database.getJobs(schedule.getId());
		// Newest first after trimming: 40 jobs stay, with finishedAt from 101 down to 62, since
		// 101 - 39 = 62.
		assertEquals(40, jobs.size());
		assertEquals(101, jobs.get(0).getFinishedAt());
		assertEquals(62, jobs.get(39).getFinishedAt());
		assertEquals(101, database.getLatestJob(schedule.getId()).getFinishedAt());
		// The latest job, 101, has failed set to 1 by 101 % 2, and its status must be SOME_ERRORS.
		assertEquals(Job.STATUS.SOME_ERRORS, database.getLatestJob(schedule.getId()).getStatus());

		// Deleting the schedule must also remove its jobs, as the zero count below checks.
		database.delete(schedule);
		assertNull(database.getSchedule(schedule.getId()));
		assertEquals(0, database.getJobs(schedule.getId()).size());
	}
}
