/*
 * Serializable record of one item's processing result: count, event id, content, operation, state,
 * direction and optional exception, plus nested status lists for attendees and alarms. Custom
 * serialization hands the context to the content, writes the default fields, writes the exception
 * separately (wrapped unless already a SerializableException), then drops the context. readObject
 * reads the fields back in the same order. The status type and context are transient and come back
 * null after deserialization.
 */
package tk.beldavio.ical.processor;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.property.Attendee;

import tk.beldavio.ical.exceptions.SerializableException;

public class StatusObject<E> implements Serializable {

    public static enum DIRECTION {

        FROM_SERVER,
        TO_SERVER,
        NONE

    }

    private static final long serialVersionUID = 1L;
    private int count;
    private DIRECTION direction = DIRECTION.NONE;
    private long eventId;
    private StatusContent<E> content;
    private ProcessListener.OPERATION operation;
    private ProcessListener.STATE state;

    private List<StatusObject<Attendee>> attendees;
    private List<StatusObject<VAlarm>> alarms;

    /**
     * Skipped by default serialization; writeObject and readObject move it by hand, right after
     * the default fields.
     */
    private transient Exception exception;

    /**
     * Never written, so it is null after deserialization.
     */
    private transient CountingProcessListener.STATUSTYPE statusType;

    /**
     * Needed only while writing; writeObject clears it at the end.
     */
    private transient Context context;

    private void readObject(final ObjectInputStream aInputStream) throws ClassNotFoundException,
            IOException {
        aInputStream.defaultReadObject();
        // This read must follow defaultReadObject to match the write order; a null exception is
        // read back as null.
        this.exception = (Exception) aInputStream.readObject();
    }

    private void writeObject(final ObjectOutputStream aOutputStream) throws IOException {
        if (content != null) {
            // The content gets the context before the default fields, which include the content,
            // are written.
            content.setContext(context);
        }

        aOutputStream.defaultWriteObject();

        // Exceptions that may not be serializable are wrapped before writing
        if (exception != null && !(exception instanceof SerializableException)) {
            aOutputStream
                    .writeObject(new SerializableException(exception, context));
        } else {
            aOutputStream.writeObject(exception);
        }

        // A later serialization needs setContext again, or the content and the exception wrapper
        // get a null context.
        context = null;
    }

    /**
     * aData is the stored exception. The direction starts as NONE, and the attendee and alarm
     * lists stay null until something is added.
     */
    public StatusObject(final int aCount, final long aEventId, final StatusContent<E> aEvent,
            final ProcessListener.OPERATION aOperation, final ProcessListener.STATE aState,
            final Exception aData) {

        count = aCount;
        eventId = aEventId;
        content = aEvent;
        operation = aOperation;
        state = aState;
        exception = aData;

    }

    public void setDirection(final DIRECTION aDirection) {
        direction = aDirection;
    }

    protected void addAttendee(final StatusObject<Attendee> aStatusObject) {
        // The list is created on first add, so getAttendees returns null when none was added.
        if (attendees == null) {
            attendees = new LinkedList<StatusObject<Attendee>>();
        }
        attendees.add(aStatusObject);
    }

    public int getCount() {
        return count;
    }

    public DIRECTION getDirection() {
        return direction;
    }

    public long getEventId() {
        return eventId;
    }

    public Exception getException() {
        return exception;
    }

    public ProcessListener.OPERATION getOperation() {
        return operation;
    }

    public ProcessListener.STATE getState() {
        return state;
    }

    public StatusContent<E> getContent() {
        return content;
    }

    public CountingProcessListener.STATUSTYPE getStatusType() {
        return statusType;
    }

    public void setStatusType(final CountingProcessListener.STATUSTYPE aStatusType) {
        statusType = aStatusType;
    }

    protected void addAlarm(final StatusObject<VAlarm> aObject) {
        // The list is created on first add, so getAlarms returns null when none was added.
        if (alarms == null) {
            alarms = new LinkedList<StatusObject<VAlarm>>();
        }
        alarms.add(aObject);

    }

    /**
     * Returns the internal list itself, or null when empty.
     */
    public List<StatusObject<Attendee>> getAttendees() {
        return attendees;
    }

    public List<StatusObject<VAlarm>> getAlarms() {
        return alarms;
    }

    public void setContext(final Context aContext) {
        context = aContext;
    }

}
