/*
 * Attaches time zones to iCal date properties and flattens RDATE/EXDATE lists into comma-joined
 * UTC text. applyTimeZone leaves null, UTC and date-only properties alone. Otherwise it asks the
 * TimeZoneResolver for the zone to use, reports a change to the listener and applies the zone
 * through setTimeZoneKeepingValue, which keeps the written wall-clock text unchanged.
 * formatRecurrenceDates turns each entry of a DateList into a UTC string without prefix or
 * parameters.
 */
package tk.beldavio.ical.model.converter;

import com.google.common.base.Joiner;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateList;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.TimeZone;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.DateProperty;

import tk.beldavio.ical.processor.EventTimeZoneListener;
import tk.beldavio.ical.tools.EventTools;
import tk.beldavio.ical.tools.timezone.TimeZoneNotFoundException;
import tk.beldavio.ical.tools.timezone.TimeZoneResolver;

public class DateConversionUtil {

	/**
	 * Logs under the category tk.beldavio.ical.model.TimeZoneUtil, not this class's name, so log
	 * configuration has to use that category.
	 */
	private static final org.slf4j.Logger log = org.slf4j.LoggerFactory
			.getLogger("tk.beldavio.ical.model.TimeZoneUtil");

	public static void applyTimeZone(TimeZoneResolver resolver, VEvent event,
			DateProperty dateProperty, EventTimeZoneListener listener, boolean applyFix)
			throws TimeZoneNotFoundException {
		if (dateProperty == null) {
			return;
		}

		if (dateProperty.isUtc()) {
			return;
		}

		// Date-only values carry no time of day, so there is nothing for a zone to shift.
		if (EventTools.isDateValue(dateProperty)) {
			return;
		}

		TimeZone timeZoneToApply = dateProperty.getTimeZone();

		if (timeZoneToApply != null) {
			// The resolver receives both the declared zone and the instant in millis, so the zone
			// it picks can depend on when the event happens.
			TimeZone correctTimeZoneToApply = resolver.resolveTimeZone(
					timeZoneToApply, dateProperty.getDate().getTime());

			setTimeZoneKeepingValue(dateProperty, correctTimeZoneToApply);

			// The listener only hears about a change when the resolver returned a zone whose ID
			// differs from the declared one.
			if (listener != null && correctTimeZoneToApply != null
					&& !timeZoneToApply.getID().equals(correctTimeZoneToApply.getID())) {
				listener.onTimeZonesChanged(event, timeZoneToApply,
						correctTimeZoneToApply);
			}
		} else {
			// A floating date-time: with applyFix the resolver may choose a zone from the instant
			// alone, and otherwise, or when it finds none, the resolver's default zone is used.
			TimeZone tzToApply = null;
			
			if (applyFix) {
				tzToApply = resolver.resolveTimeZone(null, dateProperty
						.getDate().getTime());
			}
			
			if (tzToApply == null) {
				tzToApply = resolver.getDefaultTimeZone();
			}

			// In this branch the listener is always told the old zone was null.
			if (listener != null) {
				listener.onTimeZonesChanged(event, null, tzToApply);
			}

			setTimeZoneKeepingValue(dateProperty, tzToApply);
		}
	}

	public static void setTimeZoneKeepingValue(DateProperty timeZoneProperty,
			TimeZone timeZoneToApply) {
		// ical4j's setTimeZone keeps the absolute instant, which changes the local text. A value
		// reading 10:00 moved to a zone one hour ahead would read 11:00, and setting the saved
		// text back re-parses it in the new zone so it reads 10:00 again.
		String originalValue = timeZoneProperty.getValue();
		timeZoneProperty.setTimeZone(timeZoneToApply);

		if (!originalValue.equals(timeZoneProperty.getValue())) {
			log.debug("Values differ: {} -> {}", originalValue,
					timeZoneProperty.getValue());

			try {
				timeZoneProperty.setValue(originalValue);
			} catch (ParseException e) {
				// Will never happen, as the origin value is a valid iCal
				// string.
				log.error("This should never happen.", e);
			}
		}
	}
	
	/**
	 * Formats all dates inside a date list to a utc format, taking local dates into account if <code>dateTime == floating dateTime</code>.
	 * 
	 * @param fallbackToDatabaseValue whether floating date-times are re-parsed as utc date-times.
	 * @param dateList the dates to format
	 * @return <code>null</code> if the datelist is empty or null, a string of dates comma separated, without "VALUE=DATE"/TZID. (without prefix).
	 */
	public static String formatRecurrenceDates(boolean fallbackToDatabaseValue, DateList dateList) {
		// Returns null rather than an empty string for a missing or empty list.
		if (dateList == null || dateList.size() == 0) {
			return null;
		}
		
		List<String> exDateStrings = new LinkedList<String>();
		
		for (int i = 0; i < dateList.size(); i++) {
			Object rawDateObject = dateList.get(i);
			
			Date dateValue = null;
			
			if (rawDateObject instanceof DateTime) {
				DateTime dateTime = (DateTime) dateList.get(i);
				
				// When fallback is off, or the value is already UTC or zoned, setUtc keeps the
				// instant and rewrites the text in Z form. A floating value with fallback on has
				// its local text re-parsed with EventTools.getDateFormat() into a new UTC
				// DateTime.
				if (!fallbackToDatabaseValue || dateTime.isUtc() || dateTime.getTimeZone() != null) {
					// This changes the DateTime object inside the caller's list, not a copy.
					dateTime.setUtc(true);
				} else {
					// Fallback to database value
					DateTime floatingDateTime = new DateTime(true);
					
					try {
						floatingDateTime.setTime(EventTools.getDateFormat().parse(dateTime.toString()).getTime());
						
						dateTime = floatingDateTime;
						
						log.debug("DATETIME: {}", dateTime);
					} catch (ParseException e) {
						// On a parse failure the original floating value is kept and added below
						// unchanged.
						log.error("exdate/rdate could not be fixed: {}", e.getMessage());
					}
					
				}
				
				exDateStrings.add(dateTime.toString());
			} else if (rawDateObject instanceof Date) {
				dateValue = (Date) rawDateObject;
				// Date-only entries are formatted with the EventTools pattern plus a literal Z.
				exDateStrings.add(EventTools.getDateFormat().format(dateValue) + "Z");
			} else {
				// Entries of any other type are logged and left out of the result.
				log.warn("Rdate/Exdate could not be converted to utc: {}, {}", rawDateObject, rawDateObject.getClass());
			}
		}
		
		// For example, two converted entries A and B give A,B.
		String exDates = Joiner.on(",").join(exDateStrings);
		
		log.debug("Converted to reocurring date: {}", exDates);
		
		return exDates;
	}

}
