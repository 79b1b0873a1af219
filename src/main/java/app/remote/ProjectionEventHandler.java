/*
 * Receives messages from the host's relay socket on its reader thread. Text messages are parsed as
 * JSON and handed to the main handler. Binary control messages are applied only when sharing
 * allows control and the accessibility service is running. A close whose message mentions 401 goes
 * to a separate task; any other close stops sharing.
 */
package app.remote;

import android.util.*;

import com.haitao.airmirror.*;

import java.nio.charset.*;

import org.json.*;

/** 被控端中继连接的回调：文本为事件，二进制为控制端的操作（2 全局操作，3 文字，4 心跳）。 */
public final class ProjectionEventHandler implements StatusListener {
    public final ProjectionService service;

    public ProjectionEventHandler(ProjectionService service) {
        this.service = service;
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onClosed(String message) {
        if (message.contains("401")) {
            service.handler.post(new ActionTask(this, ProjectionService.session, 12));
        } else {
            Toaster.show("共享连接已断开");
            service.handler.post(service::stopSharing);
        }
    }

    @Override
    public void onLog(String message) {
        Log.i("ProjectionEventHandler", message);
    }

    @Override
    public void onWarning(String message) {
        Log.w("ProjectionEventHandler", message);
    }

    @Override
    public void sendFrame(int op, byte[] payload) {
        try {
            if (op == 1) {
                service.handler.post(new ActionTask(this, new JSONObject(new String(payload, StandardCharsets.UTF_8)), 11));
                return;
            }
            ControlAccessibilityService accessibilityService = ControlAccessibilityService.instance;
            // While mirrorOnly is set, which is its default, every binary control message is
            // ignored.
            if (service.remoteSession.mirrorOnly || accessibilityService == null) return;
            // Runs directly on the reader thread; the byte is sign-extended, so only action ids up
            // to 127 arrive as sent.
            if (payload[0] == 2) accessibilityService.performGlobalAction(payload[1]);
            if (payload[0] == 3) {
                // Bytes 1 and 2 hold the text length little-endian, e.g. 3, 0x05, 0x00 followed by
                // five UTF-8 bytes reads a five-byte string; code 4 and unknown codes do nothing.
                String text = new String(payload, 3, (payload[1] & 0xff) | (payload[2] & 0xff) << 8, StandardCharsets.UTF_8);
                service.handler.post(new ActionTask(accessibilityService, text, 3));
            }
        } catch (Exception e) {
            // Bad JSON, an empty payload, or one shorter than its header claims lands here and is
            // only logged.
            onWarning("无法处理消息: " + e);
        }
    }
}
