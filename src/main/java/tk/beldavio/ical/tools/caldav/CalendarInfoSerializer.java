/*
 * Serializes a CalendarInfo with the ">|<" separator; createCalendarInfos applies it to each
 * entry.
 */
package tk.beldavio.ical.tools.caldav;

import com.google.common.base.Function;

import tk.beldavio.ical.model.caldav.CalendarInfo;

class CalendarInfoSerializer implements Function<CalendarInfo, String> {

    @Override
    public String apply(CalendarInfo input) {
        return input.serialize(">|<");
    }

}
