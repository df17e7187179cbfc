/*
 * Runs the base status check first, then hands the still-open stream to parse, so parse sees only
 * successful responses.
 */
package de.ralrenor.sardine.impl.response;

import java.io.InputStream;

public abstract class StreamResponseHandler<E> extends
        ResponseHandler<E> {

  @Override
  public E handle(int statusCode, InputStream stream, String reason) {
    super.handle(statusCode, stream, reason);
    return parse(stream);
  }

  protected abstract E parse(InputStream stream);

}
