/*
 * Runs a repeating check for one of four targets. Each case returns early when its target is
 * inactive, otherwise does its work and posts itself again with a delay, so the loop ends on the
 * first run whose condition fails. Cases 0 and 1 open an event WebSocket when none exists and fall
 * back to polling while it is not connected. Case 2 sends a one-byte message every 2 s, and the
 * default case refreshes the main screen every 2 s with a status check that runs more often when
 * disconnected.
 */
package app.remote;

import android.os.SystemClock;

import com.haitao.airmirror.AccountManagementActivity;
import com.haitao.airmirror.ControllerActivity;
import com.haitao.airmirror.MainActivity;

/** Periodic task selected by {@code kind}; reschedules itself while its target stays active. */
public final class PollTask implements Runnable {

    public final int kind;
    public final Object target;

    public PollTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                AccountManagementActivity activity = (AccountManagementActivity) target;
                if (!activity.polling || activity.destroyed) {
                    return;
                }
                if (activity.eventSocket == null && activity.polling && !activity.destroyed) {
                    // Each new socket gets a fresh generation number, which is handed to its
                    // SocketListener.
                    int generation = ++activity.socketGeneration;
                    activity.eventSocket = new WebSocketClient(
                            activity.config.getServerUrl().replaceFirst("^http", "ws")
                                    + "/events",
                            activity.sessionToken,
                            null,
                            new SocketListener(activity, generation, 0));
                    activity.eventSocket.connect();
                }
                if (activity.adminToken.isEmpty() &&
                        !activity.challenge.isEmpty()) {
                    // Polls the challenge only while no admin token is held and the socket is
                    // missing or not connected.
                    if (activity.eventSocket == null || !activity.eventSocket.connected) {
                        AccountManagementActivity.pollChallenge(activity);
                    }
                }
                // Renews once the expiry time has passed.
                if (!activity.adminToken.isEmpty() && System.currentTimeMillis() >= activity.adminTokenExpiry) {
                    activity.renewAdminToken();
                }
                // Runs again every 10 s until polling stops or the activity is destroyed.
                activity.handler.postDelayed(this, 10000);
                return;
            }
            case 1: {
                AuthorizationSession session = (AuthorizationSession) target;
                if (session.waiting && !session.completed && !session.cancelled) {
                    if (session.eventSocket == null && session.waiting && !session.completed && !session.cancelled) {
                        int generation = ++session.socketGeneration;
                        session.eventSocket = new WebSocketClient(
                                session.serverUrl.replaceFirst("^http", "ws") + "/authorization-events",
                                session.token,
                                null,
                                new SocketListener(session, generation, 1));
                        session.eventSocket.connect();
                    }
                    if (session.eventSocket == null || !session.eventSocket.connected) {
                        // The checking flag stops a second refresh task from being queued while
                        // one is already pending.
                        if (!session.checking) {
                            session.checking = true;
                            session.executor.execute(new AuthorizationRefreshTask(session, 1));
                        }
                    }
                    session.handler.postDelayed(this, 10000);
                }
                return;
            }
            case 2: {
                ControllerActivity activity = (ControllerActivity) target;
                if (!activity.connected) {
                    return;
                }
                // Sends a single byte 4 on each tick while connected.
                activity.sendMessage(new byte[] {4});
                // Rescheduling stops as soon as a stop reason is set.
                if (activity.stopReason == 0) {
                    activity.uiHandler.postDelayed(this, 2000);
                }
                return;
            }
            default: {
                MainActivity activity = (MainActivity) target;
                if (activity.resumed && activity.config.isLoggedIn()) {
                    activity.updateState();
                    boolean connected = activity.eventSocket != null && activity.eventSocket.connected;
                    long sinceLastCheck = SystemClock.elapsedRealtime() - activity.lastStatusCheck;
                    // For example, with the socket connected and 20 s since the last check, 20000
                    // < 30000 skips it; disconnected after 6 s, 6000 >= 5000 runs a check.
                    if (sinceLastCheck >= (connected ? 30000 : 5000)) {
                        activity.checkStatus();
                    }
                    activity.handler.postDelayed(this, 2000);
                }
                break;
            }
        }
    }
}
