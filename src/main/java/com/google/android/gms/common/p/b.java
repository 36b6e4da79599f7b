/*
 * Wraps a Context so callers can check permissions, read application and package info, labels and
 * icons, and ask whether the calling app is an instant app. Each method forwards to the Context or
 * its PackageManager and returns the platform's result unchanged. Lookups by package name let
 * NameNotFoundException pass to the caller.
 */
package com.google.android.gms.common.p;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Process;
import android.util.Pair;

import com.google.android.gms.common.util.l;

public class b {
    /**
     * Every method reads this, so a null context makes each call throw.
     */
    protected final Context context;

    public b(Context context) {
        this.context = context;
    }

    /**
     * Answers for the app making the current binder call, or for this app when none is in
     * progress. The result is PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
     */
    public int a(String permission) {
        return this.context.checkCallingOrSelfPermission(permission);
    }

    public int a(String permission, String packageName) {
        return this.context.getPackageManager().checkPermission(permission, packageName);
    }

    public ApplicationInfo a(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getApplicationInfo(packageName, flags);
    }

    // Whether the calling app is an instant app.
    public boolean a() {
        // When the caller has this process's uid, the answer comes from a.a using only the
        // context, and no uid name lookup is made.
        if (Binder.getCallingUid() == Process.myUid()) {
            return a.a(this.context);
        }
        // If l.h() is false, no lookup is made and the answer is false.
        if (!l.h()) {
            return false;
        }
        String nameForUid = this.context.getPackageManager().getNameForUid(Binder.getCallingUid());
        // getNameForUid gives null for an unknown uid, which counts as not instant.
        if (nameForUid != null) {
            return this.context.getPackageManager().isInstantApp(nameForUid);
        }
        return false;
    }

    public PackageInfo b(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getPackageInfo(packageName, flags);
    }

    public CharSequence b(String packageName) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getApplicationLabel(this.context.getPackageManager().getApplicationInfo(packageName, 0));
    }

    public Pair<CharSequence, Drawable> c(String packageName) throws PackageManager.NameNotFoundException {
        // Fetched once and reused, so the label and the icon come from the same ApplicationInfo.
        ApplicationInfo applicationInfo = this.context.getPackageManager().getApplicationInfo(packageName, 0);
        return Pair.create(this.context.getPackageManager().getApplicationLabel(applicationInfo), this.context.getPackageManager().getApplicationIcon(applicationInfo));
    }
}
