/*
 * Stamps each payload with System.nanoTime at construction so the sender can measure how long it
 * has been queued.
 */
package app.remote;

/** 给实时队列中的视频包记录入队时间，用于淘汰超过 400ms 的旧帧。 */
public final class TimedPacket {
    public final long createdNanos = System.nanoTime();
    public final byte[] payload;
    public TimedPacket(byte[] payload) { this.payload = payload; }
}
