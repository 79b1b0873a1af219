/*
 * Runs one MainActivity job on whatever thread posts it, with the mode fixed at construction
 * selecting the job; any mode other than 0 to 4 falls through to updateUi.
 */
package app.remote;

import android.util.Log;

import com.haitao.airmirror.MainActivity;

/** MainActivity 的各项 Runnable 任务。 */
public final class ActivityTask implements Runnable {
    public final MainActivity activity;
    public final int mode;

    public ActivityTask(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0 -> { activity.updatePending = false; activity.updateStatus(); }
            case 1 -> {
                // Skips the refresh when there is no connection or the activity is busy, so the
                // spinner and "refreshing" status appear only when a refresh actually starts.
                if (activity.connection != null && !activity.busy) {
                    activity.swipeRefresh.setRefreshing(true);
                    activity.setStatus(activity.statusView, "正在刷新…", false);
                    activity.lastRefreshAt = 0;
                    activity.refresh();
                }
            }
            case 2 -> activity.scheduledUpdate();
            case 3 -> { activity.clearRequest(); Log.i("MainActivity", "申请已取消");
                activity.setStatus(activity.statusView, "申请已取消", false); }
            case 4 -> { if (activity.sharing && activity.shareSession != null) activity.stopSharing(false); }
            default -> activity.updateUi();
        }
    }
}
