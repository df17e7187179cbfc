package tk.beldavio.ical.views;

/**
 * Empty stand-in for the compiler-generated switch map over
 * {@link CalendarView.DISPLAY_TYPE}.
 */
class DisplayTypeSwitchMap {
}
