/*
 * Menu popup for one widget, driven by the WidgetInfo passed under the "widgetInfo" extra that
 * createArguments builds. Its buttons open the widget settings, the status popup for the widget
 * id, or StartActivity with a BackStack leading to the widget's schedule, and each of these
 * finishes the popup. The close button and a touch outside the content end it with RESULT_OK.
 */
package tk.beldavio.ical;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import app.util.IntentUtils;
import tk.beldavio.ical.caldav.setup.CalDavOverviewFragment;
import tk.beldavio.ical.schedule.ExportFragment;
import tk.beldavio.ical.schedule.ImportFragment;
import tk.beldavio.ical.schedule.ScheduleDetailFragment;
import tk.beldavio.ical.schedule.TransferFragment;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.tools.backstack.BackStack;
import tk.beldavio.ical.widget.ModifyWidgetActivity;
import tk.beldavio.ical.widget.WidgetInfo;
import tk.beldavio.icalimportexport.R;

public class TransparentMoreActivity extends android.support.v7.app.AppCompatActivity {
	private WidgetInfo widgetInfo;

	final void openModifyWidget() {
		Intent openIntent = new Intent(this, ModifyWidgetActivity.class);
		// Both this opener and openStatus pass only the widget id, under the standard
		// AppWidgetManager extra key.
		openIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetInfo.getWidgetId());
		startActivity(openIntent);
		finish();
	}

	final void openStack() {
		Intent intent = new Intent(this, StartActivity.class);
		BackStack stack = new BackStack();
		// CALDAV adds only the overview; each schedule type adds its list fragment, then a detail
		// fragment for the widget's schedule id with the matching Schedule.TYPE. A type without a
		// case yields an empty stack.
		switch (widgetInfo.getType()) {
			case CALDAV:
				stack.addFragment(CalDavOverviewFragment.class, null);
				break;
			case IMPORT:
				stack.addFragment(ImportFragment.class, null);
				stack.addFragment(ScheduleDetailFragment.class, ScheduleDetailFragment.createScheduleIdArguments(null, widgetInfo.getScheduleId(), Schedule.TYPE.IMPORT));
				break;
			case EXPORT:
				stack.addFragment(ExportFragment.class, null);
				stack.addFragment(ScheduleDetailFragment.class, ScheduleDetailFragment.createScheduleIdArguments(null, widgetInfo.getScheduleId(), Schedule.TYPE.EXPORT));
				break;
			case TRANSFER:
				stack.addFragment(TransferFragment.class, null);
				stack.addFragment(ScheduleDetailFragment.class, ScheduleDetailFragment.createScheduleIdArguments(null, widgetInfo.getScheduleId(), Schedule.TYPE.TRANSFER));
				break;
		}
		// StartActivity, on receiving an intent that carries a back stack, pops its own fragment
		// back stack before handling the intent.
		stack.putInto(intent);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}

	final void openStatus() {
		Intent openIntent = new Intent(this, TransparentStatusActivity.class);
		openIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetInfo.getWidgetId());
		startActivity(openIntent);
		finish();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_OK);
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When relaunchActivity reports true, onCreate stops here, before reading the widget info.
		if (IntentUtils.relaunchActivity(this, StartActivity.class)) {
			return;
		}
		widgetInfo = (WidgetInfo) getIntent().getSerializableExtra("widgetInfo");
		// Without widget info there is nothing to act on, so the popup closes before any layout is
		// set.
		if (widgetInfo == null) {
			finish();
			return;
		}

		setContentView(R.layout.activity_transparent_more);
		final Rect rect = new Rect();
		final View contentView = findViewById(R.id.activity_transparent_more_container);
		// The INITIAL_MODE theme gets the dark background; any other value gets the light one.
		if (widgetInfo.getTheme() == WidgetInfo.INITIAL_MODE) {
			contentView.setBackgroundResource(R.drawable.transparent_more_background_dark);
		} else {
			contentView.setBackgroundResource(R.drawable.transparent_more_background_light);
		}
		this.getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// touches outside of the content close the activity
					contentView.getGlobalVisibleRect(rect);
					// A down touch outside [left, left + width) × [top, top + height) of the
					// container acts like back; for example, with top 50 and height 100, y 150 is
					// outside.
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
		findViewById(R.id.activity_transparent_more_configure).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openModifyWidget();
			}
		});
		findViewById(R.id.activity_transparent_more_status).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openStatus();
			}
		});
		findViewById(R.id.activity_transparent_more_open_in_app).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openStack();
			}
		});
		findViewById(R.id.activity_transparent_more_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike back, close skips the default back handling but reports the same
				// RESULT_OK.
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	public static Bundle createArguments(WidgetInfo info) {
		// The key must match the one onCreate reads, or the popup finishes at once.
		Bundle data = new Bundle();
		data.putSerializable("widgetInfo", info);
		return data;
	}
}
