/*
 * Posted to the controller's UI thread, where Toast and setTitle must run.
 */
package app.remote;

import android.widget.*;

import com.haitao.airmirror.*;

/** 在控制端显示状态：mode 1 为提示，mode 0 为标题。 */
public final class StatusMessageTask implements Runnable {
    public final ControllerActivity activity;
    public final String message;
    public final int mode;

    public StatusMessageTask(ControllerActivity activity, String message, int mode) {
        this.activity = activity;
        this.message = message;
        this.mode = mode;
    }

    @Override
    public void run() {
        // Any mode other than 1 sets the title.
        if (mode == 1) Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        else activity.setTitle(message);
    }
}
