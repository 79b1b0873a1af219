/*
 * Holds the controller's state while one connection request waits for an answer. start queues the
 * request on a single-thread executor, so the request, every status check and the cancel call run
 * in that order, and cancel sees the requestId the request stored. complete and cancel each end
 * the session at most once. Both bump socketGeneration, so late callbacks from the old event
 * socket are ignored.
 */
package app.remote;

import android.os.*;

import com.haitao.airmirror.*;

import java.util.*;
import java.util.concurrent.*;

import org.json.*;

/** 控制端发出连接申请并等待对方答复。 */
public final class AuthorizationSession {
    public final ControllerActivity owner;
    public final String serverUrl;
    public final String token;
    public final String code;
    public final String mode;
    /**
     * Written on the executor thread and read by cancel, hence volatile; it stays empty if the
     * request failed.
     */
    public volatile String requestId = "";
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public volatile boolean waiting;
    public volatile boolean completed;
    public volatile boolean cancelled;
    public volatile boolean checking;
    public WebSocketClient eventSocket;
    public int socketGeneration;

    public AuthorizationSession(ControllerActivity owner, String serverUrl, String token, String code, String mode) {
        this.owner = owner;
        this.serverUrl = serverUrl;
        this.token = token;
        this.code = code;
        this.mode = mode;
    }

    public void start() {
        waiting = true;
        executor.execute(new AuthorizationRefreshTask(this, 0));
    }

    public void complete(String message, boolean approved) {
        // Once completed or cancelled, later answers are ignored, e.g. an approval event arriving
        // after the user cancelled.
        if (completed || cancelled) return;
        completed = true;
        waiting = false;
        closeSocket();
        owner.onAuthorized(message, approved);
    }

    public void cancel() {
        cancelled = true;
        closeSocket();
        // Only a still-open request is withdrawn on the server; a completed one is left alone.
        if (waiting) {
            executor.execute(() -> {
                try {
                    ApiUtils.post(serverUrl, "/api/connection-requests/cancel", token,
                            new JSONObject(Map.of("requestId", requestId)), "");
                } catch (Exception ignored) {
                }
            });
        }
        waiting = false;
        // shutdown still runs the queued cancel post but accepts no new tasks.
        executor.shutdown();
    }

    private void closeSocket() {
        // Bumping the generation makes SocketListener callbacks from the closed socket fail their
        // current() check.
        socketGeneration++;
        if (eventSocket != null) eventSocket.close();
        eventSocket = null;
    }
}
