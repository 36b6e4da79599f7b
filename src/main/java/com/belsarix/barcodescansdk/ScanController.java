/*
 * Creates one PictureCamera and one PdfTarget and wires the camera's frames through onFrame into
 * the analyzer, adding the camera's current zoom to each frame. The getters expose the activity,
 * renderer, panel text, camera and analyzer. start, stop, setZoom and the torch methods pass
 * straight to the camera, so stop is what ends analysis.
 */
package com.belsarix.barcodescansdk;

import android.app.Activity;
import android.content.Context;

import com.belsarix.barcodescansdk.camera.PictureCamera;

// Joins the camera, the analyzer and the scanner view's result renderer.
public class ScanController {

    // In limited mode a result reaches the app as limitedText and is half masked on screen,
    // unless the scanner is activated.
    public boolean limited = false;
    public String limitedText = null;

    private final Activity activity;
    private final ScanCallback resultRenderer;
    private final String panelText;
    private final PdfTarget analyzer = new PdfTarget();
    /**
     * Bound to onFrame, so each frame the camera delivers is analysed with the zoom the camera
     * reports at that moment.
     */
    private final PictureCamera camera = new PictureCamera(this::onFrame);

    public ScanController(Activity activity, ScanCallback resultRenderer, String panelText) {
        this.activity = activity;
        this.resultRenderer = resultRenderer;
        this.panelText = panelText;
    }

    private void onFrame(byte[] luminance, int width, int height) {
        this.analyzer.analyze(luminance, width, height, this.camera.getZoom());
    }

    public Context getContext() {
        return this.activity;
    }

    public ScanCallback getResultRenderer() {
        return this.resultRenderer;
    }

    public String getPanelText() {
        return this.panelText;
    }

    public PictureCamera getCamera() {
        return this.camera;
    }

    public PdfTarget getAnalyzer() {
        return this.analyzer;
    }

    public void start() {
        this.camera.start();
    }

    public void stop() {
        this.camera.stop();
    }

    public void setZoom(float zoom) {
        this.camera.setZoom(zoom);
    }

    public void torchOn() {
        this.camera.setTorch(true);
    }

    public void torchOff() {
        this.camera.setTorch(false);
    }

    /**
     * Flips from the camera's own torch state, so it stays right after torchOn or torchOff.
     */
    public void switchTorch() {
        this.camera.setTorch(!this.camera.isTorchOn());
    }

    // The camera has no automatic zoom, so the zoom of a result or of a search changes nothing.
    public void onScanZoom(float zoom) {
    }

    public void onSearchZoom(float zoom) {
    }

    // The licence check: nothing here activates the scanner.
    public boolean isActivated() {
        return false;
    }
}
