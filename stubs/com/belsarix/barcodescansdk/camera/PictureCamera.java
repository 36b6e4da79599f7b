// Stand-in for the device camera. Instead of a sensor it shows the picture file named by the
// system property camera.picture, read at each start: while started it hands a greyscale copy of
// it to the callback every 100 ms on the main looper. It keeps the zoom and the torch state it is
// given. With no property or no readable picture it delivers no frames.
package com.belsarix.barcodescansdk.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

public class PictureCamera {

    public interface FrameCallback {
        void onFrame(byte[] luminance, int width, int height);
    }

    private static final long FRAME_MS = 100;

    private final FrameCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable frameTask = this::deliverFrame;
    private boolean started = false;
    private float zoom = 1.0f;
    private boolean torch = false;
    private byte[] frame = null;
    private int frameWidth = 0;
    private int frameHeight = 0;

    public PictureCamera(FrameCallback callback) {
        this.callback = callback;
    }

    public void start() {
        if (started) return;
        started = true;
        loadPicture();
        handler.postDelayed(frameTask, FRAME_MS);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(frameTask);
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    public float getZoom() {
        return zoom;
    }

    public void setTorch(boolean on) {
        torch = on;
    }

    public boolean isTorchOn() {
        return torch;
    }

    public void onRotationChanged() {
    }

    private void deliverFrame() {
        if (!started) return;
        // The next frame is queued first, so a callback that stops the camera cancels it.
        handler.postDelayed(frameTask, FRAME_MS);
        if (frame == null) return;
        callback.onFrame(frame, frameWidth, frameHeight);
    }

    // Reads the picture once a start, as greyscale; frame stays null without a readable picture.
    private void loadPicture() {
        frame = null;
        String path = System.getProperty("camera.picture");
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null) return;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] luminance = new byte[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int r = (p >> 16) & 0xff;
            int g = (p >> 8) & 0xff;
            int b = p & 0xff;
            luminance[i] = (byte) ((r * 299 + g * 587 + b * 114) / 1000);
        }
        frame = luminance;
        frameWidth = w;
        frameHeight = h;
    }
}
