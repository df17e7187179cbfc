/*
 * Builds one RemoteViews tree for a widget in the constructor. The constructor themes the tree,
 * sets the first button and progress visibility, and wires two pending intents: the start button
 * sends a broadcast to StartWidget, and the more button opens TransparentMoreActivity. Callers
 * then change texts and visibilities through the setters, which only change the held RemoteViews.
 * They must call update to push the tree to the AppWidgetManager, since nothing reaches the screen
 * before that.
 */
package tk.beldavio.ical.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.RemoteViews;

import tk.beldavio.ical.TransparentMoreActivity;
import tk.beldavio.icalimportexport.R;

/**
 * Builds the RemoteViews of one StartWidget (title, message, start button or progress, invalid
 * view) in the widget's theme and hands them to the widget manager.
 */
public class WidgetUpdater {

    private final WidgetInfo info;
    private final AppWidgetManager widgetManager;
    /**
     * Collects every change; each setter only records an action in this tree until update sends
     * it.
     */
    private final RemoteViews views;

    /**
     * While loading the start button is hidden and the progress shown; the message is set by the
     * caller either way.
     */
    public WidgetUpdater(Context context, WidgetInfo info, AppWidgetManager widgetManager, boolean loading) {
        this.info = info;
        this.widgetManager = widgetManager;
        this.views = new RemoteViews(context.getPackageName(), R.layout.widget_start);

        // INITIAL_MODE is the dark theme, as in TransparentMoreActivity.
        boolean dark = info.getTheme() == WidgetInfo.INITIAL_MODE;
        views.setInt(R.id.widget_start_root, "setBackgroundColor",
                ContextCompat.getColor(context, dark ? android.R.color.black : android.R.color.white));
        int textColor = ContextCompat.getColor(context, dark ? android.R.color.white : android.R.color.black);
        views.setTextColor(R.id.widget_start_title, textColor);
        views.setTextColor(R.id.widget_start_message, textColor);

        // INVISIBLE keeps the button's space in the layout, while the progress view takes no space
        // when GONE.
        setButtonVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        setProgressVisibility(loading ? View.VISIBLE : View.GONE);

        // The time stamp lets StartWidget ignore taps within 5 s of the last render.
        Intent startIntent = new Intent(context, StartWidget.class);
        startIntent.setAction("tk.beldavio.icalimportexport.WIDGET_START");
        startIntent.putExtra("startWidgetwidgetId", info.getWidgetId());
        startIntent.putExtra("timeStamp", System.currentTimeMillis());
        // The widget id is the request code, so each widget gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one, so the newest time stamp is
        // the one delivered.
        views.setOnClickPendingIntent(R.id.widget_start_button, PendingIntent.getBroadcast(context, info.getWidgetId(),
                startIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        Intent moreIntent = new Intent(context, TransparentMoreActivity.class);
        moreIntent.putExtras(TransparentMoreActivity.createArguments(info));
        // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TASK together
        // with it opens the more screen in a fresh task.
        moreIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        views.setOnClickPendingIntent(R.id.widget_start_more, PendingIntent.getActivity(context, info.getWidgetId(),
                moreIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public void setTitle(CharSequence title) {
        views.setTextViewText(R.id.widget_start_title, title);
    }

    public void setMessage(CharSequence message) {
        views.setTextViewText(R.id.widget_start_message, message);
    }

    public void setButtonVisibility(int visibility) {
        views.setViewVisibility(R.id.widget_start_button, visibility);
    }

    public void setProgressVisibility(int visibility) {
        views.setViewVisibility(R.id.widget_start_progress, visibility);
    }

    public void setInvalidVisibility(int visibility) {
        views.setViewVisibility(R.id.widget_start_invalid, visibility);
    }

    public void setContentVisibility(int visibility) {
        views.setViewVisibility(R.id.widget_start_content, visibility);
    }

    public void update() {
        // Replaces the widget's whole view with this tree, including every action recorded since
        // construction.
        widgetManager.updateAppWidget(info.getWidgetId(), views);
    }
}
