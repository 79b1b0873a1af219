/*
 * Test helpers. login resets the static sharing state, starts a new StandInServer, points the
 * app's stored server URL at it, fills and submits MainActivity's login form, and waits until the
 * logged-in layout shows an online status. server is static, so tests and AppStart can reach the
 * current server and close it. waitUntil and find are the polling and view-lookup tools the tests
 * build on.
 */
package com.haitao.airmirror;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.*;
import android.widget.TextView;

import app.remote.ProjectionHolder;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import standin.StandInServer;

/** The stand-in server, login through MainActivity's form, and waiting on the main looper. */
final class TestSupport {
    static StandInServer server;

    private TestSupport() {
    }

    static ActivityController<MainActivity> login(String email) throws Exception {
        // Static sharing state persists between tests in one JVM, so it is reset before each
        // login.
        ProjectionService.running = false;
        ProjectionHolder.projection = null;
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        server = new StandInServer();
        // commit writes synchronously, so AppConfig sees the new URL when the activity is built
        // next.
        RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit().putString("server_url", server.url()).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View form = controller.get().findViewById(android.R.id.content);
        find(form, "邮箱").setText(email);
        find(form, "登录").performClick();
        // A non-null codeView means recreate has built the logged-in layout, and the "在线" prefix
        // matches updateStatus's text for a connected events socket.
        waitUntil(() -> controller.get().codeView != null && controller.get().statusView.getText().toString().startsWith("在线"));
        return controller;
    }

    /** Runs the main looper, its clock 10 times as fast as real time, until the condition holds (10 s at most). */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        // The condition is checked before each step. The assert fails the test once 10 s of real
        // time have passed, and the real sleep gives background threads time to run between looper
        // steps.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The first TextView under root that shows text or has it as hint. */
    static TextView find(View root, String text) {
        // A view is checked before its children, so a matching parent wins; otherwise the search
        // is depth-first in child order.
        if (root instanceof TextView && (text.contentEquals(((TextView) root).getText())
                || text.equals(String.valueOf(((TextView) root).getHint())))) return (TextView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
