/*
 * Tests the home-screen widget end to end under Robolectric, with job scheduling replaced by the
 * Jobs shadow. Each test resets the app, unlocks premium, stores an import schedule reading a
 * one-event ICS file into a new calendar, then places and configures a widget through
 * ConfigureWidgetActivity. Taps are replayed by clicking the widget view and handing the captured
 * broadcast to StartWidget. Jobs.runAll then runs whatever that queued. The more-menu test follows
 * the chain of transparent activities by building each one from the app's next started intent.
 */
package tk.beldavio.ical.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tk.beldavio.ical.testing.Planned.countEvents;
import static tk.beldavio.ical.testing.Planned.createCalendar;
import static tk.beldavio.ical.testing.Planned.fileAdapter;
import static tk.beldavio.ical.testing.Planned.idle;
import static tk.beldavio.ical.testing.Planned.newSchedule;
import static tk.beldavio.ical.testing.Planned.writeIcs;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import tk.beldavio.ical.TransparentEventDisplayActivity;
import tk.beldavio.ical.TransparentMoreActivity;
import tk.beldavio.ical.TransparentStatusActivity;
import tk.beldavio.ical.licensing.standin.Store;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.testing.Jobs;
import tk.beldavio.ical.testing.Planned;
import tk.beldavio.ical.testing.StartExample;
import tk.beldavio.ical.views.NameView;
import tk.beldavio.icalimportexport.R;

/**
 * The home-screen widget: configured for a schedule, it shows its status; its start button
 * runs the job; its more menu lists the runs and shows a run's events.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Jobs.class)
public class StartWidgetTest {

    /**
     * The widget title comes from the name set during configuration, not from the calendar or the
     * schedule.
     */
    @Test
    public void widgetConfiguredForAScheduleShowsItsStatusAndItsStartButtonRunsTheJob() throws Exception {
        Application app = Planned.freshStart();
        Store.setPremiumPurchased(true);
        AndroidCalendar calendar = createCalendar("Target");
        newSchedule(Schedule.TYPE.IMPORT, calendar, fileAdapter(writeIcs("widget.ics", "uid-1")));
        ShadowAppWidgetManager widgets = Shadows.shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = configureWidget(widgets);

        View widget = widgets.getViewFor(widgetId);
        assertEquals("Work", text(widget, R.id.widget_start_title));
        assertTrue(text(widget, R.id.widget_start_message).contains(app.getString(R.string.widget_start_not_started)));

        // a tap within 5 s of the last render is taken as a double tap and ignored
        tapStart(app, widget);
        assertEquals(0, countEvents(calendar));
        // Waiting 5.1 s moves the second tap past the 5 s window, so this tap runs the job and
        // imports the single event.
        Thread.sleep(5100);
        tapStart(app, widgets.getViewFor(widgetId));
        assertEquals(1, countEvents(calendar));
        assertTrue(text(widgets.getViewFor(widgetId), R.id.widget_start_message)
            .contains(app.getString(R.string.widget_start_success)));
    }

    @Test
    public void moreMenuListsTheScheduleRunsAndARunShowsItsEvents() throws Exception {
        Application app = Planned.freshStart();
        Store.setPremiumPurchased(true);
        Schedule schedule = newSchedule(Schedule.TYPE.IMPORT, createCalendar("Target"), fileAdapter(writeIcs("more.ics", "uid-7")));
        // option eight keeps a run's results: only such a run opens its events from the status list
        schedule.setOptionEight(true);
        // The option is set after newSchedule, so the schedule is saved again for the job to see
        // it.
        Database.getInstance(app).save(schedule);
        ShadowAppWidgetManager widgets = Shadows.shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = configureWidget(widgets);
        // Starting the job and running all queued jobs records exactly one run for the status
        // list.
        JobService.startJob("test", app, JobService.whoFromSchedule(schedule));
        Jobs.runAll();
        idle();

        widgets.getViewFor(widgetId).findViewById(R.id.widget_start_more).performClick();
        // Each step starts its next activity only as an intent, so the test builds that activity
        // from the shadow's next started intent.
        Activity more = Robolectric.buildActivity(TransparentMoreActivity.class, Shadows.shadowOf(app).getNextStartedActivity()).setup().get();
        more.findViewById(R.id.activity_transparent_more_status).performClick();
        // Choosing status closes the more menu as it opens the status list.
        assertTrue(more.isFinishing());
        Activity status = Robolectric.buildActivity(TransparentStatusActivity.class, Shadows.shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
        ListView runs = (ListView) status.findViewById(R.id.activity_transparent_status_listview);
        assertEquals(1, runs.getAdapter().getCount());

        Shadows.shadowOf(runs).performItemClick(0);
        Activity events = Robolectric.buildActivity(TransparentEventDisplayActivity.class, Shadows.shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
        // The visible texts are also the failure message, so a failed match shows what the event
        // screen displayed.
        assertTrue(String.valueOf(StartExample.visibleTexts(events.getWindow().getDecorView())),
            StartExample.visibleTexts(events.getWindow().getDecorView()).toString().contains("Event uid-7"));
    }

    /**
     * Places a widget and configures it, as the user does, for the stored schedule under the name "Work".
     */
    private static int configureWidget(ShadowAppWidgetManager widgets) throws Exception {
        // The widget id returned here is the one passed to the configure activity and the one used
        // to read the widget views.
        int widgetId = widgets.createWidget(StartWidget.class, R.layout.widget_start);
        ConfigureWidgetActivity configure = Robolectric.buildActivity(ConfigureWidgetActivity.class,
            new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
        idle();
        ListView list = (ListView) configure.findViewById(R.id.activity_configure_widget_listview);
        ListAdapter items = list.getAdapter();
        // The list can hold rows other than schedules, so only Schedule items are clicked; with
        // one stored schedule that is a single click.
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i) instanceof Schedule) {
                list.performItemClick(null, i, 0);
            }
        }
        ((NameView) configure.findViewById(R.id.view_name)).setName("Work");
        configure.findViewById(R.id.activity_configure_widget_save).performClick();
        // Runs any jobs queued by saving before the widget view is read.
        Jobs.runAll();
        idle();
        return widgetId;
    }

    /**
     * The button's broadcast goes, as the system would deliver it, to the manifest's StartWidget.
     */
    private static void tapStart(Application app, View widget) {
        // Clearing first makes the broadcast at index 0 the one from this tap.
        Shadows.shadowOf(app).clearBroadcastIntents();
        widget.findViewById(R.id.widget_start_button).performClick();
        new StartWidget().onReceive(app, Shadows.shadowOf(app).getBroadcastIntents().get(0));
        // Runs the job the receiver queued, so the caller can check the calendar right away.
        Jobs.runAll();
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }
}
