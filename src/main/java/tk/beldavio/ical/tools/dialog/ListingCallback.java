/*
 * Callback for an asynchronous child listing, receiving the parent with its children, an error, or
 * a fatal error.
 */
package tk.beldavio.ical.tools.dialog;

import java.util.List;

public interface ListingCallback<E extends FileItem> {

    public void onLoaded(E parent, List<E> children);

    public void onError(Exception e);

    public void onFatalError(Exception e);
}
