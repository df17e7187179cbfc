/*
 * An Authenticator that can also add credentials before a request is sent.
 */
package app.auth.handler;

import okhttp3.Authenticator;
import okhttp3.Request;

public interface AuthRequestHandler extends Authenticator {

    Request prepareRequest(Request request);
}
