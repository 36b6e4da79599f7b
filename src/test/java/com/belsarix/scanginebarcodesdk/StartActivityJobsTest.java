/*
 * Tests the start screen's own jobs: its buttons and menu, the About and purchase dialogs, the
 * outside link, the labels launch and the rate prompt. Each test builds a fresh StartActivity, and
 * the menu helper taps the menu button and then the named entry through the Ui helpers. The
 * purchase state is set through BillingStandIn and reset to unpaid after every test. The rate
 * prompt depends on how many times the activity has started within one test, so those tests rely
 * on the exact order of starts.
 */
package com.belsarix.scanginebarcodesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import billing.BillingStandIn;

@RunWith(RobolectricTestRunner.class)
public class StartActivityJobsTest {

    @After
    public void unpaid() {
        BillingStandIn.setPurchased(false);
    }

    private static StartActivity start() {
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    private static void menu(StartActivity activity, String item) {
        MainView view = activity.mainView;
        Ui.tap(view, view.menuButton.bounds);
        Ui.tapMenuItem(view, view.menu, item);
    }

    @Test
    public void startScreenShowsFourButtonsLogoAndMenuButton() {
        MainView view = start().mainView;
        ButtonItem[] buttons = {view.scanButton, view.editButton, view.checkInButton, view.checkOutButton};
        String[] texts = {"Scan", "Edit Inventory", "Check In", "Check Out"};
        for (int i = 0; i < 4; i++) {
            assertEquals(texts[i], buttons[i].text);
            assertNotNull(buttons[i].icon);
            // Each button needs its text, an icon and non-empty bounds after layout, and the drawn
            // texts confirm the labels were actually painted.
            assertFalse(buttons[i].bounds.isEmpty());
        }
        assertNotNull(view.logo);
        assertFalse(view.menuButton.bounds.isEmpty());
        assertTrue(Ui.drawnTexts(view).containsAll(java.util.Arrays.asList(texts)));
    }

    @Test
    public void menuOpensWithItsEntriesAndClosesOnATapOutside() {
        MainView view = start().mainView;
        Ui.tap(view, view.menuButton.bounds);
        assertTrue(view.menuOpen);
        assertEquals(java.util.Arrays.asList("Unlock paid features", "Open inventory", "Start labels generator", "About", "More..."),
                Ui.menuLabels(view.menu));
        // The tap lands two pixels inside the Scan button, outside the menu; it must only close
        // the menu and start no activity.
        Ui.tap(view, view.scanButton.bounds.left + 2, view.scanButton.bounds.top + 2);
        assertFalse(view.menuOpen);
        assertNull(shadowOf(view.getActivity()).getNextStartedActivity());

        // Once the purchase is made, a new start screen's menu omits the unlock entry.
        BillingStandIn.setPurchased(true);
        view = start().mainView;
        Ui.tap(view, view.menuButton.bounds);
        assertFalse(Ui.menuLabels(view.menu).contains("Unlock paid features"));
    }

    @Test
    public void aboutShowsItsTexts() {
        menu(start(), "About");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AboutDialog);
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(R.id.info_text1)).getText().toString().contains("Inventory Scanner"));
        assertTrue(((TextView) dialog.findViewById(R.id.info_text2)).getText().length() > 0);
    }

    @Test
    public void purchaseIsRefusedWithTheBillingErrorAndNothingUnlocks() {
        StartActivity activity = start();
        for (int id : new int[] {R.id.buybtn, R.id.yearbtn}) {
            menu(activity, "Unlock paid features");
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof PurchaseDialog);
            Button button = dialog.findViewById(id);
            assertTrue(button.getText().toString().startsWith(id == R.id.buybtn ? "One-time purchase" : "Yearly subscription"));
            // Billing fails here, so each button closes its dialog, shows a toast carrying the
            // billing error and leaves purchased false.
            button.performClick();
            assertFalse(dialog.isShowing());
            assertTrue(ShadowToast.getTextOfLatestToast().contains("billing is unavailable"));
            assertFalse(activity._productInfo.purchased);
        }
        menu(activity, "Start labels generator");
        // The default of true means the assertion passes only if the extra is present and false.
        assertFalse(shadowOf(activity).getNextStartedActivity().getBooleanExtra("isPro", true));
    }

    @Test
    public void moreOpensTheWebsite() {
        StartActivity activity = start();
        menu(activity, "More...");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.belsarix.com/", intent.getDataString());
    }

    @Test
    public void labelsGeneratorStartsWithThePurchaseState() {
        BillingStandIn.setPurchased(true);
        StartActivity activity = start();
        menu(activity, "Start labels generator");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LabelsActivity.class.getName(), intent.getComponent().getClassName());
        // The default of false means this passes only if the extra is present and true.
        assertTrue(intent.getBooleanExtra("isPro", false));
    }

    private static RateDialog rateDialogAfterStart() {
        Dialog before = ShadowDialog.getLatestDialog();
        start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog counts only if it is new since this start and is a RateDialog, so a prompt left
        // over from an earlier start is not counted again.
        return dialog != before && dialog instanceof RateDialog ? (RateDialog) dialog : null;
    }

    @Test
    public void rateDialogAsksAfterAFewStartsAndActsOnEachAnswer() {
        // The prompt appears on the third start. Later hides it, the fourth and fifth starts stay
        // quiet, and it returns on the sixth.
        assertNull(rateDialogAfterStart());
        assertNull(rateDialogAfterStart());
        RateDialog dialog = rateDialogAfterStart();
        dialog.findViewById(R.id.laterbtn).performClick();
        assertFalse(dialog.isShowing());
        assertNull(rateDialogAfterStart());
        assertNull(rateDialogAfterStart());

        dialog = rateDialogAfterStart();
        StartActivity activity = (StartActivity) dialog.getOwnerActivity();
        dialog.findViewById(R.id.ratebtn).performClick();
        // The started intent is read from the application's record of started activities.
        Intent intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.belsarix.scanginebarcodesdk", intent.getDataString());
        // After rating, the next four starts show no prompt.
        for (int i = 0; i < 4; i++) {
            assertNull(rateDialogAfterStart());
        }
    }

    @Test
    public void neverStopsTheRateDialog() {
        rateDialogAfterStart();
        rateDialogAfterStart();
        // Never on the first prompt keeps it away for at least the next four starts, longer than
        // the two-start gap after Later.
        rateDialogAfterStart().findViewById(R.id.neverbtn).performClick();
        for (int i = 0; i < 4; i++) {
            assertNull(rateDialogAfterStart());
        }
    }
}
