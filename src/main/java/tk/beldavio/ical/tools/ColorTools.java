/*
 * Color helpers for choosing readable text on a background and for dropping alpha.
 */
package tk.beldavio.ical.tools;

import android.graphics.Color;

public class ColorTools
{
    public static int getContrastTextColor(int color)
    {
        // Weighted luma of the RGB parts. For example, pure yellow gives 255*0.299+255*0.587 =
        // 225.9, which is above 186, so the text is black.
        double y = Color.red(color) * 0.299 + Color.green(color) * 0.587 + Color.blue(color) * 0.114;
        return y > 186 ? Color.BLACK : Color.WHITE;
    }

    public static int toOpaqueColor(int color)
    {
        return Color.argb(0xff, Color.red(color), Color.green(color), Color.blue(color));
    }


}
