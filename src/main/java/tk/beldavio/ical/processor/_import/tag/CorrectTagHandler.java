/*
 * Tag handler for calendars that store tags on the events themselves. The three hooks do nothing
 * and supportsEventTags returns true, so applyTagChanges reads event ids from the row's event
 * column, leaves rows carrying an outdated tag in place while still deleting their events, and
 * skips orphan cleanup.
 */
package tk.beldavio.ical.processor._import.tag;

import android.content.ContentProviderOperation;

import java.util.List;

import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.tools.provider.BaseProvider;

public class CorrectTagHandler extends ImportHandler
{
	private static final org.slf4j.Logger	log	= org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.processor._import.tag.CorrectTagHandler");

	protected CorrectTagHandler(ImportConfiguration configuration, AndroidCalendar calendar, BaseProvider provider)
	{
		super(configuration, calendar, provider);
	}

	@Override
	protected org.slf4j.Logger getLogger()
	{
		return log;
	}

	@Override
	public void removeTagHolderEvents()
	{}

	@Override
	public void deleteTags(long eventId)
	{}

	@Override
	public void addTagOperations(long id, List<ContentProviderOperation> extendedPropertiesToCreate)
	{}

	@Override
	protected boolean supportsEventTags()
	{
		return true;
	}
}
