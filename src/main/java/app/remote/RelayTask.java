/*
 * Runs a WebSocketClient's background work over a raw socket: mode 0 opens a TLS connection,
 * performs the HTTP upgrade and then blocks in the session's read loop, while mode 1 is the sender
 * thread that connect starts after the handshake. Both threads share configBuffer and
 * realtimeQueue, each locked on itself, plus the connected and closed flags. The sender runs until
 * connected turns false, which connect's finally block does once the read loop ends or fails, also
 * emptying both buffers and closing the socket.
 */
package app.remote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/** WebSocket 后台任务：连接/读帧循环与实时视频发送循环。 */
public final class RelayTask implements Runnable {
    public final WebSocketClient session;
    public final int mode;

    public RelayTask(WebSocketClient session, int mode) {
        this.session = session;
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0 -> connect();
            default -> sendVideo(session);
        }
    }

    /**
     * Polls every 20 ms: flushes accumulated config bytes as one binary frame (opcode 2), then
     * drains realtime video, then pings at most every 30 s. Send failures are only logged, so the
     * loop continues until connected is false or closed is true.
     */
    private final void sendVideo(WebSocketClient session) {
            long lastPingAt = System.currentTimeMillis();
            while (session.connected && !session.closed) {
                try { Thread.sleep(20); } catch (InterruptedException e) { return; }
                byte[] configPacket = null;
                // Copy and reset happen under one lock so bytes appended by producers cannot be
                // lost between them.
                synchronized (session.configBuffer) {
                    if (session.configBuffer.size() > 0) {
                        configPacket = session.configBuffer.toByteArray();
                        session.configBuffer.reset();
                    }
                }
                if (configPacket != null) {
                    try { session.sendFrame(2, configPacket); }
                    catch (IOException e) { session.listener.onLog("中继视频发送失败: " + e.getMessage()); }
                }
                boolean realtimeStall = false;
                // 积压超过 400ms 时整体丢弃，否则合并最多 128KB 一次发送。
                byte[] flushed = null;
                synchronized (session.realtimeQueue) {
                    TimedPacket first = session.realtimeQueue.peekFirst();
                    if (first != null) {
                        // Age is measured from the oldest queued packet; e.g. a head packet queued
                        // 450 ms ago exceeds 400_000_000 ns and the whole queue is dropped, not
                        // just that packet.
                        long pendingNs = System.nanoTime() - first.createdNanos;
                        if (pendingNs > 400_000_000L) {
                            session.realtimeQueue.clear();
                            session.queuedBytes = 0;
                            // onStalled is raised only when stallReported was still false, and the
                            // flag is then set.
                            realtimeStall = !session.stallReported;
                            session.stallReported = true;
                        } else {
                            ByteArrayOutputStream video = new ByteArrayOutputStream();
                            // The 128 KB check runs before each packet is added, so a batch can
                            // exceed it by one packet; e.g. 120 KB collected plus a 20 KB packet
                            // gives a 140 KB frame. Remaining packets wait for the next pass.
                            while (!session.realtimeQueue.isEmpty() && video.size() < 128 * 1024) {
                                TimedPacket packet = session.realtimeQueue.removeFirst();
                                session.queuedBytes -= packet.payload.length;
                                video.write(packet.payload, 0, packet.payload.length);
                            }
                            flushed = video.toByteArray();
                        }
                    }
                }
                if (realtimeStall) session.listener.onStalled();
                if (flushed != null) {
                    try { session.sendFrame(2, flushed); }
                    catch (IOException e) {
                        session.listener.onLog("实时画面发送中断：" + e.getMessage());
                    }
                }
                long now = System.currentTimeMillis();
                if (now - lastPingAt >= 30_000L) {
                    // Opcode 9 is a WebSocket ping with an empty payload; a failed ping is
                    // ignored.
                    try { session.sendFrame(9, new byte[0]); } catch (IOException ignored) { }
                    lastPingAt = now;
                }
            }
    }

    /**
     * Validates the URL, connects TCP, layers TLS with hostname checking, sends the upgrade
     * request, verifies the 101 status and accept key, then runs the read loop on this thread. Any
     * exception becomes the close reason.
     */
    private final void connect() {
            String closedReason = "连接结束";
            try {
                URI uri = URI.create(session.url);
                String host = uri.getHost();
                if (host == null) throw new IOException("非法 wss 地址: " + session.url);
                String path    = uri.getRawPath()    != null && !uri.getRawPath().isEmpty() ? uri.getRawPath() : "/";
                String rawQuery = uri.getRawQuery();
                if (rawQuery != null) path += "?" + rawQuery;
                boolean secure = "wss".equals(uri.getScheme());
                // Only wss passes, so secure is always true past this point and a missing port
                // defaults to 443.
                if (!secure) throw new IOException("远程连接必须使用安全加密协议");
                String ticket = session.ticketProvider != null
                        ? session.ticketProvider.ticket(session.url, session.token) : "";
                if (session.closed) return;
                int port = uri.getPort() > 0 ? uri.getPort()
                        : secure ? 443 : 80;
                Socket socket = new Socket();
                // The socket is stored in the session before connecting, and closed is rechecked
                // after each store so a session closed in between does not keep a live socket.
                session.socket = socket;
                if (session.closed) { socket.close(); return; }
                socket.connect(new InetSocketAddress(host, port), 10_000);
                socket.setTcpNoDelay(true);
                socket.setSendBufferSize(32768);
                socket.setReceiveBufferSize(65536);
                socket.setSoTimeout(15_000);
                if (secure) {
                    ApiUtils.checkUri(uri, "wss");
                    SSLSocket sslSocket = (SSLSocket) ApiUtils.sslSocketFactory()
                            .createSocket(socket, host, port, true);
                    socket = sslSocket;
                    session.socket = socket;
                    if (session.closed) { socket.close(); return; }
                    SSLParameters sslParams = sslSocket.getSSLParameters();
                    sslParams.setEndpointIdentificationAlgorithm("HTTPS");
                    sslSocket.setSSLParameters(sslParams);
                    sslSocket.startHandshake();
                }
                // A fresh 16-byte random nonce, Base64-encoded, is the Sec-WebSocket-Key and also
                // feeds the proof header.
                byte[] nonce = new byte[16]; session.random.nextBytes(nonce);
                String key = Base64.getEncoder().encodeToString(nonce);
                StringBuilder req = new StringBuilder();
                // Authorization is sent only for a non-empty token, and the ticket and proof
                // headers only when a ticketProvider exists; a blank line ends the headers.
                req.append("GET ").append(path).append(" HTTP/1.1\r\n")
                   .append("Host: ").append(host).append(":").append(port).append("\r\n")
                   .append("Upgrade: websocket\r\nConnection: Upgrade\r\n")
                   .append("Sec-WebSocket-Key: ").append(key).append("\r\n")
                   .append("Sec-WebSocket-Version: 13\r\n")
                   .append(session.token.isEmpty() ? "" : "Authorization: Bearer " + session.token + "\r\n")
                   .append(session.ticketProvider == null ? "" : "X-Remote-Ticket: " + ticket + "\r\n"
                           + "X-Remote-Proof: " + TicketSigner.proof(ticket, key) + "\r\n")
                   .append("\r\n");
                OutputStream out = socket.getOutputStream();
                out.write(req.toString().getBytes(StandardCharsets.UTF_8));
                out.flush();
                InputStream in = socket.getInputStream();
                String response = WebSocketClient.readResponseHeaders(in);
                String statusLine = response.split("\r\n", 2)[0];
                // Accepts HTTP/1.0 or 1.1 with status 101 and an optional reason, e.g. "HTTP/1.1
                // 101 Switching Protocols"; anything else fails with the status line.
                if (!statusLine.matches("HTTP/1\\.[01] 101(?: .*)?")) {
                    throw new IOException("连接失败: " + statusLine);
                }
                // 校验服务器返回的 Sec-WebSocket-Accept。
                String expectedAccept = WebSocketClient.acceptKeyFor(key);
                boolean handshakeValid = false;
                for (String line : response.split("\r\n")) {
                    int split = line.indexOf(':');
                    if (split > 0 && line.substring(0, split).trim()
                            .equalsIgnoreCase("Sec-WebSocket-Accept")) {
                        // If the header appears more than once, the last one decides; a missing
                        // header leaves handshakeValid false.
                        handshakeValid = line.substring(split + 1).trim().equals(expectedAccept);
                    }
                }
                if (!handshakeValid) throw new IOException("WebSocket 升级校验失败");
                // 握手完成后取消读超时。
                socket.setSoTimeout(0);
                session.socket = socket;
                session.output = out;
                session.connected = true;
                session.listener.onConnected();
                session.listener.onLog("中继 WebSocket 已连接");
                // 独立线程定时发送缓冲的视频数据和心跳。
                Thread flusher = new Thread(new RelayTask(session, 1), "lm-ws-flush");
                flusher.setDaemon(true);
                flusher.start();
                session.readLoop(in);
            } catch (Exception e) {
                closedReason = e.getMessage() != null ? e.getMessage() : e.toString();
            } finally {
                // connected is cleared first so the sender loop exits on its next pass.
                session.connected = false;
                // 清空缓冲并关闭当前连接。
                synchronized (session.configBuffer) { session.configBuffer.reset(); }
                synchronized (session.realtimeQueue) { session.realtimeQueue.clear(); session.queuedBytes = 0; }
                Socket current = session.socket;
                if (current != null) try { current.close(); } catch (IOException ignored) { }
                // A deliberately closed session gets no onClosed callback.
                if (!session.closed) session.listener.onClosed(closedReason);
            }
    }
}
