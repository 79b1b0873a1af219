/*
 * Callbacks a WebSocketClient session uses to report connection events, logs, warnings and stalls.
 */
package app.remote;

/** WebSocket 连接状态回调。 */
public interface StatusListener {
    void onConnected();
    /** 实时画面积压超时被丢弃时调用。 */
    default void onStalled() {
    }
    void onClosed(String message);
    void onLog(String message);
    void onWarning(String message);
    void sendFrame(int op, byte[] payload);
}
