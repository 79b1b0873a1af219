/*
 * Handles the accept button of a control request; the two constructors differ only in argument
 * order, and which one is called fixes the mode.
 */
package app.remote;

import android.content.DialogInterface;
import android.os.SystemClock;

import com.haitao.airmirror.MainActivity;

/** 控制请求对话框的按钮回调。 */
public final class ControlRequestListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final String requestId;
    public final boolean direct;

    /**
     * Mode 0 answers a direct request with control at once; otherwise it parks the request as
     * pending for 90 seconds of uptime while a projection is obtained or reused.
     */
    public ControlRequestListener(MainActivity activity, boolean direct, String requestId) {
        mode = 0;
        this.activity = activity;
        this.direct = direct;
        this.requestId = requestId;
    }

    /**
     * Mode 1 always answers with control first, and requests projection afterwards only when
     * direct is false.
     */
    public ControlRequestListener(MainActivity activity, String requestId, boolean direct) {
        mode = 1;
        this.activity = activity;
        this.requestId = requestId;
        this.direct = direct;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0 -> {
                if (direct) activity.answerRequest(requestId, "control");
                else {
                    activity.pendingRequestId = requestId;
                    activity.pendingDeadline = SystemClock.elapsedRealtime() + 90_000L;
                    if (ProjectionHolder.projection == null) activity.requestProjectionPermission();
                    else activity.startWithProjection();
                }
            }
            default -> {
                activity.answerRequest(requestId, "control");
                if (!direct) activity.requestProjection();
            }
        }
    }
}
