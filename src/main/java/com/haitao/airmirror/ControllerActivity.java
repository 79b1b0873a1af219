/*
 * Controller screen. onCreate starts an AuthorizationSession with the code and mode from the
 * intent, and once onAuthorized reports approval it opens a relay WebSocket whose callbacks arrive
 * through the StatusListener methods. In sendFrame, op-1 frames carry JSON events that switch
 * readOnly; all other frames are AVC video fed to a MediaCodec that renders onto the SurfaceView.
 * Outgoing bytes go out on a background handler thread, and stopReason makes sure the disconnect
 * notice appears at most once and never after onDestroy.
 */
package com.haitao.airmirror;

import android.app.*;
import android.media.*;
import android.os.*;
import android.util.*;
import android.view.*;
import android.widget.*;

import app.remote.*;

import java.nio.*;

import org.json.*;

/** 控制端：申请连接，显示对方屏幕，发送文字与回到桌面，截图。 */
public class ControllerActivity extends Activity implements StatusListener {
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    public final HandlerThread handlerThread = new HandlerThread("controller");
    public Handler handler;
    public SurfaceView surfaceView;
    public AuthorizationSession authorization;
    public WebSocketClient relay;
    public MediaCodec decoder;
    public volatile boolean connected;
    public volatile boolean readOnly;
    public volatile int stopReason;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handlerThread.start();
        // A HandlerThread's looper exists only after start(), so this order is required; handler
        // stays null until this line.
        handler = new Handler(handlerThread.getLooper());
        surfaceView = new SurfaceView(this);
        // The menu is rebuilt on every tap, so it reflects readOnly at that moment: a read-only
        // viewer is offered only the screenshot item, so item 0 means screenshot there but text
        // input when controlling.
        surfaceView.setOnClickListener(v -> new AppDialogBuilder(this).setItems(readOnly ? new String[] {"截图"}
                : new String[] {"文本输入", "回到桌面", "截图"}, new DialogClickHandler(this, 2)).show());
        setContentView(surfaceView);
        AppConfig config = new AppConfig(this);
        authorization = new AuthorizationSession(this, config.getServerUrl(), config.getToken(),
                getIntent().getStringExtra("code"), getIntent().getStringExtra("mode"));
        authorization.start();
    }

    public void onAuthorized(String message, boolean approved) {
        if (!approved) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Replacing only the leading "http" turns an http or https server address into ws or wss
        // on the same host, with the request id as a query parameter.
        relay = new WebSocketClient(authorization.serverUrl.replaceFirst("^http", "ws") + "/relay?request="
                + authorization.requestId, authorization.token, ApiUtils::ticket, this);
        relay.connect();
    }

    /**
     * Drops control bytes while readOnly is set; sendMessage itself does no such check.
     */
    public void sendControl(byte[] bytes) {
        if (!readOnly) sendMessage(bytes);
    }

    /**
     * Runs on the handler thread so network writes stay off the UI thread and go out in posting
     * order. A failed send is only logged.
     */
    public void sendMessage(byte[] bytes) {
        handler.post(() -> {
            try {
                relay.sendFrame(2, bytes);
            } catch (Exception e) {
                onLog("发送失败: " + e);
            }
        });
    }

    @Override
    public void onConnected() {
        connected = true;
        uiHandler.post(new PollTask(this, 2));
        uiHandler.post(new StatusMessageTask(this, "已连接", 0));
    }

    @Override
    public void onClosed(String message) {
        connected = false;
        // 0 means no stop has been seen yet. The first close sets 1, so later closes, and any
        // close after onDestroy (which sets 2), show no message.
        if (stopReason == 0) {
            stopReason = 1;
            uiHandler.post(new StatusMessageTask(this, "连接已断开", 0));
        }
    }

    @Override
    public void onLog(String message) {
        Log.i("ControllerActivity", message);
    }

    @Override
    public void onWarning(String message) {
        Log.w("ControllerActivity", message);
    }

    @Override
    public void sendFrame(int op, byte[] payload) {
        try {
            if (op == 1) {
                JSONObject event = new JSONObject(new String(payload, "UTF-8"));
                // connection_started sets readOnly from the granted mode (true only for "mirror");
                // control_enabled lifts it later.
                if ("connection_started".equals(event.optString("type"))) readOnly = "mirror".equals(event.optString("mode"));
                if ("control_enabled".equals(event.optString("type"))) readOnly = false;
                return;
            }
            // Created lazily on the first video frame, with a fixed 1080x1920 AVC format, input of
            // up to 4 << 20 bytes (4 MiB), and output rendered straight to the surface.
            if (decoder == null) {
                MediaFormat format = MediaFormat.createVideoFormat("video/avc", 1080, 1920);
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4 << 20);
                decoder = MediaCodec.createDecoderByType("video/avc");
                decoder.configure(format, surfaceView.getHolder().getSurface(), null, 0);
                decoder.start();
            }
            // Waits up to 10,000 µs (10 ms) for an input slot. If none is free, the frame is
            // dropped rather than kept.
            int input = decoder.dequeueInputBuffer(10_000);
            if (input >= 0) {
                ByteBuffer buffer = decoder.getInputBuffer(input);
                buffer.clear();
                // A payload larger than the buffer throws here and is reported through onWarning.
                buffer.put(payload);
                decoder.queueInputBuffer(input, 0, payload.length, System.nanoTime() / 1000, 0);
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Drains every ready output buffer without waiting and renders each one to the
            // surface. Any negative index (none ready, or a format change) ends the loop.
            for (int out; (out = decoder.dequeueOutputBuffer(info, 0)) >= 0; ) decoder.releaseOutputBuffer(out, true);
        } catch (Exception e) {
            onWarning("画面处理失败: " + e);
        }
    }

    @Override
    protected void onDestroy() {
        // Set first so the onClosed caused by relay.close below shows no "disconnected" message.
        stopReason = 2;
        connected = false;
        authorization.cancel();
        if (relay != null) relay.close();
        // Release is posted behind any sends already queued, and quitSafely still runs tasks that
        // are already due, so the decoder is freed on the handler thread after them.
        handler.post(() -> {
            if (decoder != null) decoder.release();
        });
        handlerThread.quitSafely();
        super.onDestroy();
    }
}
