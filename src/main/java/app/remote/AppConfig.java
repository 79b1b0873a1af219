/*
 * Persists login state and the server address in the private "config" preferences. login stores
 * the token and account id from a server reply, and logout removes only those two. getTrustKey
 * creates a random per-install key on first use, and that key survives logout.
 */
package app.remote;

import android.content.*;

import java.math.*;
import java.security.*;

import org.json.*;

/** 服务器地址、登录凭据与本机信任密钥。 */
public final class AppConfig {
    public final SharedPreferences prefs;

    public AppConfig(Context context) {
        prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public String getServerUrl() {
        return prefs.getString("server_url", "https://localhost:8443");
    }

    public String getAccountId() {
        return prefs.getString("accountId", "");
    }

    public String getToken() {
        return prefs.getString("token", "");
    }

    public boolean isLoggedIn() {
        return !getToken().isEmpty();
    }

    /**
     * optString yields "" for a missing field, so a reply without a token leaves isLoggedIn false.
     */
    public void login(JSONObject response) {
        prefs.edit().putString("token", response.optString("token"))
                .putString("accountId", response.optString("accountId")).apply();
    }

    public void logout() {
        prefs.edit().remove("token").remove("accountId").apply();
    }

    public String getTrustKey() {
        String key = prefs.getString("trust_key", "");
        if (key.isEmpty()) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            // Signum 1 keeps the value non-negative and %064x pads with zeros, so the key is
            // always 64 lowercase hex digits even when the leading random bytes are zero.
            key = String.format("%064x", new BigInteger(1, bytes));
            prefs.edit().putString("trust_key", key).apply();
        }
        return key;
    }
}
