/*
 * Opens the scan screen, passing no extras, so it shows only its title.
 */
package com.dorlatra.base.activity;

import android.content.Context;

/**
 * Scanning a QR code.
 */
public class ScanActivity extends ScreenActivity {

    public static void start(Context context) {
        open(context, ScanActivity.class, null, null, null);
    }
}
