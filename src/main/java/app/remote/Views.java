/*
 * Builds a bare EditText with the given hint and input type, leaving layout to the caller.
 */
package app.remote;

import android.content.*;
import android.widget.*;

public final class Views {
    private Views() {
    }

    public static EditText textInput(Context context, String hint, int inputType) {
        EditText input = new EditText(context);
        input.setHint(hint);
        input.setInputType(inputType);
        return input;
    }
}
