/*
 * Shows two raw HTML text resources in the about layout as coloured text with live links.
 * readRawText joins a resource's lines into one string, and onCreate renders each through
 * Html.fromHtml, colours it and runs Linkify over it. The context field is needed by readRawText
 * and is cleared once both texts are in place. Any failure in onCreate is swallowed, leaving
 * whatever was set before it.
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

public class LimitDialog extends Dialog
{
    /**
     * Cleared at the end of onCreate; a later readRawText then throws inside its try and returns
     * null.
     */
    private Context context = null;

    public LimitDialog(Context context)
    {
        super(context,R.style.AboutDialog);
        this.context = context;
    }

    /**
     * Lines are joined without separators, so a word ending one line runs into the next. Returns
     * null on any read error.
     */
    public String readRawText(int resId)
    {
        // The resource stream is closed however the read ends.
        try (InputStream inputStream = context.getResources().openRawResource(resId))
        {
            InputStreamReader inputReader = new InputStreamReader(inputStream);
            BufferedReader buffReader = new BufferedReader(inputReader);
            String line;
            StringBuilder text = new StringBuilder();

            // readLine drops each line terminator, which is why the lines run together.
            while ((line = buffReader.readLine()) != null)
                text.append(line);

            return text.toString();
        }
        catch (Throwable ignored)
        {

        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Any failure here, such as a missing view, is swallowed; texts already set stay on
        // screen.
        try
        {
            setContentView(R.layout.about);

            TextView t = findViewById(R.id.info_text1);
            t.setText(Html.fromHtml(readRawText(R.raw.limit1)));
            // ARGB value with alpha FF, so the colour is opaque.
            t.setLinkTextColor(0xFFF5B23D);
            t.setTextColor(0xFFDDDFDE);
            // Linkify runs after setText so links it detects are added to the HTML-formatted text.
            Linkify.addLinks(t, Linkify.ALL);

            t = findViewById(R.id.info_text2);
            t.setText(Html.fromHtml(readRawText(R.raw.limit2)));
            t.setLinkTextColor(0xFFF5B23D);
            t.setTextColor(0xFFDDDFDE);
            Linkify.addLinks(t, Linkify.ALL);

            // readRawText needs context, so this must stay after both texts are read.
            context = null;
        }
        catch (Throwable ignored)
        {

        }
    }

}
