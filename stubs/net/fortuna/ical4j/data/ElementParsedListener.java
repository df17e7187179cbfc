/*
 * Stand-in for the patched ical4j the app was written against (no ical4j release has this type).
 * Written for ical4j 1.0.7; see CalendarBuilder in this folder, which calls it while it parses.
 */
package net.fortuna.ical4j.data;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.component.VEvent;

/**
 * Follows a build of {@link CalendarBuilder#build(java.io.Reader, ElementParsedListener)}.
 */
public interface ElementParsedListener {

    /**
     * Called for each VEVENT once it is complete.
     *
     * @return true keeps the event in the calendar being built, false drops it.
     */
    boolean onElementParsed(Calendar calendar, VEvent event);

    /**
     * Called with the error of one element (a property, parameter or component that cannot be
     * built). Returning skips that element; throwing aborts the build.
     */
    <E extends Exception> void handleException(E exception) throws E;

    /**
     * Called by the builder's callers with the outcome of a build: null on success.
     */
    void onFinished(Exception exception);

    /**
     * Polled at each component; true ends the build with a ParserException at line -100.
     */
    boolean shouldCancel();
}
