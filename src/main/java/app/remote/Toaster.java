/*
 * Shows a short toast from any thread by posting to the main looper; context must be set first.
 */
package app.remote;

import android.content.*;
import android.os.*;
import android.widget.*;

public final class Toaster {
    public static Context context;

    private Toaster() {
    }

    public static void show(String message) {
        new Handler(Looper.getMainLooper()).post(
                () -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
    }
}
