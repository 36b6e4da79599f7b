/*
 * Builds the About dialog by reading two raw HTML resources, rendering each with Html.fromHtml
 * into its own text view and linkifying them. readRawText reads through the context kept from the
 * constructor, so the texts must be read in onCreate, before that context is cleared.
 */
package com.belsarix.scanginebarcodesdk;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AboutDialog extends Dialog {
	private Context context = null;
	
	public AboutDialog(Context context) {
		super(context, R.style.AboutDialog);
		
		this.context = context;
	}
	
	public String readRawText(int resId) {
		// The resource stream is closed however the read ends.
		try (InputStream stream = this.context.getResources().openRawResource(resId)) {
			InputStreamReader streamReader = new InputStreamReader(stream);
			BufferedReader reader = new BufferedReader(streamReader);
			
			StringBuilder builder = new StringBuilder();
			String line = null;
			
			// readLine strips line endings and nothing is appended between lines, so the
			// resource's lines are joined end to end into one string.
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			
			return builder.toString();
		}
		catch (Throwable e) {
		}
		// Any failure while opening or reading lands here and yields null, including a call made
		// after the context was cleared.
		return null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A failure anywhere in this block is swallowed, so if the first text view fails, the
		// second is never filled.
		try {
			setContentView(R.layout.about);
			
			TextView text1 = this.findViewById(R.id.info_text1);
			text1.setText(Html.fromHtml(this.readRawText(R.raw.about1)));
			// Link and body colors are fixed opaque ARGB values, applied the same way to both text
			// views.
			text1.setLinkTextColor(0xFFF5B23D);
			text1.setTextColor(0xFFDDDFDE);
			Linkify.addLinks(text1, Linkify.ALL);
			
			TextView text2 = this.findViewById(R.id.info_text2);
			text2.setText(Html.fromHtml(this.readRawText(R.raw.about2)));
			text2.setLinkTextColor(0xFFF5B23D);
			text2.setTextColor(0xFFDDDFDE);
			Linkify.addLinks(text2, Linkify.ALL);
			
			// With the context dropped, any later readRawText call throws inside its try and
			// returns null.
			this.context = null;
		}
		catch (Throwable e) {
		}
	}
}
