/*
 * Stand-in for the app's server, for the tests and the start command: its HTTPS API, pages and WebSockets
 * on mockwebserver3 with a certificate for localhost, each answer computed from its own state.
 */
package standin;

import java.net.InetAddress;
import java.util.*;

import javax.net.ssl.HttpsURLConnection;

import app.remote.TicketSigner;
import mockwebserver3.*;
import mockwebserver3.Dispatcher;
import okhttp3.*;
import okhttp3.tls.*;
import okio.ByteString;

import org.json.*;

public final class StandInServer extends Dispatcher {
    public final MockWebServer server = new MockWebServer();
    /** "t:" login token, "a:" admin token, "k:" relay ticket, "c:" challenge -> e-mail; "g:" challenge -> admin token. */
    public final Map<String, String> tokens = new HashMap<>();
    public final Map<String, String> codes = new HashMap<>();
    public final Map<String, JSONObject> requests = new HashMap<>();
    /** Open WebSockets: "events e-mail", "auth e-mail", "host e-mail", "viewer e-mail request-id". */
    final Map<WebSocket, String> sockets = new HashMap<>();

    /** Starts on localhost; HttpsURLConnection then trusts its certificate. */
    public StandInServer() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory());
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        server.setDispatcher(this);
        server.start(InetAddress.getByName("localhost"), 0);
    }

    public String url() {
        return "https://localhost:" + server.getPort();
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        try {
            return handle(request, request.getUrl().encodedPath(), request.getHeaders());
        } catch (Exception e) {
            return reply(400, o("error", e.toString()));
        }
    }

    MockResponse handle(RecordedRequest request, String path, Headers headers) throws Exception {
        String token = String.valueOf(headers.get("Authorization")).replace("Bearer ", "");
        String email = tokens.get("t:" + token);
        String query = request.getUrl().queryParameter(path.equals("/verify") ? "challenge" : "request");
        JSONObject body = new JSONObject(request.getBodySize() > 0 ? request.getBody().utf8() : "{}");
        JSONObject req = requests.get(body.optString("requestId", query));
        String decision = body.optString("decision");
        if (path.equals("/verify") && tokens.containsKey("c:" + query)) {
            tokens.put("g:" + query, issue("a:", tokens.get("c:" + query)));
            send("events " + tokens.get("c:" + query), o("adminToken", tokens.get("g:" + query), "expiresIn", 600));
            return reply(200, "confirmed");
        } else if (path.equals("/manage") && tokens.containsKey("a:" + headers.get("X-Admin-Token"))) {
            return reply(200, "<button onclick=\"confirm('?')\">x</button>");
        } else if (path.equals("/api/login")) {
            codes.putIfAbsent(body.getString("email"), String.valueOf(100_000 + new Random().nextInt(900_000)));
            return reply(200, o("token", issue("t:", body.getString("email")), "accountId", body.getString("email")));
        } else if (email == null) {
            return reply(401, o("error", "login needed"));
        }
        switch (path) {
            case "/api/logout":
                tokens.remove("t:" + token);
                break;
            case "/api/status":
                JSONArray pending = new JSONArray();
                for (JSONObject r : requests.values()) {
                    if (r.get("host").equals(email) && r.get("status").equals("pending")) pending.put(event("connection_request", r));
                }
                return reply(200, o("code", codes.get(email), "requests", pending));
            case "/api/code/refresh":
                codes.put(email, String.valueOf(100_000 + new Random().nextInt(900_000)));
                return reply(200, o("code", codes.get(email)));
            case "/api/connection-requests":
                for (String host : codes.keySet()) {
                    if (!codes.get(host).equals(body.getString("code"))) continue;
                    req = o("requestId", issue("r:", email), "host", host, "from", email, "status", "pending",
                            "trustKey", body.getString("trustKey"), "mode", body.getString("mode"));
                    requests.put(req.getString("requestId"), req);
                    send("events " + host, event("connection_request", req));
                    send("host " + host, event("connection_request", req));
                    if (req.get("mode").equals("control")) send("host " + host, o("type", "permission_required", "message", email));
                    return reply(200, o("requestId", req.get("requestId")));
                }
                return reply(404, o("error", "unknown code"));
            case "/api/connection-requests/status":
                return reply(200, o("status", req.get("status")));
            case "/api/connection-requests/cancel":
            case "/api/requests/answer":
                String host = req.getString("host");
                if (req.get("status").equals("pending")) {
                    String status = path.endsWith("cancel") ? "cancelled" : decision.equals("deny") ? "denied" : "approved";
                    req.put("status", status).put("delivered", status.equals("cancelled"));
                    authorize();
                    if (status.equals("cancelled")) send("events " + host, event("connection_cancelled", req));
                    if (!status.equals("approved")) send("host " + host, event(status.equals("denied") ? "connection_ended" : "connection_cancelled", req));
                    if (req.get("mode").equals("control")) send("host " + host, o("type", "permission_request_ended"));
                    if (status.equals("approved")) req.put("mode", decision);
                } else if (decision.equals("control") && req.get("mode").equals("mirror")) {
                    req.put("mode", "control");
                    send("host " + host, event("control_enabled", req));
                    send("viewer " + req.get("from") + " " + req.get("requestId"), event("control_enabled", req));
                }
                break;
            case "/api/relay-ticket":
                return reply(200, o("ticket", issue("k:", email)));
            case "/api/admin/challenge":
                return reply(200, o("challenge", issue("c:", email), "email", email));
            case "/api/admin/challenge/status":
                String granted = tokens.get("g:" + body.getString("challenge"));
                return reply(200, o("approved", granted != null, "adminToken", String.valueOf(granted), "expiresIn", 600));
            case "/api/admin/renew":
                if (!email.equals(tokens.remove("a:" + headers.get("X-Admin-Token")))) return reply(403, o("error", "admin token expired"));
                return reply(200, o("adminToken", issue("a:", email), "expiresIn", 600));
            case "/relay":
                String ticket = headers.get("X-Remote-Ticket");
                if (!email.equals(tokens.remove("k:" + ticket))
                        || !TicketSigner.proof(ticket, headers.get("Sec-WebSocket-Key")).equals(headers.get("X-Remote-Proof"))
                        || query != null && (!req.get("status").equals("approved") || !req.get("from").equals(email))) {
                    return reply(403, o("error", "refused"));
                }
                return upgrade(query == null ? "host " + email : "viewer " + email + " " + query);
            case "/events":
                return upgrade("events " + email);
            case "/authorization-events":
                return upgrade("auth " + email);
            default:
                return reply(404, o("error", "not found"));
        }
        return reply(200, o());
    }

    /** Sends to the sockets of that name; true if any. */
    boolean send(String name, Object message) {
        boolean sent = false;
        for (Map.Entry<WebSocket, String> socket : sockets.entrySet()) {
            if (socket.getValue().equals(name)) sent = message instanceof ByteString
                    ? socket.getKey().send((ByteString) message) : socket.getKey().send(message.toString());
        }
        return sent;
    }

    /** Answers reach the controller's /authorization-events now, or once it connects. */
    void authorize() throws Exception {
        for (JSONObject req : requests.values()) {
            if (req.has("delivered") && !req.getBoolean("delivered")) req.put("delivered", send("auth " + req.get("from"),
                    o("type", "authorization", "requestId", req.get("requestId"), "approved", req.get("status").equals("approved"))));
        }
    }

    /** The host hears of a viewer's arrival or departure, with the count. */
    void viewers(String name, String type) throws Exception {
        if (!name.startsWith("viewer ")) return;
        JSONObject req = requests.get(name.split(" ")[2]);
        int count = 0;
        for (String other : sockets.values()) if (other.startsWith("viewer ") && requests.get(other.split(" ")[2]).get("host").equals(req.get("host"))) count++;
        send("host " + req.get("host"), event(type, req));
        send("host " + req.get("host"), o("type", "viewers", "count", count));
    }

    static JSONObject event(String type, JSONObject req) {
        return o("type", type, "requestId", req.opt("requestId"), "trustKey", req.opt("trustKey"), "mode", req.opt("mode"));
    }

    static JSONObject o(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return new JSONObject(map);
    }

    /** A new 32-character id, recorded as kind + id -> e-mail. */
    String issue(String kind, String email) {
        String id = (UUID.randomUUID().toString() + UUID.randomUUID()).replace("-", "").substring(0, 32);
        tokens.put(kind + id, email);
        return id;
    }

    static MockResponse reply(int code, Object body) {
        return new MockResponse.Builder().code(code).body(body.toString()).build();
    }

    /** Binary frames pass between a host and its viewers. */
    MockResponse upgrade(String name) {
        String host = name.startsWith("viewer ") ? requests.get(name.split(" ")[2]).optString("host") : name.substring(5);
        return new MockResponse.Builder().webSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                synchronized (StandInServer.this) {
                    sockets.put(socket, name);
                    try {
                        if (name.startsWith("viewer ")) socket.send(event("connection_started", requests.get(name.split(" ")[2])).toString());
                        viewers(name, "connection_started");
                        authorize();
                    } catch (Exception ignored) {
                    }
                }
            }

            @Override
            public void onMessage(WebSocket socket, ByteString bytes) {
                synchronized (StandInServer.this) {
                    if (name.startsWith("host ")) {
                        for (String other : sockets.values()) if (other.startsWith("viewer ") && requests.get(other.split(" ")[2]).opt("host").equals(host)) send(other, bytes);
                    } else if (name.startsWith("viewer ")) {
                        send("host " + host, bytes);
                    }
                }
            }

            @Override
            public void onFailure(WebSocket socket, Throwable t, Response response) {
                synchronized (StandInServer.this) {
                    try {
                        if (sockets.remove(socket) != null) viewers(name, "connection_ended");
                    } catch (Exception ignored) {
                    }
                }
            }
        }).build();
    }
}
