/*
 * Writes settings through the Preferences that PreferenceStore.getInstance returns, then reads
 * them through a second instance. This shows that the values outlive the instance and land in the
 * app's settings file.
 */
package tk.beldavio.ical.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	@Test
	public void settingWrittenThroughProviderIsReadBack() {
		Context context = RuntimeEnvironment.getApplication();
		Preferences preferences = PreferenceStore.getInstance(context);
		// the first instance runs the migration through the provider's "init" query
		assertEquals(224, preferences.getLastVc());
		assertEquals(15000, preferences.getConnectTimeout());

		preferences.setConnectTimeout(20000);
		preferences.setIgnore404(true);
		preferences.setTimezoneMapping("Custom/Zone", "Europe/Berlin");

		// A second instance must see the values written through the first.
		Preferences again = PreferenceStore.getInstance(context);
		assertEquals(20000, again.getConnectTimeout());
		assertTrue(again.isIgnore404());
		// the provider keeps them in the app's own settings file
		assertTrue(again.getPreferences().getBoolean("ignore404", false));
		again.clearTimezoneMappings();
		// After clearTimezoneMappings the getter returns null, not an empty mapping.
		assertNull(again.getTimezoneMappings());
	}
}
