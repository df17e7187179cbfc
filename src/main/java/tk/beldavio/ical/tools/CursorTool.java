/*
 * Wraps a Cursor to read single columns by name and to turn rows into ContentValues. A column
 * missing from the projection yields a default rather than an error. readAllRows consumes the
 * wrapped cursor and closes it. The static query helpers run a QueryBuilder query against a
 * provider and close their own cursor.
 */
package tk.beldavio.ical.tools;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Build;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.model.models.EventColumnSets;
import tk.beldavio.ical.tools.provider.BaseProvider;
import tk.beldavio.ical.tools.query.QueryBuilder;

public class CursorTool
{
	private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.tools.CursorTool");
	private Cursor cursor;

	public CursorTool(Cursor cursor)
	{
		this.cursor = cursor;
	}

	/**
	 * The default covers both an absent column and a NULL value in the current row.
	 */
	public int getIntOrDefault(String key, int defaultValue)
	{
		final int index = cursor.getColumnIndex(key);
		return index == -1 || cursor.isNull(index) ? defaultValue : cursor.getInt(index);
	}

	public long getLong(String key)
	{
		final int index = cursor.getColumnIndex(key);
		// Only an absent column maps to 0 here.
		return index == -1 ? 0l : cursor.getLong(index);
	}

	public String getString(String key)
	{
		final int index = cursor.getColumnIndex(key);
		return index == -1 ? null : cursor.getString(index);
	}

	public ContentValues toContentValues()
	{
		ContentValues values = new ContentValues();
		// On API 11 and up each value is copied by its runtime type. NULL and blob columns are
		// left out.
		if(Build.VERSION.SDK_INT >= 11)
		{
			for(int ix = 0; ix < cursor.getColumnCount(); ix++)
			{
				String name = cursor.getColumnName(ix);
				int type = cursor.getType(ix);

				if(type == Cursor.FIELD_TYPE_FLOAT)
					values.put(name, cursor.getFloat(ix));
				else if(type == Cursor.FIELD_TYPE_INTEGER)
					values.put(name, cursor.getLong(ix));
				else if(type == Cursor.FIELD_TYPE_STRING)
					values.put(name, cursor.getString(ix));
			}
		}
		else
		{
			// Below API 11 the type comes from fixed name sets: event keys are read as long,
			// calendar keys as string and pending keys as float, while other names are skipped. A
			// name in several sets takes the first matching branch.
			for(int ix = 0; ix < cursor.getColumnCount(); ix++)
			{
				String name = cursor.getColumnName(ix);

				if(EventColumnSets.getEventKeys().contains(name))
					values.put(name, cursor.getLong(ix));
				else if(EventColumnSets.getCalendarKeys().contains(name))
					values.put(name, cursor.getString(ix));
				else if(EventColumnSets.getPendingKeys().contains(name))
					values.put(name, cursor.getFloat(ix));
			}
		}
		return values;

	}

	public int getInt(String key)
	{
		return getIntOrDefault(key, 0);
	}

	/**
	 * Reads from the cursor's current position onward and closes the cursor even if a conversion
	 * throws.
	 */
	public List<ContentValues> readAllRows()
	{
		try
		{
			long time = System.currentTimeMillis();
			List<ContentValues> rows = new LinkedList<ContentValues>();
			while(cursor.moveToNext())
				rows.add(toContentValues());

			log.debug("Conversion of cursor took: {}ms with {} results.", System.currentTimeMillis() - time, rows.size());
			return rows;
		}
		finally
		{
			IoUtils.closeQuietly(cursor);
		}

	}


	public static ContentValues queryFirstRow(BaseProvider provider, QueryBuilder.Query query)
	{
		ContentValues values = null;
		Cursor cursor = null;
		try
		{
			cursor = query.query(provider);
			// An empty result, or any exception during the query or conversion, leaves the return
			// value null.
			if(!cursor.moveToNext())
				return null;

			values = new CursorTool(cursor).toContentValues();
		}
		catch (Exception e)
		{
		}
		finally
		{
			IoUtils.closeQuietly(cursor);
		}

		return values;
	}

	public static List<ContentValues> queryAllRows(BaseProvider provider, QueryBuilder.Query query)
	{
		List<ContentValues> values = null;
		Cursor cursor = null;
		try
		{
			cursor = query.query(provider);
			values = new CursorTool(cursor).readAllRows();
		}
		catch (Exception e)
		{
			// A failure yields an empty list instead of null, and the cursor is still closed in
			// finally.
			return new ArrayList<ContentValues>();
		}
		finally
		{
			IoUtils.closeQuietly(cursor);
		}

		return values;
	}
}
