package tk.beldavio.ical.tools;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Reads the clipboard for the paste button of CoolEditText.
 */
public class ClipboardUtils {

    /**
     * The text of the primary clip's first item, or null when the clipboard holds none.
     */
    public static CharSequence getClipboardText(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null || !clipboard.hasPrimaryClip()) {
            return null;
        }
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return null;
        }
        return clip.getItemAt(0).coerceToText(context);
    }
}
