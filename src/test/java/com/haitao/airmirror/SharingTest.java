/*
 * End-to-end Robolectric tests in one process. Setup logs in as host, installs a spied
 * accessibility service whose active window returns a mocked editable node, gives the host a
 * mocked MediaProjection, starts ProjectionService from the intent that startWithProjection
 * queued, and waits for its socket. Helpers open a ControllerActivity against the host's code,
 * click a button on the host's request dialog, open the controller's surface menu, and type
 * through its input dialog. Tests then poll real state with waitUntil, and the server is closed
 * after each one.
 */
package com.haitao.airmirror;

import static com.haitao.airmirror.TestSupport.*;
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.projection.MediaProjection;
import android.os.*;
import android.provider.MediaStore;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;

import app.remote.*;

import java.nio.ByteBuffer;
import java.util.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.mockito.InOrder;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** The host shares its screen with the controller, both in this process on one account. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    MainActivity host;
    ProjectionService service;
    MediaProjection projection = mock(MediaProjection.class);
    ControlAccessibilityService accessibility;
    AccessibilityNodeInfo field = mock(AccessibilityNodeInfo.class);
    ActivityController<ControllerActivity> controller;

    @Before
    public void startSharing() throws Exception {
        host = login("host@example.com").get();
        // A spy lets getRootInActiveWindow be stubbed and performGlobalAction be verified. Calling
        // onServiceConnected on the spy makes the static instance point to the spy.
        accessibility = spy(Robolectric.setupService(ControlAccessibilityService.class));
        accessibility.onServiceConnected();
        when(field.isEditable()).thenReturn(true);
        doReturn(field).when(accessibility).getRootInActiveWindow();
        // Because a projection is already held, startWithProjection starts the service without
        // capture data and the service keeps this mock.
        ProjectionHolder.projection = projection;
        host.startWithProjection();
        // The intent that startForegroundService queued is replayed into a real service instance.
        service = Robolectric.buildService(ProjectionService.class, shadowOf(host.getApplication()).getNextStartedService())
                .create().startCommand(0, 1).get();
        waitUntil(() -> ProjectionService.session.socket.connected);
    }

    @After
    public void stopServer() {
        server.server.close();
    }

    /** Opens the controller; the host's overlay button: -1 control, -2 deny, -3 view, 0 none. */
    ControllerActivity open(String mode, int button) throws Exception {
        controller = Robolectric.buildActivity(ControllerActivity.class,
                new Intent().putExtra("code", host.currentCode).putExtra("mode", mode)).setup();
        // The host's dialog exists only once the controller's request has reached the host.
        waitUntil(() -> service.remoteSession.dialog != null);
        if (button != 0) service.remoteSession.dialog.getButton(button).performClick();
        return controller.get();
    }

    AlertDialog menu(int item) {
        // Item indices follow the controller's menu: 0 is text input when controlling but
        // screenshot when read-only, and 1 is home. Idling runs the tasks the click posted.
        controller.get().surfaceView.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    void type(String text) {
        AlertDialog input = menu(0);
        ((EditText) shadowOf(input).getView()).setText(text);
        // -1 is the dialog's positive button, which submits the text.
        input.getButton(-1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loginShowsTheCodeAndSharingTheStatus() throws Exception {
        assertEquals(server.codes.get("host@example.com"), host.codeView.getText().toString());
        waitUntil(() -> "正在共享屏幕".contentEquals(host.statusView.getText()) && host.stopButton.isShown());
    }

    @Test
    public void aViewerGetsConfigBeforeVideoAndHeartbeatsAndIsCountedButCannotControl() throws Exception {
        ControllerActivity viewer = open("mirror", -3);
        waitUntil(() -> viewer.connected && viewer.readOnly && service.viewerIndicator.isShowing());
        // Installed before any video arrives, so sendFrame's null check skips creating a real
        // decoder. dequeueInputBuffer on the mock returns 0, so both frames land in slot 0. The
        // 9-byte buffer holds the 5-byte and 3-byte payloads, and -1 ends the output drain.
        viewer.decoder = mock(MediaCodec.class);
        when(viewer.decoder.getInputBuffer(0)).thenReturn(ByteBuffer.allocate(9));
        when(viewer.decoder.dequeueOutputBuffer(any(), anyLong())).thenReturn(-1);
        viewer.relay = spy(viewer.relay);
        WebSocketClient socket = ProjectionService.session.socket;
        // With both locks held, the sender sees the video packet and the config bytes together.
        // The ordered checks then prove that the config (5 bytes) goes out before video (3 bytes),
        // even though the video was queued first.
        synchronized (socket.configBuffer) {
            synchronized (socket.realtimeQueue) {
                socket.realtimeQueue.add(new TimedPacket(new byte[3]));
                socket.configBuffer.write(new byte[5]);
            }
        }
        InOrder order = inOrder(viewer.decoder);
        order.verify(viewer.decoder, timeout(5000)).queueInputBuffer(eq(0), eq(0), eq(5), anyLong(), eq(0));
        order.verify(viewer.decoder, timeout(5000)).queueInputBuffer(eq(0), eq(0), eq(3), anyLong(), eq(0));
        // At least two op-2 frames with the single byte 4 must leave the viewer on their own,
        // without any call from the test.
        waitUntil(() -> mockingDetails(viewer.relay).getInvocations().size() >= 2);
        verify(viewer.relay, atLeast(2)).sendFrame(2, new byte[] {4});
        // sendMessage skips the readOnly check, so this reaches the host; never() below shows the
        // host still runs no global action for a mirror viewer.
        viewer.sendMessage(new byte[] {2, 2});
        viewer.surfaceView.performClick();
        // Only the screenshot item appears for a read-only viewer.
        assertEquals(1, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
        controller.pause().stop().destroy();
        waitUntil(() -> !service.viewerIndicator.isShowing());
        verify(accessibility, never()).performGlobalAction(anyInt());
        service.stopSharing();
        // A late viewer-count event arriving after stopSharing must not show the indicator again.
        new ActionTask(new ProjectionEventHandler(service), new JSONObject(Map.of("count", 1)), 11).run();
        assertFalse(service.viewerIndicator.isShowing());
    }

    @Test
    public void controlOnceAllowedSendsTextAndHomeAndTrustsTheController() throws Exception {
        ControllerActivity mirror = open("mirror", -3);
        waitUntil(() -> mirror.connected);
        // Upgrading a running mirror session to control must lift readOnly on both the controller
        // and the host.
        host.answerRequest(mirror.authorization.requestId, "control");
        waitUntil(() -> !mirror.readOnly && !service.remoteSession.mirrorOnly);
        controller.pause().stop().destroy();
        ControllerActivity activity = open("control", -1);
        // Allowing control adds exactly one entry to the host's trust store.
        waitUntil(() -> activity.connected && service.remoteSession.trustStore.getAll().size() == 1);
        // A 65536-character text is refused with a toast and is not sent.
        type("x".repeat(65536));
        assertEquals("文字过长，请分段输入", ShadowToast.getTextOfLatestToast());
        type("你好");
        menu(1);
        // Action 2 is the accessibility home action.
        verify(accessibility, timeout(5000)).performGlobalAction(2);
        // More than one call means the node was used beyond the isEditable check made while
        // searching for it.
        waitUntil(() -> mockingDetails(field).getInvocations().size() > 1);
        verify(field).performAction(eq(AccessibilityNodeInfo.ACTION_SET_TEXT),
                argThat((Bundle b) -> "你好".equals(b.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE))));
        // No dialog button is clicked, so this controller connects only because the earlier grant
        // trusted it.
        ControllerActivity trusted = Robolectric.buildActivity(ControllerActivity.class,
                new Intent().putExtra("code", host.currentCode).putExtra("mode", "control")).setup().get();
        waitUntil(() -> trusted.connected);
        List<String> messages = new ArrayList<>();
        service.remoteSession.messageConsumer = messages::add;
        // Answering an unknown request id must still send a message to the consumer.
        service.remoteSession.respond("unknown", true, true, "");
        waitUntil(() -> !messages.isEmpty());
    }

    @Test
    public void aDeniedControllerFinishesAndOneThatLeavesCancelsItsRequestAndPermissionNotice() throws Exception {
        ControllerActivity denied = open("mirror", -2);
        waitUntil(denied::isFinishing);
        assertEquals("对方已拒绝", ShadowToast.getTextOfLatestToast());
        NotificationManager notifications = host.getSystemService(NotificationManager.class);
        // Button 0 clicks nothing, so the control request stays pending and the host posts
        // permission notification 2.
        open("control", 0);
        waitUntil(() -> shadowOf(notifications).getNotification(2) != null);
        controller.pause().stop().destroy();
        // Leaving the controller must cancel the request: the notification and dialog disappear
        // and the status reads "申请已取消".
        waitUntil(() -> shadowOf(notifications).getNotification(2) == null && service.remoteSession.dialog == null
                && "申请已取消".contentEquals(host.statusView.getText()));
    }

    @Test
    public void withItsSocketDownTheControllerAsksForTheStatus() throws Exception {
        ControllerActivity activity = open("mirror", 0);
        waitUntil(() -> activity.authorization.eventSocket != null && activity.authorization.eventSocket.connected);
        // With the authorization event socket closed, the approval can only reach the controller
        // through a status request, which the test name describes.
        activity.authorization.eventSocket.close();
        service.remoteSession.dialog.getButton(-3).performClick();
        waitUntil(() -> activity.connected);
    }

    @Test
    public void aScreenshotIsSavedOnlyWhenConnected() throws Exception {
        ControllerActivity activity = open("mirror", 0);
        // Before the connection, menu item 0 (screenshot for a mirror viewer) only shows a toast.
        menu(0);
        assertEquals("请先连接被控手机", ShadowToast.getTextOfLatestToast());
        service.remoteSession.dialog.getButton(-3).performClick();
        waitUntil(() -> activity.connected);
        menu(0);
        waitUntil(() -> "截图已保存".equals(ShadowToast.getTextOfLatestToast()));
        // The saved image must go under the Pictures collection's relative path given here.
        assertEquals("Pictures/FamilyRemote", shadowOf(activity.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().get(MediaStore.Images.Media.RELATIVE_PATH));
    }

    @Test
    public void stopButtonAndAnExpiredLoginStopSharing() throws Exception {
        waitUntil(() -> host.shareSession != null);
        // The stop button must stop the service and the mocked projection.
        host.stopButton.performClick();
        waitUntil(() -> shadowOf(host.getApplication()).getNextStoppedService() != null);
        verify(projection).stop();
        // A session stopping by itself must also clear ProjectionService.running.
        ProjectionService.session.onStop();
        waitUntil(() -> !ProjectionService.running);
        // Clearing the server's tokens makes the next sharing start fail with the expired-login
        // toast.
        server.tokens.clear();
        ProjectionHolder.projection = projection;
        Robolectric.buildService(ProjectionService.class, new Intent()).create().startCommand(0, 1);
        waitUntil(() -> "登录会话已失效，共享已停止".equals(ShadowToast.getTextOfLatestToast()) && !ProjectionService.running);
    }

    @Test
    public void theRelayRefusesPlainAddressesAndDropsAStaleBacklogOnce() throws Exception {
        StatusListener listener = mock(StatusListener.class);
        // A plain ws address is refused with a close message before any connection is made.
        new WebSocketClient("ws://localhost:1/relay", "", null, listener).connect();
        verify(listener, timeout(5000)).onClosed("远程连接必须使用安全加密协议");
        WebSocketClient socket = new WebSocketClient(server.url().replace("https", "wss") + "/events", host.config.getToken(), null, listener);
        socket.connect();
        verify(listener, timeout(5000)).onConnected();
        TimedPacket stale = new TimedPacket(new byte[1]);
        // After this sleep the packet counts as stale when queued. Queuing it twice must report
        // exactly one stall, and the queue must empty both times.
        Thread.sleep(450);
        for (int i = 0; i < 2; i++) {
            synchronized (socket.realtimeQueue) {
                socket.realtimeQueue.add(stale);
            }
            waitUntil(socket.realtimeQueue::isEmpty);
        }
        verify(listener, times(1)).onStalled();
    }
}
