/*
 * Creates the schedule and job tables on first use and migrates older schedule tables by adding
 * columns. The upgrade checks cascade, so each step runs for every version older than it. For
 * example, upgrading from version 4 adds the network columns, destinationcalendar_id,
 * generic_configuration, export_configuration, reminders and name. Version 0 is handled by
 * dropping both tables and recreating them from onCreate.
 */
package tk.beldavio.ical.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DatabaseHelper extends SQLiteOpenHelper {
	final Database owner;

	DatabaseHelper(Database owner, Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		this.owner = owner;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Database.LOG.debug("Db gets created");

		// Must list every column that onUpgrade adds, so that new and upgraded databases end up
		// with the same schema.
		db.execSQL("create table schedule (id integer primary key, calendar_id integer, adapter text, " +
				"predelete integer, type integer, reminder integer, interval integer, last_sync integer, " +
				"next_sync integer, created_at integer, recurrence text, account_name text, encoding text, " +
				"network_type integer, network_pinning text, tag text, backoff_count integer, destinationcalendar_id integer, " +
				"generic_configuration integer, export_configuration integer, reminders text, name text);");
		db.execSQL("create table job (id integer primary key, schedule_id integer, started_at integer, finished_at integer," +
				" report text, exception text, failed integer, success integer);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only version 1 lacks recurrence; later checks use <= or <, so every older version
		// receives each later column.
		if (oldVersion == 1) {
			db.execSQL("alter table schedule add column recurrence text;");
		}
		if (oldVersion <= 2) {
			db.execSQL("alter table schedule add column account_name text;");
		}
		if (oldVersion <= 3) {
			db.execSQL("alter table schedule add column encoding text;");
		}

		if (oldVersion <= 4) {
			db.execSQL("alter table schedule add column network_type integer;");
			db.execSQL("alter table schedule add column network_pinning text;");
			db.execSQL("alter table schedule add column tag text;");
			db.execSQL("alter table schedule add column backoff_count integer;");
		}

		if (oldVersion <= 5) {
			db.execSQL("alter table schedule add column destinationcalendar_id integer;");
		}

		// No step is tied to versions 6 or 7, so those versions only receive the columns from
		// generic_configuration onwards.
		if (oldVersion < 8) {
			db.execSQL("alter table schedule add column generic_configuration integer;");
		}

		if (oldVersion < 9) {
			db.execSQL("alter table schedule add column export_configuration integer;");
		}

		if (oldVersion < 10) {
			db.execSQL("alter table schedule add column reminders text;");
			db.execSQL("alter table schedule add column name text;");
		}

		// For version 0 the added columns are discarded, because both tables are dropped and
		// rebuilt with the current schema.
		if (oldVersion == 0) {
			Database.LOG.debug("DB gets dropped!!!");
			db.execSQL("drop table if exists schedule;");
			db.execSQL("drop table if exists job;");
			onCreate(db);
		} else {
			Database.LOG.info("Upgrading database from: {} to: {}", oldVersion, newVersion);
		}
	}
}
