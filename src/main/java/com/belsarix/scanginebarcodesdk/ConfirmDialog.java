/*
 * Shows a message with OK and Cancel buttons. onCreate inflates the layout and routes both buttons
 * to onClick. Either button dismisses the dialog, and OK first passes the action id given at
 * construction to the listener.
 */
package com.belsarix.scanginebarcodesdk;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ConfirmDialog extends Dialog implements View.OnClickListener {

	public interface ConfirmListener {
		public void actionConfirmed(int action);
	}

	private ConfirmListener listener = null;
	private int actionId = 0;
	private String message = "";

	public ConfirmDialog(Context context, ConfirmListener listener,
			int actionId, String message) {
		super(context, R.style.AboutDialog);
		this.listener = listener;
		this.actionId = actionId;
		// A null message leaves the empty default.
		if (message != null)
			this.message = message;
	}

	private Button cancelButton() {
		return findViewById(R.id.cancelBtn);
	}

	private Button okButton() {
		return findViewById(R.id.okBtn);
	}

	private TextView messageView() {
		return findViewById(R.id.info_text1);
	}

	@Override
	public void onClick(View v) {
		if (v == null)
			return;
		try {
			if (v == okButton()) {
				if (listener != null)
					listener.actionConfirmed(actionId);
			} else if (v != cancelButton()) {
				return;
			}
			this.dismiss();
		} catch (Throwable e) {
		}
		;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Setup failures are swallowed, so the dialog can show with unwired buttons.
		try {
			setContentView(R.layout.confirmdlg);
			Button okButton = okButton();
			Button cancelButton = cancelButton();
			okButton.setOnClickListener(this);
			cancelButton.setOnClickListener(this);
			TextView text = messageView();
			text.setText(message);
		} catch (Throwable e) {
		}
		;
	}

}
