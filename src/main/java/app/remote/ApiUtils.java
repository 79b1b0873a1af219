/*
 * Wraps the app's JSON-over-HTTPS calls. post sends one JSON body and returns the reply object.
 * ticket uses post to fetch a relay ticket for a WebSocket URL. errorMessage turns the exceptions
 * post throws into text for the user. A 401 reply surfaces as AuthRequiredException, and every
 * other status of 400 or more becomes a plain IOException carrying the server's error text.
 */
package app.remote;

import android.content.*;
import android.net.*;

import java.io.*;
import java.net.*;
import java.nio.charset.*;

import javax.net.ssl.*;

import org.json.*;

/** 服务器 HTTPS 接口。 */
public final class ApiUtils {
    private ApiUtils() {
    }

    /**
     * Precondition: token and adminToken must be non-null; an empty string leaves the matching
     * header out.
     */
    public static JSONObject post(String baseUrl, String path, String token, JSONObject body, String adminToken)
            throws Exception {
        URI uri = URI.create(baseUrl + path);
        checkUri(uri, "https");
        HttpsURLConnection connection = (HttpsURLConnection) uri.toURL().openConnection();
        connection.setSSLSocketFactory(sslSocketFactory());
        // setDoOutput(true) is what makes HttpURLConnection send a POST instead of a GET.
        connection.setDoOutput(true);
        if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (!adminToken.isEmpty()) connection.setRequestProperty("X-Admin-Token", adminToken);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = connection.getResponseCode();
        // Checked before any body is read, so a 401 never yields the server's error text.
        if (code == 401) throw new AuthRequiredException();
        // getErrorStream can be null when an error reply has no body; that case reads as empty
        // text.
        try (InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // A body that does not start with a brace, such as an HTML 502 page, becomes an empty
            // object, so the thrown message is then "HTTP 502" and successful callers see only
            // optString defaults.
            JSONObject json = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
            if (code >= 400) throw new IOException(json.optString("error", "HTTP " + code));
            return json;
        }
    }

    public static String errorMessage(Context context, Exception e) {
        // Offline is tested first, so a lost network is reported even when the failure was a 401.
        if (context.getSystemService(ConnectivityManager.class).getActiveNetwork() == null) return "网络不可用";
        if (e instanceof AuthRequiredException) return "登录已失效，请重新登录";
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    public static void checkUri(URI uri, String scheme) throws IOException {
        if (!scheme.equals(uri.getScheme()) || uri.getHost() == null) throw new IOException("地址无效: " + uri);
    }

    public static SSLSocketFactory sslSocketFactory() {
        return HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    public static String ticket(String url, String token) throws Exception {
        URI uri = URI.create(url);
        return post("https://" + uri.getRawAuthority(), "/api/relay-ticket", token,
                new JSONObject().put("url", url), "").getString("ticket");
    }
}
