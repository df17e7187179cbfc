package tk.beldavio.ical.processor;

/**
 * A process listener that also hears of the time zones changed on import.
 */
public interface EventProcessListener extends ProcessListener, EventTimeZoneListener {
}
