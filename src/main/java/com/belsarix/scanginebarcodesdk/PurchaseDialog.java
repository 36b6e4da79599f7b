/*
 * A full-height purchase dialog offering a one-time purchase and a yearly subscription. onCreate
 * fills three text views from raw HTML resources with clickable links and labels the two buttons
 * with prices from the activity's _productInfo. A button tap calls the matching purchase method on
 * the activity and dismisses the dialog. The activity is held weakly: if it is gone, taps do
 * nothing.
 */
package com.belsarix.scanginebarcodesdk;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

public class PurchaseDialog extends Dialog implements View.OnClickListener {
	private WeakReference<StartActivity> activityRef = null;

	private StartActivity getActivity() {
		if (activityRef == null)
			return null;
		StartActivity act = (StartActivity) activityRef.get();
		;
		return act;
	}

	protected Button getBuyButton() {
		return (Button) findViewById(R.id.buybtn);
	}

	/**
	 * Lines are appended without separators, so the resource's line breaks do not appear in the
	 * result. Returns null on any failure, including when the activity is gone.
	 */
	public String readRawResource(int id) {
		try {
			StartActivity activity = getActivity();
			Resources resources = activity.getResources();
			InputStream inputStream = resources.openRawResource(id);
			InputStreamReader in = new InputStreamReader(inputStream);
			BufferedReader buf = new BufferedReader(in);
			String line;
			StringBuilder text = new StringBuilder();
			while ((line = buf.readLine()) != null)
				text.append(line);
			return text.toString();
		} catch (Throwable e) {
		}
		;
		return null;
	}

	protected Button getYearButton() {
		return (Button) findViewById(R.id.yearbtn);
	}

	public PurchaseDialog(StartActivity ctx) {
		super(ctx, R.style.FullHeightDialog);
		if (ctx != null) {
			activityRef = new WeakReference<StartActivity>(ctx);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == null)
			return;
		try {
			// The clicked view is compared by identity with the view looked up by id.
			if (v == getBuyButton()) {
				StartActivity activity = getActivity();
				if (activity == null)
					return;
				activity.startPurchasePRO();
				dismiss();
			} else if (v == getYearButton()) {
				StartActivity activity = getActivity();
				if (activity == null)
					return;
				activity.startPurchaseYEAR();
				dismiss();
			}
		} catch (Throwable e) {
		}
		;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			setContentView(R.layout.gopro);
			StartActivity activity = getActivity();
			TextView info_text0 = (TextView) findViewById(R.id.proinfo_text0);
			String html0 = readRawResource(R.raw.gopro0);
			info_text0.setText(Html.fromHtml(html0));
			info_text0.setLinkTextColor(0xfff5b23d);
			info_text0.setTextColor(0xff5e5e5e);
			info_text0.setMovementMethod(LinkMovementMethod.getInstance());

			TextView info_text1 = (TextView) findViewById(R.id.proinfo_text1);
			String html1 = readRawResource(R.raw.gopro1);
			// If the activity is gone, this throws. The catch prints the error and the rest of
			// setup is skipped, so the buttons get no click listeners.
			String priceI = activity._productInfo.oneTimePrice;
			String priceII = activity._productInfo.yearlyPrice;
			// A missing price leaves only the bold heading on the button. The yearly price gets
			// the " per year" suffix only when present.
			if (priceI == null) {
				priceI = "";
			}
			if (priceII == null) {
				priceII = "";
			} else {
				priceII = priceII + " per year";
			}
			info_text1.setText(Html.fromHtml(html1));
			info_text1.setLinkTextColor(0xfff5b23d);
			info_text1.setTextColor(0xff3b3b43);
			info_text1.setMovementMethod(LinkMovementMethod.getInstance());

			String priceITxt = "<b>One-time purchase</b><br>" + priceI;
			String priceIITxt = "<b>Yearly subscription</b><br>" + priceII;
			Button buyButton = getBuyButton();
			Button yearButton = getYearButton();
			buyButton.setText(Html.fromHtml(priceITxt));
			yearButton.setText(Html.fromHtml(priceIITxt));

			TextView info_text2 = (TextView) findViewById(R.id.proinfo_text2);
			String html2 = readRawResource(R.raw.gopro2);
			info_text2.setText(Html.fromHtml(html2));
			info_text2.setLinkTextColor(0xff0000ff);
			info_text2.setTextColor(0xff5e5e5e);
			info_text2.setMovementMethod(LinkMovementMethod.getInstance());

			// Listeners are attached last, so any earlier failure leaves both buttons inert.
			buyButton.setOnClickListener(this);
			yearButton.setOnClickListener(this);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		;
	}
}
