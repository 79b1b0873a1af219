/*
 * Turns server events into one high-importance notification. permission_required posts it with the
 * event's message and a tap that opens MainActivity; permission_request_ended removes it; other
 * types are ignored. Because both use NOTIFICATION_ID, a new request replaces the previous notice
 * and a single cancel clears it. The Service class itself supports no binding.
 */
package com.haitao.airmirror;

import android.app.*;
import android.content.*;
import android.os.*;

import org.json.*;

/** 控制申请需要本机授权时的通知。 */
public class DevicePresenceService extends Service {
    public static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Shared by notify and cancel; it must differ from ProjectionService's foreground notification
     * id 1.
     */
    static final int NOTIFICATION_ID = 2;

    public static void handleEvent(Context context, JSONObject event) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        String type = event.optString("type");
        if ("permission_required".equals(type)) {
            // Creating a channel whose id already exists does not add a second one, so doing this
            // on every event is harmless.
            manager.createNotificationChannel(
                    new NotificationChannel("presence", "控制申请", NotificationManager.IMPORTANCE_HIGH));
            PendingIntent open = PendingIntent.getActivity(context, 0,
                    new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new Notification.Builder(context, "presence")
                    .setSmallIcon(android.R.drawable.ic_dialog_alert).setContentTitle("远程控制申请")
                    .setContentText(event.optString("message")).setContentIntent(open).setAutoCancel(true).build();
            manager.notify(NOTIFICATION_ID, notification);
        } else if ("permission_request_ended".equals(type)) {
            manager.cancel(NOTIFICATION_ID);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
