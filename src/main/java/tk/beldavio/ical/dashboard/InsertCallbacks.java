package tk.beldavio.ical.dashboard;

/**
 * Marker interface implemented by {@link InsertFragment}.
 */
public interface InsertCallbacks {
}
