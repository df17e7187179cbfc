/*
 * Callbacks ImportConfiguration fires for an event, with or without its ContentValues.
 */
package tk.beldavio.ical.processor._import;

import android.content.ContentValues;

import net.fortuna.ical4j.model.component.VEvent;

public interface ImportEventListener {
    void onEvent(VEvent event);

    void onEventWithValues(VEvent event, ContentValues values);
}
