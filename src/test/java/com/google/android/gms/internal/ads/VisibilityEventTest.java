/*
 * Runs oo0 once with each visibility value against a po0 bridge and checks the event name and the
 * name and value pair left there, with the boolean given as the text true or false.
 */
package com.google.android.gms.internal.ads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VisibilityEventTest {

    @Test
    public void runHandsTheBridgeTheWindowVisibility() {
        po0 bridge = new po0();
        for (boolean visible : new boolean[] {true, false}) {
            new oo0(bridge, visible).run();
            assertEquals("windowVisibilityChanged", bridge.lastEvent);
            assertArrayEquals(new String[] {"isVisible", String.valueOf(visible)}, bridge.lastParams);
        }
    }
}
