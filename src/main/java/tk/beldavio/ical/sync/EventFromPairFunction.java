/*
 * Guava function that pulls the remote event out of a (local id, event) pair so that a list of
 * pairs can be passed where a list of events is expected.
 */
package tk.beldavio.ical.sync;

import android.util.Pair;

import com.google.common.base.Function;

import de.ralrenor.sardine.model.caldav.CalDavEvent;

@SuppressWarnings("Guava")
class EventFromPairFunction implements Function<Pair<Long, CalDavEvent>, CalDavEvent> {
	final ImportSyncUtils importSync;

	EventFromPairFunction(final ImportSyncUtils importSync) {
		this.importSync = importSync;
	}

	@Override
	public CalDavEvent apply(final Pair<Long, CalDavEvent> v) {
		// The local id is ignored here; importEvents keeps the pairs so the ids are still
		// available afterwards.
		return v.second;
	}
}
