/*
 * Base response handler that rejects statuses outside 200–299 and a null stream, closing the
 * stream first, and returns null on success for subclasses to build on.
 */
package de.ralrenor.sardine.impl.response;

import de.ralrenor.sardine.impl.SardineException;
import lombok.SneakyThrows;
import tk.beldavio.android.utils.IoUtils;

import java.io.InputStream;

public abstract class ResponseHandler<T> {

  @SneakyThrows
  public T handle(int statusCode, InputStream stream, String reason) {
    if (statusCode < 200 || statusCode >= 300 || stream == null) {
      IoUtils.closeQuietly(stream);
      throw new SardineException("Unexpected response", statusCode, reason);
    }
    return null;
  }

}
