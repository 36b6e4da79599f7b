// Stand-in for a shortened Google Play services helper: whether the platform has
// PackageManager.isInstantApp(String), which came with API 26.
package com.google.android.gms.common.util;

import android.os.Build;

public final class l {
    public static boolean h() {
        return Build.VERSION.SDK_INT >= 26;
    }
}
