// Stand-in for a shortened support-library helper (MotionEvent compat): the action's pointer index.
package d.f.l;

import android.view.MotionEvent;

public class q {
    public static int a(MotionEvent event) {
        return event.getActionIndex();
    }
}
