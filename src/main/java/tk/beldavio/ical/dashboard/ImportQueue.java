package tk.beldavio.ical.dashboard;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.Queue;

/**
 * One-click imports of this process still waiting to run. While any is waiting, a finished
 * import is not closed automatically.
 */
class ImportQueue {
    private static final ImportQueue instance = new ImportQueue();

    private final Queue<Serializable[]> pending = new LinkedList<>();

    static ImportQueue getInstance() {
        return instance;
    }

    synchronized int size() {
        return pending.size();
    }
}
