/*
 * Signal filter that accepts every intent whose ID extra parses, whether it belongs to a sync or a
 * schedule.
 */
package tk.beldavio.ical.broadcasting;

class MatchAllFilter extends SignalFilter {
    @Override
    public boolean matches(String key, Object value) {
        return true;
    }
}
