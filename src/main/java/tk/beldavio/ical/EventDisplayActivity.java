package tk.beldavio.ical;

import android.os.Bundle;

import tk.beldavio.icalimportexport.R;

/**
 * Screen of its own for EventDisplayFragment. The events are handed over through the fragment's
 * static setters before this starts; the intent extras serve as the fragment's arguments.
 */
public class EventDisplayActivity extends ToolbarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_display);
	}
}
