// Stand-in for a shortened support-library helper (VelocityTracker compat): one pointer's y velocity.
package d.f.l;

import android.view.VelocityTracker;

public class e0 {
    public static float a(VelocityTracker tracker, int pointerId) {
        return tracker.getYVelocity(pointerId);
    }
}
