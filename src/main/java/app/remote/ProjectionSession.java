/*
 * Drives the host's screen share. start begins the relay connection and configures an H.264
 * encoder whose input surface backs a virtual display of the projected screen. It then starts a
 * thread that drains encoded output into the socket's buffers. close stops all of this, and a
 * system stop of the projection, reported through onStop, stops sharing via the service.
 * ProjectionHolder.projection must be set before start.
 */
package app.remote;

import android.hardware.display.*;
import android.media.*;
import android.media.projection.*;
import android.util.*;

import com.haitao.airmirror.*;

import java.nio.*;

/** 被控端共享屏幕：录屏编码为 H.264，经中继连接发给查看者。 */
public final class ProjectionSession extends MediaProjection.Callback implements Runnable {
    public final ProjectionService service;
    public final WebSocketClient socket;
    public MediaCodec encoder;
    public VirtualDisplay display;
    public volatile boolean closed;

    public ProjectionSession(ProjectionService service, String serverUrl, String token) {
        this.service = service;
        socket = new WebSocketClient(serverUrl.replaceFirst("^http", "ws") + "/relay?role=host", token,
                ApiUtils::ticket, new ProjectionEventHandler(service));
    }

    public void start() throws Exception {
        // Returns at once; the connection proceeds on its own thread while the encoder is set up.
        socket.connect();
        DisplayMetrics metrics = service.getResources().getDisplayMetrics();
        // Clearing the low bit rounds each dimension down to even, e.g. 1081 becomes 1080, since
        // 4:2:0 video needs even sizes.
        int width = metrics.widthPixels & ~1;
        int height = metrics.heightPixels & ~1;
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // About 2 Mbit/s at 30 fps, with a key frame every 2 seconds.
        format.setInteger(MediaFormat.KEY_BIT_RATE, 2_000_000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
        encoder = MediaCodec.createEncoderByType("video/avc");
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // Registered before the display exists, so a stop is seen from the start of capture;
        // callbacks arrive on the service handler.
        ProjectionHolder.projection.registerCallback(this, service.handler);
        // The input surface must be created after configure and before encoder.start, and this
        // order keeps that.
        display = ProjectionHolder.projection.createVirtualDisplay("screen", width, height, metrics.densityDpi, 0,
                encoder.createInputSurface(), null, null);
        encoder.start();
        new Thread(this, "encoder-drain").start();
    }

    @Override
    public void onStop() {
        service.handler.post(service::stopSharing);
    }

    @Override
    public void run() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            while (!closed) {
                // Waits at most 10 ms, since the timeout is in microseconds, so a close is noticed
                // quickly; negative results such as try-again or format changes are skipped.
                int index = encoder.dequeueOutputBuffer(info, 10_000);
                if (index < 0) continue;
                ByteBuffer buffer = encoder.getOutputBuffer(index);
                // Data is copied out before the buffer is released, because the codec reuses that
                // buffer.
                byte[] data = new byte[info.size];
                buffer.position(info.offset);
                buffer.get(data);
                encoder.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Codec config data goes to configBuffer, apart from the frame queue; both are
                    // guarded by locking on the objects themselves.
                    synchronized (socket.configBuffer) {
                        socket.configBuffer.write(data, 0, data.length);
                    }
                } else {
                    synchronized (socket.realtimeQueue) {
                        socket.realtimeQueue.addLast(new TimedPacket(data));
                        socket.queuedBytes += data.length;
                    }
                }
            }
        } catch (IllegalStateException released) {
        }
    }

    public void close() {
        if (closed) return;
        closed = true;
        socket.close();
        if (ProjectionHolder.projection != null) ProjectionHolder.projection.unregisterCallback(this);
        // The display is released first, so nothing writes into the encoder's surface while it is
        // torn down.
        if (display != null) display.release();
        if (encoder != null) encoder.release();
    }
}
