/*
 * Routes event-socket callbacks to one of three owners chosen by kind, and casts target to match,
 * so kind must fit the target's type. Each listener keeps the owner's socketGeneration from when
 * it was created. The owner bumps that value when it drops a socket, and any callback whose
 * generation no longer matches is ignored. Messages arrive on the reader thread and are reposted
 * to the owner's handler.
 */
package app.remote;

import android.os.*;
import android.util.*;

import com.haitao.airmirror.*;

import java.nio.charset.*;

import org.json.*;

/** 事件连接回调：kind 0 账户管理，1 连接申请，2 主页；不是目标当前连接的回调被丢弃。 */
public final class SocketListener implements StatusListener {
    public final Object target;
    public final int generation;
    public final int kind;

    public SocketListener(Object target, int generation, int kind) {
        this.target = target;
        this.generation = generation;
        this.kind = kind;
    }

    /**
     * E.g. a listener created at generation 3 stops counting once closeSocket moves the owner to
     * 4.
     */
    private boolean current() {
        return generation == (kind == 0 ? ((AccountManagementActivity) target).socketGeneration
                : kind == 1 ? ((AuthorizationSession) target).socketGeneration : ((MainActivity) target).socketGeneration);
    }

    private Handler handler() {
        return kind == 0 ? ((AccountManagementActivity) target).handler
                : kind == 1 ? ((AuthorizationSession) target).handler : ((MainActivity) target).handler;
    }

    @Override
    public void onConnected() {
        if (kind == 2 && current()) handler().post(new ActivityTask((MainActivity) target, 2));
    }

    @Override
    public void onClosed(String message) {
        // The check runs after the post, on the owner's thread, so a socket replaced in the
        // meantime cannot clear the new one.
        handler().post(() -> {
            if (!current()) return;
            if (kind == 0) ((AccountManagementActivity) target).eventSocket = null;
            if (kind == 1) ((AuthorizationSession) target).eventSocket = null;
            if (kind == 2) {
                ((MainActivity) target).eventSocket = null;
                // When a home-page socket closes, ActivityTask mode 2 runs at once, as it does on
                // connect.
                new ActivityTask((MainActivity) target, 2).run();
            }
        });
    }

    @Override
    public void onLog(String message) {
        Log.i("SocketListener", message);
    }

    @Override
    public void onWarning(String message) {
        Log.w("SocketListener", message);
    }

    @Override
    public void sendFrame(int op, byte[] payload) {
        // Only complete text messages are handled; binary ones and malformed JSON are dropped.
        if (op != 1 || !current()) return;
        JSONObject event;
        try {
            event = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return;
        }
        String type = event.optString("type");
        if (kind == 0 && event.has("adminToken")) {
            handler().post(() -> ((AccountManagementActivity) target).onAdminToken(event));
        } else if (kind == 1) {
            AuthorizationSession session = (AuthorizationSession) target;
            session.handler.post(new ActionTask(session, event, 2));
            // Every event goes to the session, and any event not marked approved also queues a
            // status check, so the final state is read from the server.
            if (!event.optBoolean("approved")) session.executor.execute(new AuthorizationRefreshTask(session, 1));
        } else if (kind == 2 && "connection_request".equals(type)) {
            handler().post(() -> ((MainActivity) target).showRequest(event));
        } else if (kind == 2 && "connection_cancelled".equals(type)) {
            // Other event types are ignored.
            handler().post(new ActionTask(target, ((MainActivity) target).statusView, 10));
        }
    }
}
