/*
 * Converts one reminder row, read through a CursorTool, into an ical4j VAlarm. createAlarm wraps
 * the cursor and creates a fresh alarm, and only then calls the helpers, because each helper
 * writes into those two fields. The action is set first, since whether a summary and an attendee
 * are added depends on it.
 */
package tk.beldavio.ical.model.converter;

import android.database.Cursor;

import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.property.Action;
import net.fortuna.ical4j.model.property.Attendee;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.Summary;
import net.fortuna.ical4j.model.property.Trigger;

import tk.beldavio.ical.model.models.Reminder;
import tk.beldavio.ical.tools.CursorTool;

public class AlarmConverter {

    /**
     * Replaced on every createAlarm call, so one instance builds one alarm at a time and the
     * helpers write into whichever alarm it currently holds.
     */
    private VAlarm alarm;

    private CursorTool reader;

    private void addAttendee() {
        Attendee attendee = new Attendee();

        alarm.getProperties().add(attendee);
    }

    private void addDescription() {
        Description description = new Description();

        alarm.getProperties().add(description);
    }

    private void addRepeat() {

    }

    private void addSummary() {
        Summary summary = new Summary();

        alarm.getProperties().add(summary);
    }

    private void addTrigger() {
        // The trigger is relative and negative, so it fires before the start: a reminder of 15
        // minutes gives Dur(0, 0, -15, 0).
        Trigger trigger = new Trigger(new Dur(0, 0, -reader.getInt(Reminder.MINUTES), 0));

        alarm.getProperties().add(trigger);
    }

    public VAlarm createAlarm(Cursor cursor) {
        reader = new CursorTool(cursor);

        alarm = new VAlarm();

        setAction();

        addRepeat();
        addTrigger();

        // An identity check works here because setAction adds the Action.EMAIL constant itself to
        // the property list.
        if (alarm.getAction() == Action.EMAIL) {
            addSummary();
            addAttendee();
        }

        addDescription();

        return alarm;
    }

    private void setAction() {
        // Every method value other than METHOD_EMAIL, including unknown codes, becomes a DISPLAY
        // alarm.
        if (reader.getInt(Reminder.METHOD) == Reminder.METHOD_EMAIL) {
            alarm.getProperties().add(Action.EMAIL);
        } else {
            alarm.getProperties().add(Action.DISPLAY);
        }

    }
}
