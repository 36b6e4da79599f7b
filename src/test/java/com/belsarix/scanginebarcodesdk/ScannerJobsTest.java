/*
 * Exercises the scanner screens end to end with native graphics. Each test renders an ITF barcode
 * into a PNG and publishes its path in the camera.picture system property for the camera layer to
 * read. It then taps a start-screen button and advances the main looper so frames are decoded.
 * Results are checked on StartActivity's inventory, its result renderer and lastCode, or through
 * the dialogs opened by the edit, check-in and check-out flows. Touch tests drive the torch, pinch
 * zoom and back action on the texture view at computed coordinates. The property is cleared after
 * each test so a picture never carries over.
 */
package com.belsarix.scanginebarcodesdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belsarix.barcodescansdk.CustomTextureView;
import com.google.zxing.oned.ITFWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScannerJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StartActivity activity;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Idling once lets work queued during setup finish before a test taps anything.
        shadowOf(getMainLooper()).idle();
    }

    @After
    public void hidePicture() {
        System.clearProperty("camera.picture");
    }

    // Shows the camera stand-in a picture of the ITF code, 3 px a module, or a blank picture for
    // null.
    private void showPicture(String digits) throws Exception {
        // ITFWriter yields one boolean per module. A null code yields no modules, which leaves the
        // picture plain white.
        boolean[] modules = digits == null ? new boolean[0] : new ITFWriter().encode(digits);
        // The width is 3 px per module plus a 60 px white margin on each side, and the bars span y
        // 40 to 160 of a 200 px tall image.
        Bitmap bitmap = Bitmap.createBitmap(modules.length * 3 + 120, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        for (int m = 0; m < modules.length; m++) {
            // Module m covers x from 60 + 3m up to 63 + 3m, so module 0 starts right after the
            // left margin.
            if (modules[m]) canvas.drawRect(60 + m * 3, 40, 63 + m * 3, 160, paint);
        }
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The property holds only the path, so the PNG must stay on disk; TemporaryFolder keeps it
        // until the test ends.
        System.setProperty("camera.picture", file.getAbsolutePath());
    }

    private void tap(ButtonItem button) {
        Ui.tap(activity.mainView, button.bounds);
    }

    // Lets the camera stand-in hand over a few frames.
    private void showFrames() {
        // Frames arrive by advancing the looper's clock, not real time, so the test does not
        // actually wait.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private AlertDialog fillDialog(int id, String text) {
        // Each call fetches the latest alert dialog, so several fields of one dialog can be filled
        // by successive calls before pressOk.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(id)).setText(text);
        return dialog;
    }

    private void pressOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private View content() {
        // The first child of the content frame is the view the activity currently shows, which
        // lets tests check which screen is up.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void scanShowsTheItemOfTheCode() throws Exception {
        activity.inventory.addItem("12345678", "ITF", "Widget", 5, 2.5, "");
        showPicture("12345678");
        tap(activity.mainView.scanButton);
        showFrames();
        // The result text joins the name, count and price with newlines.
        assertEquals("Widget\nCount: 5\nPrice: 2.5", activity.resultRenderer.text);
    }

    @Test
    public void scanOfAnUnknownCodeSaysItIsNotInTheInventory() throws Exception {
        showPicture("0042");
        tap(activity.mainView.scanButton);
        showFrames();
        assertEquals("0042 is not in the inventory", activity.resultRenderer.text);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void resultBoxBreaksAWordWiderThanTheBoxWithNoCharacterLost() throws Exception {
        showPicture("10012345678902");
        tap(activity.mainView.scanButton);
        showFrames();
        // Whitespace is stripped from all drawn texts before matching. The check therefore passes
        // however the box breaks its lines, but fails if any character was dropped.
        String drawn = String.join("", Ui.drawnTexts(activity.scanView)).replaceAll("\\s", "");
        assertTrue(drawn, drawn.contains("10012345678902isnotintheinventory"));

        activity.inventory.addItem("10012345678902", "ITF", "StainlessSteelWashers", 250, 0.05, "");
        // Looper time moves on two seconds before the next frames, after which the same code is
        // expected to show the newly added item.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        showFrames();
        drawn = String.join("", Ui.drawnTexts(activity.scanView)).replaceAll("\\s", "");
        assertTrue(drawn, drawn.contains("StainlessSteelWashersCount:250Price:0.05"));
        WrappedTextRenderer box = activity.resultRenderer;
        // The box is exactly three lines tall: its height equals three times the pixel size of 12
        // pt.
        assertEquals(3 * (int) box.ptToPx(12), (int) box.textArea.height());
    }

    @Test
    public void pictureWithoutBarcodeGivesNoResult() throws Exception {
        showPicture(null);
        tap(activity.mainView.scanButton);
        showFrames();
        // When no code is found, the renderer text and lastCode both stay null.
        assertNull(activity.resultRenderer.text);
        assertNull(activity.lastCode);
    }

    @Test
    public void editInventoryStoresTheScannedItem() throws Exception {
        showPicture("9876543210");
        tap(activity.mainView.editButton);
        showFrames();
        fillDialog(R.id.name, "Bolt");
        fillDialog(R.id.price, "0.25");
        // The code was not in the inventory, so confirming the dialog creates the item with the
        // entered name, price and number.
        pressOk(fillDialog(R.id.number, "40"));
        ListItem item = activity.inventory.getItemByCode("9876543210");
        assertEquals("Bolt", item.name);
        assertEquals(40, item.count);
    }

    @Test
    public void checkInAddsTheNumberToTheCount() throws Exception {
        activity.inventory.addItem("24681357", "ITF", "Nut", 5, 0.1, "");
        showPicture("24681357");
        tap(activity.mainView.checkInButton);
        showFrames();
        pressOk(fillDialog(R.id.number, "3"));
        // 5 + 3 = 8: check-in adds the entered number to the stored count.
        assertEquals(8, activity.inventory.getItemByCode("24681357").count);
    }

    @Test
    public void checkOutTakesTheNumberFromTheCount() throws Exception {
        activity.inventory.addItem("13572468", "ITF", "Washer", 5, 0.1, "");
        showPicture("13572468");
        tap(activity.mainView.checkOutButton);
        showFrames();
        pressOk(fillDialog(R.id.number, "2"));
        // 5 - 2 = 3: check-out subtracts the entered number from the stored count.
        assertEquals(3, activity.inventory.getItemByCode("13572468").count);
    }

    @Test
    public void torchButtonSwitchesTheCameraTorch() {
        tap(activity.mainView.scanButton);
        CustomTextureView view = activity.scanView;
        // The torch button: a 25 pt square, half its size in from the top and right edges.
        float size = 25 * 160f / 72f * activity.getResources().getDisplayMetrics().density;
        float x = view.getWidth() - size;
        float y = size;
        Ui.tap(view, x, y);
        assertTrue(activity.controller.getCamera().isTorchOn());
        // A second tap on the same spot switches the torch back off.
        Ui.tap(view, x, y);
        assertFalse(activity.controller.getCamera().isTorchOn());
    }

    @Test
    public void pinchZoomReachesTheCamera() {
        tap(activity.mainView.scanButton);
        CustomTextureView view = activity.scanView;
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
        }
        // The first finger goes down alone at the left position; step 0 of the loop then adds
        // pointer index 1 with ACTION_POINTER_DOWN.
        Ui.touch(view, MotionEvent.ACTION_DOWN, cx - 90, cy);
        // The second finger lands, then both move apart, from 180 to 300 px.
        for (int step = 0; step <= 5; step++) {
            // half grows 90, 102, … up to 150, so the finger spacing goes from 180 to 300 px, a
            // ratio of about 1.67, while the zoom only needs to pass 1.2.
            float half = 90 + step * 12;
            coords[0].x = cx - half;
            coords[0].y = cy;
            coords[1].x = cx + half;
            coords[1].y = cy;
            int action = step == 0
                    ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            // Every event shares the down time t, and each step advances the event time by 20 ms.
            MotionEvent event = MotionEvent.obtain(t, t + step * 20, action, 2, props, coords,
                    0, 0, 1, 1, 0, 0, 0, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        assertTrue(activity.controller.getCamera().getZoom() > 1.2f);
    }

    @Test
    public void limitedModeMasksHalfOfTheResult() throws Exception {
        showPicture("12345678");
        tap(activity.mainView.scanButton);
        // Limited mode is switched on after the scanner opens but before any frame arrives, so the
        // first decoded result is already limited.
        activity.controller.limited = true;
        activity.controller.limitedText = "Limited version";
        showFrames();
        // The last half of the 8-digit code is drawn as asterisks, and lastCode holds the limited
        // text instead of the code.
        assertEquals("1234****", Ui.field(activity.scanView, "scanText"));
        assertEquals("Limited version", activity.lastCode);
    }

    @Test
    public void backActionAndBackKeyLeaveTheScanner() {
        tap(activity.mainView.scanButton);
        CustomTextureView view = activity.scanView;
        // Back is the rightmost quarter of the panel along the bottom, an eighth of the shorter
        // side high.
        int panel = Math.min(view.getWidth(), view.getHeight()) / 8;
        Ui.tap(view, view.getWidth() - view.getWidth() / 8f, view.getHeight() - panel / 2f);
        assertNull(activity.scanView);
        assertSame(activity.mainView, content());

        // Check In opens the scanner as well, so the back key is tested from that flow.
        tap(activity.mainView.checkInButton);
        // Both key down and key up are sent. The scanner must close back to the main view without
        // finishing the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertNull(activity.scanView);
        assertSame(activity.mainView, content());
        assertFalse(activity.isFinishing());
    }
}
