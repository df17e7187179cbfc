/*
 * Copies CalDAV sync state into the content values of each imported event: the etag and relative
 * href of the event set through setCalDavEvent, a "keep" marker, and clean, undeleted flags.
 * setCalDavEvent must be called before onEventWithValues, which dereferences it, and onEvent does
 * nothing.
 */
package tk.beldavio.ical.processor._import;

import android.content.ContentValues;
import android.text.TextUtils;

import de.ralrenor.sardine.model.caldav.CalDavEvent;

import net.fortuna.ical4j.model.component.VEvent;

import tk.beldavio.ical.model.models.EventColumns;

public class CalDavEventValueFiller implements ImportEventListener
{
	private CalDavEvent	calDavEvent;

	public void setCalDavEvent(CalDavEvent calDavEvent)
	{
		this.calDavEvent = calDavEvent;
	}

	@Override
	public void onEvent(VEvent event)
	{}

	@Override
	public void onEventWithValues(VEvent event, ContentValues values)
	{
		values.put(EventColumns.SYNC_DATA1, calDavEvent.geteTag());
		values.put(EventColumns.SYNC_DATA2, calDavEvent.getRelativeHref());
		values.put(EventColumns.SYNC_DATA3, "keep");
		values.put(EventColumns.DIRTY, 0);
		values.put(EventColumns.DELETED, 0);
		if (event.getUrl() != null && !TextUtils.isEmpty(event.getUrl().getValue()))
		{
			values.put("customAppUri", event.getUrl().getValue());
		}
	}

}
