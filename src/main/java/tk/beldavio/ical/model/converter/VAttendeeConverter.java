/*
 * Maps one ical4j attendee of an event to Android attendee column values and reconciles them with
 * attendees already stored for that event. convert keeps the attendee, event and id in fields,
 * starts a fresh value set, and fills it from the calendar address, the CN, ROLE, PARTSTAT and
 * CUTYPE parameters, and the event organizer. resolveMatch finds a stored attendee by name and
 * email and writes merged relationship, status and type into the candidate wherever they differ.
 * The import configuration's preference for local data breaks ties. Because convert keeps per-call
 * state in fields, one instance handles one conversion at a time.
 */
package tk.beldavio.ical.model.converter;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Pair;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.Cn;
import net.fortuna.ical4j.model.parameter.CuType;
import net.fortuna.ical4j.model.parameter.PartStat;
import net.fortuna.ical4j.model.parameter.Role;
import net.fortuna.ical4j.model.property.Attendee;

import tk.beldavio.ical.model.models.AttendeeColumns;
import tk.beldavio.ical.processor._import.ImportConfiguration;

public class VAttendeeConverter extends ContentValuesComparator {
	private static final Logger LOG = LoggerFactory.getLogger("tk.beldavio.ical.model.VAttendeeConverter");

	/**
	 * Per-call state assigned at the start of convert and read by every put method; the put
	 * methods only work after convert has set them.
	 */
	private VEvent event;
	private Attendee attendee;
	private long eventId;
	private ContentValues values;
	/**
	 * Consulted only by the three merge methods, through getPreferAttendeeLocal.
	 */
	private ImportConfiguration importConfiguration;

	public VAttendeeConverter(ImportConfiguration importConfiguration) {
		this.importConfiguration = importConfiguration;
	}

	@SuppressWarnings("unused")
	private void onStartConversion() {

	}

	@SuppressWarnings("unused")
	private void onEndConversion() {

	}

	/**
	 * Keeps whichever type is set when the other is TYPE_NONE. When both are set, the
	 * configuration decides, and the stored value wins when local data is preferred.
	 */
	private int mergeRole(int oldType, int newType) {
		if (oldType == AttendeeColumns.TYPE_NONE)
			return newType;
		if (newType == AttendeeColumns.TYPE_NONE)
			return oldType;
		return importConfiguration.getPreferAttendeeLocal() ? oldType
				: newType;
	}

	/**
	 * Ranks statuses so a firmer answer replaces a weaker one: NONE yields to anything, TENTATIVE
	 * to anything but NONE, and INVITED to anything else. Stored TENTATIVE and new INVITED give
	 * INVITED, while stored ACCEPTED with new TENTATIVE keeps ACCEPTED. Two statuses outside these
	 * three, such as ACCEPTED and DECLINED, are settled by the configuration.
	 */
	private int mergeStatus(int oldStatus, int newStatus) {
		if (oldStatus == AttendeeColumns.STATUS_NONE)
			return newStatus;
		if (newStatus == AttendeeColumns.STATUS_NONE)
			return oldStatus;
		if (oldStatus == AttendeeColumns.STATUS_TENTATIVE)
			return newStatus;
		if (newStatus == AttendeeColumns.STATUS_TENTATIVE)
			return oldStatus;
		if (oldStatus == AttendeeColumns.STATUS_INVITED)
			return newStatus;
		if (newStatus == AttendeeColumns.STATUS_INVITED)
			return oldStatus;
		return importConfiguration.getPreferAttendeeLocal() ? oldStatus
				: newStatus;
	}

	/**
	 * Only a non-empty CN parameter is written, so an attendee without one has no name column at
	 * all.
	 */
	private void putName() {
		Cn name = (Cn) this.attendee.getParameter("CN");

		if (name != null && !TextUtils.isEmpty(name.getValue())) {
			this.values.put(AttendeeColumns.ATTENDEE_NAME, name.getValue());
			LOG.debug("AttendeeName: {}", name.getValue());
		}
	}

	/**
	 * Reads an integer column and returns 0 for an absent or null value, so the merge methods
	 * always receive a number.
	 */
	private int getIntOrZero(ContentValues contentValues, String key) {
		Integer value = contentValues.getAsInteger(key);
		if (value == null)
			return 0;
		else
			return value.intValue();
	}

	/**
	 * Needs both the attendee's and the organizer's calendar addresses; if either is missing, no
	 * relationship column is written.
	 */
	private void putRelationship() {
		if (this.attendee.getCalAddress() != null
				&& this.event.getOrganizer() != null
				&& this.event.getOrganizer().getCalAddress() != null) {
			String attendeeEmail = this.attendee.getCalAddress()
					.getSchemeSpecificPart();
			String organizerEmail = this.event.getOrganizer().getCalAddress()
					.getSchemeSpecificPart();
			if (attendeeEmail != null && organizerEmail != null) {
				int relationship = AttendeeColumns.RELATIONSHIP_NONE;
				// Equal scheme-specific parts, compared case-sensitively, mark the organizer.
				// Otherwise any ROLE other than NON_PARTICIPANT marks an attendee, and a missing
				// ROLE or NON_PARTICIPANT leaves RELATIONSHIP_NONE.
				if (attendeeEmail.equals(organizerEmail)) {
					relationship = AttendeeColumns.RELATIONSHIP_ORGANIZER;
				} else {
					Role role = (Role) this.attendee.getParameter("ROLE");
					if (role != null && role != Role.NON_PARTICIPANT)
						relationship = AttendeeColumns.RELATIONSHIP_ATTENDEE;
				}

				LOG.debug("Relationship: {}", Integer.valueOf(relationship));

				this.values.put(AttendeeColumns.ATTENDEE_RELATIONSHIP,
						Integer.valueOf(relationship));
			}
		}
	}

	/**
	 * Written only when PARTSTAT is present; any value other than the four mapped ones, such as
	 * NEEDS-ACTION, is stored as STATUS_NONE.
	 */
	private void putPartStat() {
		PartStat partStat = (PartStat) this.attendee.getParameter("PARTSTAT");
		if (partStat != null) {
			int status = AttendeeColumns.STATUS_NONE;

			if (partStat == PartStat.ACCEPTED)
				status = AttendeeColumns.STATUS_ACCEPTED;
			else if (partStat == PartStat.DECLINED)
				status = AttendeeColumns.STATUS_DECLINED;
			else if (partStat == PartStat.TENTATIVE)
				status = AttendeeColumns.STATUS_TENTATIVE;
			else if (partStat == PartStat.IN_PROCESS)
				status = AttendeeColumns.STATUS_INVITED;

			this.values.put(AttendeeColumns.ATTENDEE_STATUS,
					Integer.valueOf(status));

			LOG.debug("Status: {}", Integer.valueOf(status));
		}
	}

	/**
	 * Written only when ROLE is present. CHAIR and REQ-PARTICIPANT become required,
	 * OPT-PARTICIPANT optional and NON-PARTICIPANT a resource. For any other role a CUTYPE of
	 * RESOURCE still yields a resource, otherwise TYPE_NONE; a CUTYPE without a ROLE is ignored.
	 */
	private void putRole() {
		Role role = (Role) this.attendee.getParameter("ROLE");
		if (role != null) {
			int type = AttendeeColumns.TYPE_NONE;
			if (role == Role.CHAIR) {
				type = AttendeeColumns.TYPE_REQUIRED;
			} else if (role == Role.NON_PARTICIPANT) {
				type = AttendeeColumns.TYPE_RESOURCE;
			} else if (role == Role.OPT_PARTICIPANT) {
				type = AttendeeColumns.TYPE_OPTIONAL;
			} else if (role == Role.REQ_PARTICIPANT) {
				type = AttendeeColumns.TYPE_REQUIRED;
			} else {
				CuType cuType = (CuType) this.attendee.getParameter("CUTYPE");
				if (cuType != null && cuType == CuType.RESOURCE)
					type = AttendeeColumns.TYPE_RESOURCE;

			}
			LOG.trace("Role: {} -> type: {}", role, Integer.valueOf(type));
			this.values.put(AttendeeColumns.ATTENDEE_TYPE, Integer.valueOf(type));
		}
	}

	private void putEventId() {
		this.values.put(AttendeeColumns.EVENT_ID, Long.valueOf(this.eventId));
		LOG.debug("EventId: {}", Long.valueOf(this.eventId));
	}

	/**
	 * Each call replaces the fields and creates a new value set, so a later call leaves earlier
	 * results untouched. EVENT_ID is always written, and every other column only when its source
	 * data exists.
	 */
	public ContentValues convert(Attendee attendee, VEvent event, long eventId) {
		this.event = event;
		this.attendee = attendee;
		this.eventId = eventId;
		this.values = new ContentValues();
		LOG.info("---Attendee conversion start");
		onStartConversion();
		putEmail();
		putName();
		putEventId();
		putRelationship();
		putPartStat();
		putRole();
		onEndConversion();
		LOG.info("---Attendee conversion end");
		return this.values;
	}

	/**
	 * Returns the first stored attendee whose name and email both equal the candidate's. It
	 * returns null when the candidate has neither a name nor an email, when the list is null or
	 * empty, or when nothing matches. A null result makes resolveMatch return the candidate with
	 * the currentValue marker.
	 */
	private ContentValues findExistingAttendee(List<ContentValues> attendees,
			ContentValues currentValues) {
		String name = null, email = null;
		if (currentValues.containsKey(AttendeeColumns.ATTENDEE_NAME))
			name = currentValues.getAsString(AttendeeColumns.ATTENDEE_NAME);
		if (currentValues.containsKey(AttendeeColumns.ATTENDEE_EMAIL))
			email = currentValues.getAsString(AttendeeColumns.ATTENDEE_EMAIL);

		if (TextUtils.isEmpty(name) && TextUtils.isEmpty(email)) {
			LOG.warn("Cannot search for attendee without name or email. Will insert.");
			return null;
		}

		if (attendees == null || attendees.size() == 0)
			return null;

		for (ContentValues attendee : attendees) {
			if (valuesEqual(attendee, currentValues,
					AttendeeColumns.ATTENDEE_NAME)
					&& valuesEqual(attendee, currentValues,
							AttendeeColumns.ATTENDEE_EMAIL))
				return attendee;
		}
		return null;
	}

	/**
	 * Only mailto addresses, with the scheme matched in any case, give an email; other URI schemes
	 * leave the column unset.
	 */
	private void putEmail() {
		if ((this.attendee.getCalAddress() != null)
				&& (this.attendee.getCalAddress().getScheme() != null)
				&& (this.attendee.getCalAddress().getScheme()
						.equalsIgnoreCase("mailto"))) {
			String mailTo = this.attendee.getCalAddress()
					.getSchemeSpecificPart();
			this.values.put(AttendeeColumns.ATTENDEE_EMAIL, mailTo);
			LOG.debug("Email: {}", mailTo);
		}
	}

	/**
	 * Same rule as mergeRole: a RELATIONSHIP_NONE side yields to the other, and two set values are
	 * decided by the configuration.
	 */
	private int mergeRelationship(int oldRelationship, int newRelationship) {
		if (oldRelationship == AttendeeColumns.RELATIONSHIP_NONE)
			return newRelationship;
		if (newRelationship == AttendeeColumns.RELATIONSHIP_NONE)
			return oldRelationship;
		return importConfiguration.getPreferAttendeeLocal() ? oldRelationship
				: newRelationship;
	}

	@Override
	public Pair<Long, ContentValues> resolveMatch(
			List<ContentValues> attendees, ContentValues currentValues) {
		// With no stored attendees, the candidate is returned unchanged with the currentValue
		// marker.
		if (attendees.size() == 0)
			return new Pair<Long, ContentValues>(
					ContentValuesComparator.currentValue, currentValues);
		ContentValues existingAttendee = findExistingAttendee(attendees,
				currentValues);
		if (existingAttendee == null)
			return new Pair<Long, ContentValues>(
					ContentValuesComparator.currentValue, currentValues);
		// ignore stays true only if relationship, status and type all equal the stored attendee's.
		// Each differing column is overwritten with the merged value in currentValues, which is
		// the caller's own object.
		boolean ignore = true;
		if (!valuesEqual(existingAttendee, currentValues,
				AttendeeColumns.ATTENDEE_RELATIONSHIP)) {
			ignore = false;
			// For example, a stored RELATIONSHIP_ORGANIZER and a candidate with RELATIONSHIP_NONE
			// merge back to RELATIONSHIP_ORGANIZER.
			currentValues.put(AttendeeColumns.ATTENDEE_RELATIONSHIP,
					Integer.valueOf(mergeRelationship(getIntOrZero(
							existingAttendee,
							AttendeeColumns.ATTENDEE_RELATIONSHIP),
							getIntOrZero(currentValues,
									AttendeeColumns.ATTENDEE_RELATIONSHIP))));
		}
		if (!valuesEqual(existingAttendee, currentValues,
				AttendeeColumns.ATTENDEE_STATUS)) {
			ignore = false;
			currentValues.put(
					AttendeeColumns.ATTENDEE_STATUS,
					Integer.valueOf(mergeStatus(
							getIntOrZero(existingAttendee,
									AttendeeColumns.ATTENDEE_STATUS),
							getIntOrZero(currentValues,
									AttendeeColumns.ATTENDEE_STATUS))));
		}
		if (!valuesEqual(existingAttendee, currentValues,
				AttendeeColumns.ATTENDEE_TYPE)) {
			ignore = false;
			currentValues.put(
					AttendeeColumns.ATTENDEE_TYPE,
					Integer.valueOf(mergeRole(getIntOrZero(existingAttendee,
							AttendeeColumns.ATTENDEE_TYPE), getIntOrZero(
							currentValues, AttendeeColumns.ATTENDEE_TYPE))));
		}
		// When nothing differs, the stored attendee itself is returned with NO_VALUE.
		if (ignore)
			return new Pair<Long, ContentValues>(
					ContentValuesComparator.NO_VALUE, existingAttendee);
		// Otherwise the stored row's ID is paired with the merged candidate; its name, email and
		// event id stay as converted.
		return new Pair<Long, ContentValues>(
				existingAttendee.getAsLong(AttendeeColumns.ID),
				currentValues);
	}

}
