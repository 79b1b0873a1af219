/*
 * Gets an admin token for the signed-in account and shows the server's management page with it.
 * onCreate asks for a challenge and starts polling. Approval arrives either from pollChallenge or
 * as an event-socket message, and both lead to onAdminToken, which records the token and its
 * expiry and loads the page with the token header. Server calls run one at a time on the executor
 * and post results to the main handler. onDestroy stops polling, drops the event socket and shuts
 * the executor.
 */
package com.haitao.airmirror;

import android.app.*;
import android.graphics.*;
import android.os.*;
import android.webkit.*;
import android.widget.*;

import app.remote.*;

import java.util.*;
import java.util.concurrent.*;
import java.util.function.*;

import org.json.*;

/** 账户管理：邮件确认本机后，以管理令牌打开管理页面。 */
public class AccountManagementActivity extends Activity {
    public AppConfig config;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Read each time a call runs, so every call uses the login token captured in onCreate.
     */
    public String sessionToken;
    public String adminToken = "";
    public long adminTokenExpiry;
    public String challenge = "";
    public boolean polling;
    public boolean destroyed;
    public WebSocketClient eventSocket;
    /**
     * Bumped in onDestroy so callbacks from the old event socket are dropped.
     */
    public int socketGeneration;
    public TextView messageView;
    public WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = new AppConfig(this);
        sessionToken = config.getToken();
        messageView = new TextView(this);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Alerts reuse the confirm dialog, so they also get OK and Cancel buttons.
                return onJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                new AppDialogBuilder(AccountManagementActivity.this).setMessage(message).setCancelable(false)
                        .setPositiveButton("确定", new DialogClickHandler(result, 1))
                        .setNegativeButton("取消", new DialogClickHandler(result, 0)).show();
                // Returning true tells WebView that this app shows the dialog and will complete
                // result.
                return true;
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(messageView);
        // Width -1 is MATCH_PARENT; zero height with weight 1 lets the page fill the space below
        // the message.
        layout.addView(webView, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(layout);
        // ActionTask mode 0 receives the challenge reply on the main thread.
        call("/api/admin/challenge", Map.of(), "", response -> new ActionTask(this, response, 0).run());
        polling = true;
        handler.post(new PollTask(this, 0));
    }

    private void call(String path, Map<String, String> body, String adminToken, Consumer<JSONObject> then) {
        // Read on the calling thread before the work is queued.
        String serverUrl = config.getServerUrl();
        executor.execute(() -> {
            try {
                JSONObject response = ApiUtils.post(serverUrl, path, sessionToken, new JSONObject(body), adminToken);
                handler.post(() -> then.accept(response));
            } catch (Exception e) {
                // Every failure, including an expired login, goes to ActionTask mode 1 on the main
                // thread.
                handler.post(new ActionTask(this, e, 1));
            }
        });
    }

    public void showMessage(String text, boolean error) {
        messageView.setText(text);
        messageView.setTextColor(error ? Color.RED : Color.DKGRAY);
    }

    public void onSessionExpired() {
        config.logout();
        Toast.makeText(this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
        finish();
    }

    public static void pollChallenge(AccountManagementActivity a) {
        // Sends the current challenge; an unapproved reply changes nothing.
        a.call("/api/admin/challenge/status", Map.of("challenge", a.challenge), "", response -> {
            if (response.optBoolean("approved")) a.onAdminToken(response);
        });
    }

    public void renewAdminToken() {
        call("/api/admin/renew", Map.of(), adminToken, this::onAdminToken);
    }

    public void onAdminToken(JSONObject response) {
        // Ignores tokens that arrive after the activity is gone.
        if (destroyed) return;
        adminToken = response.optString("adminToken");
        // expiresIn is in seconds, e.g. 900 sets the expiry 900000 ms from now; a missing value
        // makes the token expire at once.
        adminTokenExpiry = System.currentTimeMillis() + response.optLong("expiresIn") * 1000;
        // The admin token travels only in a header of this page load.
        webView.loadUrl(config.getServerUrl() + "/manage", Map.of("X-Admin-Token", adminToken));
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        polling = false;
        // Bumping the generation first makes the closing socket's onClosed callback a no-op.
        socketGeneration++;
        if (eventSocket != null) eventSocket.close();
        // Accepts no new calls; a call already running still posts its result, which onAdminToken
        // drops once destroyed is set.
        executor.shutdown();
        super.onDestroy();
    }
}
