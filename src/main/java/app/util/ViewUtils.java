/*
 * Static view and app helpers: sizing a view to a screen fraction through ResizeOnLayoutListener,
 * showing or hiding the keyboard 300 ms later through the keyboard runnables, identity-based list
 * lookups, reading the app's version code and turning a stack trace into text.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;

public class ViewUtils {

    private static DisplayMetrics displayMetrics = new DisplayMetrics();

    /**
     * Any orientation other than portrait, including square or undefined, gets the landscape
     * value.
     */
    static float selectByOrientation(Context context, float portrait, float landscape) {
        float defaultOrientationFactor;
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            defaultOrientationFactor = portrait;
        } else {
            defaultOrientationFactor = landscape;
        }
        return defaultOrientationFactor;
    }

    /**
     * The view must already have layout params; the height set here applies on the next layout,
     * and the listener keeps recomputing it, for example after the orientation changes.
     */
    @SuppressWarnings("deprecation")
    public static void setHeightToScreenFraction(View view, float portrait, float landscape) {
        Context context = view.getContext();
        // This metrics object is handed to the listener, which refills it on each layout pass.
        DisplayMetrics dm = new DisplayMetrics();

        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        defaultDisplay.getMetrics(dm);

        // set the initial height right away
        ViewGroup.LayoutParams para = view.getLayoutParams();
        // Example: heightPixels 1280 in landscape with landscape 0.7 gives 896.
        para.height = (int)(dm.heightPixels * ViewUtils.selectByOrientation(context, portrait, landscape));

        // re-apply the height on every layout pass
        ViewTreeObserver.OnGlobalLayoutListener l = new ResizeOnLayoutListener(defaultDisplay, dm, view, context, portrait, landscape);
        // The listener is never removed here, so it keeps running as long as the view's tree
        // observer holds it.
        view.getViewTreeObserver().addOnGlobalLayoutListener(l);
    }

    public static void showKeyboardDelayed(EditText editText) {
        @SuppressWarnings("deprecation")
        InputMethodManager imm = (InputMethodManager)editText.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        final Runnable r = new ShowKeyboardRunnable(editText, imm);
        // r runs on the view's UI thread after 300 ms.
        editText.postDelayed(r, 300);
    }

    /**
     * Same delay and thread as showKeyboardDelayed.
     */
    public static void hideKeyboardDelayed(EditText editText) {
        @SuppressWarnings("deprecation")
        InputMethodManager imm = (InputMethodManager)editText.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        final Runnable r = new HideKeyboardRunnable(imm, editText);
        editText.postDelayed(r, 300);
    }

    /**
     * Compares with == rather than equals, so an equal but distinct object is not found.
     */
    public static <E> boolean containsByIdentity(List<E> list, E element) {
        return indexOfByIdentity(element, list) > -1;
    }

    /**
     * Returns the first index holding the very same object, or -1 for a null or empty list or no
     * match; each get(i) on a LinkedList walks the list.
     */
    public static <E> int indexOfByIdentity(E element, List<E> list) {
        if ((list == null) || list.isEmpty()) {
            return -1;
        }
        for (int i = 0; i < list.size(); i++) {
            E listE = list.get(i);
            if (element == listE) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns true if removed.
     */
    public static <E> boolean removeByIdentity(E element, List<E> list) {
        if ((list == null) || list.isEmpty()) {
            return false;
        }
        Iterator<E> it = list.iterator();
        while (it.hasNext()) {
            E listE = it.next();
            if (element == listE) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * On API 28 and later reads the long version code, before that the int versionCode widened to
     * long; any failure, such as a missing package, gives -1.
     */
    @SuppressWarnings("deprecation")
    public static long getVersionCode(Context context) {
        if (Build.VERSION.SDK_INT >= 28) {
            try {
                return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                        .getLongVersionCode();
            } catch (Exception e) {
                return -1; // unreal version code indicating an error...
            }
        } else {
            try {
                return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionCode;
            } catch (Exception e) {
                return -1; // unreal version code indicating an error...
            }
        }

    }

    /**
     * Captures what printStackTrace prints, causes included, as one string.
     */
    public static String stackTraceToString(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        return sw.toString();
    }

}
