/*
 * Holds one static AsyncHttpClient on ports 80 and 443, shared by all callers.
 */
package com.zentatix.orange.uploader;

import com.loopj.android.http.AsyncHttpClient;

public final class AsynchConfig {
    public  static AsyncHttpClient mClient = new AsyncHttpClient(false, 80, 443);
}
