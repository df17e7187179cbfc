/*
 * Groups recurrence overrides under their master event. Each entry point walks the input once. An
 * element with a UID and an override marker (RECURRENCE-ID on a VEvent, ORIGINAL_INSTANCE_TIME in
 * content values) is matched against the same input for an element with that UID and no marker.
 * Matched overrides go into a multimap keyed by a hash of the master. Everything else, including
 * overrides without a master, goes into the MergeResult list.
 */
package tk.beldavio.ical.tools;

import android.text.TextUtils;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.List;

import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.component.VEvent;

import tk.beldavio.ical.model.models.EventColumns;
import tk.beldavio.ical.processor.StatusContent;
import tk.beldavio.ical.processor.StatusObject;

public class EventMerger
{

	public static MergeResult<VEvent> mergeRecurrences(
			ComponentList components)
	{
		// LinkedListMultimap keeps insertion order, so one master's overrides stay in component
		// order.
		final LinkedListMultimap<Integer, VEvent> multiMap = LinkedListMultimap
				.create();

		List<VEvent> recurred = new ArrayList<VEvent>(components.size());
		for (Object object : components)
		{
			if (!(object instanceof VEvent))
				continue;

			VEvent event = (VEvent) object;

			VEvent master;
			if (hasRecurrenceIdAndUid(event)
					&& (master = findMasterEvent(components, event)) != null)
				multiMap.put(EventTools.eventHashCode(master), event);
			else
				recurred.add(event);

		}
		return new MergeResult<VEvent>(multiMap, recurred);
	}

	/**
	 * For a parsed VEvent, RECURRENCE-ID and UID decide. For content values, the
	 * ORIGINAL_INSTANCE_TIME key must be present with any value and getUid2 must find a UID.
	 * Content in neither form is not an override.
	 */
	private static boolean hasRecurrenceOverride(StatusContent<VEvent> content)
	{
		if (content.getObject() != null)
			return hasRecurrenceIdAndUid(content.getObject());
		else if (content.getContentValues() != null)
		{
			if (!content.getContentValues().containsKey(
					EventColumns.ORIGINAL_INSTANCE_TIME))
				return false;

			String uid = getUid2(content);
			return uid != null;

		}
		return false;

	}

	private static boolean hasRecurrenceIdAndUid(VEvent event)
	{
		return event.getRecurrenceId() != null && event.getUid() != null;
	}

	private static VEvent findMasterEvent(ComponentList components,
			VEvent overriddenEvent)
	{

		String uid = overriddenEvent.getUid().getValue();

		for (Object comp : components)
		{
			if (!(comp instanceof VEvent))
				continue;

			VEvent event = (VEvent) comp;

			// Skips events without a UID, events with another UID, the override itself and any
			// other override. The first VEvent sharing the UID without a RECURRENCE-ID is
			// returned.
			if (event.getUid() == null)
				continue;
			else if (!event.getUid().getValue().equals(uid))
				continue;
			else if (event == overriddenEvent || event.getRecurrenceId() != null)
				continue;

			return event;

		}
		return null;
	}

	public static MergeResult<StatusObject<VEvent>> mergeStatusObjects(
			List<StatusObject<VEvent>> statusObjectList)
	{
		LinkedListMultimap<Integer, StatusObject<VEvent>> result = LinkedListMultimap
				.create();

		List<StatusObject<VEvent>> others = new ArrayList<StatusObject<VEvent>>();
		for (StatusObject<VEvent> statusObject : statusObjectList)
		{

			StatusContent<VEvent> statusContent = statusObject.getContent();

			if (hasRecurrenceOverride(statusContent))
			{
				// Each override scans the whole list. The key is the master StatusObject's own
				// hashCode, not the event hash used for VEvents.
				StatusObject<VEvent> master = findMasterObject(statusObjectList, statusContent);
				if(master != null)
					result.put(master.hashCode(), statusObject);
				else
                	others.add(statusObject);
			}
			else
				others.add(statusObject);

		}

		return new MergeResult<StatusObject<VEvent>>(result, others);
	}

	private static StatusObject<VEvent> findMasterObject(
			List<StatusObject<VEvent>> statusObjectList,
			StatusContent<VEvent> overriddenStatusContent)
	{

		String uid = getUid2(overriddenStatusContent);
		
		if(uid == null)
			return null;

		for (StatusObject<VEvent> statusObject : statusObjectList)
		{
			
			String uid2 = getUid2(statusObject.getContent());
			
			// uid is non-null here, so objects without a UID never match even though
			// TextUtils.equals treats two nulls as equal.
			if(TextUtils.equals(uid, uid2)
					&& !hasRecurrenceOverride(statusObject.getContent()))
				return statusObject;
		}
		return null;

	}

	private static String getUid2(StatusContent<VEvent> statusContent)
	{
		if (statusContent.getObject() != null)
			return statusContent.getObject().getUid() != null ? statusContent
					.getObject().getUid().getValue() : null;
		else if (statusContent.getContentValues() != null)
		{
			// Reads ICAL_UID when UID_2445 is null and UID_2445 otherwise. A missing key gives
			// null.
			if (EventColumns.UID_2445 == null)
			{
				if (statusContent.getContentValues().containsKey(
						EventColumns.ICAL_UID))
					return statusContent.getContentValues().getAsString(
							EventColumns.ICAL_UID);
			}
			else
			{
				if (statusContent.getContentValues().containsKey(
						EventColumns.UID_2445))
					return statusContent.getContentValues().getAsString(
							EventColumns.UID_2445);
			}
		}
		return null;
	}

	/**
	 * Pairs the override multimap with the list of remaining elements. The constructor stores both
	 * references as given.
	 */
	public static class MergeResult<E>
	{

		private Multimap<Integer, E> multimap;
		private List<E> list;

		public MergeResult(Multimap<Integer, E> multimap, List<E> list)
		{
			this.multimap = multimap;
			this.list = list;
		}

		public Multimap<Integer, E> getMultimap()
		{
			return multimap;
		}

		public List<E> getList()
		{
			return list;
		}

	}

}
