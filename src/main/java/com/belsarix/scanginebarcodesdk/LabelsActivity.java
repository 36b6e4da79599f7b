/*
 * Runs the labels generator with CSV export gated by an "isPro" intent extra. Without that flag,
 * canExport refuses and shows the free-app limit dialog.
 */
package com.belsarix.scanginebarcodesdk;

import android.app.Dialog;
import android.os.Bundle;

import com.belsarix.barcodegenerator.GeneratorActivity;

public class LabelsActivity extends GeneratorActivity {
	private boolean isPro = false;
	
	@Override
	public boolean canExport() {
		// Export is refused unless isPro was true in the launching intent.
		if (this.isPro) {
			return true;
		}
		
		this.showLimit();
		return false;
	}
	
	@Override
	public String getAuthority() {
		return "com.belsarix.scanginebarcodesdk.provider";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// With no extras, getExtras() returns null and the exception is swallowed, so isPro
			// stays false.
			this.isPro = this.getIntent().getExtras().getBoolean("isPro");
		}
		catch (Throwable e) {
		}
	}
	
	public void showLimit() {
		try {
			Dialog dialog = new LimitDialog(LabelsActivity.this);
			dialog.setTitle("Free app");
			dialog.show();
		}
		catch (Throwable e) {
		}
	}
}
