/*
 * Static slot for the MediaProjection that ProjectionSession reads in start and close.
 */
package app.remote;

import android.media.projection.*;

public final class ProjectionHolder {
    public static MediaProjection projection;

    private ProjectionHolder() {
    }
}
