// Stand-in for the device camera. Instead of a sensor it shows the picture file named by the
// system property camera.picture: while started it hands a greyscale copy of it to the callback
// every 100 ms on the main looper. It keeps the zoom and the torch state it is given. With no
// property or no readable picture it delivers no frames.
package com.belsarix.barcodescansdk.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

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

    public PictureCamera(FrameCallback callback) {
        this.callback = callback;
    }

    public void start() {
        if (started) return;
        started = true;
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
        String path = System.getProperty("camera.picture");
        if (path == null) return;
        // Read whole rather than by decodeFile, whose stream closing Robolectric cannot intercept
        // on Java 17 without opening java.io.
        byte[] data;
        try {
            data = Files.readAllBytes(Paths.get(path));
        } catch (IOException | RuntimeException e) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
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
        callback.onFrame(luminance, w, h);
    }
}
