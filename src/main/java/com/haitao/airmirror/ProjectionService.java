/*
 * Foreground service that runs one screen-sharing session and publishes it through the static
 * running and session fields, which MainActivity polls. Every start posts the foreground
 * notification. Only the first start builds the overlay dialog, the MediaProjection (if none is
 * held), a RemoteSession and a ProjectionSession; later starts while running return at once.
 * stopSharing tears all of this down exactly once, whether it is called after a failed start, by a
 * caller, or from onDestroy.
 */
package com.haitao.airmirror;

import android.app.*;
import android.content.*;
import android.media.projection.*;
import android.os.*;
import android.view.*;

import app.remote.*;

/** 前台屏幕共享服务；有人查看时显示悬浮提示。 */
public class ProjectionService extends Service {
    public static volatile boolean running;
    public static volatile ProjectionSession session;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public int viewerCount;
    public Dialog viewerIndicator;
    public RemoteSession remoteSession;
    private boolean stopped;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Toaster.context = getApplicationContext();
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("share", "屏幕共享", NotificationManager.IMPORTANCE_LOW));
        // Android requires startForeground soon after startForegroundService, so it is called
        // before the early return as well.
        startForeground(1, new Notification.Builder(this, "share").setContentTitle("正在共享屏幕")
                .setSmallIcon(android.R.drawable.ic_menu_view).build());
        if (running) return START_NOT_STICKY;
        viewerIndicator = new Dialog(this);
        viewerIndicator.setTitle("对方正在查看屏幕");
        // The overlay window type lets this service-owned dialog appear above other apps.
        viewerIndicator.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        if (ProjectionHolder.projection == null) {
            ProjectionHolder.projection = getSystemService(MediaProjectionManager.class)
                    .getMediaProjection(Activity.RESULT_OK, intent.getParcelableExtra("data"));
        }
        AppConfig config = new AppConfig(this);
        remoteSession = new RemoteSession(this, config.getServerUrl(), config.getToken());
        session = new ProjectionSession(this, config.getServerUrl(), config.getToken());
        // Set before start, so a start that throws still has stopSharing reset it.
        running = true;
        try {
            session.start();
        } catch (Exception e) {
            Toaster.show("无法共享屏幕: " + e);
            stopSharing();
        }
        return START_NOT_STICKY;
    }

    public void stopSharing() {
        // Repeat calls, such as onDestroy after stopSelf, return at once. A null remoteSession
        // means this instance took the early return and opened nothing.
        if (stopped || remoteSession == null) return;
        stopped = true;
        running = false;
        session.close();
        session = null;
        remoteSession.close();
        viewerIndicator.dismiss();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        stopSharing();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
