/*
 * A Runnable whose run passes po0.a the event "windowVisibilityChanged" with an "isVisible" flag,
 * written as "true" or "false".
 */
package com.google.android.gms.internal.ads;

final class oo0 implements Runnable {
    final po0 g;
    final boolean f;

    oo0(po0 bridge, boolean visible) {
        this.g = bridge;
        this.f = visible;
    }

    @Override
    public final void run() {
        po0.a(this.g, "windowVisibilityChanged", new String[]{"isVisible", String.valueOf(this.f)});
    }
}
