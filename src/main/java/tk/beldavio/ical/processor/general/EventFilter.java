/*
 * Tests each VEVENT of a calendar against a time window, marks events for removal (those outside
 * the window when keepMatching is set, those inside otherwise), and then unmarks any marked event
 * that shares its UID with an unmarked one. The remaining marked events are removed from the
 * calendar by identity and returned. Progress is reported through the CountingProcessListener once
 * per evaluated event, and cancellation is checked at the same point.
 */
package tk.beldavio.ical.processor.general;

import android.content.Context;

import com.google.common.collect.LinkedListMultimap;

import app.util.ViewUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateRange;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Period;
import net.fortuna.ical4j.model.PeriodList;
import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.DateProperty;
import net.fortuna.ical4j.model.property.RDate;
import net.fortuna.ical4j.model.property.RRule;

import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.icalimportexport.R;

public class EventFilter {

    private static final Logger LOG = LoggerFactory.getLogger("tk.beldavio.ical.processor.general.EventFilter");
    /**
     * Sentinel for a missing bound: an unset start becomes epoch 0 and an unset end becomes
     * Long.MAX_VALUE.
     */
    public static long UNSET_TIME = Long.MIN_VALUE;
    private long startTime;
    private long endTime;

    public EventFilter(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public List<VEvent> filterEvents(Context context, Calendar c, CountingProcessListener listener,
                                     boolean keepMatching, boolean sendProcessStatus) {
        ArrayList<VEvent> vEvents = (ArrayList<VEvent>) c.getComponents(Component.VEVENT);

        if (vEvents == null || vEvents.isEmpty()) {
            // An empty calendar returns at once, with no listener calls.
            return new ArrayList<VEvent>();
        }

        DateTime start;
        DateTime end;
        if (startTime != UNSET_TIME) {
            start = new DateTime(startTime);
        } else {
            start = new DateTime(0);
        }
        if (endTime != UNSET_TIME) {
            end = new DateTime(endTime);
        } else {
            end = new DateTime(Long.MAX_VALUE);
        }

        // For example, startTime unset and endTime 1000 give a window from 0 to 1000 ms.
        Period timePeriod = new Period(start, end);

        LOG.info("Applying filter: {}, keep correctly applied events: {}", new Object[]{timePeriod, keepMatching});

        LOG.info("VEvent size: {}", vEvents.size());

        // Collects every readable event under its UID, including events later skipped for having
        // no start, so the partner check below can see all of them.
        LinkedListMultimap<String, VEvent> uidMap = LinkedListMultimap.create();
        List<VEvent> vEventsForDeletion = new LinkedList<>();
        int size = vEvents.size();
        int count = 1;
        for (Object aVEvent : vEvents) {
            if (!(aVEvent instanceof VEvent)) {
                continue;
            }

            VEvent vEvent = (VEvent) aVEvent;

            try {

                // A null UID throws here and lands in the outer catch.
                uidMap.put(vEvent.getUid().toString(), vEvent);

                DateProperty startDate = vEvent.getStartDate();

                if (startDate == null) {
                    // Events without a start are never marked; count is incremented here because
                    // the continue skips the increment at the end of the loop.
                    count++;
                    continue;
                }
                DateProperty endDate = vEvent.getEndDate(true);

                boolean doesIncludeDate = timePeriod.intersects(new DateRange(startDate.getDate(),
                        endDate.getDate()));

                String status = context.getString(R.string.filter_timerange_status, count, size);

                // recurrences are only evaluated if the event itself is outside the range
                if (!doesIncludeDate) {
                    RRule rrule = (RRule) vEvent.getProperty("RRULE");
                    RDate rdate = (RDate) vEvent.getProperty("RDATE");
                    try {
                        if (rrule != null) {
                            Recur recur = rrule.getRecur();
                            // Only the first occurrence after the window start is tested; for a
                            // window of Jan 10–20 and a weekly rule from Jan 1, that occurrence is
                            // Jan 15, so the event counts as included.
                            Date date = recur.getNextDate(startDate.getDate(), new Date(start));
                            if (date != null && timePeriod.includes(date)) {
                                doesIncludeDate = true;
                            }
                        }

                        if (rdate != null && !doesIncludeDate) {
                            PeriodList periods = rdate.getPeriods();
                            if (!periods.isEmpty()) {
                                for (Object periodName : periods) {
                                    // The flag holds the result for the last period tested, and
                                    // the break keeps it true on the first hit.
                                    doesIncludeDate = timePeriod.intersects((Period) periodName);
                                    if (doesIncludeDate) {
                                        break;
                                    }
                                }
                            } else if (rdate.getDates() != null) {
                                for (Object rDateValue : rdate.getDates()) {
                                    doesIncludeDate = timePeriod.includes((Date) rDateValue);
                                    if (doesIncludeDate) {
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A failure here leaves the flag as it was, which is true only if the
                        // RRULE check already matched.
                        LOG.error("Failure in rdate/rrule evaluation", e);
                    }
                }

                if (listener.shouldCancel()) {
                    // Cancelling returns an empty list and leaves the calendar untouched, since
                    // removal happens only after the loop.
                    return new ArrayList<VEvent>();
                }

                listener.onFinished(status, false, false);

                // keepMatching chooses the direction: when it is set, events outside the window
                // are marked; otherwise events inside it are marked.
                if (keepMatching) {
                    if (!doesIncludeDate) {
                        vEventsForDeletion.add(vEvent);
                    }
                } else {
                    if (doesIncludeDate) {
                        vEventsForDeletion.add(vEvent);
                    }
                }


            } catch (Exception e) {
                LOG.error("Event filter failed\u2026", e);
                String status = context.getString(R.string.filter_timerange_status, count, size);
                listener.onFinished(status, false, false);

                // An event that failed evaluation is removed only when matching events are being
                // removed.
                if (!keepMatching) {
                    vEventsForDeletion.add(vEvent);
                }
            }
            count++;
        }


        LOG.info("VEvents for deletion calculated: {}", vEventsForDeletion.size());

        // now let's see if events where deletions are marked have at least one
        // valid partner
        Iterator<VEvent> iterator = vEventsForDeletion.iterator();
        // A marked event stays marked only if every other event with the same UID is also marked.
        // The check reads the list while it is shrinking, so an event unmarked earlier counts as a
        // kept partner for later ones.
        while (iterator.hasNext()) {
            VEvent vEvent = iterator.next();
            if (vEvent.getUid() == null) {
                continue;
            }
            List<VEvent> vEvents1 = uidMap.get(vEvent.getUid().toString());

            // A list of size one holds only the event itself.
            if (vEvents1.size() == 1) {
                continue;
            }

            for (VEvent vEvent1 : vEvents1) {
                // Comparison is by identity, so events that are equal in value but are separate
                // objects count as different partners.
                if (vEvent1 == vEvent) {
                    // this is the one we are evaluating
                    continue;
                }
                if (!ViewUtils.containsByIdentity(vEventsForDeletion, vEvent1)) {
                    iterator.remove();
                    break;
                }

            }

        }

        LOG.info("VEvents after checking for parent/child: {}",
              vEventsForDeletion.size());
        // now delete each component
        ComponentList components = c.getComponents();

        for (VEvent aVEventsForDeletion : vEventsForDeletion) {
            if (sendProcessStatus) {
                // Each removed event is reported as a skipped insert.
                listener.onEvent(ProcessListener.OPERATION.INSERT, ProcessListener.STATE.SKIPPED, 0l,
                                 aVEventsForDeletion, null, 1, null);
            }
            // Removal is by identity, so another component that is equal but not the same object
            // stays in the calendar.
            ViewUtils.removeByIdentity(aVEventsForDeletion, components);
        }
        return vEventsForDeletion;
    }
}
