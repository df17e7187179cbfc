/*
 * Collects calendar home-set hrefs, read-proxy and write-proxy entries, and a mailto value. The
 * add methods append with no duplicate check, and the list getters return the stored lists
 * themselves.
 */
package de.ralrenor.sardine.model.caldav;

import java.util.ArrayList;
import java.util.List;

public class CalendarHomeAndProxy {

    private List<String> calendarHomeSet = new ArrayList<>();

    private List<String> calendarReadProxies = new ArrayList<>();
    private List<String> calendarWriteProxies = new ArrayList<>();

    private String mailto;

    public void addCalendarHomeSet(String href) {
        calendarHomeSet.add(href);
    }

    public void addCalendarReadProxy(String calender) {
        calendarReadProxies.add(calender);
    }

    public void addCalendarWriteProxy(String calender) {
        calendarWriteProxies.add(calender);
    }

    /**
     * Returns the internal list, so changes a caller makes to it show up in later calls.
     */
    public List<String> getCalendarHomeSet() {
        return calendarHomeSet;
    }

    /**
     * Builds a new list on each call, with read proxies first and then write proxies; an entry
     * present in both lists appears twice.
     */
    public List<String> getCalendarProxies() {
        List<String> proxies = new ArrayList<>(calendarReadProxies);
        proxies.addAll(calendarWriteProxies);
        return proxies;
    }

    public List<String> getCalendarReadProxies() {
        return calendarReadProxies;
    }

    public List<String> getCalendarWriteProxies() {
        return calendarWriteProxies;
    }

    public String getMailto() {
        return mailto;
    }

    public void setMailto(String mailto) {
        this.mailto = mailto;
    }
}
