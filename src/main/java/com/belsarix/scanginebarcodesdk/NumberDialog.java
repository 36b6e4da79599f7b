/*
 * Shows a prompt with one text field prefilled with sNum. On OK it parses the text as an int and
 * passes it to the listener only if it is not negative. The calling activity receives the dismiss
 * event, and any failure while building the dialog or handling OK is swallowed without a message.
 */
package com.belsarix.scanginebarcodesdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

public class NumberDialog {
	protected static class OkClickListener implements DialogInterface.OnClickListener {
		NumberDialogListener listener = null;
		View dialogView = null;
		
		public OkClickListener(NumberDialogListener l, View dlgView, Context ctxt) {
			listener = l;
			dialogView = dlgView;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				
				if (dialogView == null) return;
				EditText txt = dialogView.findViewById(R.id.number);
				String sCnt = txt.getText().toString();
				
				int iCnt = 0;
				try {
					// Empty, non-numeric or out-of-range text makes valueOf throw and becomes 0,
					// so OK on an empty field reports 0. Text such as -5 parses and is then
					// dropped by the check below.
					iCnt = Integer.valueOf(sCnt);
					
				}catch(Throwable t) {
					iCnt = 0;
				}
				
				// negative numbers are ignored
				if (iCnt >= 0) {
					listener.onNumberDialogOK(iCnt);
				}
			
			}catch(Throwable t) {
				
			}
		}
	};
	
	public static interface NumberDialogListener {
		void onNumberDialogOK(int number);
	};
	
	public static void showNumberDialog(StartActivity act, NumberDialogListener l, String sNum, String prompt) {
		try {
			LayoutInflater inflater = LayoutInflater.from(act);
			View dlgView = inflater.inflate(R.layout.numdlg, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(act);
			builder.setView(dlgView);
			builder.setTitle(prompt);
			// The activity hears every dismissal, after OK and Cancel alike.
			builder.setOnDismissListener(act);

			EditText txt = dlgView.findViewById(R.id.number);
			if (sNum == null) sNum = "";
			txt.setText(sNum);
			
			builder.setPositiveButton("Ok", new OkClickListener(l, dlgView, act));
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
				
			});
			
			AlertDialog alDlg = builder.create();
			// The dialog's window exists only after create(); this asks for the soft keyboard to
			// open together with the dialog.
			alDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			alDlg.show();
			txt.requestFocus();
		}catch(Throwable t) {	
			
		}
	}
	
}
