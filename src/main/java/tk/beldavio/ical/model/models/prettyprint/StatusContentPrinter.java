/*
 * Writes HTML fragments describing a fetched item. appendUrl shows the item's address as a link
 * and, if present, its raw text trimmed to the body of the first event.
 */
package tk.beldavio.ical.model.models.prettyprint;

import android.text.TextUtils;

import net.fortuna.ical4j.model.component.VEvent;

import tk.beldavio.ical.processor.StatusContent;

public class StatusContentPrinter {
	public static void appendError(StringBuilder sb, StatusContent<VEvent> content, Exception e) {

	}

	public static void appendUrl(StringBuilder sb, StatusContent<VEvent> content) {
		sb.append("<small><b>Url:</b> ");

		// The href is HTML-encoded once and then used both as the link target and as the link
		// text.
		String href = content.getHref() != null ? TextUtils.htmlEncode(content.getHref()) : null;
		if (href != null) {
			sb.append("<a href=\"" + href + "\">" + href + "</a>");
		}

		if (content.getRawValue() != null) {
			sb.append("<br>");

			appendDescription(sb, content.getRawValue());
		}

		sb.append("</small>");
	}

	private static void appendDescription(StringBuilder sb, String content) {
		if (content != null) {
			content = TextUtils.htmlEncode(content).replace("\n", "<br>");
		}

		// The search runs on the encoded text, where newlines are already <br>. If both markers
		// are found and the end lies past the begin line, only the text between them is shown,
		// framed by ellipses. Otherwise the whole encoded content is appended.
		int begin = content.indexOf("BEGIN:VEVENT");
		if (begin < 0) {
			sb.append(content);
			return;
		}

		// 16 is the length of "BEGIN:VEVENT<br>"
		int end = content.indexOf("END:VEVENT");
		if (end < 1 || end - 16 <= begin) {
			sb.append(content);
		} else {
			sb.append("\u2026<br>");
			sb.append(content.substring(begin + 16, end));
			sb.append("\u2026");
		}
	}
}
