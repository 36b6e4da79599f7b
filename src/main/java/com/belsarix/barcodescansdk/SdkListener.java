/*
 * StartActivity implements this to take the decoded text and format name and to supply and handle
 * the two action buttons.
 */
package com.belsarix.barcodescansdk;

// The app's side of the scanner screen.
public interface SdkListener {
    void onScanResult(String text, String formatName);

    void onAction1();

    void onAction2();

    // A null text leaves that action button out.
    String getAction1Text();

    String getAction2Text();
}
