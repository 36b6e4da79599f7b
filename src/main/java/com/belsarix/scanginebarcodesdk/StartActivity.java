/*
 * Runs the start screen and the scanner screen, switching the activity's content between mainView
 * and a CustomTextureView. openScanner builds a fresh ScanController and view for one mode, and
 * decoded codes come back through onScanResult. onScanResult looks the code up in the inventory
 * and either shows a text or opens SaveDialog or NumberDialog, whose callbacks change and save the
 * inventory. While a result or dialog is up the camera is stopped, and resumeScanning restarts it
 * after a delay through the shared main-thread handler. Menu actions, purchases and the rating
 * prompt keep their state in the inventory file, _productInfo and shared preferences.
 */
package com.belsarix.scanginebarcodesdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.belsarix.barcodescansdk.CustomTextureView;
import com.belsarix.barcodescansdk.ScanController;
import com.belsarix.barcodescansdk.SdkListener;
import com.belsarix.scanginebarcodesdk.error.CodedException;

import java.io.File;

import billing.BillingStandIn;

/**
 * Launcher activity: shows the start screen, owns the inventory and runs the scanner screen in
 * one of four modes.
 */
public class StartActivity extends Activity implements DialogInterface.OnDismissListener, SdkListener,
		SaveDialog.TextDialogListener, NumberDialog.NumberDialogListener, ConfirmDialog.ConfirmListener,
		RateDialog.RateListener {

	/**
	 * Filled in onCreate from the billing class and re-read after each purchase attempt; purchased
	 * is passed to LabelsActivity as isPro.
	 */
	public static class ProductInfo {
		public boolean purchased = false;
		public String oneTimePrice = null;
		public String yearlyPrice = null;
	}

	static final String PRODUCT_PRO = "pro";
	static final String PRODUCT_YEAR = "yearly";
	static final int MODE_SCAN = 1;
	static final int MODE_EDIT = 2;
	static final int MODE_CHECK_IN = 3;
	static final int MODE_CHECK_OUT = 4;
	private static final int ACTION_CLEAR_INVENTORY = 1;
	private static final int RATE_AFTER_STARTS = 3;

	public ProductInfo _productInfo = new ProductInfo();
	protected Inventory inventory = new Inventory();
	protected MainView mainView = null;
	protected InventoryDialog inventoryDialog = null;

	/**
	 * controller and scanView are non-null only while the scanner screen is shown; back handling
	 * and the result callbacks test them for that.
	 */
	protected ScanController controller = null;
	protected CustomTextureView scanView = null;
	protected WrappedTextRenderer resultRenderer = null;
	protected int scanMode = 0;
	/**
	 * The code and format of the last result, kept for the dialogs that answer after onScanResult
	 * has returned.
	 */
	protected String lastCode = null;
	protected String lastFormat = null;
	/**
	 * Carries the delayed restarts of resumeScanning; closeScanner empties it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inventory.load(this);
		_productInfo.purchased = BillingStandIn.isPurchased();
		_productInfo.oneTimePrice = BillingStandIn.getPrice(PRODUCT_PRO);
		_productInfo.yearlyPrice = BillingStandIn.getPrice(PRODUCT_YEAR);
		mainView = new MainView(this);
		mainView.bind(this);
		setContentView(mainView);
		countStart();
	}

	@Override
	public void onBackPressed() {
		if (scanView != null) {
			closeScanner();
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		closeScanner();
		super.onDestroy();
	}

	public void msg(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	public void save() {
		inventory.saveFile(this, "inventory.csv");
	}

	/* scanning */

	public void startScan() {
		openScanner(MODE_SCAN, "Scan");
	}

	public void availabilityScan() {
		startScan();
	}

	public void editScan() {
		openScanner(MODE_EDIT, "Edit Inventory");
	}

	public void checkInScan() {
		openScanner(MODE_CHECK_IN, "Check In");
	}

	public void checkOutScan() {
		openScanner(MODE_CHECK_OUT, "Check Out");
	}

	protected void openScanner(int mode, String panelText) {
		// Closing first stops any running camera and drops queued restarts, so only one controller
		// is live.
		closeScanner();
		scanMode = mode;
		resultRenderer = new WrappedTextRenderer();
		resultRenderer.initDensity(this);
		controller = new ScanController(this, resultRenderer, panelText);
		scanView = new CustomTextureView(this);
		scanView.setSDKListener(this);
		scanView.setHasTorch(true);
		scanView.attach(this, controller);
		scanView.setAnalyzer(controller.getAnalyzer());
		setContentView(scanView);
		// The camera starts only after the view is attached and set as content.
		controller.start();
	}

	protected void closeScanner() {
		// Cleared even when no scanner is open, so a restart queued by a dialog cannot start a
		// controller opened later.
		handler.removeCallbacksAndMessages(null);
		if (controller == null)
			return;
		controller.stop();
		controller = null;
		scanView = null;
		setContentView(mainView);
	}

	protected void showResult(String text) {
		resultRenderer.setText(text);
		resultRenderer.setVisible(true);
		scanView.postInvalidate();
	}

	@Override
	public void onScanResult(String text, String formatName) {
		if (controller == null || text == null)
			return;
		// Frames stop while the result is shown or a dialog is open.
		controller.stop();
		lastCode = text;
		lastFormat = formatName;
		ListItem item = inventory.getItemByCode(text);
		// Edit mode always opens SaveDialog, prefilled from the item, or with price 0.0 and count
		// 0 for a new code; it returns without resuming because onDismiss does that.
		if (scanMode == MODE_EDIT) {
			if (item == null)
				SaveDialog.showSaveDialog(this, this, text, null, "Enter product info", 0.0, null, 0);
			else
				SaveDialog.showSaveDialog(this, this, text, item.name, "Enter product info", item.price, item.info, item.count);
			return;
		}
		if (item == null) {
			showResult(text + " is not in the inventory");
		}
		else if (scanMode == MODE_CHECK_IN || scanMode == MODE_CHECK_OUT) {
			String prompt = (scanMode == MODE_CHECK_IN ? "Check in " : "Check out ") + item.name;
			NumberDialog.showNumberDialog(this, this, "1", prompt);
			return;
		}
		else {
			showResult(describe(item));
		}
		resumeScanning();
	}

	/**
	 * The scanner looks for the next code after a pause, so a code still in view is not read
	 * again at once.
	 */
	protected void resumeScanning() {
		// The runnable checks controller at run time because the scanner may have closed during
		// the 2000 ms wait.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (controller != null)
					controller.start();
			}
		}, 2000);
	}

	protected String describe(ListItem item) {
		return item.name + "\nCount: " + item.count + "\nPrice: " + item.price;
	}

	@Override
	public void onAction1() {
		closeScanner();
	}

	@Override
	public void onAction2() {
	}

	@Override
	public String getAction1Text() {
		return "Back";
	}

	@Override
	public String getAction2Text() {
		return null;
	}

	@Override
	public void onTextDialogOK(String code, String name, Double price, String info, int number) {
		String type = (lastFormat != null) ? lastFormat : "ITF";
		// A null from addItem means the entry was refused, and then nothing is saved or reported.
		if (inventory.addItem(code, type, name, number, price.doubleValue(), info) == null)
			return;
		save();
		msg("item was saved");
	}

	@Override
	public void onNumberDialogOK(int number) {
		// Check-out subtracts: entering 3 gives a change of -3.
		int change = (scanMode == MODE_CHECK_OUT) ? -number : number;
		if (!inventory.addCount(lastCode, change))
			return;
		save();
		// The result text is redrawn with the new count only if the scanner is still open.
		if (scanView != null)
			showResult(describe(inventory.getItemByCode(lastCode)));
	}

	/**
	 * SaveDialog and NumberDialog report every close here: the scanner, if open, looks for the
	 * next code.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Also fires when no scanner is open; the queued start then finds no controller and does
		// nothing.
		resumeScanning();
	}

	/* menu */

	public void showAbout() {
		AboutDialog dialog = new AboutDialog(this);
		dialog.setTitle("About");
		dialog.show();
	}

	public void resetCounts() {
		inventory.resetCounts();
		save();
	}

	public void showGoProDialog() {
		new PurchaseDialog(this).show();
	}

	public void confirmClearInventory() {
		new ConfirmDialog(this, this, ACTION_CLEAR_INVENTORY, "All items will be removed. Do you want to proceed?").show();
	}

	@Override
	public void actionConfirmed(int action) {
		if (action != ACTION_CLEAR_INVENTORY)
			return;
		inventory.clear();
		save();
		// The open list, if any, is redrawn to show the emptied inventory.
		if (inventoryDialog != null && inventoryDialog.getInventoryView() != null)
			inventoryDialog.getInventoryView().postInvalidate();
	}

	public void showInventoryList() {
		inventoryDialog = new InventoryDialog(this, inventory);
		inventoryDialog.show();
	}

	public void openWebsite() {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.website))));
	}

	public void startLabelsActivity() {
		Intent intent = new Intent(this, LabelsActivity.class);
		intent.putExtra("isPro", _productInfo.purchased);
		startActivity(intent);
	}

	public void exportInventory() {
		// Saved first so the shared file holds the current items.
		save();
		String path = inventory.findCsvPath(this);
		if (path == null) {
			msg("The inventory could not be saved");
			return;
		}
		// The FileProvider URI with the read grant lets another app open the app's file; when no
		// app can view it, startActivity throws into the catch.
		Uri uri = FileProvider.getUriForFile(this, "com.belsarix.scanginebarcodesdk.provider", new File(path));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "text/csv");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			startActivity(intent);
		}
		catch (Throwable e) {
			msg("No app to open CSV");
		}
	}

	/* purchase */

	public void startPurchasePRO() {
		purchase(PRODUCT_PRO);
	}

	public void startPurchaseYEAR() {
		purchase(PRODUCT_YEAR);
	}

	protected void purchase(String productId) {
		try {
			// Any non-zero code becomes a CodedException whose message is shown; purchased is
			// re-read whether or not the purchase went through.
			int code = BillingStandIn.purchase(productId);
			if (code != 0)
				throw new CodedException(code, "Purchase failed: billing is unavailable (code " + code + ")");
		}
		catch (CodedException e) {
			msg(e.getMessage());
		}
		_productInfo.purchased = BillingStandIn.isPurchased();
	}

	/* rating */

	protected SharedPreferences ratePrefs() {
		return getSharedPreferences("rate", MODE_PRIVATE);
	}

	/**
	 * Asks for a rating once the app has been started a few times, unless the user said never.
	 */
	protected void countStart() {
		// Each start adds one to the stored count; with RATE_AFTER_STARTS at 3 the dialog shows on
		// the third start and on every start after, until onRated resets or stops it.
		SharedPreferences prefs = ratePrefs();
		if (prefs.getBoolean("never", false))
			return;
		int starts = prefs.getInt("starts", 0) + 1;
		prefs.edit().putInt("starts", starts).apply();
		if (starts >= RATE_AFTER_STARTS)
			new RateDialog(this, this).show();
	}

	@Override
	public void onRated(int code) {
		SharedPreferences.Editor editor = ratePrefs().edit();
		// Code 0 resets the count to 0, so the dialog comes back on the third start after; any
		// other code sets never, and code 2 also opens the store page for this package.
		if (code == 0) {
			// later: ask again after a few more starts
			editor.putInt("starts", 0).apply();
			return;
		}
		editor.putBoolean("never", true).apply();
		if (code == 2)
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
	}
}
