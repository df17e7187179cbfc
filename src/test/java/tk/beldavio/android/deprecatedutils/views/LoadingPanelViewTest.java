/*
 * Checks the error state of LoadingPanelView under the app theme. A new panel is invisible.
 * showError makes it visible with the message, hides the progress bar, and puts a button in the
 * button container whose text and action depend on the listener.
 */
package tk.beldavio.android.deprecatedutils.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tk.beldavio.icalimportexport.R;

@RunWith(RobolectricTestRunner.class)
public class LoadingPanelViewTest {

    @Test
    public void errorShowsTextAndRetryButtonThatCallsTheListener() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LoadingPanelView panel = new LoadingPanelView(context, (android.util.AttributeSet) null);
        assertEquals(View.INVISIBLE, panel.getVisibility());

        final int[] clicks = {0};
        panel.showError("Server down", null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks[0]++;
            }
        });
        assertEquals(View.VISIBLE, panel.getVisibility());
        TextView error = (TextView) panel.findViewById(R.id.view_loading_error);
        assertEquals("Server down", error.getText().toString());
        assertEquals(View.GONE, panel.findViewById(R.id.view_loading_progressbar).getVisibility());
        // The button is found not by id but as the first child of the button container.
        TextView retry = (TextView) ((ViewGroup) panel.findViewById(R.id.view_loading_container_button)).getChildAt(0);
        assertEquals("Retry", retry.getText().toString());
        retry.performClick();
        // The click reaches the given listener exactly once.
        assertEquals(1, clicks[0]);

        // Without a listener the button hides the panel under the default cancel text.
        panel.showError(null, null, null);
        // Null text falls back to a default message, and the button falls back to a default label.
        assertEquals("An error occurred", error.getText().toString());
        assertEquals("Cancel", retry.getText().toString());
        retry.performClick();
        assertEquals(View.INVISIBLE, panel.getVisibility());
        // Hiding the panel through the button also clears its loading state.
        assertFalse(panel.isLoading());
    }
}
