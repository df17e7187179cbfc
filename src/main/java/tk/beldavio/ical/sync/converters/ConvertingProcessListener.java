/*
 * Filters processing callbacks for events, alarms and attendees down to one target id, and can
 * rewrite one operation into another before passing them to the counting base class. configure
 * sets both the target and the operation pair. A target of 0 lets every id through, and a null
 * pair leaves operations unchanged, so calls made before configure pass through as they are.
 * Callbacks for other ids return early and are never counted. Both fields are transient, so Java
 * serialization does not keep them.
 */
package tk.beldavio.ical.sync.converters;

import android.content.ContentValues;
import android.util.Pair;

import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Attendee;

import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.ProcessListener;

public class ConvertingProcessListener extends CountingProcessListener {

    private transient Pair<ProcessListener.OPERATION, ProcessListener.OPERATION> operationMap;
    private transient long targetId;

    public void configure(long targetId, Pair<OPERATION, OPERATION> operationMap) {
        this.operationMap = operationMap;
        this.targetId = targetId;
    }

    /**
     * Only an exact match with the pair's first element is swapped: with the pair (INSERT,
     * UPDATE), INSERT becomes UPDATE and DELETE stays DELETE.
     */
    private OPERATION mapOperation(OPERATION inOperation) {
        if (operationMap != null && operationMap.first == inOperation) {
            return operationMap.second;
        }
        return inOperation;
    }

    @Override
    public void onEvent(OPERATION operation, STATE state, long id, VEvent event, ContentValues additions, int entryCount, Exception e) {
        if (targetId == 0 || id == targetId) {
            operation = mapOperation(operation);
        } else {
            return;
        }
        super.onEvent(operation, state, id, event, additions, entryCount, e);
    }

    @Override
    public void onAlarm(OPERATION operation, STATE state, long id, VAlarm alarm, ContentValues values, int entriesProcessed, Exception ex) {
        if (targetId == 0 || id == targetId) {
            operation = mapOperation(operation);
        } else {
            return;
        }
        super.onAlarm(operation, state, id, alarm, values, entriesProcessed, ex);
    }

    @Override
    public void onAttendee(OPERATION operation, STATE state, long eventId, Attendee attendee, ContentValues values,
                           int entriesProcessed, Exception e) {
        // Attendees are filtered by the id of the event they belong to, not by an id of their own.
        if (targetId == 0 || eventId == targetId) {
            operation = mapOperation(operation);
        } else {
            return;
        }
        super.onAttendee(operation, state, eventId, attendee, values, entriesProcessed, e);
    }
}
