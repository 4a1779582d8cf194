// Stand-in for the QR scan module (com.games.qr.SdkQRUtils): its presence tells the SDK that QR login is available
package com.games.qr;

public class SdkQRUtils {
}
