/*
 * Lets the user confirm and then start purging the calendar returned by getTopCalendar, running a
 * PurgeTask through the processing inherited from DetachedProcessingFragment. A tap on the start
 * button shows a confirm dialog that names the calendar. Accepting it builds a task and a back
 * stack, then passes both, with the calendar, to startProcessing. The back stack holds the extras
 * screen followed by this screen, carrying the same calendars. buildResultIntent registers a
 * factory that also calls createPurgeTask, so every PurgeTask here is built the same way.
 */
package tk.beldavio.ical.fragments.extras;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import tk.beldavio.ical.dashboard.BaseCalendarFragment;
import tk.beldavio.ical.dashboard.DetachedProcessingFragment;
import tk.beldavio.ical.dashboard.InsertCallbacks;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.services.detachedprocessing.ServiceTransmitter;
import tk.beldavio.ical.tasks.PurgeTask;
import tk.beldavio.ical.tools.ClickDebouncer;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.backstack.BackStack;
import tk.beldavio.icalimportexport.R;

public class PurgeFragment extends DetachedProcessingFragment implements View.OnClickListener, InsertCallbacks {
    private static final Logger log = LoggerFactory.getLogger("tk.beldavio.ical.PurgeActivity");

    private View purgeStartButton;

    /**
     * Each call returns a new task bound to this fragment and its current loading panel. Both the
     * confirm path and the transmitter factory use it.
     */
    final PurgeTask createPurgeTask() {
        return new PurgeTask(this, getLoadingPanel());
    }

    /**
     * The stack order is ExtrasFragment first, then PurgeFragment. The base and top calendars are
     * copied into PurgeFragment's arguments by putCalendars.
     */
    final BackStack createPurgeStarter() {
        Bundle fragmentArgs = new Bundle();
        BaseCalendarFragment.putCalendars(fragmentArgs, getBaseCalendar(), getTopCalendar());
        BackStack backStack = new BackStack();

        backStack.addFragment(ExtrasFragment.class);
        backStack.addFragment(PurgeFragment.class, fragmentArgs);

        return backStack;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.fragment_purge_title);
    }

    @Override
    public void onClick(View v) {
        ClickDebouncer.disableTemporarily(v);

        if (v == purgeStartButton) {
            // Captured once before the dialog opens, so the calendar named in the message is the
            // same object later handed to startProcessing.
            final AndroidCalendar calendar = getTopCalendar();
            DialogFactory.createConfirmDialog(
                    getContext(),
                    getString(R.string.activity_purge_dialog_title),
                    getString(R.string.activity_purge_dialog_message,
                            calendar.getName()),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PurgeTask task = createPurgeTask();
                            // The result is not used; the calendar itself is handed to the processing
                            PurgeTask.toSerializable(calendar);

                            // The calendar itself is the processing parameter, together with the
                            // freshly built task and the back stack from createPurgeStarter.
                            startProcessing(task, calendar, createPurgeStarter());
                        }
                    },
                    null);
        }
    }

    @Override
    protected ServiceTransmitter.TransmitterTask[] buildResultIntent() {
        // Returns a single TransmitterTask keyed by PurgeTask.class, whose createTask delegates to
        // createPurgeTask.
        return new ServiceTransmitter.TransmitterTask[]
                {
                        new ServiceTransmitter.TransmitterTask(PurgeTask.class) {
                            @Override
                            public Object createTask() {
                                return createPurgeTask();
                            }
                        }
                };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_purge, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // super runs first, and only then is the start button looked up and given this fragment as
        // its click listener.
        super.onViewCreated(view, savedInstanceState);

        purgeStartButton = view.findViewById(R.id.fragment_purge_start);
        purgeStartButton.setOnClickListener(this);
    }

    @Override
    protected String getSubtitle() {
        return null;
    }

}
