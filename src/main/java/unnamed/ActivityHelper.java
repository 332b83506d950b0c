package unnamed;

import android.app.Activity;

/**
 * Follows an activity from attach to destroy: it holds the activity while attached, knows whether
 * it is paused, and lets it go on destroy.
 */
public class ActivityHelper {
    private Activity activity;
    private boolean paused;

    public void attach(Activity activity) {
        this.activity = activity;
        paused = false;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void destroy() {
        paused = true;
        activity = null;
    }
}
