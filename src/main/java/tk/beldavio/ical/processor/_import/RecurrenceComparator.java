/*
 * Sorts events without a RECURRENCE-ID before those with one, e.g. compare(override, master)
 * returns 1. Events in the same group compare as 0, so a stable sort keeps their order.
 */
package tk.beldavio.ical.processor._import;

import java.util.Comparator;

import net.fortuna.ical4j.model.component.VEvent;

class RecurrenceComparator implements Comparator<VEvent> {

    final EventImporter processor;

    RecurrenceComparator(EventImporter processor) {

        this.processor = processor;
    }

    @Override
    public int compare(VEvent lhs, VEvent rhs) {

        boolean lhsHasRecurrence = lhs.getRecurrenceId() != null;
        boolean rhsHasRecurrence = rhs.getRecurrenceId() != null;

        if (lhsHasRecurrence == rhsHasRecurrence) {
            return 0;
        }

        return lhsHasRecurrence ? 1 : -1;
    }
}
