/*
 * Queues incoming connection requests on the sharing device and asks about them one at a time in
 * an overlay dialog. Each answer removes the request from the queue and is sent to the server on a
 * single background thread. Dismissing the dialog shows the next queued request.
 */
package app.remote;

import android.app.*;
import android.content.*;
import android.os.*;
import android.view.*;

import java.util.*;
import java.util.concurrent.*;
import java.util.function.*;

import org.json.*;

/** 共享期间对连接申请的处理：信任列表、待答复的申请与悬浮确认框。 */
public final class RemoteSession {
    public final Context context;
    public final String serverUrl;
    public final String token;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final SharedPreferences trustStore;
    /**
     * Insertion-ordered and keyed by request id, so the oldest request is shown first.
     */
    public final LinkedHashMap<String, JSONObject> pendingRequests = new LinkedHashMap<>();
    /**
     * Maps request id to trust key, recorded only for requests granted control.
     */
    public final Map<String, String> acceptedTrustKeys = new HashMap<>();
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public Consumer<String> messageConsumer = Toaster::show;
    public boolean closed;
    /**
     * Read by ProjectionEventHandler on the socket thread; it is true until setMirrorOnly(false),
     * so control input is ignored by default.
     */
    public volatile boolean mirrorOnly = true;
    public AlertDialog dialog;
    public String dialogRequestId;

    public RemoteSession(Context context, String serverUrl, String token) {
        this.context = context;
        this.serverUrl = serverUrl;
        this.token = token;
        trustStore = context.getSharedPreferences("trust", Context.MODE_PRIVATE);
    }

    public void respond(String requestId, boolean accept, boolean mirrorOnly, String trustKey) {
        // Accept with mirrorOnly false gives "control", accept with mirrorOnly true gives
        // "mirror", and no accept gives "deny".
        String decision = !accept ? "deny" : mirrorOnly ? "mirror" : "control";
        if (decision.equals("control")) acceptedTrustKeys.put(requestId, trustKey);
        executor.execute(() -> {
            try {
                ApiUtils.post(serverUrl, "/api/requests/answer", token,
                        new JSONObject(Map.of("requestId", requestId, "decision", decision)), "");
            } catch (Exception e) {
                // A failed answer is reported back on the main handler.
                handler.post(new ActionTask(this, ApiUtils.errorMessage(context, e), 6));
            }
        });
    }

    public void showPendingRequest() {
        // Only one dialog shows at a time; the dismiss listener calls back here for the next
        // request.
        if (closed || dialog != null || pendingRequests.isEmpty()) return;
        JSONObject event = pendingRequests.values().iterator().next();
        String requestId = event.optString("requestId");
        DialogInterface.OnClickListener answer = (d, which) -> {
            pendingRequests.remove(requestId);
            // Negative denies, neutral accepts view-only, and positive accepts with control.
            respond(requestId, which != DialogInterface.BUTTON_NEGATIVE, which == DialogInterface.BUTTON_NEUTRAL,
                    event.optString("trustKey"));
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("有设备申请连接本机").setCancelable(false)
                .setNegativeButton("拒绝", answer).setNeutralButton("仅查看", answer);
        // Control is offered only when the requester asked for it.
        if ("control".equals(event.optString("mode"))) builder.setPositiveButton("允许控制", answer);
        dialog = builder.create();
        dialogRequestId = requestId;
        // The overlay window type lets the dialog appear from a non-activity context over other
        // apps, which needs overlay permission.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        dialog.setOnDismissListener(d -> {
            dialog = null;
            showPendingRequest();
        });
        dialog.show();
    }

    public void clearRequest(String requestId) {
        pendingRequests.remove(requestId);
        // Dismissing also fires the listener, so the next queued request appears; no answer is
        // sent for a cleared request.
        if (dialog != null && requestId.equals(dialogRequestId)) dialog.dismiss();
    }

    public void setMirrorOnly(boolean mirrorOnly) {
        this.mirrorOnly = mirrorOnly;
    }

    public void close() {
        // Set before dismissing, so the dismiss listener shows no further request.
        closed = true;
        if (dialog != null) dialog.dismiss();
        // Answers already queued still go out.
        executor.shutdown();
    }
}
