/*
 * Parses HTML text into a Spanned, choosing the framework call that fits the running Android
 * version.
 */
package tk.beldavio.ical.tools;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

@SuppressWarnings("deprecation")
public class HtmlText {
    /**
     * Wrapper for the deprecated {@link Html#fromHtml(String)}.
     */
    public static Spanned fromHtml(String pText) {
        // From API 24 the two-argument form in legacy mode is used; older versions only offer the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(pText, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(pText);
        }
    }
}
