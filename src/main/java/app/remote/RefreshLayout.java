/*
 * Lets a drag over any child trigger a refresh. Every touch gesture is watched before being passed
 * on, and a downward drag past the threshold calls onRefresh once for that gesture.
 */
package app.remote;

import android.content.*;
import android.view.*;
import android.widget.*;

/** 下拉刷新：下拉超过阈值时运行一次 onRefresh，刷新期间显示进度圈。 */
public final class RefreshLayout extends FrameLayout {
    public final ProgressBar progress;
    public final Runnable onRefresh;
    private float startY;
    private boolean triggered;

    public RefreshLayout(Context context, Runnable onRefresh) {
        super(context);
        this.onRefresh = onRefresh;
        progress = new ProgressBar(context);
        progress.setVisibility(GONE);
        addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    public void setRefreshing(boolean refreshing) {
        progress.setVisibility(refreshing ? VISIBLE : GONE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startY = event.getY();
            // A new gesture rearms the trigger.
            triggered = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !triggered
                && event.getY() - startY > 64 * getResources().getDisplayMetrics().density) {
            triggered = true;
            onRefresh.run();
        }
        super.dispatchTouchEvent(event);
        // Returning true even when no child consumes ACTION_DOWN keeps the rest of the gesture
        // coming here.
        return true;
    }
}
