/*
 * Lazily creates one shared RestStorageModel on the first request; the synchronized getter keeps
 * two concurrent first calls from building two instances.
 */
package tk.beldavio.ical.storage;

import tk.beldavio.android.deprecatedutils.rest.RestStorageModel;

public class RestStorageHolder {
    private static RestStorageModel instance;

    public static synchronized RestStorageModel getInstance() {
        if (instance == null) {
            instance = new RestStorageModel();
        }

        return instance;
    }
}
