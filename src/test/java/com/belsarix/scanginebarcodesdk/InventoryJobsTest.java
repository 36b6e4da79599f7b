/*
 * Exercises the inventory list end to end through Robolectric. Each test writes inventory.csv in
 * the app's external files folder, starts StartActivity, which loads it, and opens the list from
 * the start menu. Helpers turn list rows, the toolbar corners and the filter panel into tap
 * positions and confirm dialogs. The tests then check the inventory, the drawn texts, toasts and
 * the CSV file after each gesture.
 */
package com.belsarix.scanginebarcodesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class InventoryJobsTest {

    private StartActivity activity;
    private InventoryView view;

    static File csv(String name) {
        Context context = RuntimeEnvironment.getApplication();
        // The tests rely on this being the folder where the activity loads and saves the
        // inventory.
        return new File(context.getExternalFilesDir(null), name);
    }

    static void writeCsv(String name, String... rows) throws Exception {
        // Every file gets the six-column header first, then one line per row.
        Files.write(csv(name).toPath(), ("code,barcode type,name,count,price,info\n" + String.join("\n", rows) + "\n").getBytes(StandardCharsets.UTF_8));
    }

    @Before
    public void openInventory() throws Exception {
        // External storage is reported mounted so the app can use the external files folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeCsv("inventory.csv", "111,ITF,milk,5,0.5,fresh", "222,ITF,Bread,2,1.25,", "333,ITF,apples,9,2.0,red");
        open();
    }

    private void open() {
        activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Opens the menu by tapping the menu button's bounds, then picks Open inventory; the list
        // dialog is then the latest one shown.
        Ui.tap(activity.mainView, activity.mainView.menuButton.bounds);
        Ui.tapMenuItem(activity.mainView, activity.mainView.menu, "Open inventory");
        InventoryDialog dialog = (InventoryDialog) ShadowDialog.getLatestDialog();
        view = dialog.getInventoryView();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < activity.inventory.size(); i++) {
            names.add(activity.inventory.getItemAt(i).name);
        }
        return names;
    }

    private float rowY(int index) {
        ScrollListView list = viewList();
        // Vertical centre of a row: for index 1 it is top + padding + 1.5 item heights.
        return list.bounds.top + list.padding + index * list.itemHeight + list.itemHeight / 2f;
    }

    private ScrollListView viewList() {
        return (ScrollListView) Ui.field(view, "itemList");
    }


    private void tapRow(int index) {
        Ui.tap(view, view.getWidth() / 2f, rowY(index));
    }

    private void tapToolbar(boolean right) {
        // Toolbar buttons sit in the bottom corners: the right one adds or removes, the left one
        // goes back.
        Ui.tap(view, right ? view.getWidth() - 10 : 10, view.getHeight() - 10);
    }

    /** Taps the filter panel's entry: Back, Select all or More (drawn as icons or text). */
    private void tapActionMenu(String label) {
        ActionMenu panel = (ActionMenu) Ui.field(view, "filterPanel");
        int left = 0;
        for (ActionMenu.MenuItem item : panel.items) {
            if (label.equals(item.label)) {
                // Panel items are laid out left to right from x 0; the tap hits the middle of the
                // matching one at y 10.
                Ui.tap(view, left + item.width / 2f, 10);
                return;
            }
            left += item.width;
        }
        throw new AssertionError("no panel item " + label);
    }

    private void popupMenu(String item) {
        tapActionMenu("More");
        Ui.tapMenuItem(view, view.menuPanel, item);
    }

    private static AlertDialog editor() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void type(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static void ok(Dialog dialog) {
        // Presses OK on an AlertDialog or on the okBtn of the app's own dialogs, then idles the
        // main looper so posted work runs before the asserts.
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            dialog.findViewById(R.id.okBtn).performClick();
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void listShowsItemsSortedByNameWithIndexNameAndCount() {
        // Names sort without regard to case: apples, Bread, milk, where plain character order
        // would put Bread first.
        assertEquals(Arrays.asList("apples", "Bread", "milk"), names());
        List<String> texts = Ui.drawnTexts(view);
        // Each row draws its 1-based position, name and count.
        assertTrue(texts.containsAll(Arrays.asList("1", "apples", "9", "2", "Bread", "3", "milk", "5")));
        assertTrue(texts.indexOf("apples") < texts.indexOf("Bread"));
    }

    @Test
    public void tapOnItemOpensThePrefilledEditorAndOkSavesTheChange() {
        tapRow(1);
        AlertDialog dialog = editor();
        assertEquals("Bread", ((EditText) dialog.findViewById(R.id.name)).getText().toString());
        assertEquals("222", ((EditText) dialog.findViewById(R.id.code)).getText().toString());
        assertEquals("2", ((EditText) dialog.findViewById(R.id.number)).getText().toString());
        type(dialog, R.id.number, "7");
        ok(dialog);
        assertEquals(7, activity.inventory.getItemByCode("222").count);
        assertEquals(3, activity.inventory.size());
    }

    @Test
    public void tapOnTheLastPixelRowOfAHighlightOpensThatRowsItem() {
        ScrollListView list = viewList();
        // The last pixel row of index 1 still belongs to that row and not to the next.
        Ui.tap(view, view.getWidth() / 2f, list.bounds.top + list.padding + 2 * list.itemHeight - 1);
        assertEquals("Bread", ((EditText) editor().findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void plusOpensAnEmptyEditorAndOkAddsTheItem() {
        tapToolbar(true);
        AlertDialog dialog = editor();
        assertEquals("", ((EditText) dialog.findViewById(R.id.code)).getText().toString());
        type(dialog, R.id.code, "444");
        type(dialog, R.id.name, "Tea");
        type(dialog, R.id.price, "3.5");
        type(dialog, R.id.number, "4");
        ok(dialog);
        ListItem item = activity.inventory.getItemByCode("444");
        assertEquals("Tea", item.name);
        assertEquals(4, item.count);
        assertEquals(3.5, item.price, 0.0);
        // The new item takes its place in the name order.
        assertEquals(Arrays.asList("apples", "Bread", "milk", "Tea"), names());
    }

    @Test
    public void editorRefusesAnEmptyCodeAndABadName() {
        tapToolbar(true);
        AlertDialog dialog = editor();
        type(dialog, R.id.name, "Tea");
        ok(dialog);
        assertEquals("Empty code", ShadowToast.getTextOfLatestToast());
        // A comma, an empty name, parentheses and a 22-character name are each refused with an
        // Invalid name toast.
        for (String bad : new String[] {"Milk, 1L", "", "a(b)", "1234567890123456789012"}) {
            tapToolbar(true);
            dialog = editor();
            type(dialog, R.id.code, "555");
            type(dialog, R.id.name, bad);
            ok(dialog);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Invalid name"));
        }
        // None of the refused entries reached the inventory.
        assertEquals(3, activity.inventory.size());
    }

    @Test
    public void longPressSelectsSelectAllSelectsAllAndMinusRemovesAfterConfirm() throws Exception {
        // A long press selects apples; the right toolbar button then removes it after the OK in
        // the confirm dialog.
        Ui.longPress(view, view.getWidth() / 2f, rowY(0));
        tapToolbar(true);
        ok(ShadowDialog.getLatestDialog());
        assertEquals(Arrays.asList("Bread", "milk"), names());

        Ui.longPress(view, view.getWidth() / 2f, rowY(0));
        List<String> texts = Ui.drawnTexts(view);
        assertTrue(texts.contains("Select all"));
        tapActionMenu("Select all");
        tapToolbar(true);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Cancelling the confirm leaves both items; only the second remove with OK empties the
        // inventory.
        confirm.findViewById(R.id.cancelBtn).performClick();
        assertEquals(2, activity.inventory.size());
        tapToolbar(true);
        ok(ShadowDialog.getLatestDialog());
        assertEquals(0, activity.inventory.size());
    }

    @Test
    public void backAndCloseLeaveTheList() {
        // The dialog opened in openInventory; the left toolbar button closes it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        tapToolbar(false);
        assertFalse(dialog.isShowing());
        Ui.tap(activity.mainView, activity.mainView.menuButton.bounds);
        Ui.tapMenuItem(activity.mainView, activity.mainView.menu, "Open inventory");
        dialog = ShadowDialog.getLatestDialog();
        view = ((InventoryDialog) dialog).getInventoryView();
        tapActionMenu("Back");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aSecondFingerTakesOverTheScrollAndHandsItBackWithoutAJump() throws Exception {
        // 40 rows make the list tall enough to scroll.
        String[] rows = new String[40];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = (100 + i) + ",ITF,item" + (100 + i) + ",1,1.0,";
        }
        writeCsv("inventory.csv", rows);
        open();
        ScrollListView list = viewList();
        float x = view.getWidth() / 2f;
        float y = list.bounds.top;
        Ui.touch(view, MotionEvent.ACTION_DOWN, x, y + 200);
        Ui.touch(view, MotionEvent.ACTION_MOVE, x, y + 100);
        // Dragging the first finger up 100 px scrolls by 100.
        assertEquals(100, list.scrollOffset);
        Ui.touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y + 100, y + 150);
        Ui.touch(view, MotionEvent.ACTION_MOVE, x, y + 100, y + 130);
        // The second finger, down at y + 150 and moved to y + 130, adds its 20 px.
        assertEquals(120, list.scrollOffset);
        Ui.touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y + 100, y + 130);
        Ui.touch(view, MotionEvent.ACTION_MOVE, x, y + 90);
        // After the second finger lifts, the first finger's move from y + 100 to y + 90 adds 10,
        // so the offset carries on from 120 without a jump.
        assertEquals(130, list.scrollOffset);
        Ui.touch(view, MotionEvent.ACTION_CANCEL, x, y + 90);
    }

    @Test
    public void popupMenuClearsCountsAndInventoryAfterConfirm() {
        // Clear counts sets every count to 0 after the OK; Clear inventory then removes every
        // item.
        popupMenu("Clear counts");
        ok(ShadowDialog.getLatestDialog());
        for (int i = 0; i < 3; i++) {
            assertEquals(0, activity.inventory.getItemAt(i).count);
        }
        popupMenu("Clear inventory");
        ok(ShadowDialog.getLatestDialog());
        assertEquals(0, activity.inventory.size());
    }

    @Test
    public void popupMenuSortsByCountHighestFirstAndByName() {
        popupMenu("Sort by count");
        // By count, highest first: apples 9, milk 5, Bread 2.
        assertEquals(Arrays.asList("apples", "milk", "Bread"), names());
        popupMenu("Sort by name");
        assertEquals(Arrays.asList("apples", "Bread", "milk"), names());
    }

    @Test
    public void openAsCsvOffersTheSavedFileThroughTheProvider() throws Exception {
        popupMenu("Open as CSV");
        // The view intent carries a content URI from the app's provider with a read grant, and the
        // data behind it is the saved CSV.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content", intent.getData().getScheme());
        assertEquals("com.belsarix.scanginebarcodesdk.provider", intent.getData().getAuthority());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = activity.getContentResolver().openInputStream(intent.getData())) {
            String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            assertTrue(text.contains("222,ITF,Bread,2,1.25,"));
        }
    }

    @Test
    public void inventoryIsWrittenWhenTheListClosesAndReadAtTheNextStart() throws Exception {
        tapRow(2);
        type(editor(), R.id.number, "11");
        // The info text contains a comma and must come back whole at the next start.
        type(editor(), R.id.info, "fresh, cold");
        ok(editor());
        // Closing the list is what writes the file.
        tapToolbar(false);
        assertTrue(new String(Files.readAllBytes(csv("inventory.csv").toPath()), StandardCharsets.UTF_8).contains("111,EAN13,milk,11,0.5,fresh"));
        // A new activity loads the file again, as at the next app start.
        StartActivity next = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(11, next.inventory.getItemByCode("111").count);
        assertEquals("fresh, cold", next.inventory.getItemByCode("111").info);
        // Saving also leaves an inventory.bak beside the CSV.
        assertTrue(csv("inventory.bak").exists());
    }
}
