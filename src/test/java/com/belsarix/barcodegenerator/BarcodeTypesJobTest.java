/*
 * Drives the labels generator from the start screen through Robolectric and checks every barcode
 * type the type spinner offers. openLabelDialog reaches the label editor by taps, drawnAt finds
 * where a text was drawn, and read rebuilds the drawn bars as pixels for ZXing's
 * MultiFormatReader. The test types valid and invalid text for each type and compares the field,
 * the decoded symbol and the view's barcode string.
 */
package com.belsarix.barcodegenerator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.belsarix.scanginebarcodesdk.LabelsActivity;
import com.belsarix.scanginebarcodesdk.StartActivity;
import com.belsarix.scanginebarcodesdk.ScrollableList;
import com.belsarix.scanginebarcodesdk.Ui;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Fixed screen size and density keep the drawn positions the taps rely on the same on every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class BarcodeTypesJobTest {

    /** Where the view draws the given text first. */
    private static PointF drawnAt(View view, final String text) {
        // -1 marks not drawn; the check on at.x keeps only the first match.
        final PointF at = new PointF(-1, -1);
        view.draw(new Canvas() {
            @Override
            public void drawText(String s, float x, float y, Paint paint) {
                if (at.x < 0 && s.equals(text)) at.set(x, y);
            }
        });
        return at;
    }

    /** From the app's start: the menu's labels generator, then a tap on the first empty label. */
    private static Dialog openLabelDialog() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        View main = ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
        // Opens the start screen's menu by tapping the menu button's bounds, then picks the
        // generator entry.
        Ui.tap(main, (Rect) Ui.field(Ui.field(main, "menuButton"), "bounds"));
        Ui.tapMenuItem(main, (ScrollableList) Ui.field(main, "menu"), "Start labels generator");
        // Robolectric records the started intent instead of launching it, so the labels activity
        // is built from it by hand.
        Intent intent = shadowOf(start).getNextStartedActivity();
        LabelsActivity labels = Robolectric.buildActivity(LabelsActivity.class, intent).setup().get();
        BarcodeLabelsView view = labels.getBarcodeLabels();
        PointF empty = drawnAt(view, "(empty)");
        // drawText's y is the baseline, so 4 px right and 4 px up lands on the glyphs of the empty
        // label.
        Ui.tap(view, empty.x + 4, empty.y - 4);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Reads the view as ZXing would read a photo of it: the view's rectangles, as it draws them,
     * filled into rows of pixels across the middle of its height.
     */
    private static Result read(View view, BarcodeFormat format) throws Exception {
        final int width = view.getWidth();
        final float middle = view.getHeight() / 2f;
        final int[] row = new int[width];
        view.draw(new Canvas() {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                // Rectangles that do not cross the middle line are skipped; later ones overwrite
                // earlier ones, so bars drawn over a background win.
                if (top > middle || bottom < middle) return;
                // Fills from round(left) up to but not including round(right), clamped to the row:
                // 10.4 to 13.6 fills pixels 10 through 13.
                for (int x = Math.max(0, Math.round(left)); x < Math.min(width, Math.round(right)); x++) {
                    row[x] = paint.getColor();
                }
            }

            @Override
            public void drawRect(RectF rect, Paint paint) {
                // Both overloads forward here so every drawRect path reaches the row.
                drawRect(rect.left, rect.top, rect.right, rect.bottom, paint);
            }

            @Override
            public void drawRect(Rect rect, Paint paint) {
                drawRect(rect.left, rect.top, rect.right, rect.bottom, paint);
            }
        });
        // The one row is repeated 20 times to give the reader an image rather than a single line.
        int[] pixels = new int[width * 20];
        for (int y = 0; y < 20; y++) {
            System.arraycopy(row, 0, pixels, y * width, width);
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Limiting the reader to the expected format makes a symbol that only reads as another
        // type fail.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(format));
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(width, 20, pixels))), hints);
    }

    @Test
    public void eachTypeDrawsValidTextWithItsCheckDigitAndRefusesInvalidText() throws Exception {
        Dialog dialog = openLabelDialog();
        Spinner spinner = dialog.findViewById(ViewIds.type);
        EditText field = dialog.findViewById(ViewIds.barcodeText);
        BarcodeGeneratorView barcode = dialog.findViewById(ViewIds.barcodeGenerator);
        // For EAN-13, 400638133393 has a weighted sum of 89, so its check digit is 1. The refused
        // texts have a letter (EAN-13, EAN-8, ITF), a 13th digit (UPC-A), a leading 2 (UPC-E),
        // lowercase letters (Code 39) or é (Code 128).
        Object[][] types = {
            // typed, shown, read as, refused
            {"4006381333930", "4006381333931", BarcodeFormat.EAN_13, "40063813339A"},
            {"036000291459", "036000291452", BarcodeFormat.UPC_A, "0360002914520"},
            {"96385070", "96385074", BarcodeFormat.EAN_8, "9638507X"},
            {"12345679", "12345670", BarcodeFormat.UPC_E, "22345670"},
            {"1234567890", "1234567890", BarcodeFormat.ITF, "12345A"},
            {"CODE-39 $/+%.", "CODE-39 $/+%.", BarcodeFormat.CODE_39, "Code-39"},
            {"Code 128: a~z!", "Code 128: a~z!", BarcodeFormat.CODE_128, "Code 128: \u00e9"},
        };

        for (int type = 0; type < types.length; type++) {
            spinner.setSelection(type);
            // Idling the main looper lets the spinner's selection callback switch the type before
            // text is typed.
            shadowOf(Looper.getMainLooper()).idle();
            field.setText((String) types[type][0]);
            String shown = (String) types[type][1];
            // For the EAN and UPC types the field shows the typed text with its last digit
            // replaced by the check digit.
            assertEquals(shown, field.getText().toString());
            Result result = read(barcode, (BarcodeFormat) types[type][2]);
            assertEquals(types[type][2], result.getBarcodeFormat());
            assertEquals(shown, result.getText());

            field.setText((String) types[type][3]);
            // Refused text leaves both the field and the drawn barcode on the last valid value.
            assertEquals(shown, field.getText().toString());
            assertEquals(shown, barcode.getBarcodeString());
        }
    }
}
