// Stand-in for a shortened Google Play services helper: whether this app runs as an instant app.
package com.google.android.gms.common.p;

import android.content.Context;
import android.os.Build;

public final class a {
    public static boolean a(Context context) {
        return Build.VERSION.SDK_INT >= 26 && context.getPackageManager().isInstantApp();
    }
}
