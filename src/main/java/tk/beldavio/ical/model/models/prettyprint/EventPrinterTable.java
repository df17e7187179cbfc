/*
 * Builds an HTML summary of an event's ContentValues for display, with one labelled line per known
 * column. A map from column name to PrettyPrinter, filled in the constructor with localized
 * labels, decides how each value is formatted. The inner printers for dates, status codes and date
 * lists share the table's maxLength. When the values carry a diff marker, keys starting with
 * "diff" hold previous values. Those matching a printed column appear beside it, and the rest are
 * listed afterwards as old-to-new pairs.
 */
package tk.beldavio.ical.model.models.prettyprint;

import android.content.ContentValues;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tk.beldavio.ical.Constants;
import tk.beldavio.ical.model.models.EventColumns;
import tk.beldavio.ical.processor._import.EventImporter2;
import tk.beldavio.ical.tools.EventTools;
import tk.beldavio.icalimportexport.R;

public class EventPrinterTable {
	/**
	 * Sets both which columns are printed and in what order. It is filled from EventColumns when
	 * this class loads.
	 */
	private static String[] PRINTED_COLUMNS = { EventColumns.TITLE,
			EventColumns.STATUS, EventColumns.DTSTART, EventColumns.DTEND,
			EventColumns.DURATION, EventColumns.DESCRIPTION,
			EventColumns.LOCATION, EventColumns.ORGANIZER, EventColumns.RRULE,
			EventColumns.RDATE, EventColumns.EXRULE, EventColumns.EXDATE };

	private Map<String, PrettyPrinter> printers;

	private String otherChangedLabel;

	private String oldValueLabel;

	private int maxLength;

	/**
	 * The string value under this key is appended after everything else, as given, without HTML
	 * encoding.
	 */
	public static String CUSTOM_PROPERTY = "custom_property";

	public EventPrinterTable(int maxLength, Resources res) {
		printers = new HashMap<String, PrettyPrinter>();

		// maxLength must be stored before the printers are created, because the inner printer
		// classes read this field in their constructors.
		this.maxLength = maxLength;

		printers.put(EventColumns.TITLE, new PrettyPrinter(res.getString(R.string.pretty_print_event_title), maxLength));
		printers.put(EventColumns.DESCRIPTION, new PrettyPrinter(res
				.getString(R.string.pretty_print_event_description), maxLength));
		printers.put(EventColumns.LOCATION, new PrettyPrinter(res
				.getString(R.string.pretty_print_event_location), maxLength));
		printers.put(EventColumns.DTSTART, new DatePrinter(res
				.getString(R.string.pretty_print_event_dtstart)));
		printers.put(EventColumns.DTEND, new DatePrinter(res
				.getString(R.string.pretty_print_event_dtend)));
		printers.put(EventColumns.STATUS, new EnumPrinter(res
				.getString(R.string.pretty_print_event_status), res
				.getStringArray(R.array.status)));
		printers.put(EventColumns.DURATION, new DurationPrinter(res.getString(R.string.pretty_print_event_duration),
                res.getStringArray(R.array.times_singular), res.getStringArray(R.array.times_plural), maxLength, true));
		printers.put(EventColumns.RDATE, new DateListPrinter(res
				.getString(R.string.pretty_print_event_rdate)));
		printers.put(EventColumns.EXDATE, new DateListPrinter(res
				.getString(R.string.pretty_print_event_exdate)));
		printers.put(EventColumns.RRULE, new PrettyPrinter(res
				.getString(R.string.pretty_print_event_rrule), maxLength));
		printers.put(EventColumns.EXRULE, new PrettyPrinter(res
				.getString(R.string.pretty_print_event_exrule), maxLength));
		printers.put(EventColumns.ORGANIZER, new PrettyPrinter(res
				.getString(R.string.pretty_print_event_organizer), maxLength));

		oldValueLabel = res.getString(R.string.pretty_print_event_old_value);
		otherChangedLabel = res
				.getString(R.string.pretty_print_event_other_changed_values);

	}

	public void appendChanges(StringBuilder sb, ContentValues values) {
		boolean diffVersion = false;
		Set<String> otherChangedProperties = null;

		// diff_marker only switches diff mode on, and it is left out of the leftover list below.
		if (values.containsKey("diff_marker")) {
			diffVersion = true;

			otherChangedProperties = new HashSet<String>();

			// ContentValues.keySet exists only from API 11 (HONEYCOMB), so older levels walk
			// valueSet to get the same keys.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				Set<Map.Entry<String, Object>> entrySet = values.valueSet();
				for (Map.Entry<String, Object> entry : entrySet) {
					final String key = entry.getKey();
					if (key != null && key.startsWith("diff")
							&& !TextUtils.equals("diff_marker", key)) {
						otherChangedProperties.add(key);
					}
				}
			} else {
				for (String key : values.keySet()) {
					if (key != null && key.startsWith("diff")
							&& !TextUtils.equals("diff_marker", key)) {
						otherChangedProperties.add(key);
					}
				}
			}
		}

		boolean first = true;

		for (String column : PRINTED_COLUMNS) {
			// A column is printed only if the values hold it and a printer is registered. The
			// first printed line gets no leading <br>.
			if (values.containsKey(column) && printers.containsKey(column)) {
				if (first) {
					first = false;
				} else {
					sb.append("<br>");
				}

				PrettyPrinter printer = printers.get(column);
				printer.appendLabeled(sb, values.get(column));

				if (diffVersion) {
					// Looks up the key holding this column's old value. If it is present, the old
					// value is printed right after the new one with the same printer.
					String diffKey = EventImporter2.diffKey(column);

					if (values.containsKey(diffKey)) {
						sb.append(oldValueLabel);
						Object oldValue = values.get(diffKey);

						printer.appendValue(sb, oldValue);
						sb.append("</i></small>");

						// Removing the key keeps it from appearing a second time in the leftover
						// list.
						otherChangedProperties.remove(diffKey);
					}

				}
			}
		}

		// Leftover diff keys print as column: old → new, with a missing value shown as "-".
		// Because they come from a HashSet, their order is unspecified.
		if (diffVersion && otherChangedProperties.size() > 0) {
			sb.append("<br>");
			sb.append(otherChangedLabel);
			sb.append("<br><small>");
			first = true;
			for (String diffKey : otherChangedProperties) {
				String origColumn = EventImporter2.stripDiffPrefix(diffKey);

				String oldValue = values.getAsString(diffKey);
				// The new value is read from the column named by stripping the diff prefix, so a
				// key with no current value shows "-" as new.
				String newValue = values.getAsString(EventImporter2
						.stripDiffPrefix(diffKey));

				if (oldValue == null) {
					oldValue = "-";
				}
				if (newValue == null) {
					newValue = "-";
				}

				if (first) {
					first = false;
				} else {
					sb.append(", ");
				}

				sb.append(TextUtils.htmlEncode(origColumn));
				sb.append(": ");
				sb.append(TextUtils.htmlEncode(oldValue));

				sb.append(" &rarr; ");

				sb.append(TextUtils.htmlEncode(newValue));
			}
			sb.append("</small>");
		}

		if (values.containsKey(CUSTOM_PROPERTY)) {
			sb.append(values.getAsString(CUSTOM_PROPERTY));
		}

	}

	/**
	 * Formats Long millis through PrettyPrinter.formatDate and falls back to plain text for other
	 * types or on error. Results are cached.
	 */
	private class DatePrinter extends PrettyPrinter {
		public DatePrinter(String label) {
			super(label, maxLength);
		}

		@Override
		protected boolean isCacheEnabled() {
			return true;
		}

		@Override
		public String formatValue(Object value) {
			String result;

			try {
				if (value instanceof Long) {
					result = PrettyPrinter.formatDate((Long) value);
				} else {
					result = super.formatValue(value);
				}
			} catch (Exception e) {
				result = super.formatValue(value);
			}

			return result;
		}
	}

	private class EnumPrinter extends PrettyPrinter {
		private String[] names;

		public EnumPrinter(String label, String[] names) {
			super(label, maxLength);

			this.names = names;
		}

		@Override
		public String formatValue(Object value) {
			String result;

			int index = -1;
			if (value instanceof Number) {
				index = ((Number) value).intValue();
			}

			// Only codes 0 to 2 map to names, so names needs at least three entries. A non-number
			// gets index -1 and, like any other out-of-range number, falls back to plain text.
			if (index > 2 || index < 0) {
				result = super.formatValue(value);
			} else {
				result = names[index];
			}

			return result;
		}
	}

	private class DateListPrinter extends PrettyPrinter {
		public DateListPrinter(String label) {
			super(label, maxLength);
		}

		@Override
		public String formatValue(Object value) {
			String result;

			try {
				// The value is a comma-separated list. Each entry loses its last character, such
				// as the trailing Z of a UTC time, before parsing. Entries ending in T000000Z
				// print as a date only, and the others as date and time.
				String[] split = value.toString().split(",");

				List<String> list = new ArrayList<String>(split.length);

				for (String s : split) {
					Date date = EventTools.getDateFormat().parse(
							s.substring(0, s.length() - 1));

					if (s.endsWith("T000000Z")) {
						list.add(Constants.dateFormat.format(date));
					} else {
						list.add(Constants.dateTimeFormat.format(date));
					}

				}

				result = Joiner.on(", ").join(list);
			} catch (Exception e) {
				// If any single entry fails to parse, the whole list falls back to its raw text.
				result = super.formatValue(value);
			}

			return result;
		}
	}
}
