/*
 * Handles buttons of web-page JavaScript dialogs and the controller menu: modes 0 and 1 cancel or
 * confirm a JsResult, and any other mode treats target as a ControllerActivity and acts on the
 * chosen item index.
 */
package app.remote;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.InputType;
import android.view.PixelCopy;
import android.webkit.JsResult;
import android.widget.TextView;
import android.widget.Toast;

import com.haitao.airmirror.ControllerActivity;

/** 网页弹窗与控制菜单对话框共用的按钮回调。 */
public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object target;

    public DialogClickHandler(Object target, int mode) {
        this.target = target;
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0 -> ((JsResult) target).cancel();
            case 1 -> ((JsResult) target).confirm();
            default -> {
                ControllerActivity activity = (ControllerActivity) target;
                // Checks run in order: not connected shows a toast; read-only or item 2 takes a
                // screenshot, so in read-only sessions every item does; item 0 opens text input;
                // any other item sends the two bytes {2, 2}.
                if (!activity.connected) { Toast.makeText(activity, "请先连接被控手机", Toast.LENGTH_SHORT).show(); }
                else if (activity.readOnly || which == 2) {
                    // A zero-width surface has not been laid out yet, and a bitmap with zero width
                    // cannot be created, so the screenshot is skipped.
                    if (activity.connected && activity.surfaceView.getWidth() > 0) {
                        Bitmap shot = Bitmap.createBitmap(activity.surfaceView.getWidth(),
                                activity.surfaceView.getHeight(), Bitmap.Config.ARGB_8888);
                        // PixelCopy fills the bitmap asynchronously and reports to
                        // ScreenshotCallback on the activity's handler.
                        PixelCopy.request(activity.surfaceView, shot, new ScreenshotCallback(activity, shot),
                                activity.handler);
                    }
                } else if (which == 0) {
                TextView input = Views.textInput(activity, "输入文字",
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                input.setSingleLine(false); input.setMinLines(2);
                // Mode 4 makes ActionDialogListener send the typed text when the send button is
                // pressed.
                new AppDialogBuilder(activity).setTitle("文本输入").setView(input)
                        .setPositiveButton("发送", new ActionDialogListener(activity, input, 4
                        )).setNegativeButton("取消", null).show();
                } else activity.sendControl(new byte[]{2, 2});
            }
        }
    }
}
