/*
 * Applies a newly fetched code on the UI. It is dropped when the activity is finishing, the
 * account has changed, or the code view has been replaced.
 */
package app.remote;

import android.widget.TextView;
import android.widget.Toast;

import com.haitao.airmirror.MainActivity;

/** Shows a refreshed code if the account and the code view are still the current ones. */
public final class RefreshCodeTask implements Runnable {

    public final MainActivity activity;
    public final String accountId;
    public final boolean showToast;
    public final TextView codeView;
    public final String newCode;
    public final TextView statusView;

    public RefreshCodeTask(MainActivity activity, String accountId, TextView codeView, String newCode, TextView statusView, boolean showToast) {
        this.activity = activity;
        this.accountId = accountId;
        this.codeView = codeView;
        this.newCode = newCode;
        this.statusView = statusView;
        this.showToast = showToast;
    }

    @Override
    public final void run() {
        if (activity.isFinishing()) {
            return;
        }
        // The code view is compared by reference, so a view that has been recreated since the
        // request discards this result.
        if (accountId.equals(activity.config.getAccountId()) && codeView == activity.codeView) {
            // Stores the code as currentCode and shows the same value in one step.
            codeView.setText(activity.currentCode = newCode);
            // Clears any status text left over from the refresh.
            activity.setStatus(statusView, "", false);
            if (showToast) {
                Toast.makeText(activity, "授权码已刷新", Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }
}
