/*
 * Builds and shows an editable form for an item's code, name, price, info and count, and hands the
 * checked values to a callback. showSaveDialog inflates the layout, pre-fills each field, and
 * attaches a SaveClickListener to the Ok button. That listener reads the same inflated view back,
 * validates code and name, clamps price and count, and calls onTextDialogOK. Dismissal is reported
 * to the calling activity.
 */
package com.belsarix.scanginebarcodesdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

public class SaveDialog {

    /**
     * Receives price and number already clamped to at least 0.
     */
    public interface TextDialogListener {
        void onTextDialogOK(String code, String name, Double price, String info, int number);
    }

    /**
     * Keeps the inflated form view so it can read the fields when Ok is pressed.
     */
    protected static class SaveClickListener implements DialogInterface.OnClickListener {

        TextDialogListener listener = null;
        View dialogView = null;
        Context context = null;

        public SaveClickListener(TextDialogListener listener, View dialogView, Context context) {
            super();
            this.listener = listener;
            this.context = context;
            this.dialogView = dialogView;
        }

        private boolean isNotEmpty(String text) {
            if (text == null) {
                return false;
            }
            return text.length() > 0;
        }

        /**
         * A valid name has 1 to 21 characters, so a 22-character name fails.
         */
        private boolean isValidName(String text) {
            if (text == null) {
                return false;
            }
            try {
                final int length = text.length();
                if (length <= 0) {
                    return false;
                }
                if (length >= 22) {
                    return false;
                }
                // Rejects *, ?, comma, newline, tab and parentheses anywhere in the name.
                if (text.indexOf('*') >= 0) {
                    return false;
                }
                if (text.indexOf('?') >= 0) {
                    return false;
                }
                if (text.indexOf(',') >= 0) {
                    return false;
                }
                if (text.indexOf('\n') >= 0) {
                    return false;
                }
                if (text.indexOf('\t') >= 0) {
                    return false;
                }
                if (text.indexOf('(') >= 0) {
                    return false;
                }
                if (text.indexOf(')') >= 0) {
                    return false;
                }
            } catch (NumberFormatException e) {

            }
            return true;
        }

        /**
         * Checks run in order code, then name; the first failure shows a toast and returns without
         * calling the listener.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                if (dialogView == null) {
                    return;
                }
                final String name = ((EditText) dialogView.findViewById(R.id.name)).getText().toString();
                final String code = ((EditText) dialogView.findViewById(R.id.code)).getText().toString();
                if (!isNotEmpty(code)) {
                    Toast.makeText(context, "Empty code", Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isValidName(name)) {
                    Toast.makeText(context, "Invalid name or empty name. Avoid symbol , ", Toast.LENGTH_LONG).show();
                    return;
                }
                String strPrice = ((EditText) dialogView.findViewById(R.id.price)).getText().toString();
                double price = 0d;
                // Unparsable text, including an empty field, leaves price at 0; a negative value
                // such as -3.5 is then raised to 0.
                try {
                    price = Double.valueOf(strPrice);
                } catch (Throwable e) {

                }
                if (price < 0d) {
                    price = 0d;
                }
                String strNumber = ((EditText) dialogView.findViewById(R.id.number)).getText().toString();
                int number = 0;
                try {
                    // Same rule for the count: 12.5 or an empty field fails to parse and gives 0,
                    // and -4 becomes 0.
                    number = Integer.valueOf(strNumber);
                } catch (Throwable e) {

                }
                if (number < 0) {
                    number = 0;
                }
                String info = ((EditText) dialogView.findViewById(R.id.info)).getText().toString();
                listener.onTextDialogOK(code, name, price, info, number);
            } catch (Throwable e) {

            }
        }
    }

    /**
     * context must be a StartActivity, which also serves as the dialog's dismiss listener.
     */
    public static void showSaveDialog(StartActivity context, TextDialogListener listener, String code, String name, String message, double price, String info, int number) {
        try {
            LayoutInflater factory = LayoutInflater.from(context);
            final View dialogView = factory.inflate(R.layout.savedlg, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(dialogView);
            builder.setTitle(message);
            DialogInterface.OnDismissListener dismissListener = context;
            builder.setOnDismissListener(dismissListener);
            EditText textName = dialogView.findViewById(R.id.name);
            // Null strings are shown as empty fields.
            if (name != null) {
                textName.setText(name);
            } else {
                textName.setText("");
            }
            EditText textPrice = dialogView.findViewById(R.id.price);
            // A price of 0 or less leaves the field empty; a positive price is written in Double's
            // text form, so 5 shows as 5.0.
            if (price > 0d) {
                String priceStr = price + "";
                textPrice.setText(priceStr);
            }
            EditText textNumber = dialogView.findViewById(R.id.number);
            // A negative count is shown as 0.
            String numberStr = number < 0 ? "0" : number + "";
            textNumber.setText(numberStr);
            EditText textInfo = dialogView.findViewById(R.id.info);
            if (info != null) {
                textInfo.setText(info);
            } else {
                textInfo.setText("");
            }
            EditText textCode = dialogView.findViewById(R.id.code);
            if (code != null) {
                textCode.setText(code);
            } else {
                textCode.setText("");
            }
            // The listener gets the same dialogView, so it reads back what the user edited here.
            SaveClickListener clickListener = new SaveClickListener(listener, dialogView, context);
            builder.setPositiveButton("Ok", clickListener);
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling also dismisses the dialog, so the activity's dismiss listener
                    // runs for Cancel as well as Ok.
                    dialog.cancel();
                }
            });
            AlertDialog dlg = builder.create();
            // Asks for the soft keyboard to appear when the dialog window opens.
            dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dlg.show();
            // Focus goes to the name field after the dialog is shown.
            textName.requestFocus();
        } catch (Throwable e) {

        }
    }
}
