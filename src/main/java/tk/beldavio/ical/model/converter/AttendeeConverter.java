/*
 * Converts one attendee row into an ical4j Attendee property carrying a MAILTO address and
 * parameters. createAttendee builds the Attendee and stores it in a field with the cursor reader,
 * then calls helpers that read columns through that reader and attach parameters: common name,
 * calendar user type, participation status and role. The helpers depend on both fields, so they
 * only work after createAttendee has set them.
 */
package tk.beldavio.ical.model.converter;

import android.database.Cursor;
import android.text.TextUtils;

import net.fortuna.ical4j.model.parameter.Cn;
import net.fortuna.ical4j.model.parameter.CuType;
import net.fortuna.ical4j.model.parameter.PartStat;
import net.fortuna.ical4j.model.parameter.Role;
import net.fortuna.ical4j.model.property.Attendee;

import tk.beldavio.ical.model.models.AttendeeColumns;
import tk.beldavio.ical.tools.CursorTool;

public class AttendeeConverter {

    private Attendee attendee;

    private CursorTool reader;

    private void addCommonName() {
        String name = reader.getString(AttendeeColumns.ATTENDEE_NAME);

        // Null or empty names add no CN parameter.
        if (!TextUtils.isEmpty(name)) {
            Cn cn = new Cn(name);
            attendee.getParameters().add(cn);
        }
    }

    private void addCuType() {
        int type = reader.getInt(AttendeeColumns.ATTENDEE_TYPE);

        // Every type other than TYPE_RESOURCE, including required and optional attendees, is an
        // INDIVIDUAL.
        CuType cuType = CuType.INDIVIDUAL;

        if (type == AttendeeColumns.TYPE_RESOURCE) {
            cuType = CuType.RESOURCE;
        }

        attendee.getParameters().add(cuType);
    }

    private void addDelegatee() {

    }

    private void addDelegator() {

    }

    private void addDirectory() {

    }

    private void addLanguage() {

    }

    private void addMember() {

    }

    private void addPartStat() {
        int status = reader.getInt(AttendeeColumns.ATTENDEE_STATUS);

        // Unknown status codes keep NEEDS_ACTION, and STATUS_INVITED is written as IN_PROCESS.
        PartStat partStat = PartStat.NEEDS_ACTION;

        if (status == AttendeeColumns.STATUS_ACCEPTED) {
            partStat = PartStat.ACCEPTED;
        } else if (status == AttendeeColumns.STATUS_DECLINED) {
            partStat = PartStat.DECLINED;
        } else if (status == AttendeeColumns.STATUS_INVITED) {
            partStat = PartStat.IN_PROCESS;
        } else if (status == AttendeeColumns.STATUS_NONE) {
            partStat = PartStat.NEEDS_ACTION;
        } else if (status == AttendeeColumns.STATUS_TENTATIVE) {
            partStat = PartStat.TENTATIVE;
        }

        attendee.getParameters().add(partStat);
    }

    private void addRole() {
        int type = reader.getInt(AttendeeColumns.ATTENDEE_TYPE);

        // Reads the same type column as addCuType, so a resource row gets CUTYPE=RESOURCE together
        // with a NON_PARTICIPANT role, and unknown types also fall back to NON_PARTICIPANT.
        Role role = Role.NON_PARTICIPANT;

        if (type == AttendeeColumns.TYPE_NONE) {
            role = Role.NON_PARTICIPANT;
        } else if (type == AttendeeColumns.TYPE_REQUIRED) {
            role = Role.REQ_PARTICIPANT;
        } else if (type == AttendeeColumns.TYPE_OPTIONAL) {
            role = Role.OPT_PARTICIPANT;
        } else if (type == AttendeeColumns.TYPE_RESOURCE) {
            role = Role.NON_PARTICIPANT;
        }

        attendee.getParameters().add(role);
    }

    private void addRsvp() {

    }

    private void addSentBy() {

    }

    public Attendee createAttendee(Cursor cursor) {
        reader = new CursorTool(cursor);

        String email = reader.getString(AttendeeColumns.ATTENDEE_EMAIL);

        if (!TextUtils.isEmpty(email)) {
            try {
                attendee = new Attendee("MAILTO:" + email);
            } catch (Exception e) {
                // Invalid address: continue without one
                attendee = new Attendee();
            }
        } else {
            attendee = new Attendee();
        }

        // Parameters are attached in this call order, and each helper adds at most one parameter.
        addCommonName();

        addCuType();
        addDelegator();
        addDelegatee();
        addSentBy();
        addDirectory();
        addLanguage();
        addPartStat();
        addRole();
        addRsvp();
        addMember();

        return attendee;
    }
}
