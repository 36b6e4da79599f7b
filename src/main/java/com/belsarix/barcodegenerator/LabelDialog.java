/*
 * Builds and shows a form for editing a label's name, price, barcode text, barcode type and color,
 * and returns the result through LabelListener. show inflates the layout, fills every field and
 * the BarcodeGeneratorView preview, then makes a LabelDialogController the OK-button, dismiss and
 * spinner listener. While the form is open, each edit to the barcode field runs validateBarcode.
 * That either stores the text in the preview or rolls the field back to the preview's last
 * accepted text. On OK the controller gathers the fields, detaches its listeners and calls
 * onLabelSaved, while Cancel closes the dialog without calling it.
 */
package com.belsarix.barcodegenerator;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

public class LabelDialog {

    /**
     * Called once, when OK is pressed; name and price arrive as null when their fields are empty,
     * and type is a spinner position from 0 to 6.
     */
    public interface LabelListener {
        void onLabelSaved(String name,String price,String text, int type, int color);
    }

    /**
     * Holds the inflated dialog view and reacts to the OK button, dismissal and type spinner; the
     * inner watcher ties barcode-field edits to validateBarcode.
     */
    protected static class LabelDialogController implements DialogInterface.OnClickListener,
                                                            DialogInterface.OnDismissListener,
                                                            AdapterView.OnItemSelectedListener {
        LabelListener listener = null;
        View dialogView = null;
        Context context = null;

        class BarcodeTextWatcher implements TextWatcher {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // nothing

            }

            @Override
            public void afterTextChanged(Editable s) {
                validateBarcode();
            }
        }

        /**
         * Added to the barcode field in setupTypeSpinner, and removed and set to null in
         * detachListeners.
         */
        private TextWatcher textWatcher = new BarcodeTextWatcher();
        /**
         * Type reported on OK; it starts at 0 and changes only when onItemSelected sees a position
         * from 0 to 6, so it follows the spinner rather than the type passed to show.
         */
        private int selectedType = 0;

        public LabelDialogController(LabelListener listener,View dialogView,Context context) {
            this.listener = listener;
            this.context = context;
            this.dialogView = dialogView;
        }

        /**
         * Unhooks the watcher, the color listener and the spinner listener so later view events no
         * longer reach this controller; all steps share one try, so a failure in one skips the
         * steps after it and is swallowed.
         */
        private void detachListeners() {

            try {
                getBarcodeText().removeTextChangedListener(textWatcher);
                textWatcher = null;
                ((LabelColorView)dialogView.findViewById(ViewIds.labelcolor)).clearListener();
                getTypeSpinner().setOnItemSelectedListener(null);
            } catch (Throwable th) {

            }
        }

        public BarcodeGeneratorView getBarcodeView() {
            return dialogView.findViewById(ViewIds.barcodeGenerator);
        }

        /**
         * Runs after show has already put the initial barcode into the field, so attaching the
         * watcher here keeps that first setText from triggering validateBarcode.
         */
        protected void setupTypeSpinner(int type) {
            EditText text;
            Spinner spinner;
            ArrayAdapter<CharSequence> adapter;

            text = getBarcodeText();
            text.addTextChangedListener(textWatcher);
            spinner = getTypeSpinner();
            adapter = ArrayAdapter.createFromResource(context, R.array.types, R.layout.targetspiner);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);

            // Keeps types 1 to 6 as spinner positions and maps anything else to position 0, so a
            // type of 9 or -1 selects the first entry.
            switch (type) {
                case 1:
                    type = 1;
                    break;

                case 2:
                    type = 2;
                    break;

                case 3:
                    type = 3;
                    break;

                case 4:
                    type = 4;
                    break;

                case 5:
                    type = 5;
                    break;

                case 6:
                    type = 6;
                    break;

                default:
                    type = 0;
                    break;
            }

            spinner.setSelection(type);
            spinner.setOnItemSelectedListener(this);
        }

        public EditText getBarcodeText() {
            return dialogView.findViewById(ViewIds.barcodeText);
        }

        public Spinner getTypeSpinner() {
            return dialogView.findViewById(ViewIds.type);
        }

        /**
         * Called after each edit of the barcode field. Text the preview accepts is stored in it
         * and the field is left alone; otherwise the field is reset to the preview's current
         * barcodeText with the cursor at the end. The watcher is still attached, so that reset
         * setText runs this method again on the restored text.
         */
        void validateBarcode() {
            String typed;
            int length;

            try {
                EditText barcode = getBarcodeText();
                Editable editable = barcode.getText();

                if(editable == null)
                    typed = "";
                else
                    typed = barcode.getText().toString();

                BarcodeGeneratorView gv = getBarcodeView();

                // For types with a checksum, typing past getBarcodeTextLen characters restores the
                // previous text; with a limit of 12, a 13th character is dropped by resetting to
                // gv.barcodeText.
                if(gv.hasChecksum()) {
                    length = gv.getBarcodeTextLen();

                    if (typed.length() > length) {
                        barcode.setText(gv.barcodeText);
                        return;
                    }
                }

                if (!gv.isValidText(typed)) {
                    typed = gv.barcodeText;
                } else {
                    // A true result means the preview took the text, so the field already matches
                    // and is not rewritten; false falls through to the rollback below.
                    if (gv.setBarcodeText(typed))
                        return;
                    typed = gv.barcodeText;
                }

                barcode.setText(typed);
                barcode.setSelection(typed.length());

            } catch (Throwable th) {
                //do nothing
            }
        }

        /**
         * Empty name and price become null. When the preview exists, the barcode text sent out is
         * its getBarcodeString, which replaces what was typed. Listeners are detached before
         * onLabelSaved runs, and any exception on the way means the listener is not called.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            String name,price,barcodeText;
            int type,color;



            try {
                View v = dialogView;

                if(v == null)
                    return;

                EditText et = v.findViewById(ViewIds.name);
                name = null;

                if(et != null) {
                    name = et.getText().toString();
                    if(name.length() <= 0) name = null;
                }

                et = v.findViewById(ViewIds.price);
                price = null;

                if(et != null) {
                    price = et.getText().toString();
                    if(price.length() <= 0) price = null;
                }
                et = v.findViewById(ViewIds.barcodeText);
                barcodeText = null;

                if(et != null) {
                    barcodeText = et.getText().toString();
                    if(barcodeText.length() <= 0) barcodeText = null;

                    BarcodeGeneratorView gv = getBarcodeView();

                    if(gv != null) {
                        barcodeText = gv.getBarcodeString();
                    }
                }

                type = selectedType;
                color = ((LabelColorView) v.findViewById(ViewIds.labelcolor)).getColor();
                detachListeners();
                listener.onLabelSaved(name, price, barcodeText, type, color);
            }catch (Throwable th) {
                //do nothing
            }

        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            detachListeners();
        }

        /**
         * Positions 0 to 6 become both the preview's type and selectedType; any other position
         * returns and leaves both unchanged.
         */
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            int type;

            try {
                BarcodeGeneratorView gv = getBarcodeView();

                if(gv == null) return;

                switch(position) {
                    case 0:
                        type = 0;
                        selectedType = 0;
                        break;

                    case 1:
                        type = 1;
                        selectedType = 1;
                        break;

                    case 2:
                        type = 2;
                        selectedType = 2;
                        break;

                    case 3:
                        type = 3;
                        selectedType = 3;
                        break;

                    case 4:
                        type = 4;
                        selectedType = 4;
                        break;

                    case 5:
                        type = 5;
                        selectedType = 5;
                        break;

                    case 6:
                        type = 6;
                        selectedType = 6;
                        break;

                    default:
                        return;
                }

                gv.setType(type);
            } catch (Throwable th) {
                //do nothing
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * The barcode goes into both the field and the preview, so the preview's barcodeText is the
     * value validateBarcode rolls back to from the first edit. Any failure while building or
     * showing the dialog is swallowed, and then no dialog appears and the listener is never
     * called.
     */
    public static void show(Context context,LabelListener listener,String title, String name, String price, String barcode, int type, int color) {
        AlertDialog.Builder builder;
        AlertDialog dialog;
        LabelDialogController controller;


        try {
            LayoutInflater li = LayoutInflater.from(context);
            View v = li.inflate(R.layout.labeldialog,null);

            builder = new AlertDialog.Builder(context);
            builder.setView(v);
            builder.setTitle(title);

            EditText et = v.findViewById(ViewIds.name);
            et.setText(name);

            et = v.findViewById(ViewIds.price);
            et.setText(price);

            et = v.findViewById(ViewIds.barcodeText);
            et.setText(barcode);

            LabelColorView lcv;

            lcv = v.findViewById(ViewIds.labelcolor);
            lcv.setColor(color);

            BarcodeGeneratorView gv = v.findViewById(ViewIds.barcodeGenerator);
            gv.setType(type);
            gv.setBarcodeText(barcode);



            controller = new LabelDialogController(listener,v,context);
            controller.setupTypeSpinner(type);
            // The same controller handles OK and dismissal, so detachListeners is reached on
            // either path.
            builder.setOnDismissListener(controller);
            builder.setPositiveButton("Ok", controller);

            builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

            dialog = builder.create();
            // Requests the soft keyboard together with the dialog, so the name field focused after
            // show can be typed into straight away.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.show();
            et = v.findViewById(ViewIds.name);
            et.requestFocus();
        } catch (Throwable th) {
            //do nothing
        }
    }
}
