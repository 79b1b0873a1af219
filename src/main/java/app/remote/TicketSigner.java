/*
 * Proves possession of a key for a relay ticket. The ticket is the HMAC-SHA256 key and the key
 * string is the signed message, which yields a 44-character Base64 value.
 */
package app.remote;

import java.nio.charset.*;
import java.util.*;

import javax.crypto.*;
import javax.crypto.spec.*;

public final class TicketSigner {
    private TicketSigner() {
    }

    public static String proof(String ticket, String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(ticket.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(key.getBytes(StandardCharsets.UTF_8)));
    }
}
