/*
 * Serializes schedules other than CalDAV ones to JSON, together with snapshots of their source and
 * destination calendars. On import, the user chooses a target calendar for each new schedule.
 * Schedules equal to one already in the database are counted as skipped. The rest are collected
 * while DialogFactory asks, for each one, which existing calendar to use or whether to create one
 * from the backup snapshot. Only after every entry is handled are they saved and their jobs
 * retriggered.
 */
package tk.beldavio.ical.tools.settings;

import android.content.Context;
import android.net.Uri;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tk.beldavio.ical.exceptions.EncryptionMasterPasswordException;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.tools.CalendarTools;
import tk.beldavio.ical.tools.DialogFactory;

class ScheduleBackup {
    static void exportSchedules(Context context, JSONArray array, SettingsTransfer.TransferStats stats, Set<Schedule.TYPE> types) throws JSONException, EncryptionMasterPasswordException {
        Database database = Database.getInstance(context);
        List<Schedule> schedules = database.getSchedules(null, true);
        List<AndroidCalendar> calendars = CalendarTools.loadAllCalendars(context);

        for (Schedule schedule : schedules) {
            // CalDAV schedules are handled by CalDavBackup, and types outside the requested set
            // are skipped.
            if (schedule.getType() == Schedule.TYPE.CALDAV || !types.contains(schedule.getType())) continue;

            JSONObject object = schedule.toJson();
            // 'calendar' and 'calendar2' hold source and destination snapshots; each is written
            // only when its id is found among the device's calendars.
            AndroidCalendar calendar = CalendarTools.findCalendarInList(schedule.getCalendarId(), calendars);

            if (calendar != null) {
                object.put("calendar", calendar.toJson());
            }

            calendar = CalendarTools.findCalendarInList(schedule.getDestinationCalendarId(), calendars);

            if (calendar != null) {
                object.put("calendar2", calendar.toJson());
            }

            array.put(object);
            stats.importedByType[schedule.getType().ordinal()]++;
        }
    }

    static void importSchedules(Context context, JSONArray array, SettingsTransfer.TransferStats stats) throws JSONException, EncryptionMasterPasswordException {
        Database database = Database.getInstance(context);
        List<Schedule> schedules = database.getSchedules(null, true);
        List<Schedule> importSchedules = new LinkedList<Schedule>();
        List<AndroidCalendar> calendars = CalendarTools.loadAllCalendars(context);

        for (int i = 0; i < array.length(); i++) {
            JSONObject jaState = array.getJSONObject(i);
            Schedule parsedSchedule = Schedule.fromJson(jaState);

            // Compared with Schedule's equals against everything stored, including schedules not
            // yet imported.
            if (schedules.contains(parsedSchedule)) {
                stats.skippedByType[parsedSchedule.getType().ordinal()]++;
            } else {
                stats.importedByType[parsedSchedule.getType().ordinal()]++;
                importSchedules.add(parsedSchedule);

                AndroidCalendar jsonCalendar, calendar = null;

                // A calendar on the device is matched to the backup snapshot through
                // AndroidCalendar.matches, taking the first hit.
                if (jaState.has("calendar") && !jaState.isNull("calendar")) {
                    jsonCalendar = AndroidCalendar.fromJson(jaState.getJSONObject("calendar"));

                    for (AndroidCalendar androidCalendar : calendars) {
                        if (jsonCalendar.matches(androidCalendar)) {
                            calendar = androidCalendar;
                            break;
                        }
                    }
                } else {
                    jsonCalendar = null;
                }

                // The dialog's result picks the calendar: 0 keeps whatever id the parsed schedule
                // already carries, -1 creates a calendar from the snapshot, and any other value is
                // used as the calendar id.
                long scheduleCalendarId = DialogFactory.showScheduleImportDialog(context, parsedSchedule, jsonCalendar, calendar, true);

                if (scheduleCalendarId != 0) {
                    if (scheduleCalendarId == -1) {
                        scheduleCalendarId = insertCalendar(context, jsonCalendar);
                    }

                    parsedSchedule.setCalendarId(scheduleCalendarId);
                }

                AndroidCalendar jsonCalendar2, calendar2 = null;

                if (jaState.has("calendar2") && !jaState.isNull("calendar2")) {
                    jsonCalendar2 = AndroidCalendar.fromJson(jaState.getJSONObject("calendar2"));

                    for (AndroidCalendar androidCalendar : calendars) {
                        if (jsonCalendar2.matches(androidCalendar)) {
                            calendar2 = androidCalendar;
                            break;
                        }
                    }
                } else {
                    jsonCalendar2 = null;
                }

                // Only TRANSFER schedules get a second dialog for their destination calendar, with
                // the same 0 and -1 meanings.
                if (parsedSchedule.getType() == Schedule.TYPE.TRANSFER) {
                    long scheduleCalendarId2 = DialogFactory.showScheduleImportDialog(context, parsedSchedule, jsonCalendar2, calendar2, false);

                    if (scheduleCalendarId2 != 0) {
                        if (scheduleCalendarId2 == -1) {
                            scheduleCalendarId2 = insertCalendar(context, jsonCalendar2);
                        }

                        parsedSchedule.setDestinationCalendarId(scheduleCalendarId2);
                    }
                }
            }
        }

        // Saving waits until every entry is parsed and answered, so a JSONException midway saves
        // none of them; each saved schedule's job is retriggered with its next run time.
        for (Schedule s : importSchedules) {
            database.save(s);
            JobService.retriggerJob("ScheduleImport", context, JobService.whoFromSchedule(s).setNextSync(s.computeNextRun()));
        }
    }

    /**
     * Rebuilds the calendar from the snapshot's account, names, color and owner, and returns the
     * id from the last segment of the new URI; a URI ending in '/12' yields 12.
     */
    private static long insertCalendar(Context context, AndroidCalendar jsonCalendar) {
        AndroidCalendar.AndroidCalendarBuilder builder = new AndroidCalendar.AndroidCalendarBuilder();
        builder.setAccountName(jsonCalendar.getAccountName());
        builder.setAccountType(jsonCalendar.getAccountType());
        builder.setName(jsonCalendar.getName());
        builder.setDisplayName(jsonCalendar.getDisplayName());
        builder.setColor(jsonCalendar.getColor());
        builder.setOwner(jsonCalendar.getOwnerAccount());

        Uri resultUri = builder.create(context);
        long calendarId = Long.parseLong(resultUri.getLastPathSegment());
        return calendarId;
    }
}
