/*
 * Drives the labels screen the way a user reaches it: StartActivity's menu starts LabelsActivity,
 * and the intent it sent is replayed into a Robolectric controller. Helpers tap label cells, the
 * options menu and the edit dialog. They read the view's private labels, menu and optionsMenu
 * fields through Ui.field, so these names must match BarcodeLabelsView. The tests cover editing,
 * layout switching, clearing, persistence across a restart, and PDF export gated on the purchase
 * state, which is reset after each test so a paid test cannot leak into the next.
 */
package com.belsarix.scanginebarcodesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.belsarix.barcodegenerator.BarcodeLabel;
import com.belsarix.barcodegenerator.BarcodeLabelsView;
import com.belsarix.barcodegenerator.LabelColorView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import billing.BillingStandIn;

@RunWith(RobolectricTestRunner.class)
public class LabelsJobsTest {

    private ActivityController<LabelsActivity> controller;
    private LabelsActivity activity;
    private BarcodeLabelsView view;

    @Before
    public void mounted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void unpaid() {
        BillingStandIn.setPurchased(false);
    }

    /** From the app's start: menu, Start labels generator. */
    private void openLabels() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Ui.tap(start.mainView, start.mainView.menuButton.bounds);
        Ui.tapMenuItem(start.mainView, start.mainView.menu, "Start labels generator");
        // Building LabelsActivity from the intent StartActivity actually sent keeps whatever
        // extras it carries, such as the purchase flag.
        Intent intent = shadowOf(start).getNextStartedActivity();
        controller = Robolectric.buildActivity(LabelsActivity.class, intent).setup();
        activity = controller.get();
        view = activity.getBarcodeLabels();
    }

    private BarcodeLabel label(int index) {
        // The array is read directly from the view, so index is a cell position in whatever layout
        // is current.
        return ((BarcodeLabel[]) Ui.field(view, "labels"))[index];
    }

    private void menu(String item) {
        Ui.tap(view, ((TouchItem) Ui.field(view, "menu")).bounds);
        Ui.tapMenuItem(view, (ScrollableList) Ui.field(view, "optionsMenu"), item);
    }

    private void editLabel(int index, String name, String price, String barcode, int colorIndex) {
        Ui.tap(view, label(index).getBounds());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText(name);
        ((EditText) dialog.findViewById(R.id.price)).setText(price);
        ((EditText) dialog.findViewById(R.id.barcodeText)).setText(barcode);
        LabelColorView colors = dialog.findViewById(R.id.labelcolor);
        // The colour picker is treated as three equal squares in a row, each the smaller of a
        // third of the width and the full height, and the tap lands in the middle of square
        // colorIndex. For example, a 300 by 80 view gives square 80, so index 2 is tapped at x
        // 200.
        int square = Math.min(colors.getWidth() / 3, colors.getHeight());
        Ui.tap(colors, square * colorIndex + square / 2f, colors.getHeight() / 2f);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets any work queued by the OK button run before the caller reads
        // the label.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next viewer the screen started, past the storage permission request. */
    private Intent nextViewIntent() {
        Intent intent;
        // Started intents are drained one by one, and anything that is not ACTION_VIEW is skipped.
        // A null result means no viewer was started at all.
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && !Intent.ACTION_VIEW.equals(intent.getAction()));
        return intent;
    }

    @Test
    public void okDrawsTheLabelWithNamePriceBarcodeAndColourInItsCell() {
        openLabels();
        editLabel(1, "Milk", "1.50", "400638133393", 2);
        BarcodeLabel label = label(1);
        assertEquals("Milk", label.getTopText());
        assertEquals("1.50", label.getBottomText());
        // Twelve digits typed come back with a thirteenth appended, so the label stores the
        // completed code rather than the text as typed.
        assertEquals("4006381333931", label.getBarcode());
        assertEquals(0xFFB3172A, label.getColor());
        assertTrue(Ui.drawnTexts(view).containsAll(java.util.Arrays.asList("Milk", "1.50")));
        // Cell 0 was never edited, so editing one cell leaves its neighbours empty.
        assertTrue(label(0).isEmpty());
    }

    @Test
    public void tooLongBarcodeTextIsRefusedAndThePreviewShowsTheBarcode() {
        openLabels();
        Ui.tap(view, label(0).getBounds());
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText barcode = dialog.findViewById(R.id.barcodeText);
        barcode.setText("4006381333931");
        // The field rejects a fourteenth digit and keeps the previous 13-digit text, and the
        // preview follows the accepted text.
        barcode.setText("40063813339315");
        assertEquals("4006381333931", barcode.getText().toString());
        com.belsarix.barcodegenerator.BarcodeGeneratorView preview = dialog.findViewById(R.id.barcodeGenerator);
        assertEquals("4006381333931", preview.getBarcodeString());
    }

    @Test
    public void changeLayoutSwitchesBetweenTwoBySixAndThreeByFour() {
        openLabels();
        // At the start, label 2 sits on a lower row than label 0, so there are two labels per row.
        // After one switch, labels 0 to 2 share a row and label 3 starts the next, giving three
        // per row. A second switch returns to two per row.
        assertTrue(label(2).getBounds().top > label(0).getBounds().top);
        menu("Change layout");
        assertEquals(label(0).getBounds().top, label(2).getBounds().top);
        assertTrue(label(3).getBounds().top > label(0).getBounds().top);
        menu("Change layout");
        assertTrue(label(2).getBounds().top > label(0).getBounds().top);
    }

    @Test
    public void clearEmptiesEveryLabel() {
        openLabels();
        editLabel(0, "Tea", "2", "96385074", 1);
        assertFalse(label(0).isEmpty());
        menu("Clear");
        assertTrue(label(0).isEmpty());
    }

    @Test
    public void labelsComeBackWhenTheGeneratorStartsAgain() {
        openLabels();
        editLabel(3, "Jam", "4", "12345", 1);
        // The activity is fully destroyed and a new one is opened from the start screen, so label
        // 3 can only come back from what the screen saved, not from the old instance.
        controller.pause().stop().destroy();
        openLabels();
        assertEquals("Jam", label(3).getTopText());
        assertEquals(0xFFF3B848, label(3).getColor());
    }

    @Test
    public void exportWhileUnpaidShowsTheLimitAndExportsNothing() {
        openLabels();
        menu("Export to PDF");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LimitDialog);
        assertEquals("Free app", shadowOf(dialog).getTitle().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.info_text1)).getText().length() > 0);
        // While the limit dialog shows, no viewer is started and no file is written.
        assertNull(nextViewIntent());
        assertFalse(new File(activity.getExternalFilesDir(null), "labels.pdf").exists());
    }

    @Test
    public void exportOncePaidWritesLabelsPdfAndOffersItToAViewer() {
        BillingStandIn.setPurchased(true);
        openLabels();
        editLabel(0, "Tea", "2", "96385074", 0);
        menu("Export to PDF");
        // Robolectric does not implement PdfDocument: the page is followed up to it.
        File pdf = new File(activity.getExternalFilesDir(null), "labels.pdf");
        assertTrue(pdf.exists());
        Intent intent = nextViewIntent();
        assertEquals("application/pdf", intent.getType());
        // The viewer receives a content URI under the app's provider authority, and its path
        // matches the written file.
        assertEquals("com.belsarix.scanginebarcodesdk.provider", intent.getData().getAuthority());
        assertEquals(pdf.getAbsolutePath(), intent.getData().getPath());
    }
}
