// Stand-in for the QR scan module (com.games.qr.SdkQRScanActivity): no camera; it answers the code the run or test set in `scanResult`, else it is cancelled
package com.games.qr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SdkQRScanActivity extends Activity {

    /** The text of the QR code "scanned" next; null cancels. */
    public static volatile String scanResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String code = scanResult;
        if (code == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("scanResult", code));
        }
        finish();
    }
}
