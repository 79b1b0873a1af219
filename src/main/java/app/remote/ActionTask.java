/*
 * Carries out one posted action, chosen by kind, on a target and payload that each case casts to
 * the types it expects. The cases cover account-management replies and errors, authorization
 * approval, typing text through accessibility, saving a screenshot, forwarding presence and
 * remote-session events, ending a refresh, logout, cancelling a request and projection events.
 * Case 11 fans one projection event out by posting new tasks of kind 5 and kind 7 onto other
 * handlers. Any kind not listed runs the default branch, which ends sharing.
 */
package app.remote;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import com.haitao.airmirror.AccountManagementActivity;
import com.haitao.airmirror.ControlAccessibilityService;
import com.haitao.airmirror.ControllerActivity;
import com.haitao.airmirror.DevicePresenceService;
import com.haitao.airmirror.MainActivity;
import com.haitao.airmirror.ProjectionService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONObject;

/** Runs one of several posted actions; {@code kind} selects which one. */
public final class ActionTask implements Runnable {

    /**
     * Values 0 to 11 have their own branch, and any other value runs the default branch, which
     * stops sharing.
     */
    public final int kind;
    /**
     * Cast differently per case; a target or payload of the wrong type for the kind throws
     * ClassCastException in run.
     */
    public final Object target;
    public final Object payload;

    public ActionTask(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                AccountManagementActivity activity = (AccountManagementActivity) target;
                JSONObject response = (JSONObject) payload;
                // The reply may arrive after the activity is gone, so it is dropped then.
                if (activity.destroyed) {
                    return;
                }
                // optString gives an empty string when the key is missing; PollTask kind 0 polls
                // the challenge only while this is non-empty and no admin token is held.
                activity.challenge = response.optString("challenge");
                activity.showMessage("验证邮件已发送到 " + response.optString("email") + "。\n"
                                + "请在 10 分钟内核对设备信息并确认。确认后本页进入管理。",
                        false);
                break;
            }
            case 1: {
                AccountManagementActivity activity = (AccountManagementActivity) target;
                Exception e = (Exception) payload;
                if (activity.destroyed) {
                    return;
                }
                // An expired login goes to the session-expired path; every other failure is shown
                // as an error message.
                if (e instanceof AuthRequiredException) {
                    activity.onSessionExpired();
                } else {
                    activity.showMessage(ApiUtils.errorMessage(activity, e), true);
                }
                break;
            }
            case 2: {
                AuthorizationSession session = (AuthorizationSession) target;
                JSONObject event = (JSONObject) payload;
                // Completes only while still waiting and not yet completed, and only for an
                // explicit approved=true, since optBoolean defaults to false.
                if (session.waiting
                        && !session.completed
                        && event.optBoolean("approved")) {
                    session.complete("", true);
                    return;
                }
                return;
            }
            case 3: {
                ControlAccessibilityService service = (ControlAccessibilityService) target;
                if (service.isActive()) {
                    AccessibilityNodeInfo root = service.getRootInActiveWindow();
                    // With no active window root there is nothing to type into, so the text is
                    // dropped.
                    if (root == null) {
                        return;
                    }
                    // Prefers an editable node found in the tree, and falls back to whichever node
                    // holds input focus.
                    AccessibilityNodeInfo targetNode = ControlAccessibilityService.findEditableNode(root);
                    if (targetNode == null) {
                        targetNode = root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
                    }
                    if (targetNode != null) {
                        Bundle args = new Bundle();
                        // ACTION_SET_TEXT replaces the node's whole text with the payload string
                        // rather than appending to it.
                        args.putCharSequence(
                                AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, (String) payload);
                        targetNode.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args);
                    }
                    return;
                }
                return;
            }
            case 4: {
                Bitmap bitmap = (Bitmap) payload;
                ControllerActivity controller = (ControllerActivity) target;
                // Starts as the failure text and is replaced only after a write path finishes, so
                // any exception below leaves the failure text.
                String result = "截图保存失败";
                try {
                    // The millisecond timestamp keeps names distinct between saves.
                    String name = "遥指-" + System.currentTimeMillis() + ".png";
                    // MediaStore on API 29+, app-specific pictures directory otherwise
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
                        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                        values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/FamilyRemote");
                        // IS_PENDING=1 keeps the item hidden from other apps until the write is
                        // done and the flag is reset to 0 below.
                        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                        Uri uri = controller.getContentResolver()
                                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        // insert can return null, which is turned into an exception so the failure
                        // text is reported.
                        if (uri == null) {
                            throw new IOException("无法创建图片");
                        }
                        try (OutputStream out = controller.getContentResolver().openOutputStream(uri)) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        }
                        values.clear();
                        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                        controller.getContentResolver().update(uri, values, null, null);
                    } else {
                        File directory = controller
                                .getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                        try (OutputStream out = new FileOutputStream(new File(directory, name))) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        }
                    }
                    result = "截图已保存";
                } catch (Exception ignored) {
                }
                // Recycled after either outcome, so the bitmap must not be used once this task has
                // run.
                bitmap.recycle();
                // Shows the result through the UI handler as a StatusMessageTask of kind 1.
                controller.uiHandler.post(new StatusMessageTask(controller, result, 1));
                break;
            }
            case 5:
                DevicePresenceService.handleEvent((Context) target, (JSONObject) payload);
                return;
            case 6:
                ((RemoteSession) target).messageConsumer.accept((String) payload);
                return;
            case 7: {
                RemoteSession session = (RemoteSession) target;
                // Events arriving after the session closed are ignored.
                if (session.closed) {
                    return;
                }
                final JSONObject event = (JSONObject) payload;
                final String requestId = event.optString("requestId");
                final String type = event.optString("type");
                if ("connection_request".equals(type)) {
                    final String trustKey = event.optString("trustKey");
                    // Rejects malformed requests silently: requestId must be exactly 32 of
                    // letters, digits, '_' or '-', and trustKey exactly 64 lowercase hex digits.
                    if (!requestId.matches("[a-zA-Z0-9_-]{32}")
                            || !trustKey.matches("[a-f0-9]{64}")) {
                        return;
                    }
                    // 检查是否已信任
                    if (session.trustStore.getBoolean(trustKey, false)) {
                        session.respond(requestId, true, false, trustKey);
                        return;
                    }
                    // Otherwise the request is queued by id and shown for a decision.
                    session.pendingRequests.put(requestId, event);
                    session.showPendingRequest();
                } else if ("connection_started".equals(type)) {
                    // Removing the key means trust is stored at most once per request, and only
                    // when the started connection carries the same trust key that was accepted.
                    String trustKey = session.acceptedTrustKeys.remove(requestId);
                    if (trustKey != null && trustKey.equals(event.optString("trustKey"))) {
                        session.trustStore.edit().putBoolean(trustKey, true).apply();
                    }
                    session.clearRequest(requestId);
                    // Only mode "mirror" limits the session to mirroring; any other or missing
                    // mode allows control.
                    session.setMirrorOnly("mirror".equals(event.optString("mode")));
                } else if ("control_enabled".equals(type)) {
                    session.setMirrorOnly(false);
                } else if ("connection_cancelled".equals(type)
                        || "connection_ended".equals(type)) {
                    session.clearRequest(requestId);
                }
                return;
            }
            case 8: {
                MainActivity activity = (MainActivity) target;
                // The flag is reset even when no layout was passed.
                activity.refreshing = false;
                RefreshLayout layout = (RefreshLayout) payload;
                if (layout != null) {
                    layout.setRefreshing(false);
                }
                return;
            }
            case 9: {
                String baseUrl = (String) target;
                String token = (String) payload;
                try {
                    // Logout is best effort: any failure is ignored.
                    ApiUtils.post(baseUrl, "/api/logout", token, new JSONObject(), "");
                } catch (Exception ignored) {
                }
                return;
            }
            case 10: {
                MainActivity activity = (MainActivity) target;
                activity.clearRequest();
                TextView chip = (TextView) payload;
                Toaster.show("申请已取消");
                activity.setStatus(chip, "申请已取消", false);
                return;
            }
            case 11: {
                ProjectionEventHandler handler = (ProjectionEventHandler) target;
                JSONObject event = (JSONObject) payload;
                // Events that arrive after projection has stopped are dropped.
                if (!ProjectionService.running) {
                    return;
                }
                // Permission events also go to the presence service's handler as a kind 5 task,
                // using the application context.
                if ("permission_required".equals(event.optString("type")) || "permission_request_ended".equals(event.optString("type"))) {
                    Context applicationContext = handler.service.getApplicationContext();
                    DevicePresenceService.handler.post(
                            new ActionTask(applicationContext, event, 5));
                }
                if (event.has("count")) {
                    // Negative counts clamp to 0; for example -2 becomes 0 and hides the
                    // indicator, while 3 shows it.
                    handler.service.viewerCount = Math.max(0, event.optInt("count"));
                    if (handler.service.viewerCount > 0) {
                        handler.service.viewerIndicator.show();
                    } else {
                        handler.service.viewerIndicator.hide();
                    }
                }
                RemoteSession remoteSession = handler.service.remoteSession;
                if (remoteSession != null) {
                    // Every event, including permission events, is also passed to the remote
                    // session's handler as a kind 7 task.
                    remoteSession.handler.post(new ActionTask(remoteSession, event, 7));
                }
                break;
            }
            default: {
                ProjectionEventHandler handler = (ProjectionEventHandler) target;
                ProjectionSession session = (ProjectionSession) payload;
                // Closes the session before telling the user and stopping sharing.
                session.close();
                Toaster.show("登录会话已失效，共享已停止");
                handler.service.stopSharing();
                return;
            }
        }
    }
}
