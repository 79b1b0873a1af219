/*
 * Adds nothing to AlertDialog.Builder; AccountManagementActivity uses it for page dialogs.
 */
package app.remote;

import android.app.*;
import android.content.*;

public class AppDialogBuilder extends AlertDialog.Builder {
    public AppDialogBuilder(Context context) {
        super(context);
    }
}
