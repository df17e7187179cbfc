/*
 * Popup that shows an event over a transparent window. The back key, the back button and a touch
 * outside the content end it with RESULT_OK, and the close button finishes it with RESULT_OK
 * without the default back handling.
 */
package tk.beldavio.ical;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import tk.beldavio.icalimportexport.R;

public class TransparentEventDisplayActivity extends android.support.v7.app.AppCompatActivity {
	@Override
	public void onBackPressed() {
		// The result is set before super, so the caller sees RESULT_OK when the activity finishes.
		setResult(RESULT_OK);
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transparent_event_display);
		final Rect rect = new Rect();
		final View contentView = findViewById(R.id.activity_transparent_event_display_container);
		this.getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// touches outside of the content close the activity
					contentView.getGlobalVisibleRect(rect);
					// Half-open hit test against the container's visible rect: with left 100 and
					// width 200, x from 100 to 299 is inside and 300 is outside.
					boolean isInside = rect.left <= (int) event.getX() && (int) event.getX() < (rect.left + contentView.getWidth()) && rect.top <= (int) event.getY()
							&& (int) event.getY() < (rect.top + contentView.getHeight());
					if (!isInside) {
						onBackPressed();
						return true;
					}
				}
				return false;
			}
		});
		findViewById(R.id.activity_transparent_status_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		findViewById(R.id.activity_transparent_status_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
