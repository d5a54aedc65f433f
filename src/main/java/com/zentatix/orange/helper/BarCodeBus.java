/*
 * Holds one zbar Result in a static field; each setResult replaces the last.
 */
package com.zentatix.orange.helper;

import me.dm7.barcodescanner.zbar.Result;

public class BarCodeBus {

   static Result result;

    public static Result getResult() {
        return result;
    }

    public static void setResult(Result _result) {
         result = _result;
    }
}
