/*
 * Builder that opens the BarCodeScanner screen for a result and hands the scanned text to a
 * callback. Call withActivity before start, because start uses that activity to launch the scanner
 * with request code 10 and the flash flag as the "flash" extra. The listener is held in a static
 * field, so one listener is shared by all instances and each withResultListner replaces the
 * previous one.
 */
package com.zentatix.orange.helper;

import android.app.Activity;
import android.content.Intent;

import com.zentatix.orange.UIView.BarCodeScanner;

public class AwesomeBarCode {
    private Activity activity;
    private boolean flash = false;
    private static ResultBarListner mResultBarListner;
    /**
     * Request code passed to startActivityForResult, so the launching activity can tell the
     * scanner's result apart from its others.
     */
    static int REQUESTBAR = 10;
    public AwesomeBarCode withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public AwesomeBarCode withResultListner(ResultBarListner mResultBarListner) {
        AwesomeBarCode.mResultBarListner = mResultBarListner;
        return this;
    }

    public AwesomeBarCode withFlash(boolean flash) {
        this.flash = flash;
        return this;
    }

    public AwesomeBarCode start() {

        Intent intent = new Intent(activity, BarCodeScanner.class);
        intent.putExtra("flash", this.flash);
        activity.startActivityForResult(intent, AwesomeBarCode.REQUESTBAR);
        return this;
    }

    /**
     * Does nothing when no listener has been set. The listener is let go once it has its result.
     */
    public static void onBarCodeResult(String res) {
        ResultBarListner listener = mResultBarListner;
        mResultBarListner = null;
        if (listener != null) {
            listener.onResult(res);
        }
    }

    public interface ResultBarListner {
        void onResult(String result);
    }
}
