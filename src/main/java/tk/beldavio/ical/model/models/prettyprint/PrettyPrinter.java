/*
 * Formats one labelled value as HTML. appendLabeled writes the bold label and hands off to
 * appendValue, which formats, truncates and HTML-encodes the value, optionally through a
 * per-printer cache. Subclasses override formatValue and isCacheEnabled to change the text and to
 * turn caching on.
 */
package tk.beldavio.ical.model.models.prettyprint;

import android.text.TextUtils;
import android.text.format.DateUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.fortuna.ical4j.model.Property;

import tk.beldavio.ical.Constants;
import tk.beldavio.ical.model.converter.VEventConverter;

public class PrettyPrinter {
	protected org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.model.models.printers.PrettyPrinter");
	private String label;
	private int maxLength;
	private Map<String, String> cache = new HashMap<String, String>();

	public PrettyPrinter(String label, int maxLength) {
		this.label = label;
		this.maxLength = maxLength;
	}

	public void appendLabeled(StringBuilder sb, Object value) {
		sb.append("<b>");
		sb.append(label);
		sb.append(":</b> ");

		appendValue(sb, value);
	}

	/**
	 * With caching on, results are keyed by value.toString() and never evicted, and a null value
	 * appends nothing. With caching off, a null value appends an empty string.
	 */
	public void appendValue(StringBuilder sb, Object value) {
		if (isCacheEnabled()) {
			if (value != null) {
				if (cache.containsKey(value.toString())) {
					logger.trace("Printer cache hit.");
					sb.append(cache.get(value.toString()));
				} else {
					logger.trace("Printer cache miss.");

					String result = TextUtils.htmlEncode(truncate(formatValue(value)));
					cache.put(value.toString(), result);
					sb.append(result);
				}
			}
		} else {
			sb.append(TextUtils.htmlEncode(truncate(formatValue(value))));
		}
	}

	/**
	 * Truncation runs before encoding, so entities are never cut. With maxLength 5, "abcdefgh"
	 * becomes "abcde...", and a zero or negative maxLength disables truncation.
	 */
	private String truncate(String result) {
		String s;
		if (maxLength <= 0) {
			s = result;
		} else if (result.length() > maxLength) {
			s = result.substring(0, maxLength) + "...";
		} else {
			s = result;
		}

		return s;
	}

	public String formatValue(Object value) {
		String result;

		// Properties are decoded through VEventConverter. Any exception falls back to the
		// property's raw value.
		if (value instanceof Property) {
			try {
				result = VEventConverter.decodeValue((Property) value);
			} catch (Exception ignored) {
				result = ((Property) value).getValue();
			}

		} else {
			result = value != null ? value.toString() : "";
		}
		return result;
	}

	public static String formatDate(long millis) {
		String string;
		// Whole multiples of a day in millis print as a date only. For example, 86400000 gives a
		// date, while 86400001 gives a date and time.
		if (millis % DateUtils.DAY_IN_MILLIS == 0) {
			string = Constants.dateFormat.format(new Date(millis));
		} else {
			string = Constants.dateTimeFormat.format(new Date(millis));
		}

		return string;
	}

	protected boolean isCacheEnabled() {
		return false;
	}
}
