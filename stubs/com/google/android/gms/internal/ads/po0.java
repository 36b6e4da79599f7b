// Stand-in for the ad bridge of Google's ad library, whose services are not rebuilt here: it takes
// an event with its parameters (name, value pairs) and keeps the last one it was handed.
package com.google.android.gms.internal.ads;

public class po0 {
    public String lastEvent = null;
    public String[] lastParams = null;

    static void a(po0 bridge, String event, String[] params) {
        bridge.lastEvent = event;
        bridge.lastParams = params;
    }
}
