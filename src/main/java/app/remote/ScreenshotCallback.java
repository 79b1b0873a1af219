/*
 * Handles the result of a PixelCopy capture into the given bitmap. On success the bitmap goes to
 * an ActionTask run on the calling thread. Otherwise the bitmap is recycled and a failure toast is
 * posted to the activity's UI handler.
 */
package app.remote;

import android.graphics.*;
import android.view.*;

import com.haitao.airmirror.*;

public final class ScreenshotCallback implements PixelCopy.OnPixelCopyFinishedListener {
    public final ControllerActivity activity;
    public final Bitmap bitmap;

    public ScreenshotCallback(ControllerActivity activity, Bitmap bitmap) {
        this.activity = activity;
        this.bitmap = bitmap;
    }

    @Override
    public void onPixelCopyFinished(int result) {
        if (result == PixelCopy.SUCCESS) {
            new ActionTask(activity, bitmap, 4).run();
        } else {
            bitmap.recycle();
            activity.uiHandler.post(new StatusMessageTask(activity, "截图保存失败", 1));
        }
    }
}
