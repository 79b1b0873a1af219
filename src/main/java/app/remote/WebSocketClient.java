/*
 * Holds one relay connection's state. connect starts a daemon thread running RelayTask. sendFrame
 * writes masked frames under the object lock, and readLoop assembles incoming frames into whole
 * messages for the listener. close shuts the socket, which unblocks a blocked read.
 * ProjectionSession fills configBuffer and realtimeQueue under locks on those objects, and
 * queuedBytes changes under the queue's lock.
 */
package app.remote;

import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.security.*;
import java.util.*;

/** WebSocket 客户端（RFC 6455）：RelayTask 负责连接，这里保存状态并收发帧。 */
public final class WebSocketClient {
    public interface TicketProvider {
        String ticket(String url, String token) throws Exception;
    }

    public final String url;
    public final String token;
    public final TicketProvider ticketProvider;
    public final StatusListener listener;
    public final SecureRandom random = new SecureRandom();
    public final ByteArrayOutputStream configBuffer = new ByteArrayOutputStream();
    public final ArrayDeque<TimedPacket> realtimeQueue = new ArrayDeque<>();
    public long queuedBytes;
    public boolean stallReported;
    public volatile boolean connected;
    public volatile boolean closed;
    public volatile Socket socket;
    public volatile OutputStream output;

    public WebSocketClient(String url, String token, TicketProvider ticketProvider, StatusListener listener) {
        this.url = url;
        this.token = token;
        this.ticketProvider = ticketProvider;
        this.listener = listener;
    }

    public void connect() {
        Thread thread = new Thread(new RelayTask(this, 0), "lm-ws");
        // Daemon, so the thread never keeps the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    public void close() {
        closed = true;
        Socket current = socket;
        // Closing the socket makes a read blocked in readLoop throw, which ends the connection
        // thread.
        if (current != null) try { current.close(); } catch (IOException ignored) { }
    }

    /**
     * Synchronized, so pongs from readLoop and other senders never interleave their frames.
     */
    public synchronized void sendFrame(int opcode, byte[] payload) throws IOException {
        if (!connected) throw new IOException("未连接");
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x80 | opcode);
        int length = payload.length;
        // A length of 100 fits in the header byte; 300 uses marker 126 plus the two bytes 0x01
        // 0x2C; 70000 uses 127 plus eight bytes.
        int lengthBytes = length < 126 ? 0 : length <= 0xffff ? 2 : 8;
        frame.write(0x80 | (lengthBytes == 0 ? length : lengthBytes == 2 ? 126 : 127));
        // Big-endian; an int length fills only the low four bytes, so the top four are written as
        // zero.
        for (int i = lengthBytes - 1; i >= 0; i--) frame.write(i < 4 ? length >>> (8 * i) : 0);
        byte[] mask = new byte[4];
        // Client frames are masked with a fresh random key; each payload byte is XORed with mask[i
        // mod 4].
        random.nextBytes(mask);
        frame.write(mask);
        for (int i = 0; i < length; i++) frame.write(payload[i] ^ mask[i & 3]);
        frame.writeTo(output);
        output.flush();
    }

    public void readLoop(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int messageOpcode = 0;
        // A read of -1 at a frame boundary means the peer closed, and the loop ends normally.
        for (int head; (head = data.read()) >= 0; ) {
            int second = data.readUnsignedByte();
            long length = second & 0x7f;
            if (length == 126) length = data.readUnsignedShort();
            else if (length == 127) length = data.readLong();
            byte[] mask = new byte[4];
            if ((second & 0x80) != 0) data.readFully(mask);
            byte[] payload = new byte[(int) length];
            data.readFully(payload);
            for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i & 3];
            int opcode = head & 0x0f;
            // A close frame ends the loop, and a ping is answered with a pong carrying the same
            // payload; control frames never touch the message being assembled.
            if (opcode == 8) return;
            if (opcode == 9) sendFrame(10, payload);
            if (opcode >= 8) continue;
            // A non-zero opcode starts a new message; opcode 0 continues the current one.
            if (opcode != 0) {
                messageOpcode = opcode;
                message.reset();
            }
            message.write(payload);
            // The FIN bit delivers the whole message with its first frame's opcode.
            if ((head & 0x80) != 0) listener.sendFrame(messageOpcode, message.toByteArray());
        }
    }

    public static String readResponseHeaders(InputStream in) throws IOException {
        ByteArrayOutputStream headers = new ByteArrayOutputStream();
        while (!headers.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
            // Reads one byte at a time, so nothing after the blank line is consumed; frame data
            // that follows stays in the stream for readLoop.
            int b = in.read();
            if (b < 0) throw new IOException("握手时连接已关闭");
            headers.write(b);
        }
        return headers.toString(StandardCharsets.UTF_8);
    }

    public static String acceptKeyFor(String key) throws Exception {
        // This is the value the server's Sec-WebSocket-Accept header must carry for the key sent:
        // Base64 of SHA-1 over the key plus the fixed handshake GUID.
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.UTF_8)));
    }
}
