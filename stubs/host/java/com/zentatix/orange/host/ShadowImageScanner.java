// Stand-in for ZBar's native image scanner under the JVM host: its static block loads the Android
// native library "zbarjni", which cannot load here, so this shadow skips it (its native methods
// then do nothing).
package com.zentatix.orange.host;

import net.sourceforge.zbar.ImageScanner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ImageScanner.class, isInAndroidSdk = false)
public class ShadowImageScanner {
    @Implementation
    protected static void __staticInitializer__() {
    }
}
