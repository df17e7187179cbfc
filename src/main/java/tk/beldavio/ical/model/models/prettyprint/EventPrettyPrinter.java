/*
 * Renders the properties of an ical4j VEvent as labelled HTML text. The constructor fills a map
 * from property name to a formatter, each built with a localized label. appendEventProperties
 * walks a fixed list of property names in order and appends one labelled entry per usable
 * property, with entries separated by "<br>". The inner formatters override formatValue for date
 * lists, organizers, statuses and single dates. Each of them falls back to the base formatting
 * when the value has another type, and all but the status formatter also fall back when conversion
 * throws.
 */
package tk.beldavio.ical.model.models.prettyprint;

import android.content.res.Resources;
import android.text.TextUtils;

import com.google.common.base.Joiner;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fortuna.ical4j.model.Content;
import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateList;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Period;
import net.fortuna.ical4j.model.PeriodList;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.DateListProperty;
import net.fortuna.ical4j.model.property.DateProperty;
import net.fortuna.ical4j.model.property.Organizer;
import net.fortuna.ical4j.model.property.RDate;
import net.fortuna.ical4j.model.property.Status;

import tk.beldavio.ical.Constants;
import tk.beldavio.ical.tools.EventTools;
import tk.beldavio.icalimportexport.R;

public class EventPrettyPrinter {
	/**
	 * Keys are iCalendar property names; the map is filled only in the constructor and read by
	 * appendEventProperties with the same keys.
	 */
	private Map<String, PrettyPrinter> formatters = new HashMap<String, PrettyPrinter>();

	private int displayFlags;

	/**
	 * The order of this array is the order in which properties appear in the output.
	 */
	private static String[] propertyNames = { "SUMMARY", "STATUS",
			"DTSTART", "DTEND", "DURATION", "DESCRIPTION", "LOCATION",
			"ORGANIZER", "RRULE", "RDATE", "EXRULE", "EXDATE" };

	public EventPrettyPrinter(int displayFlags, Resources resources) {
		// Must be assigned before the inner formatters are built below, because their constructors
		// read this field from the enclosing instance; moved later, they would all receive 0.
		this.displayFlags = displayFlags;

		formatters.put("SUMMARY", new PrettyPrinter(resources
				.getString(R.string.pretty_print_event_title), displayFlags));
		formatters
				.put(
						"DESCRIPTION",
						new PrettyPrinter(
								resources
										.getString(R.string.pretty_print_event_description),
								displayFlags));
		formatters.put("LOCATION", new PrettyPrinter(resources
				.getString(R.string.pretty_print_event_location), displayFlags));
		formatters.put("DTSTART", new DateFormatter(resources
				.getString(R.string.pretty_print_event_dtstart)));
		formatters.put("DTEND", new DateFormatter(resources
				.getString(R.string.pretty_print_event_dtend)));
		formatters.put("STATUS", new StatusFormatter(resources
				.getString(R.string.pretty_print_event_status), resources
				.getStringArray(R.array.status)));
		// DURATION needs both singular and plural unit labels, which DurationPrinter receives as
		// two arrays.
		formatters.put("DURATION", new DurationPrinter(resources
				.getString(R.string.pretty_print_event_duration), resources
				.getStringArray(R.array.times_singular), resources
				.getStringArray(R.array.times_plural), displayFlags, true));
		formatters.put("RDATE", new DateListFormatter(resources
				.getString(R.string.pretty_print_event_rdate)));
		formatters.put("EXDATE", new DateListFormatter(resources
				.getString(R.string.pretty_print_event_exdate)));
		formatters.put("RRULE", new PrettyPrinter(resources
				.getString(R.string.pretty_print_event_rrule), displayFlags));
		formatters.put("EXRULE", new PrettyPrinter(resources
				.getString(R.string.pretty_print_event_exrule), displayFlags));
		formatters.put("ORGANIZER", new OrganizerFormatter(resources
				.getString(R.string.pretty_print_event_organizer)));
	}

	private class DateListFormatter extends PrettyPrinter {

		public DateListFormatter(String label) {
			super(label, displayFlags);
		}

		@Override
		public String formatValue(Object o) {
			// Any exception while reading the dates is swallowed, and the base formatting is used
			// instead.
			try {
				if (o instanceof DateListProperty) {
					DateListProperty datelist = (DateListProperty) o;

					DateList dates = datelist.getDates();
					List<String> datesStringList = new ArrayList<String>();
					// Explicit dates take precedence; periods are consulted only when the date
					// list is empty and the property is an RDATE, and only each period's start is
					// shown.
					if (dates != null && dates.size() > 0) {
						for (Object date : dates) {
							addDateValue(date, datesStringList);
						}
					} else if (datelist instanceof RDate) {
						PeriodList periods = ((RDate) datelist).getPeriods();

						if (periods != null && periods.size() > 0) {
							for (Period period : (Iterable<Period>) periods) {
								addDateValue(period.getStart(),
										datesStringList);
							}
						}
					}
					// A date-list property that yields no dates prints as an empty string rather
					// than through the base formatter.
					if (datesStringList.size() > 0) {
						return Joiner.on(", ").join(datesStringList);
					} else {
						return "";
					}
				}

			} catch (Exception e) {
			}
			return super.formatValue(o);
		}

		private void addDateValue(Object date, List<String> datesStringList) {
			// DateTime is tested before Date because ical4j's DateTime extends Date; in the
			// reverse order every date-time would be formatted as a bare date.
			if (date instanceof DateTime) {
				datesStringList.add(Constants.dateTimeFormat
						.format((DateTime) date));
			} else if (date instanceof Date) {
				datesStringList.add(Constants.dateFormat.format((Date) date));
			} else {
				datesStringList.add(date.toString());
			}
		}
	}

	private class OrganizerFormatter extends PrettyPrinter {
		OrganizerFormatter(String label) {
			super(label, displayFlags);
		}

		@Override
		public String formatValue(Object o) {
			try {
				if (o instanceof Organizer) {
					URI id = ((Organizer) o).getCalAddress();

					// Only the scheme-specific part is shown, so a "mailto:" address prints
					// without its scheme; a null URI or part falls back to the base formatting.
					if (id != null && id.getSchemeSpecificPart() != null) {
						return id.getSchemeSpecificPart();
					}
				}
			} catch (Exception e) {
			}
			return super.formatValue(o);
		}
	}

	private class StatusFormatter extends PrettyPrinter {

		private String[] statusLabels;

		public StatusFormatter(String label, String[] statusLabels) {
			super(label, displayFlags);
			this.statusLabels = statusLabels;
		}

		@Override
		public String formatValue(Object o) {
			// Labels are indexed as tentative 0, confirmed 1, cancelled 2, so the resource array
			// needs at least three entries; any other status falls through to the base formatting.
			if (o instanceof Status) {
				Status status = (Status) o;
				if (status.equals(Status.VEVENT_CANCELLED)) {
					return statusLabels[2];
				} else if (status.equals(Status.VEVENT_CONFIRMED)) {
					return statusLabels[1];
				} else if (status.equals(Status.VEVENT_TENTATIVE)) {
					return statusLabels[0];
				}
			}
			return super.formatValue(o);
		}
	}

	private class DateFormatter extends PrettyPrinter {
		public DateFormatter(String label) {
			super(label, displayFlags);
		}

		@Override
		protected boolean isCacheEnabled() {
			return true;
		}

		@Override
		public String formatValue(Object o) {
			try {
				if (o instanceof DateProperty) {
					// The property is converted to epoch milliseconds by EventTools and then shown
					// with the shared date format.
					Long millis = EventTools
							.getPropertyMillis((DateProperty) o);

					return PrettyPrinter.formatDate(millis);
				}
			} catch (Exception e) {
			}
			return super.formatValue(o);
		}
	}

	public void appendEventProperties(StringBuilder builder, VEvent event) {
		// Tracks whether anything has been appended yet, so "<br>" goes only between entries and
		// never before the first.
		boolean first = true;
		for (String propertyName : propertyNames) {
			Content property = event.getProperty(propertyName);
			// Skips properties that are absent, have no formatter, or have an empty value, so no
			// label is printed without a value.
			if (property != null && formatters.containsKey(propertyName)
					&& !TextUtils.isEmpty(property.getValue())) {
				if (!first) {
					builder.append("<br>");
				} else {
					first = false;
				}
				formatters.get(propertyName).appendLabeled(builder, property);
			}
		}
	}
}
