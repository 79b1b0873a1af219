/*
 * Thrown by ApiUtils.post on HTTP 401 so callers can recognise an expired login by type.
 */
package app.remote;

import java.io.*;

public final class AuthRequiredException extends IOException {
    public AuthRequiredException() {
        super("HTTP 401");
    }
}
