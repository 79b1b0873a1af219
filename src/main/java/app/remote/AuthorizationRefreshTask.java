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
        AuthorizationSession s = session;
        try {
            if (mode == 0) {
                s.requestId = ApiUtils.post(s.serverUrl, "/api/connection-requests", s.token, new JSONObject(Map.of(
                        "code", s.code, "trustKey", new AppConfig(s.owner).getTrustKey(), "mode", s.mode)), "")
                        .getString("requestId");
                s.handler.post(new PollTask(s, 1));
                return;
            }
            String status = ApiUtils.post(s.serverUrl, "/api/connection-requests/status", s.token,
                    new JSONObject(Map.of("requestId", s.requestId)), "").optString("status");
            if (status.equals("approved")) complete("", true);
            if (status.equals("denied")) complete("对方已拒绝", false);
            if (status.equals("cancelled") || status.equals("expired")) complete("申请已失效", false);
        } catch (Exception e) {
            if (mode == 0 || e instanceof AuthRequiredException) complete(ApiUtils.errorMessage(s.owner, e), false);
        } finally {
            s.checking = false;
        }
    }

    private void complete(String message, boolean approved) {
        session.handler.post(() -> session.complete(message, approved));
    }
}
