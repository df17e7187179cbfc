package tk.beldavio.ical;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;

import tk.beldavio.ical.tools.settings.SettingsTransfer;
import tk.beldavio.icalimportexport.R;

/**
 * Started by a newer app to take over this app's settings: exports them encrypted with a one-time
 * password and returns both (PasswordExportCallback).
 */
public class SettingsActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        String password = Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE, 36);
        ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
        SettingsTransfer.startBackupTo(false, this, getLoadingView(),
            new PasswordExportCallback(this, password, dataStream), password, dataStream);
    }
}
