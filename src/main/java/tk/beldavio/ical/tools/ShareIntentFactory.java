/*
 * Builds a text/plain share intent with optional recipient, subject, text and stream URIs.
 */
package tk.beldavio.ical.tools;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

public class ShareIntentFactory {

	public static Intent buildShareIntent(String email, String subject,
			String message, Uri... uris) {

		Intent shareIntent = new Intent();

		// More than one URI selects ACTION_SEND_MULTIPLE with an ArrayList stream extra. Zero or
		// one selects ACTION_SEND, and a single URI goes in as a plain stream extra.
		if (uris != null && uris.length > 1)
			shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
		else
			shareIntent.setAction(Intent.ACTION_SEND);

		shareIntent.setType("text/plain");
		// A null or empty email, subject or message is left out rather than set as an empty extra.
		if (!TextUtils.isEmpty(email))
			shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });

		if (!TextUtils.isEmpty(subject))
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		if (!TextUtils.isEmpty(message))
			shareIntent.putExtra(Intent.EXTRA_TEXT, message);

		if (uris != null && uris.length > 0) {
			if (uris.length == 1)
				shareIntent.putExtra(Intent.EXTRA_STREAM, uris[0]);
			else
				shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
						new ArrayList<>(
								java.util.Arrays.asList(uris)));
		}

		return shareIntent;

	}

}
