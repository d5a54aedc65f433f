/*
 * Wraps one multipart POST. startTransfer sends params to DBase.route(url) through the shared
 * AsynchConfig.mClient and forwards each loopj callback to the LoaderCallBackHandler. cancel stops
 * that request through the handle kept from the call. The anonymous handler flags when the reply
 * begins arriving, so that only upload progress reaches progressUpdate.
 */
package com.zentatix.orange.uploader;

import android.content.Context;
import android.os.Message;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.zentatix.orange.DBase.DBase;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;

/**
 * Posts the RequestParams as a multipart form with the shared AsynchConfig client and reports the
 * transfer to the handler on the thread that started it.
 */
public class AsyncLoader {
    private final Context context;
    private final String url;
    private final RequestParams params;
    private final LoaderCallBackHandler handler;
    /**
     * Null until startTransfer runs, and cancel checks for that, so calling cancel earlier does
     * nothing.
     */
    private RequestHandle requestHandle;

    public AsyncLoader(Context context, String url, RequestParams params, LoaderCallBackHandler handler) {
        this.context = context;
        this.url = url;
        this.params = params;
        this.handler = handler;
    }

    public void startTransfer() {
        // Each call starts a new request and overwrites requestHandle, so cancel reaches only the
        // latest one.
        requestHandle = AsynchConfig.mClient.post(context, DBase.route(url), params, new AsyncHttpResponseHandler() {
            // Set once sendResponseMessage is entered, when the reply starts being read;
            // sendMessage uses it to tell upload progress from download progress.
            private boolean receiving;

            @Override
            public void sendResponseMessage(HttpResponse response) throws IOException {
                receiving = true;
                super.sendResponseMessage(response);
            }

            @Override
            protected void sendMessage(Message msg) {
                // Progress is that of the upload; the reading of the reply is not reported.
                if (!(receiving && msg.what == PROGRESS_MESSAGE))
                    super.sendMessage(msg);
            }

            @Override
            public void onStart() {
                handler.onStartUploading();
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                handler.progressUpdate(bytesWritten, totalSize);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Read as Latin-1: the callers turn it back into UTF-8.
                handler.uploadComplete(new String(responseBody, StandardCharsets.ISO_8859_1));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Only the Throwable is passed on; the status code and body of a failed reply are
                // dropped.
                handler.failedWithError(error);
            }

            @Override
            public void onCancel() {
                handler.onCancle();
            }

            @Override
            public void onFinish() {
                // loopj calls this after onSuccess or onFailure, so the handler can clean up in
                // either case.
                handler.onFinish();
            }
        });
    }

    public void cancel() {
        if (requestHandle != null)
            requestHandle.cancel(true);
    }

    public interface LoaderCallBackHandler {
        void progressUpdate(long currentBytes, long totalBytes);

        void uploadComplete(String response);

        void failedWithError(Throwable error);

        void onStartUploading();

        void onCancle();

        void onFinish();
    }
}
