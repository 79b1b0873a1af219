/*
 * Host home screen. Without a login it shows only an email form, whose response is stored through
 * config.login before recreate rebuilds the screen. With a login it shows this device's code, a
 * status line, and buttons to view or control another device. Every HTTP call goes through post,
 * which runs it on a single-thread executor and hands the result back on the main handler. While
 * resumed, an events WebSocket stays open; incoming requests open a dialog whose answers can start
 * ProjectionService, whose static state is copied into sharing and shareSession.
 */
package com.haitao.airmirror;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.media.projection.*;
import android.os.*;
import android.text.*;
import android.view.*;
import android.widget.*;

import app.remote.*;

import java.util.*;
import java.util.concurrent.*;
import java.util.function.*;

import org.json.*;

/** 被控端主页：登录、授权码、连接申请与屏幕共享。 */
public class MainActivity extends Activity {
    public AppConfig config;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Single thread, so HTTP calls and other queued jobs run strictly in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public TextView codeView;
    public TextView statusView;
    public String currentCode = "";
    public RefreshLayout swipeRefresh;
    public JSONObject connection;
    public boolean busy;
    public boolean refreshing;
    public boolean resumed;
    public boolean updatePending;
    public boolean sharing;
    public ProjectionSession shareSession;
    public long lastRefreshAt;
    public long lastStatusCheck;
    /**
     * The request waiting for screen-capture permission. pendingDeadline is an elapsedRealtime
     * value, and startWithProjection answers the request only up to that time.
     */
    public String pendingRequestId;
    public long pendingDeadline;
    public WebSocketClient eventSocket;
    /**
     * Each events socket's listener gets a fresh number from here, and onPause bumps it as well,
     * so no listener of a closed socket carries the current number.
     */
    public int socketGeneration;
    public AlertDialog requestDialog;
    public Button stopButton;
    public Intent projectionData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toaster.context = getApplicationContext();
        config = new AppConfig(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        statusView = new TextView(this);
        // Early return: codeView, stopButton and swipeRefresh stay null in the login form, so
        // updateUi must not run in this state.
        if (!config.isLoggedIn()) {
            EditText email = Views.textInput(this, "邮箱",
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            content.addView(email);
            addButton(content, "登录", v -> post("/api/login", new JSONObject(Map.of("email", email.getText().toString())), r -> {
                config.login(r);
                recreate();
            }));
            content.addView(statusView);
            setContentView(content);
            return;
        }
        codeView = new TextView(this);
        codeView.setTextSize(36);
        EditText code = Views.textInput(this, "对方的授权码", InputType.TYPE_CLASS_NUMBER);
        content.addView(codeView);
        content.addView(statusView);
        content.addView(code);
        addButton(content, "远程查看", v -> startActivity(new Intent(this, ControllerActivity.class)
                .putExtra("code", code.getText().toString()).putExtra("mode", "mirror")));
        addButton(content, "远程控制", v -> startActivity(new Intent(this, ControllerActivity.class)
                .putExtra("code", code.getText().toString()).putExtra("mode", "control")));
        // Hidden until sharing becomes true (see updateUi).
        stopButton = addButton(content, "停止共享", v -> handler.post(new ActivityTask(this, 4)));
        addButton(content, "账户管理", v -> startActivity(new Intent(this, AccountManagementActivity.class)));
        addButton(content, "退出登录", v -> {
            // The logout request takes the server and token read now, before config.logout runs,
            // and is queued behind any pending calls.
            executor.execute(new ActionTask(config.getServerUrl(), config.getToken(), 9));
            config.logout();
            recreate();
        });
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        swipeRefresh = new RefreshLayout(this, new ActivityTask(this, 1));
        swipeRefresh.addView(scroll, 0);
        setContentView(swipeRefresh);
        updateUi();
    }

    private Button addButton(LinearLayout parent, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        parent.addView(button);
        return button;
    }

    /**
     * Server and token are read on the calling thread, before the background call. On failure the
     * message goes to statusView, and an AuthRequiredException also logs out and rebuilds into the
     * login form.
     */
    private void post(String path, JSONObject body, Consumer<JSONObject> then) {
        String serverUrl = config.getServerUrl();
        String token = config.getToken();
        executor.execute(() -> {
            try {
                JSONObject response = ApiUtils.post(serverUrl, path, token, body, "");
                handler.post(() -> then.accept(response));
            } catch (Exception e) {
                String message = ApiUtils.errorMessage(this, e);
                handler.post(() -> {
                    setStatus(statusView, message, true);
                    if (e instanceof AuthRequiredException) {
                        config.logout();
                        recreate();
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        handler.post(new PollTask(this, 3));
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        // Closes the events socket while in the background; updateState opens a new one because
        // eventSocket is null.
        socketGeneration++;
        if (eventSocket != null) eventSocket.close();
        eventSocket = null;
    }

    /**
     * Opens the events socket if none is open. Copies ProjectionService's static flag and session
     * and schedules a UI task only when either changed. Posts a task once a pending request is
     * past its deadline.
     */
    public void updateState() {
        if (eventSocket == null) {
            eventSocket = new WebSocketClient(config.getServerUrl().replaceFirst("^http", "ws") + "/events",
                    config.getToken(), null, new SocketListener(this, ++socketGeneration, 2));
            eventSocket.connect();
        }
        if (sharing != ProjectionService.running || shareSession != ProjectionService.session) {
            sharing = ProjectionService.running;
            shareSession = ProjectionService.session;
            handler.post(new ActivityTask(this, 5));
        }
        if (pendingRequestId != null && SystemClock.elapsedRealtime() > pendingDeadline) {
            handler.post(new ActivityTask(this, 3));
        }
    }

    public void checkStatus() {
        lastStatusCheck = SystemClock.elapsedRealtime();
        // The time is recorded before the request is sent, not when it answers.
        post("/api/status", new JSONObject(), status -> {
            connection = status;
            currentCode = status.optString("code");
            updateUi();
            JSONArray requests = status.optJSONArray("requests");
            JSONObject first = requests == null ? null : requests.optJSONObject(0);
            // Only the first listed request is shown, and only if no dialog is open and it isn't
            // the request already waiting for capture permission.
            if (first != null && requestDialog == null && !first.optString("requestId").equals(pendingRequestId)) {
                showRequest(first);
            }
        });
    }

    public void refresh() {
        // A second refresh within 2000 ms, for example at 1500 ms, sends nothing and only posts
        // the swipeRefresh task.
        if (System.currentTimeMillis() - lastRefreshAt < 2000) {
            handler.post(new ActionTask(this, swipeRefresh, 8));
            return;
        }
        lastRefreshAt = System.currentTimeMillis();
        busy = true;
        refreshing = true;
        String accountId = config.getAccountId();
        // Local copies, so the callback updates the views that existed when the refresh started
        // even if recreate replaces these fields.
        TextView codeView = this.codeView;
        TextView statusView = this.statusView;
        post("/api/code/refresh", new JSONObject(),
                r -> new RefreshCodeTask(this, accountId, codeView, r.optString("code"), statusView, true).run());
        // Queued on the single-thread executor behind the refresh request, so busy clears only
        // after that call has finished, whether it succeeded or failed.
        executor.execute(() -> handler.post(() -> {
            busy = false;
            new ActionTask(this, swipeRefresh, 8).run();
        }));
    }

    public void scheduledUpdate() {
        // Coalesces calls: while updatePending is set, further calls add no task.
        if (!updatePending) {
            updatePending = true;
            handler.postDelayed(new ActivityTask(this, 0), 300);
        }
    }

    public void updateStatus() {
        // Sharing takes precedence; otherwise the text depends on whether the events socket is
        // connected.
        setStatus(statusView, sharing ? "正在共享屏幕" : eventSocket != null && eventSocket.connected
                ? "在线，等待连接" : "正在连接服务器…", false);
    }

    public void updateUi() {
        codeView.setText(currentCode);
        stopButton.setVisibility(sharing ? View.VISIBLE : View.GONE);
        updateStatus();
    }

    public void setStatus(TextView view, String text, boolean error) {
        view.setText(text);
        view.setTextColor(error ? Color.RED : Color.DKGRAY);
    }

    public void showRequest(JSONObject event) {
        String id = event.optString("requestId");
        boolean control = "control".equals(event.optString("mode"));
        // Only one request dialog is kept; a newer request replaces the open one.
        if (requestDialog != null) requestDialog.dismiss();
        AlertDialog.Builder builder = new AppDialogBuilder(this).setTitle(control ? "远程控制申请" : "远程查看申请");
        if (control) {
            builder.setNegativeButton("拒绝", new ActionDialogListener(this, id, 3))
                    .setNeutralButton("仅查看", new ActionDialogListener(this, id, 1))
                    .setPositiveButton("允许控制", ProjectionService.running
                            ? new ControlRequestListener(this, id, true) : new ActionDialogListener(this, id, 2));
        } else {
            builder.setNegativeButton("拒绝", new ActionDialogListener(this, id, 0))
                    .setPositiveButton("允许查看", new ActionDialogListener(this, id, 1));
        }
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(d -> {
            // The check keeps the dismissal of a replaced dialog from clearing the reference to
            // its newer successor.
            if (requestDialog == d) requestDialog = null;
        });
        requestDialog = dialog;
        dialog.show();
    }

    public void answerRequest(String requestId, String decision) {
        post("/api/requests/answer", new JSONObject(Map.of("requestId", requestId, "decision", decision)),
                r -> setStatus(statusView, "deny".equals(decision) ? "已拒绝申请" : "已同意申请", false));
    }

    public void requestProjection() {
        // An existing projection is reused; the permission prompt appears only when none is held.
        if (ProjectionHolder.projection == null) requestProjectionPermission();
        else startWithProjection();
    }

    public void requestProjectionPermission() {
        startActivityForResult(getSystemService(MediaProjectionManager.class).createScreenCaptureIntent(), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked. A cancelled or empty result drops the pending request
        // and its dialog.
        if (resultCode == RESULT_OK && data != null) {
            projectionData = data;
            startWithProjection();
        } else {
            clearRequest();
        }
    }

    public void startWithProjection() {
        if (!ProjectionService.running) {
            // When an existing projection is reused, projectionData may be null; ProjectionService
            // reads the intent data only if it holds no projection.
            startForegroundService(new Intent(this, ProjectionService.class).putExtra("data", projectionData));
        }
        // Set at once, before the service reports in, so the UI shows sharing immediately.
        sharing = true;
        if (pendingRequestId != null && SystemClock.elapsedRealtime() <= pendingDeadline) {
            // A request whose deadline has passed is dropped without an answer.
            answerRequest(pendingRequestId, "control");
        }
        clearRequest();
        updateUi();
    }

    public void stopSharing(boolean keepProjection) {
        // With keepProjection the projection stays in ProjectionHolder, so a later
        // requestProjection can skip the permission prompt.
        if (!keepProjection && ProjectionHolder.projection != null) {
            ProjectionHolder.projection.stop();
            ProjectionHolder.projection = null;
        }
        stopService(new Intent(this, ProjectionService.class));
        sharing = false;
        shareSession = null;
        updateUi();
    }

    public void clearRequest() {
        pendingRequestId = null;
        if (requestDialog != null) requestDialog.dismiss();
        requestDialog = null;
    }
}
