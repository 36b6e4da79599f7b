/*
 * A full-height dialog hosting an InventoryView. onCreate hands the view the inventory, the
 * activity and this dialog. onStop asks the view to save the inventory and clear its selection.
 * The activity is held only weakly, and that reference is dropped once it has been passed on.
 */
package com.belsarix.scanginebarcodesdk;

import android.app.Dialog;
import android.os.Bundle;

import java.lang.ref.WeakReference;

public class InventoryDialog extends Dialog {
	public InventoryDialog(StartActivity ctx, Inventory inventory) {
		super(ctx, R.style.FullHeightDialog);
		if (ctx != null) {
			activityRef = new WeakReference<StartActivity>(ctx);
		}
		this.inventory = inventory;
	}

	protected WeakReference<StartActivity> activityRef = null;
	private Inventory inventory = null;

	public StartActivity getActivity() {
		if (activityRef == null)
			return null;
		return activityRef.get();
	}

	public InventoryView getInventoryView() {
		return findViewById(R.id.inventory);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			setContentView(R.layout.inventory);
			InventoryView view = getInventoryView();
			view.setInventory(inventory);
			view.setActivity(getActivity());
			view.setDialog(this);
			// From here on, getActivity returns null.
			activityRef = null;
		} catch (Throwable e) {
		}
		;
	}

	@Override
	protected void onStop() {
		// Failures while saving are swallowed.
		try {
			InventoryView view = getInventoryView();
			view.saveInventory();
			view.clearSelection();
		} catch (Throwable e) {
		}
		;
	}
}
