/*
 * Runs on the session's single executor. Mode 0 files the request, stores its id and schedules a
 * PollTask on the main handler. Mode 1 reads the status and ends the session on a final answer.
 * Results go through complete, which reposts to the main thread, where
 * AuthorizationSession.complete touches the socket and the activity.
 */
package app.remote;

import java.util.*;

import org.json.*;

/** mode 0 sends the connection request; mode 1 asks the server for its status. */
public final class AuthorizationRefreshTask implements Runnable {
    public final AuthorizationSession session;
    public final int mode;

    public AuthorizationRefreshTask(AuthorizationSession session, int mode) {
        this.session = session;
        this.mode = mode;
    }

    @Override
    public void run() {
        try {
            if (mode == 0) {
                // Map.of rejects nulls, so code and mode must be set.
                session.requestId = ApiUtils.post(session.serverUrl, "/api/connection-requests", session.token,
                        new JSONObject(Map.of("code", session.code, "trustKey", new AppConfig(session.owner).getTrustKey(),
                                "mode", session.mode)), "").getString("requestId");
                session.handler.post(new PollTask(session, 1));
                return;
            }
            String status = ApiUtils.post(session.serverUrl, "/api/connection-requests/status", session.token,
                    new JSONObject(Map.of("requestId", session.requestId)), "").optString("status");
            if (status.equals("approved")) complete("", true);
            if (status.equals("denied")) complete("对方已拒绝", false);
            // Any other status leaves the session waiting.
            if (status.equals("cancelled") || status.equals("expired")) complete("申请已失效", false);
        } catch (Exception e) {
            // In mode 1 only an expired login ends the session; other check failures are dropped
            // and the session keeps waiting.
            if (mode == 0 || e instanceof AuthRequiredException) complete(ApiUtils.errorMessage(session.owner, e), false);
        } finally {
            // Runs on every exit, including the early return after mode 0.
            session.checking = false;
        }
    }

    private void complete(String message, boolean approved) {
        session.handler.post(() -> session.complete(message, approved));
    }
}
