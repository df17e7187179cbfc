/*
 * Cache that also stores entities, with the caller supplying each entry's size.
 */
package tk.beldavio.android.deprecatedutils.rest;

import android.net.Uri;

public interface RestCache extends RestCacheReader {

	<E extends JsonDeserializable> void put(Uri uri, E entity, int size);
}
