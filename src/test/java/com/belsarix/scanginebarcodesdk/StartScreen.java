/*
 * Renders the app's first screen without a device: it asks the package manager for the launcher
 * intent, builds that activity through Robolectric up to a drawn state, paints its decor view into
 * a bitmap and writes that bitmap as a PNG. The qualifiers set a 360 by 640 dp screen at xhdpi,
 * which is 2 pixels per dp, so the screen is 720 by 1280 pixels.
 */
package com.belsarix.scanginebarcodesdk;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command (not part of the normal test run): launches the manifest's launcher
 * activity as a phone's launcher does and saves what it shows to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Null when the manifest declares no launcher activity, and then the next line fails with
        // a NullPointerException.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, post-create, resume and visible, so the decor view is laid
        // out and has a size; without layout the width and height would be 0 and createBitmap
        // would throw.
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The system property start.png overrides the path, and the folder must already exist or
        // FileOutputStream throws.
        File png = new File(System.getProperty("start.png", "target/start-screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // compress returns false when the PNG could not be written, which fails the test
            // instead of leaving a broken file unnoticed.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("Start screen saved to " + png.getAbsolutePath());
    }
}
