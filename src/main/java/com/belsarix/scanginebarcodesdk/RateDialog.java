/*
 * Shows a three-button rating prompt, reports the choice through a single callback, then closes.
 * onCreate inflates the layout and routes all three buttons to onClick, which maps the clicked
 * view to a code.
 */
package com.belsarix.scanginebarcodesdk;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class RateDialog extends Dialog implements View.OnClickListener {

    public interface RateListener {
        void onRated(int code);
    }

    /**
     * May be null; onClick then only dismisses.
     */
    private RateListener listener = null;

    public RateDialog(Context context, RateListener listener) {
        super(context, R.style.AboutDialog);
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        try {
            // Codes are 2 for rate, 1 for never, and 0 for later or any other view.
            int code = 0;
            if (v == findRateButton()) {
                code = 2;
            } else if (v == findNeverButton()) {
                code = 1;
            }
            if (listener != null) {
                listener.onRated(code);
            }
            // Dismisses after notifying, even when no listener was given.
            dismiss();
        } catch (Throwable e) {

        }
    }

    private Button findRateButton() {
        return findViewById(R.id.ratebtn);
    }

    private Button findNeverButton() {
        return findViewById(R.id.neverbtn);
    }

    private Button findLaterButton() {
        return findViewById(R.id.laterbtn);
    }

    private TextView findRateText() {
        return findViewById(R.id.rate_text1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // setContentView must run first, since the finders below look up views in this layout.
            setContentView(R.layout.ratedlg);
            findRateButton().setOnClickListener(this);
            findNeverButton().setOnClickListener(this);
            findLaterButton().setOnClickListener(this);
            findRateText().setText("If you enjoy using this app, would you mind taking a moment to rate it? \nThank you for the support.");
        } catch (Throwable e) {
        }
    }

}
