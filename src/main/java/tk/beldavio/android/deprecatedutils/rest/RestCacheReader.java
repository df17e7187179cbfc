/*
 * Read side of the entity cache, looked up by URI and expected class.
 */
package tk.beldavio.android.deprecatedutils.rest;

import android.net.Uri;

public interface RestCacheReader {
	<E extends JsonDeserializable> E get(Uri uri, Class<E> entityClass);
}
