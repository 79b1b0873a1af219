/*
 * Handles the buttons of authorization and text-input dialogs, with the mode given at construction
 * deciding how activity and value are cast. Modes 0 and 3 deny the request whose id is value. Mode
 * 1 answers mirror and asks for projection only when ProjectionService is not running. Mode 2
 * marks the request pending and either asks for projection permission or starts at once with the
 * held projection. Any other mode sends an EditText's text from a ControllerActivity.
 */
package app.remote;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.Toast;

import com.haitao.airmirror.ControllerActivity;
import com.haitao.airmirror.MainActivity;
import com.haitao.airmirror.ProjectionService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** 授权与文本输入对话框共用的按钮回调。 */
public final class ActionDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Activity activity;
    public final Object value;

    public ActionDialogListener(Activity activity, Object value, int mode) {
        this.activity = activity;
        this.value = value;
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0 -> ((MainActivity) activity).answerRequest((String) value, "deny");
            case 1 -> {
                MainActivity targetActivity = (MainActivity) activity;
                targetActivity.answerRequest((String) value, "mirror");
                if (!ProjectionService.running) targetActivity.requestProjection();
            }
            case 2 -> {
                MainActivity targetActivity = (MainActivity) activity;
                targetActivity.pendingRequestId = (String) value;
                // The deadline uses elapsedRealtime, so it is 90 seconds of device uptime from the
                // click and ignores wall-clock changes.
                targetActivity.pendingDeadline = SystemClock.elapsedRealtime() + 90_000L;
                if (ProjectionHolder.projection == null) targetActivity.requestProjectionPermission();
                else targetActivity.startWithProjection();
            }
            case 3 -> {
                ((MainActivity) activity).answerRequest((String) value, "deny");
            }
            default -> {
                ControllerActivity targetActivity = (ControllerActivity) activity;
                byte[] content = ((EditText) value).getText().toString().getBytes(StandardCharsets.UTF_8);
                // The length goes out in a 16-bit field, so anything over 65535 bytes is refused;
                // e.g. 70000 UTF-8 bytes shows the toast and sends nothing.
                if (content.length > 0xffff) Toast.makeText(targetActivity, "文字过长，请分段输入", Toast.LENGTH_SHORT).show();
                else { ByteBuffer packet = ByteBuffer.allocate(content.length + 3)
                         .order(ByteOrder.LITTLE_ENDIAN);
                     // Packet layout is type byte 3, a little-endian length, then the UTF-8 bytes;
                     // "hi" becomes 03 02 00 68 69.
                     packet.put((byte) 3).putShort((short) content.length).put(content);
                     targetActivity.sendControl(packet.array()); }
            }
        }
    }
}
