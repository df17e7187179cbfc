/*
 * Sets the SYNC_ID of an event about to be written. Values carrying a CalDAV href in SYNC_DATA2
 * use that href, with ORIGINAL_INSTANCE_TIME appended for exception instances, so href "/c/a.ics"
 * and time 1000 give "/c/a.ics1000". A local calendar keeps an existing id or gets System.nanoTime
 * as text, and any other calendar has SYNC_ID removed.
 */
package tk.beldavio.ical.processor._import;

import android.content.ContentValues;

import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.EventColumns;

public class SyncIdAssigner
{
	private static final org.slf4j.Logger	log	= org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.processor._import.SyncIdGenerator");

	public static void assignSyncId(ContentValues values, AndroidCalendar targetCalendar)
	{
		if (values.containsKey(EventColumns.SYNC_DATA2))
		{
			if (values.containsKey(EventColumns.ORIGINAL_INSTANCE_TIME))
			{
				String syncId = values.getAsString(EventColumns.SYNC_DATA2)
						+ values.getAsString(EventColumns.ORIGINAL_INSTANCE_TIME);
				values.put(EventColumns.SYNC_ID, syncId);
				log.debug("Added caldav child sync id: {}", syncId);
			}
			else
			{
				String syncId = values.getAsString(EventColumns.SYNC_DATA2);
				values.put(EventColumns.SYNC_ID, syncId);
				log.debug("Added caldav parent sync id: {}", syncId);

			}
		}
		else if (targetCalendar.isLocal())
		{
			if (values.containsKey(EventColumns.SYNC_ID))
			{
				return;
			}
			String syncId = Long.toString(System.nanoTime());
			values.put(EventColumns.SYNC_ID, syncId);
			log.debug("Added sync id for local calendar: {}", syncId);
		}
		else
		{
			if (values.containsKey(EventColumns.SYNC_ID))
			{
				values.remove(EventColumns.SYNC_ID);
			}
			log.debug("Creating event for synced calendar, won't add syncid.");
		}

	}
}
