package com.google.android.gms.common.p;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Process;

import com.google.android.gms.common.util.l;

import d.f.k.d_2;

public class b {
    protected final Context a_4;

    public b(Context context) {
        this.a_4 = context;
    }

    public int a(String permission) {
        return this.a_4.checkCallingOrSelfPermission(permission);
    }

    public int a(String permission, String packageName) {
        return this.a_4.getPackageManager().checkPermission(permission, packageName);
    }

    public ApplicationInfo a(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return this.a_4.getPackageManager().getApplicationInfo(packageName, flags);
    }

    // Whether the calling app is an instant app.
    public boolean a() {
        // A caller in this same process is answered from the local context, with no package
        // manager lookup.
        if (Binder.getCallingUid() == Process.myUid()) {
            return a.a(this.a_4);
        }
        // For any other caller, isInstantApp is only queried when l.h() holds; otherwise the
        // answer is false.
        if (!l.h()) {
            return false;
        }
        String nameForUid = this.a_4.getPackageManager().getNameForUid(Binder.getCallingUid());
        // getNameForUid returns null for an unknown uid, and that case counts as not instant.
        if (nameForUid != null) {
            return this.a_4.getPackageManager().isInstantApp(nameForUid);
        }
        return false;
    }

    public PackageInfo b(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return this.a_4.getPackageManager().getPackageInfo(packageName, flags);
    }

    public CharSequence b(String packageName) throws PackageManager.NameNotFoundException {
        return this.a_4.getPackageManager().getApplicationLabel(this.a_4.getPackageManager().getApplicationInfo(packageName, 0));
    }

    public d_2<CharSequence, Drawable> c(String packageName) throws PackageManager.NameNotFoundException {
        // The ApplicationInfo is fetched once, so the label and icon come from the same lookup.
        ApplicationInfo applicationInfo = this.a_4.getPackageManager().getApplicationInfo(packageName, 0);
        return d_2.a(this.a_4.getPackageManager().getApplicationLabel(applicationInfo), this.a_4.getPackageManager().getApplicationIcon(applicationInfo));
    }
}
