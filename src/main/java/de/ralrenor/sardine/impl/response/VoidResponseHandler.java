/*
 * Handler for requests with no result: it only applies the base status check and returns null.
 */
package de.ralrenor.sardine.impl.response;

import java.io.InputStream;

public class VoidResponseHandler extends ResponseHandler<Void> {

  @Override
  public Void handle(int statusCode, InputStream stream, String reason) {
    return super.handle(statusCode, stream, reason);
  }

}
