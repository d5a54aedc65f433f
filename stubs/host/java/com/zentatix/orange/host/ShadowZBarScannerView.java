// Stand-in for the camera device under the JVM host: ZBarScannerView's static block loads the
// Android native library "iconv", which cannot load here, so this shadow skips it. The view then
// constructs; scanned text reaches the app through the scanner's own ResultHandler.
package com.zentatix.orange.host;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(value = ZBarScannerView.class, isInAndroidSdk = false)
public class ShadowZBarScannerView extends ShadowViewGroup {
    @Implementation
    protected static void __staticInitializer__() {
    }
}
