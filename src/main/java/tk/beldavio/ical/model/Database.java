/*
 * Process-wide SQLite store for schedules and their job history, kept in two tables that
 * DatabaseHelper creates and migrates. Every instance method is synchronized and opens the
 * database, runs its query, and closes the handle before returning. Writes run inside a
 * transaction, so partial changes are rolled back when an exception escapes before
 * setTransactionSuccessful. Schedule deletion and job pruning also remove the matching result
 * files under the app cache directory through CountingProcessListener.
 */
package tk.beldavio.ical.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.exceptions.EncryptionMasterPasswordException;
import tk.beldavio.ical.processor.CountingProcessListener;

public class Database {

	static final Logger LOG = LoggerFactory.getLogger("tk.beldavio.ical.model.Database");

	/**
	 * Created lazily by getInstance; the first caller's context fixes the cache directory and the
	 * database name.
	 */
	private static Database instance;
	private SQLiteOpenHelper helper;
	private File cacheDir;

	private Database(Context context) {
		cacheDir = context.getCacheDir();
		// The database file is named after the package, and version 10 is passed to the helper,
		// which drives onUpgrade for older files.
		helper = new DatabaseHelper(this, context, context.getPackageName(), null, 10);
	}

	public synchronized Schedule save(Schedule schedule) throws EncryptionMasterPasswordException {
		SQLiteDatabase db = null;
		try {
			db = helper.getWritableDatabase();
			db.beginTransaction();
			// An id of 0 marks an unsaved schedule, which is inserted and then given the new row
			// id.
			if (schedule.getId() == 0) {
				long id = db.insert("schedule", null, schedule.toContentValues());
				schedule.setId(id);
				// Jobs already stored under the new id are removed, so a fresh schedule starts
				// with no history.
				int deleted = db.delete("job", "schedule_id=?", new String[]{Long.toString(id)});
				LOG.info("Deleted jobs, after schedule createion: {}", deleted);
			} else {
				db.update("schedule", schedule.toContentValues(), "id=?", new String[]{Long.toString(schedule.getId())});
			}
			db.setTransactionSuccessful();
		} finally {
			// endTransaction commits only when setTransactionSuccessful was reached; otherwise the
			// insert or update is rolled back.
			if (db != null) db.endTransaction();
			IoUtils.close(db);
		}
		return schedule;
	}

	public synchronized Job getLatestJob(long scheduleId) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		Job result = null;
		try{
			db = helper.getReadableDatabase();
			// Sorting by finished_at in descending order with a limit of 1 returns only the most
			// recently finished job.
			cursor = db.query("job", null, "schedule_id=?", new String[] {Long.toString(scheduleId)}, null, null, "finished_at desc", "1");
			while (cursor.moveToNext()) {
				try {
					result = new Job();
					result.fromCursor(cursor);
					break;
				} catch (Exception e) {
					// A row that fails to parse yields null instead of an exception.
					result = null;
					LOG.error("Could not parse schedule.", e);
				}
			}
		} finally {
		IoUtils.close(cursor);
		IoUtils.close(db);
		}
		return result;
	}

	public synchronized Schedule getSchedule(long id) {
		return getSchedule(id, true);
	}

	/**
	 * Synchronized on the class, so two threads cannot create separate instances.
	 */
	public static synchronized Database getInstance(Context context) {
		if (instance == null) instance = new Database(context);
		return instance;
	}

	public synchronized void updateGenericConfiguration(long id, int config) {
		final ContentValues values = new ContentValues();
		values.put("generic_configuration", config);
		update(id, values);
	}

	public synchronized void updateLastSync(long idx, long timeMillis) {
		final ContentValues values = new ContentValues();
		values.put("last_sync", timeMillis);
		update(idx, values);
	}

	/**
	 * Writes only the given columns to the schedule row with this id; if no row matches, nothing
	 * changes.
	 */
	public synchronized void update(long id, ContentValues values) {
		SQLiteDatabase db = null;
		try {
			db = this.helper.getWritableDatabase();
			db.beginTransaction();
			db.update("schedule", values, "id=?", new String[]{Long.toString(id)});
			db.setTransactionSuccessful();
		} finally {
			if (db != null) db.endTransaction();
			IoUtils.close(db);
		}

	}

	public synchronized List<Job> getJobs(long scheduleId) {
		SQLiteDatabase db = null;
		Cursor cursor = null;

		try {

			db = this.helper.getReadableDatabase();
			// Returns the schedule's jobs newest first; rows that fail to parse are logged and
			// left out, so the list can be shorter than the cursor count.
			cursor = db.query("job", null, "schedule_id=?", new String[]{Long.toString(scheduleId)}, null, null, "finished_at desc");
			List<Job> result = new ArrayList<Job>(cursor.getCount());
			while (cursor.moveToNext()) {
				try {
					Job schedule = new Job();
					schedule.fromCursor(cursor);
					result.add(schedule);
				} catch (Exception e) {
					LOG.error("Could not parse schedule.", e);
				}
			}
			return result;
		} finally{
			IoUtils.close(cursor);
			IoUtils.close(db);
		}
	}

	public synchronized void updateGenericConfigurationByType(Schedule.TYPE type, int config) {
		final ContentValues values = new ContentValues();
		values.put("generic_configuration", config);

		SQLiteDatabase db = null;
		try {

			db = this.helper.getWritableDatabase();
			db.beginTransaction();
			// Schedule types are matched by enum ordinal, so reordering Schedule.TYPE changes
			// which rows match.
			db.update("schedule", values, "type=?", new String[] {Integer.toString(type.ordinal())});
			db.setTransactionSuccessful();
		} finally {
			if (db != null) db.endTransaction();
			IoUtils.close(db);
		}

	}

	public synchronized Schedule getScheduleByAccount(String accountName, String domain) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		Schedule result = null;
		try {
			db = this.helper.getReadableDatabase();
			// Account names are stored as name@domain; the first row that parses is returned
			// without full parsing, or null if none does.
			cursor = db.query("schedule", null, "account_name=?", new String[] {accountName + "@" + domain}, null, null, null);
			while (cursor.moveToNext()) {
				try {
					result = new Schedule();
					result.loadFromCursor(cursor, false);
					break;
				} catch (Exception e) {
					LOG.error("Could not parse schedule.", e);
				}
			}
		} finally {
			IoUtils.close(cursor);
			IoUtils.close(db);
		}

		return result;
	}

	    /**
	     * Not synchronized itself, but it delegates to the synchronized delete(long).
	     */
	    public void delete(Schedule schedule) {
		delete(schedule.getId());
	}

	public synchronized void delete(long id) {
		SQLiteDatabase db = null;
	try {
	db = this.helper.getWritableDatabase();
		db.beginTransaction();
		int schedules = db.delete("schedule", "id=?", new String[]{Long.toString(id)});
		int jobs = db.delete("job", "schedule_id=?", new String[]{Long.toString(id)});
		// Result files are removed before the commit, and a rollback does not restore them.
		CountingProcessListener.deleteResultDirectory(cacheDir, id);
		db.setTransactionSuccessful();
		LOG.debug("Deleted {} schedules and {} jobs.", schedules, jobs);
	} finally {
		if (db != null) db.endTransaction();
		IoUtils.close(db);
	}
	}

	public synchronized Schedule getScheduleByAccount(String accountName) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		Schedule result = null;
		try {
			db = this.helper.getReadableDatabase();
			cursor = db.query("schedule", null, "account_name=?", new String[] {accountName}, null, null, null);
			while (cursor.moveToNext()) {
				try {
					result = new Schedule();
					result.loadFromCursor(cursor, false);
					break;
				} catch (Exception e) {
					LOG.error("Could not parse schedule.", e);
				}
			}
		} finally {
			IoUtils.close(cursor);
			IoUtils.close(db);
		}

		return result;
	}

	/**
	 * Concatenates the per-type lists in argument order, each sorted newest first; a type whose
	 * lookup throws is logged and skipped, and empty arguments give an empty list.
	 */
	public synchronized List<Schedule> getSchedules(Schedule.TYPE... types) {
		List<Schedule> result = new LinkedList<Schedule>();
		for (Schedule.TYPE type : types) {
			try {
				List<Schedule> schedules = getSchedules(type, false);
				if(schedules != null){
					result.addAll(schedules);
				}
			} catch (Exception e) {
				LOG.error("Adapter parser exception should not be thrown.", e);
			}
		}
		return result;
	}

	/**
	 * Inserts or updates the job, then trims that schedule's history in the same transaction. When
	 * more than 100 jobs exist, the oldest are deleted until 40 remain. For example, with 105 jobs
	 * the loop collects 65 ids.
	 */
	public synchronized Job saveJob(Job job) {
		SQLiteDatabase db = null;
		try {
			db = helper.getWritableDatabase();
			db.beginTransaction();
			if(job.getId() == 0){
				job.setId(db.insert("job", null, job.toContentValues()));
			} else {
				db.update("job", job.toContentValues(), "id=?", new String[]{Long.toString(job.getId())});
			}
			List<Long> deletableIds = null;
			Cursor cursor = null;
			try {
				// Ascending finished_at order puts the oldest jobs first, so those are the ones
				// collected for deletion.
				cursor = db.query("job", new String[] {"id"}, "schedule_id=?", new String[] {Long.toString(job.getScheduleId())}, null, null, "finished_at asc");
				int count = cursor.getCount();
				if(count > 100){
					deletableIds = new LinkedList<Long>();
					LOG.info("Job max count: {}, current count: {}, reduce to: {}", 100, count, 40);
					while (cursor.moveToNext() && count > 40) {
						count--;
						deletableIds.add(cursor.getLong(0));
					}
				}
			} finally {
				cursor.close();
			}
			if (deletableIds != null) {
				for (Long deletableId : deletableIds) {
					// Each pruned job's result file is deleted together with its row.
					CountingProcessListener.deleteResult(cacheDir, job.getScheduleId(), deletableId);
					db.delete("job", "id=?", new String[] {Long.toString(deletableId)});
				}
			}

			db.setTransactionSuccessful();
			return job;
		} finally {
			if (db != null) db.endTransaction();
			IoUtils.close(db);
		}
	}

	public synchronized List<Schedule> getSchedules(Schedule.TYPE type, boolean parse) throws EncryptionMasterPasswordException {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try{
			db = this.helper.getReadableDatabase();
			// A null type lists every schedule, newest created first.
			if (type == null) {
				cursor = db.query("schedule", null, null, null, null, null, "created_at desc");
			} else {
				cursor = db.query("schedule", null, "type=?", new String[]{Integer.toString(type.ordinal())}, null, null, "created_at desc");
			}
			List<Schedule> result = new ArrayList<Schedule>(cursor.getCount());
			while (cursor.moveToNext()) {
				try {
					Schedule schedule = new Schedule();
					schedule.loadFromCursor(cursor, parse);
					result.add(schedule);
				} catch (Exception e) {
					// A master-password failure aborts the whole listing and reaches the caller;
					// any other failure drops only that row.
					if (e instanceof EncryptionMasterPasswordException) throw (EncryptionMasterPasswordException) e;
					LOG.error("Could not parse schedule.", e);
				}
			}
			return result;
		} finally{
			IoUtils.close(cursor);
			IoUtils.close(db);
		}

	}

	/**
	 * Resolves the combined account key first; if no schedule is found, nothing is deleted.
	 */
	public synchronized void deleteByAccount(String accountName, String domain) {
		Schedule schedule = getScheduleByAccount(accountName, domain);
		if(schedule != null){
			delete(schedule);
		}
	}

	public synchronized Schedule getSchedule(long id, boolean parse)  {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		Schedule result = null;
		try {
			db = helper.getReadableDatabase();
			cursor = db.query("schedule", null, "id=?", new String[] {Long.toString(id)}, null, null, null);
			// Exceptions from loadFromCursor are not caught here, unlike the other readers, so
			// they reach the caller.
			while (cursor.moveToNext()) {
				result = new Schedule();
				result.loadFromCursor(cursor, parse);
				break;
			}
		} finally {
			IoUtils.close(cursor);
			IoUtils.close(db);
		}
		return result;
	}
}
