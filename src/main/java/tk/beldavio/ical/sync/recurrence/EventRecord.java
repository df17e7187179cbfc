/*
 * Holds one event row as read by RecurrenceResolver, plus the ids of its child rows once they are
 * loaded. Only deleted and childIds can change after construction.
 */
package tk.beldavio.ical.sync.recurrence;

import java.util.LinkedList;
import java.util.List;

import tk.beldavio.ical.model.models.EventColumns;

public class EventRecord {

    private long eventId;
    private String uid;
    private String recurrenceId;
    private long originalId;
    private long parentId;
    private int type;
    private long referenceId;

    private boolean deleted;
    private List<Long> childIds;

    public EventRecord(long eventId, boolean deleted, String uid,
                String recurrenceId, long originalId, long parentId, int type, long referenceId) {
        this.eventId = eventId;
        this.deleted = deleted;
        this.uid = uid;
        this.recurrenceId = recurrenceId;
        this.originalId = originalId;
        this.parentId = parentId;
        this.type = type;
        this.referenceId = referenceId;
    }

    /**
     * childIds stays null until set; the resolver sets it only when at least one child row exists.
     */
    public void setChildIds(List<Long> childIds) {
        this.childIds = childIds;
    }

    public List<Long> getChildIds() {
        return childIds;
    }

    public long getReferenceId() {
        return referenceId;
    }

    public String getRecurrenceId() {
        return recurrenceId;
    }

    public long getEventId() {
        return eventId;
    }

    public String getUid() {
        return uid;
    }

    public long getParentId() {
        return parentId;
    }

    public long getOriginalId() {
        return originalId;
    }

    /**
     * type holds the event's STATUS column, so this checks for the cancelled status.
     */
    public boolean isRecurring() {
        return type == EventColumns.STATUS_CANCELED;
    }

    /**
     * Either link counts when it is non-zero, so a row with only an original instance time is
     * still treated as a child.
     */
    public boolean hasParent() {
        return parentId != 0 || originalId != 0;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean hasChildren() {
        return childIds != null && childIds.size() > 0;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * Returns a new list with this event's id first, followed by any loaded child ids; the list is
     * never null.
     */
    public List<Long> getSelfAndChildIds() {
        LinkedList<Long> ids = new LinkedList<>();
        ids.add(eventId);

        if (childIds != null) {
            ids.addAll(childIds);
        }

        return ids;
    }
}
