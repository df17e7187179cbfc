/*
 * Turns one ical4j alarm into reminder column values for an Android event, and decides whether an
 * equal reminder is already stored. convert writes the event id, a delivery method and a minutes
 * offset. The method depends on the alarm action and on whether the calendar supports email
 * reminders, and the offset is derived from the trigger. resolveMatch then compares the new values
 * with the stored reminders on method and minutes only.
 */
package tk.beldavio.ical.model.converter;

import android.content.ContentValues;
import android.util.Pair;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.property.Action;

import tk.beldavio.ical.exceptions.missingproperty.TriggerDurationMissing;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.EventColumns;
import tk.beldavio.ical.model.models.Reminder;
import tk.beldavio.ical.tools.EventTools;

/**
 * Holds no state apart from the static logger, so one instance can convert any number of alarms.
 */
public class VAlarmConverter extends ContentValuesComparator {
    @SuppressWarnings("unused")
    private static final Logger LOG = LoggerFactory.getLogger("tk.beldavio.ical.model.VAlarmConverter");

    public VAlarmConverter() {

    }

    /**
     * The event values must hold ALL_DAY for an all-day event, and DTSTART whenever the trigger is
     * an absolute date-time, because putMinutesBefore reads both.
     */
    public ContentValues convert(VAlarm alarm, ContentValues event, long eventId, AndroidCalendar calendar) throws TriggerDurationMissing {
        ContentValues alarmValues = new ContentValues();

        putAlarmTime(alarmValues, eventId);
        putAlarmMethod(alarm, calendar, alarmValues);
        putMinutesBefore(alarmValues, alarm, event);

        return alarmValues;
    }

    private void putAlarmTime(ContentValues alarmValues, long eventId) {
        alarmValues.put(Reminder.EVENT_ID, eventId);
    }

    private void putMinutesBefore(ContentValues alarmValues, VAlarm alarm, ContentValues eventValues) throws TriggerDurationMissing {
        // ALL_DAY counts only when the key is present and equals 1; a missing key is treated as a
        // timed event.
        boolean isAllDay = eventValues.containsKey(EventColumns.ALL_DAY)
                && eventValues.getAsInteger(EventColumns.ALL_DAY) == 1;
        // A trigger needs either a relative duration or an absolute date-time; otherwise
        // TriggerDurationMissing ends the conversion and no values are returned.
        if (alarm.getTrigger() == null || (alarm.getTrigger().getDateTime() == null && alarm.getTrigger().getDuration() == null))
            throw new TriggerDurationMissing();

        long durationInMillis;
        // A relative trigger wins when both are set, and its value comes from
        // EventTools.durationToMinutes.
        if (alarm.getTrigger().getDuration() != null) {
            durationInMillis = EventTools.durationToMinutes(alarm.getTrigger().getDuration());
        } else {
            long alarmMillis = EventTools.dateTimeMillis(alarm.getTrigger().getDateTime());
            // An absolute trigger is measured back from the event start. DTSTART at 10:00 and an
            // alarm at 9:30 differ by 1,800,000 ms, which divided by 60,000 gives 30. An alarm
            // after the start gives a negative number here, and integer division drops any
            // remainder.
            durationInMillis = (eventValues.getAsLong(EventColumns.DTSTART) - alarmMillis) / ((long) 1000 * 60);
        }

        // All-day events invert a relative offset, other events always use its absolute value.
        if (!isAllDay) {
            durationInMillis = Math.abs(durationInMillis);
        } else if (alarm.getTrigger().getDuration() != null) {
            // On an all-day event an absolute trigger is not negated and keeps the signed
            // difference computed above.
            durationInMillis = durationInMillis * -1;
        }

        alarmValues.put(Reminder.MINUTES, durationInMillis);
    }

    private void putAlarmMethod(VAlarm alarm, AndroidCalendar calendar, ContentValues alarmValues) {
        if (isEmailAlarm(alarm, calendar)) {
            alarmValues.put(Reminder.METHOD, Reminder.METHOD_EMAIL);
        } else {
            alarmValues.put(Reminder.METHOD, Reminder.METHOD_ALERT);
        }
    }

    private boolean isEmailAlarm(VAlarm alarm, AndroidCalendar calendar) {
        // Email is chosen only when the calendar supports email reminders; every other case falls
        // back to METHOD_ALERT in putAlarmMethod.
        if (!calendar.supportsEmailReminders())
            return false;
        Action action = alarm.getAction();
        if (action == null)
            return false;
        // Identity comparison matches the library's shared EMAIL constant; any other Action
        // instance is judged by its text below.
        if (action == Action.EMAIL)
            return true;

        String actionValue = null;
        if (action.getValue() != null)
            actionValue = action.getValue();

        if (actionValue == null)
            return false;
        // Any other action counts as email if its text contains "email" in any case, lowercased
        // independently of the locale.
        return actionValue.toLowerCase(Locale.ROOT).contains("email");
    }

    @Override
    public Pair<Long, ContentValues> resolveMatch(List<ContentValues> reminders, ContentValues reminderValues) {
        // With no stored reminders, the new values are returned with the currentValue marker.
        if (reminders.size() == 0)
            return new Pair<Long, ContentValues>(ContentValuesComparator.currentValue, reminderValues);

        for (ContentValues reminder : reminders) {
            // A stored reminder counts as the same when both method and minutes match, and the
            // event id is not compared. The first such reminder is returned with NO_VALUE.
            if (valuesEqual(reminder, reminderValues, Reminder.METHOD)
                    && valuesEqual(reminder, reminderValues, Reminder.MINUTES))
                return new Pair<Long, ContentValues>(ContentValuesComparator.NO_VALUE, reminder);
        }
        return new Pair<Long, ContentValues>(ContentValuesComparator.currentValue, reminderValues);
    }
}
