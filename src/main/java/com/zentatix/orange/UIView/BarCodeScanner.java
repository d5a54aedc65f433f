package com.zentatix.orange.UIView;

import android.app.Activity;
import android.os.Bundle;

import com.zentatix.orange.helper.AwesomeBarCode;
import com.zentatix.orange.helper.BarCodeBus;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

/**
 * The scan screen AwesomeBarCode starts: the camera runs while the screen is in front, with the
 * flash the "flash" extra asks; the first code read goes back through AwesomeBarCode and BarCodeBus.
 */
public class BarCodeScanner extends Activity implements ZBarScannerView.ResultHandler {
    private ZBarScannerView mScannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScannerView = new ZBarScannerView(this);
        setContentView(mScannerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mScannerView.setResultHandler(this);
        // The extra is read on every resume, so the flash comes back when the screen returns to
        // the front.
        mScannerView.startCamera();
        mScannerView.setFlash(getIntent().getBooleanExtra("flash", false));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera whenever the screen leaves the front. onResume starts it again.
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result result) {
        // BarCodeBus gets the full Result and AwesomeBarCode only its text, in this order, before
        // the screen closes.
        BarCodeBus.setResult(result);
        AwesomeBarCode.onBarCodeResult(result.getContents());
        finish();
    }
}
