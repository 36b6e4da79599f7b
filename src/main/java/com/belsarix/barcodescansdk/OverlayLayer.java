/*
 * On a tap, ColorPicker calls onOverlayEvent with its id and then onRedraw.
 */
package com.belsarix.barcodescansdk;

// Receives the events of the controls drawn over the camera.
public interface OverlayLayer {
    void onRedraw();

    void onRefresh();

    void onOverlayTouch(int id);

    void onOverlayEvent(int id);
}
