/*
 * Builds the Android event row for one ical4j VEvent in a target calendar. convert stores the
 * event, checks whether it has any recurrence property, and runs a fixed series of put steps, each
 * adding the columns it can derive. These are the calendar id and organizer, texts decoded from
 * their ENCODING, start and end instants and zone ids after time zone handling, the all-day flag,
 * duration, recurrence rules and dates, access level, availability, status and UID. Whether the
 * event recurs decides between DTEND for single events and DURATION for recurring ones. A missing
 * DTSTART or DTEND, or a zone that cannot be resolved, throws and aborts the whole conversion.
 */
package tk.beldavio.ical.model.converter;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import net.fortuna.ical4j.model.Content;
import net.fortuna.ical4j.model.PeriodList;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.Encoding;
import net.fortuna.ical4j.model.property.Clazz;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.Duration;
import net.fortuna.ical4j.model.property.ExDate;
import net.fortuna.ical4j.model.property.ExRule;
import net.fortuna.ical4j.model.property.Organizer;
import net.fortuna.ical4j.model.property.RDate;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.RecurrenceId;
import net.fortuna.ical4j.model.property.Status;
import net.fortuna.ical4j.model.property.Transp;
import net.fortuna.ical4j.util.DecoderFactory;

import tk.beldavio.ical.exceptions.missingproperty.DtEndMissing;
import tk.beldavio.ical.exceptions.missingproperty.DtStartMissing;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.EventColumns;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.processor.EventTimeZoneListener;
import tk.beldavio.ical.tools.EventTools;
import tk.beldavio.ical.tools.timezone.TimeZoneNotFoundException;
import tk.beldavio.ical.tools.timezone.TimeZoneResolver;

public class VEventConverter {
	private static final Logger LOG = LoggerFactory.getLogger("tk.beldavio.ical.model.converter.VEventConverter");

	/**
	 * Per-call state: convert replaces event and values and recomputes nonRecurring before any put
	 * step reads them.
	 */
	private VEvent event;
	private AndroidCalendar calendar;
	private ContentValues values;
	/**
	 * Passed to DateConversionUtil.applyTimeZone for each date property; the listener is
	 * null-checked before the direct notifications in the time zone steps.
	 */
	private TimeZoneResolver timeZoneResolver;
	private EventTimeZoneListener timeZoneListener;
	private ImportConfiguration importConfiguration;
	/**
	 * True when none of RRULE, EXRULE, RDATE or EXDATE has a non-empty value; selects DTEND and
	 * END_TIMEZONE for single events and DURATION for recurring ones.
	 */
	private boolean nonRecurring;

	public VEventConverter(ImportConfiguration importConfiguration,
			AndroidCalendar androidCalendar, TimeZoneResolver timeZoneResolver,
			EventTimeZoneListener eventTimeZoneListener) {
		this.calendar = androidCalendar;
		this.timeZoneResolver = timeZoneResolver;
		this.timeZoneListener = eventTimeZoneListener;
		this.importConfiguration = importConfiguration;
	}

	@SuppressWarnings("unchecked")
	private void putRecurrenceDates() {
		// Every RDATE property is merged into one comma-separated column value.
		ArrayList rDates = this.event.getProperties("RDATE");
		if ((rDates != null) && (rDates.size() > 0)) {
			StringBuilder sb = new StringBuilder();
			for (Object obj : rDates) {
				if (obj instanceof RDate) {
					RDate rDate = (RDate) obj;
					// A property holding dates, or lacking periods, is written as dates formatted
					// in the date or date-time form of DTSTART. Only a property with periods and
					// no dates is written as its period list in UTC. Empty formatted text is
					// skipped, so no stray comma is added.
					if (((rDate.getDates() != null) && (rDate.getDates()
							.size() != 0))
							|| (rDate.getPeriods() == null)
							|| (rDate.getPeriods().size() <= 0)) {
						String datesFormatted = DateConversionUtil
								.formatRecurrenceDates(
										EventTools
												.isDateValue(this.event
														.getStartDate()),
										rDate.getDates());
						if (!TextUtils.isEmpty(datesFormatted)) {
							if (sb.length() > 0)
								sb.append(",");
							sb.append(datesFormatted);
						}
					} else {
						PeriodList periodList = rDate.getPeriods();
						periodList.setUtc(true);
						if (sb.length() > 0)
							sb.append(",");
						sb.append(periodList.toString());
					}
				}
			}
			if (sb.length() > 0)
				this.values.put(EventColumns.RDATE, sb.toString());
		}
	}

	private void putRRule() {
		RRule rRule = (RRule) this.event.getProperty("RRULE");
		String rRuleString = null;
		if (rRule != null)
			rRuleString = rRule.getValue();

		if (!TextUtils.isEmpty(rRuleString))
			this.values.put(EventColumns.RRULE, rRuleString);
	}

	private void putStatus() {
		Status status = this.event.getStatus();
		if (status == null)
			return;

		// CONFIRMED and CANCELLED map directly, and any other status, including TENTATIVE, is
		// stored as STATUS_TENTATIVE. Without a STATUS property no column is written.
		int androidStatus = EventColumns.STATUS_TENTATIVE;
		if (status == Status.VEVENT_CONFIRMED)
			androidStatus = EventColumns.STATUS_CONFIRMED;
		else if (status == Status.VEVENT_CANCELLED)
			androidStatus = EventColumns.STATUS_CANCELED;

		this.values.put(EventColumns.STATUS, Integer.valueOf(androidStatus));
	}

	private void putSummary() {
		String summary = decodeValue(this.event.getSummary());
		if (!TextUtils.isEmpty(summary))
			this.values.put(EventColumns.TITLE, summary);
	}

	private void putUid() {
		String uid = EventTools.getEventUid(this.event);
		// Skipped when the UID column constant is null; a missing UID is only logged, and the
		// event still converts.
		if (EventColumns.UID_2445 != null)
			if (uid != null)
				this.values.put(EventColumns.UID_2445, uid);
			else
				LOG.warn("UID is missing.");
	}

	private boolean hasNoRecurrenceRules() {
		return (!hasProperty("RRULE")) && (!hasProperty("EXRULE"))
				&& (!hasProperty("RDATE")) && (!hasProperty("EXDATE"));
	}

	/**
	 * Looks only at the first property with that name and counts it only when its value is
	 * non-empty, so an RRULE with empty text leaves the event non-recurring.
	 */
	private boolean hasProperty(String property) {
		Content content = this.event.getProperty(property);
		if ((content != null) && (!TextUtils.isEmpty(content.getValue()))) {
			return true;
		}
		return false;
	}

	private void putRequestStatus() {

	}

	/**
	 * Returns null for a missing property or an empty value. With ENCODING set, it decodes through
	 * ical4j's decoder factory. If that fails, it encodes the value in the charset named by the
	 * parameter and reads the bytes back with the platform default charset, and if that fails too
	 * it returns the raw value.
	 */
	public static String decodeValue(Property property) {
		if (property == null)
			return null;
		String value = property.getValue();
		if (TextUtils.isEmpty(value))
			return null;
		Content encoding = property.getParameter("ENCODING");
		if (encoding != null)
			try {
				return DecoderFactory.getInstance()
						.createStringDecoder((Encoding) encoding).decode(value);
			} catch (Exception decodeException) {
				try {
					return new String(value.getBytes(encoding.getValue()));
				} catch (Exception charsetException) {
				}
			}
		return value;
	}

	private void putAllDay() {
		// Always writes ALL_DAY: 1 when DTSTART is a date value, 0 otherwise.
		if (EventTools.isDateValue(this.event.getStartDate())) {
			this.values.put(EventColumns.ALL_DAY, Integer.valueOf(1));
		} else {
			this.values.put(EventColumns.ALL_DAY, Integer.valueOf(0));
		}
	}

	private void putTransparency() {
		Transp transparency = this.event.getTransparency();

		// The free override wins over the busy one. Without overrides, TRANSP OPAQUE means opaque,
		// any other TRANSP means transparent, and a missing TRANSP writes nothing.
		if (importConfiguration.getOverrideAvailabilityFree()) {
			this.values.put(EventColumns.TRANSPARENCY,
					Integer.valueOf(EventColumns.TRANSPARENCY_TRANSPARENT));

		} else if (importConfiguration.getOverrideAvailabilityBusy()) {
			this.values.put(EventColumns.TRANSPARENCY,
					Integer.valueOf(EventColumns.TRANSPARENCY_OPAQUE));
		} else if (transparency != null)
			if (transparency == Transp.OPAQUE)
				this.values.put(EventColumns.TRANSPARENCY,
						Integer.valueOf(EventColumns.TRANSPARENCY_OPAQUE));
			else
				this.values.put(EventColumns.TRANSPARENCY,
						Integer.valueOf(EventColumns.TRANSPARENCY_TRANSPARENT));
	}

	private void putTimestamp() {
		// Writes the id of the calendar the event is imported into.
		this.values.put(EventColumns.CALENDAR_ID, Long.valueOf(this.calendar.getId()));
	}

	private void putClassification() {
		// Skipped when the access column constant is null. PRIVATE, CONFIDENTIAL and PUBLIC map to
		// their access levels, and any other CLASS maps to ACCESS_DEFAULT.
		if (EventColumns.ACCESS_LEVEL == null)
			return;
		Clazz classification = this.event.getClassification();
		if (classification != null) {
			int accessLevel = EventColumns.ACCESS_DEFAULT;
			if (classification == Clazz.PRIVATE)
				accessLevel = EventColumns.ACCESS_PRIVATE;
			else if (classification == Clazz.CONFIDENTIAL)
				accessLevel = EventColumns.ACCESS_CONFIDENTIAL;
			else if (classification == Clazz.PUBLIC)
				accessLevel = EventColumns.ACCESS_PUBLIC;
			this.values.put(EventColumns.ACCESS_LEVEL, Integer.valueOf(accessLevel));
		}
	}

	private void putEnd() throws DtEndMissing, TimeZoneNotFoundException {
		DtEnd dtEnd = this.event.getEndDate();
		// Only single events store an end instant, and they must have DTEND. A recurring event's
		// length goes into DURATION instead, so its DTEND may be absent here.
		if (nonRecurring) {
			if (dtEnd == null)
				throw new DtEndMissing();
			else {
				// applyTimeZone runs before getPropertyMillis, so the instant is read after the
				// resolver and the floating-zone choice have been applied.
				DateConversionUtil
						.applyTimeZone(timeZoneResolver, event, dtEnd,
								timeZoneListener,
								importConfiguration.getChooseFloatingTZ());
				this.values.put(EventColumns.DTEND, Long.valueOf(EventTools
						.getPropertyMillis(dtEnd)));
			}
		}
	}

	private void putStart() throws DtStartMissing, TimeZoneNotFoundException {
		DtStart dtStart = this.event.getStartDate();

		// A missing DTSTART aborts the conversion. Later steps such as putStartTimeZone and
		// putAllDay call getStartDate without a null check and rely on this.
		if (dtStart == null)
			throw new DtStartMissing();
		DateConversionUtil.applyTimeZone(timeZoneResolver, event, dtStart,
				timeZoneListener, importConfiguration.getChooseFloatingTZ());
		this.values.put(EventColumns.DTSTART, Long.valueOf(EventTools
				.getPropertyMillis(dtStart)));
	}

	private void putRecurrenceId() throws TimeZoneNotFoundException {
		// Only a RECURRENCE-ID yields ORIGINAL_INSTANCE_TIME, the start of the occurrence this
		// event overrides, after the same time zone handling as the start.
		RecurrenceId recId = this.event.getRecurrenceId();
		if (recId != null) {
			DateConversionUtil
					.applyTimeZone(timeZoneResolver, event, recId,
							timeZoneListener,
							importConfiguration.getChooseFloatingTZ());
			this.values.put(EventColumns.ORIGINAL_INSTANCE_TIME,
					Long.valueOf(EventTools.getPropertyMillis(recId)));
		}
	}

	private void putDuration() {
		// Applies to recurring events only; without a DURATION property, one is computed from
		// DTSTART to DTEND.
		if (!nonRecurring) {
			Duration duration = this.event.getDuration();
			if (duration == null) {
				duration = new Duration(this.event.getStartDate().getDate(),
						this.event.getEndDate().getDate());
			}
			String durationString = null;
			// A zero-length duration becomes PT1D unless the configuration keeps it. DTSTART and
			// DTEND at the same moment give 0 ms and are stored as PT1D, while PT1H is kept as is.
			if (importConfiguration.getDontFixPT0SEvents()
					|| EventTools.durationToMillis(duration.getDuration()) != 0)
				durationString = duration.getValue();
			else {
				durationString = "PT1D";
			}
			this.values.put(EventColumns.DURATION, durationString);
		}
	}

	private void putCreated() {

	}

	private void putLastModified() {

	}

	@SuppressWarnings("unused")
	private void putSequence() {

	}

	private void putExRule() {
		// Stores the EXRULE text as is, and only when it is non-empty.
		ExRule exRule = (ExRule) this.event.getProperty("EXRULE");
		String exRuleString = null;
		if (exRule != null)
			exRuleString = exRule.getValue();
		if (!TextUtils.isEmpty(exRuleString))
			this.values.put(EventColumns.EXRULE, exRuleString);
	}

	private void putDescription() {
		String description = decodeValue(this.event.getDescription());
		if (!TextUtils.isEmpty(description))
			this.values.put(EventColumns.DESCRIPTION, description);
	}

	/**
	 * Written only for single events. A DTEND without a zone gets the local zone only when the
	 * configuration forces it, and the listener is then told of a change from UTC to local.
	 * Without that option, or without a local zone, no END_TIMEZONE is written.
	 */
	private void putEndTimeZone() throws TimeZoneNotFoundException {
		// -- for android 4.0 up
		if (nonRecurring) {
			if (Build.VERSION.SDK_INT >= 14) {
				// getEndDate is non-null here because putEnd has already thrown DtEndMissing for a
				// single event without DTEND.
				if (this.event.getEndDate().getTimeZone() != null) {
					this.values.put(EventColumns.END_TIMEZONE,
							this.event.getEndDate().getTimeZone().getID());
				} else {
				 	if (importConfiguration.getForcedLocalTimezone()) {
 				 		TimeZone localTimeZone = timeZoneResolver.getLocalTimeZone();
 				 		if (localTimeZone != null) {
	 				 		if (timeZoneListener != null) {
	 				 			timeZoneListener.onTimeZonesChanged(event, TimeZone.getTimeZone("UTC"), localTimeZone);
	 				 		}
	 				 		values.put(EventColumns.END_TIMEZONE, localTimeZone.getID());
 				 		}
 				 	}
				}
			}
		}
	}

	private void putLocation() {
		String location = decodeValue(this.event.getLocation());
		if (!TextUtils.isEmpty(location))
			this.values.put(EventColumns.LOCATION, location);
	}

	private void putStartTimeZone() throws TimeZoneNotFoundException {
		// A start without a zone is stored as UTC, unless the event is single and the
		// configuration forces the local zone. In that case the local zone id is used and the
		// listener is notified. If the resolver has no local zone, no TIMEZONE is written.
		if (this.event.getStartDate().getTimeZone() == null) {
			if (!importConfiguration.getForcedLocalTimezone() || !nonRecurring)
				this.values.put(EventColumns.TIMEZONE, "UTC");
			else {
				TimeZone localTimeZone = timeZoneResolver.getLocalTimeZone();
				if (localTimeZone != null) {
					if (timeZoneListener != null) {
						timeZoneListener.onTimeZonesChanged(event, TimeZone.getTimeZone("UTC"), localTimeZone);
					}
					values.put(EventColumns.TIMEZONE, localTimeZone.getID());
				}
			}
		} else {
			this.values.put(EventColumns.TIMEZONE,
					this.event.getStartDate().getTimeZone().getID());
		}
	}

	private void putAttachments() {

	}

	@SuppressWarnings("unused")
	private void putPriority() {

	}

	@SuppressWarnings("unused")
	private void putCategories() {

	}

	@SuppressWarnings("unused")
	private void putContact() {

	}

	@SuppressWarnings({ "unchecked", "unused" })
	private void putExDates() {
		// The dates of each EXDATE property are formatted in the date or date-time form of DTSTART
		// and joined with commas.
		ArrayList exDates = this.event.getProperties("EXDATE");
		if ((exDates != null) && (exDates.size() > 0)) {
			StringBuilder sb = new StringBuilder();
			for (Object obj : exDates) {
				if (obj instanceof ExDate) {
					if (sb.length() > 0)
						sb.append(",");
					ExDate exDate = (ExDate) obj;

					String ex = DateConversionUtil.formatRecurrenceDates(
							EventTools.isDateValue(this.event.getStartDate()),
							exDate.getDates());
					sb.append(ex);
				}
			}

			if (sb.length() > 0)
				this.values.put(EventColumns.EXDATE, sb.toString());
		}
	}

	@SuppressWarnings("unused")
	private void putComments() {

	}

	private void putDirty() {
		this.values.put(EventColumns.DIRTY, Integer.valueOf(1));
	}

	@SuppressWarnings("unused")
	private void putUrl() {
	}

	@SuppressWarnings("unused")
	private void putRelatedTo() {

	}

	@SuppressLint("DefaultLocale")
	private void putOrganizer() {
		// With discardOrganizer set, the calendar owner's account always becomes the organizer.
		if(importConfiguration.getDiscardOrganizer() == true) {
			this.values.put(EventColumns.ORGANIZER, this.calendar.getOwnerAccount());
			return;
		}
		Organizer organizer = this.event.getOrganizer();
		// Otherwise the organizer's address without its scheme is used when non-empty, falling
		// back to the owner account, so ORGANIZER is always written.
		if ((organizer != null) && (organizer.getCalAddress() != null)
				&& (!TextUtils.isEmpty(organizer.getCalAddress()
						.getSchemeSpecificPart()))) {
			LOG.debug("Organizer: {}", organizer.getCalAddress()
					.getSchemeSpecificPart());
			this.values.put(EventColumns.ORGANIZER, organizer.getCalAddress()
					.getSchemeSpecificPart());
		} else {
			this.values.put(EventColumns.ORGANIZER, this.calendar.getOwnerAccount());
		}
	}

	/**
	 * Throws DtStartMissing, DtEndMissing or TimeZoneNotFoundException from the start, end and
	 * time zone steps, and then returns no values.
	 */
	public ContentValues convert(VEvent event)
			throws DtEndMissing, DtStartMissing, TimeZoneNotFoundException {
		this.values = new ContentValues();

		this.event = event;
		// Must be set before putEnd, putStartTimeZone, putEndTimeZone and putDuration, which all
		// branch on it.
		this.nonRecurring = hasNoRecurrenceRules();

		putTimestamp();
		putOrganizer();
		putSummary();
		putLocation();
		putDescription();
		putCreated();
		// putStart and putEnd run before the time zone steps, so their missing-property checks
		// happen before those steps use DTSTART and DTEND.
		putStart();
		putEnd();
		putStartTimeZone();
		putEndTimeZone();
		putAllDay();
		putDuration();
		putRRule();
		putRecurrenceDates();
		putExRule();
		putExDates();
		putSequence();
		putAttachments();
		putRecurrenceId();
		putLastModified();
		putClassification();
		putTransparency();
		putDirty();
		putPriority();
		putContact();
		putCategories();
		putComments();
		putUid();
		putStatus();
		putUrl();
		putRelatedTo();
		putRequestStatus();
		return this.values;
	}

}
