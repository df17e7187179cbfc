/*
 * ical4j parse listener that takes in nothing: each parsed event is reported as not handled, and
 * exceptions and completion are ignored. shouldCancel returns true, so a parser that polls it
 * stops at once. None of its methods use the stored fragment.
 */
package tk.beldavio.ical.caldav.setup;

import net.fortuna.ical4j.data.ElementParsedListener;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.component.VEvent;

class NoOpElementListener implements ElementParsedListener {
    final CalDavConnectFragment fragment;

    NoOpElementListener(CalDavConnectFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onElementParsed(Calendar c, VEvent component) {
        return false;
    }

    @Override
    public <E extends Exception> void handleException(E e) {
        // Nothing to do here
    }

    @Override
    public void onFinished(Exception ex) {
    }

    @Override
    public boolean shouldCancel() {
        // Always stop parsing
        return true;
    }
}
