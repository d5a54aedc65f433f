/*
 * UploadManager sends a local file to a fixed upload endpoint through AsyncLoader, or posts a link
 * to a routed endpoint through a shared Volley queue. Replies are re-decoded from Latin-1 bytes to
 * UTF-8 and parsed as JSON. The URL under "master.url" is then passed to whichever listener
 * interface the caller chose. A list of files is uploaded one at a time, each upload chained from
 * the previous one's completion callback. Two pieces of static state are shared across calls: the
 * lazily made request queue, and the cancel action of the latest upload started with an
 * OnProgressListener.
 */
package com.zentatix.orange.uploader;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.loopj.android.http.RequestParams;
import com.zentatix.orange.DBase.DBase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadManager {
    /**
     * Replaced on every OnProgressListener upload, including each step of a multi-file upload, so
     * the static cancel() only reaches the most recently started loader.
     */
    private static Oncancel mOncancel;
    /** One Volley queue for every link upload, made on the first one. */
    private static RequestQueue requestQueue;

    /**
     * Starts an upload titled as audio and reports nothing back; its handler only computes a
     * percent locally.
     */
    public static void uploadFileFromFile(Context context, File file) {
        AsyncLoader.LoaderCallBackHandler handler = new AsyncLoader.LoaderCallBackHandler() {
            @Override
            public void progressUpdate(long currentBytes, long totalBytes) {
                // Percent from byte counts using long division. For example, 5000 of 20000 bytes
                // gives 500000 / 20000 = 25.
                long progress = currentBytes * 100 / totalBytes;
            }

            @Override
            public void uploadComplete(String response) {
            }

            @Override
            public void failedWithError(Throwable error) {
            }

            @Override
            public void onStartUploading() {
            }

            @Override
            public void onCancle() {

            }

            @Override
            public void onFinish() {

            }
        };

        // If put rejects the file, the exception skips the "dist" entry, yet the transfer below
        // still starts with whatever was added.
        RequestParams params = new RequestParams();
        try {
            params.put("titre", "Fichier audio");
            params.put("file", file);
            params.put("dist", "upload");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        new AsyncLoader(context, "https://erp.upload-service.example/web/?api=upfileajxrequest", params, handler)
                .startTransfer();

    }

    /**
     * Reports only the final URL or a failure. No progress, start, cancel or finish events reach
     * the caller.
     */
    public static void uploadFileFromFile(Context context, File file, final OnUploadComplitListener uploadComplitListener) {
        AsyncLoader.LoaderCallBackHandler handler = new AsyncLoader.LoaderCallBackHandler() {
            @Override
            public void uploadComplete(String response) {
                try {
                    String wsResult = "";
                    // Each char is percent-encoded as its Latin-1 byte, then those bytes are read
                    // back as UTF-8. This restores text whose UTF-8 bytes were read as Latin-1;
                    // for example, "Ã©" (bytes C3 A9) becomes "é". An UnsupportedEncodingException
                    // is only printed, and no listener call follows.
                    wsResult = URLDecoder.decode(URLEncoder.encode(response, "ISO-8859-1"), "UTF-8");
                    JSONObject mainObject = new JSONObject(wsResult);
                    JSONObject masterObject = mainObject.getJSONObject("master");
                    String value = masterObject.getString("url");
                    // A reply of another shape goes to onFailed.
                    uploadComplitListener.onComplite(value);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                    uploadComplitListener.onFailed(e);
                }
            }

            @Override
            public void failedWithError(Throwable error) {
                uploadComplitListener.onFailed(error);
            }

            @Override
            public void onStartUploading() {
            }

            @Override
            public void progressUpdate(long currentBytes, long totalBytes) {
            }

            @Override
            public void onCancle() {

            }

            @Override
            public void onFinish() {

            }
        };

        RequestParams params = new RequestParams();
        try {
            params.put("titre", "Fichier image");
            params.put("file", file);
            params.put("dist", "upload");

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        new AsyncLoader(context, "https://erp.upload-service.example/web/?api=upfileajxrequest", params, handler)
                .startTransfer();

    }

    /**
     * Reports percent progress, then the URL or a failure. The returned Builder wraps the loader,
     * which is already transferring.
     */
    public static Builder uploadFileFromFile(Context context, File file, final OnProgressListener progressListener) {
        AsyncLoader.LoaderCallBackHandler handler = new AsyncLoader.LoaderCallBackHandler() {
            @Override
            public void uploadComplete(String response) {
                Log.e("uploadManager", "uploadComplete " + response);
                try {
                    String wsResult = "";
                    wsResult = URLDecoder.decode(URLEncoder.encode(response, "ISO-8859-1"), "UTF-8");
                    JSONObject mainObject = new JSONObject(wsResult);
                    JSONObject masterObject = mainObject.getJSONObject("master");
                    String value = masterObject.getString("url");
                    progressListener.onComplite(value);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressListener.onFailed(e);
                }
            }

            @Override
            public void failedWithError(Throwable error) {
                progressListener.onFailed(error);
            }

            @Override
            public void onStartUploading() {
            }

            @Override
            public void progressUpdate(long currentBytes, long totalBytes) {
                // Expects totalBytes above zero, since long division by zero throws. The percent
                // is truncated, so 1999 of 2000 bytes gives 99.
                long progress = currentBytes * 100 / totalBytes;
                progressListener.onProgress(progress);
            }

            @Override
            public void onCancle() {

            }

            @Override
            public void onFinish() {

            }
        };

        RequestParams params = new RequestParams();
        try {
            params.put("titre", "Fichier image");
            params.put("file", file);
            params.put("dist", "upload");

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // Kept final so the cancel action below can reach this exact loader after the method
        // returns.
        final AsyncLoader asyncUploader = new AsyncLoader(context, "https://erp.upload-service.example/web/?api=upfileajxrequest", params, handler);
        asyncUploader.startTransfer();
        // Set after startTransfer, so a static cancel() made before this line still targets the
        // previous upload.
        mOncancel = new Oncancel() {
            @Override
            public void cancel() {
                try {
                    asyncUploader.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        return new Builder(asyncUploader);
    }

    /**
     * An empty list starts nothing and calls no listener method. Otherwise the chain begins at
     * index 0 with no share yet counted.
     */
    public static void uploadFileFromFile(final Context context, final List<File> listFile, final OnProgressMultiListener progressListener) {

        final int numFiles = listFile.size();
        if (numFiles > 0) {
            final int lastIndex = listFile.size() - 1;
            uploadMultiFiles(context, listFile, new ArrayList<String>(), 0, lastIndex, numFiles, 0, progressListener);
        }


    }

    // Uploads the files one after another, chaining the next upload from the completion callback
    private static void uploadMultiFiles(final Context context, final List<File> listFile, final List<String> listLinkFile, final int index, final int lastIndex, final int numFiles, final double partOfFileUploaded, final OnProgressMultiListener progressListener) {
        // Each step starts the next upload only from the completion callback of the current one. A
        // failed file stops the chain and reaches the multi listener's onFailed.
        uploadFileFromFile(context, listFile.get(index), new OnProgressListener() {
            // Starts at this step's index. After the increment it names the next file to send.
            int fileIndex = index;
            // Each file's share of the total. With 3 files it is 100 / 3 = 33.3, so after all
            // three the shares sum to 100.
            double percOfOnFile = (100.0 / numFiles);

            @Override
            public void onComplite(String url) {

                listLinkFile.add(url);
                fileIndex++;
                // When fileIndex passes lastIndex, every file has returned a URL.
                if (fileIndex <= lastIndex) {
                    // Passes the share done so far. With 3 files, after the first this is 0 + 33.3
                    // = 33.3; after the second it is 66.7.
                    uploadMultiFiles(context, listFile, listLinkFile, fileIndex, lastIndex, numFiles, partOfFileUploaded + percOfOnFile, progressListener);
                } else {
                    // URLs arrive in list order, because each upload starts only after the
                    // previous one completed.
                    progressListener.onComplite(listLinkFile);
                }
            }

            @Override
            public void onFailed(Throwable error) {
                progressListener.onFailed(error);
            }

            @Override
            public void onProgress(long progress) {
                // Scales the single-file percent into this file's slice and adds the shares
                // already done. For example, with 3 files, the second file at 60 gives 60 / 3 +
                // 33.3 = 53.
                double percentUploaded = progress / (double) numFiles + partOfFileUploaded;
                // Math.round gives the nearest whole percent, so 53.3 reports 53.
                progressListener.onProgress(Math.round(percentUploaded));
            }
        });
    }


    /**
     * Passes every loader event straight to the caller, replacing the completion text with the
     * parsed URL. Unlike the OnProgressListener variant, it does not update the static cancel
     * action.
     */
    public static Builder uploadFileFromFile(Context context, File file, final OnUploadEventListener uploadEventListener) {
        AsyncLoader.LoaderCallBackHandler handler = new AsyncLoader.LoaderCallBackHandler() {
            @Override
            public void uploadComplete(String response) {
                try {
                    String wsResult = "";
                    // Same Latin-1-to-UTF-8 repair as the other completion handlers. A parse
                    // failure goes to failedWithError.
                    wsResult = URLDecoder.decode(URLEncoder.encode(response, "ISO-8859-1"), "UTF-8");
                    JSONObject mainObject = new JSONObject(wsResult);
                    JSONObject masterObject = mainObject.getJSONObject("master");
                    String value = masterObject.getString("url");
                    uploadEventListener.uploadComplete(value);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                    uploadEventListener.failedWithError(e);
                }
            }

            @Override
            public void failedWithError(Throwable error) {
                uploadEventListener.failedWithError(error);
            }

            @Override
            public void onStartUploading() {
                uploadEventListener.onStartUploading();
            }

            @Override
            public void progressUpdate(long currentBytes, long totalBytes) {
                // Raw byte counts are forwarded; any percent computing is left to the listener.
                uploadEventListener.progressUpdate(currentBytes, totalBytes);
            }

            @Override
            public void onCancle() {
                uploadEventListener.onCancle();
            }

            @Override
            public void onFinish() {
                uploadEventListener.onFinish();
            }
        };

        RequestParams params = new RequestParams();
        try {
            params.put("titre", "Fichier image");
            params.put("file", file);
            params.put("dist", "upload");

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        final AsyncLoader asyncUploader = new AsyncLoader(context, "https://erp.upload-service.example/web/?api=upfileajxrequest", params, handler);
        asyncUploader.startTransfer();
        return new Builder(asyncUploader);
    }

    /**
     * Posts the link and gives the caller no result. A reply is parsed only, and a Volley error
     * only shows a Toast.
     */
    public static void uploadFileFromLink(final Context context, final String linkFile) {
        // The queue is made by the first link upload and kept for the next ones.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        // The request goes to DBase.route of the given address. Volley calls the listeners below
        // on the main thread.
        StringRequest request = new StringRequest(Request.Method.POST, DBase.route("https://host/insert/upload-link"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        String wsResult = "";
                        try {
                            wsResult = URLDecoder.decode(URLEncoder.encode(response, "ISO-8859-1"), "UTF-8");
                            JSONObject mainObject = new JSONObject(wsResult);
                            // isNull is true both when "master" is absent and when it holds JSON
                            // null, so either case skips the lookup.
                            if (!mainObject.isNull("master")) {
                                JSONObject masterObject = mainObject.getJSONObject("master");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only the five Volley error types listed get a message; any other type leaves
                // message null.
                String message = null;
                if (error instanceof NetworkError) {
                    message = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ServerError) {
                    message = "The server could not be found. Please try again after some time!!";
                } else if (error instanceof AuthFailureError) {
                    message = "Invalid username/password";
                } else if (error instanceof ParseError) {
                    message = "Error! Please try again after some time!!";
                } else if (error instanceof TimeoutError) {
                    message = "Connection TimeOut! Please check your internet connection.";
                }

                // The Toast uses the context passed in, not the application context held by the
                // queue.
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getParams() throws AuthFailureError {

                // Volley encodes this map into the POST body as form fields, matching the content
                // type declared below.
                Map<String, String> params = new HashMap<>();
                try {
                    params.put("file", linkFile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        // Timeout 30000 ms, one retry, backoff multiplier 1.0. Volley grows the timeout by timeout
        // × multiplier per retry, so the second attempt waits 30000 + 30000 × 1.0 = 60000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                1.0f));
        // Volley sends the request asynchronously; this method returns before any reply.
        requestQueue.add(request);
    }

    /**
     * Same request as the variant above, but it reports "master.url" through onComplite. If
     * "master" is absent or null, or parsing fails, onFailed is called. Network errors go to a
     * Toast and to onFailed.
     */
    public static void uploadFileFromLink(final Context context, final String linkFile, final OnUploadComplitListener uploadComplitListener) {
        // Shares the queue with the other link upload, so whichever runs first creates it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        StringRequest request = new StringRequest(Request.Method.POST, DBase.route("https://host/insert/upload-link"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        String wsResult = "";
                        try {
                            wsResult = URLDecoder.decode(URLEncoder.encode(response, "ISO-8859-1"), "UTF-8");
                            JSONObject mainObject = new JSONObject(wsResult);
                            if (!mainObject.isNull("master")) {
                                JSONObject masterObject = mainObject.getJSONObject("master");
                                String value = masterObject.getString("url");
                                uploadComplitListener.onComplite(value);
                            } else {
                                // The decoded reply text becomes the exception message, so the
                                // caller can see what came back.
                                uploadComplitListener.onFailed(new JSONException(wsResult));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            uploadComplitListener.onFailed(e);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String message = null;
                if (error instanceof NetworkError) {
                    message = "Cannot connect to Internet...Please check your connection!";
                } else if (error instanceof ServerError) {
                    message = "The server could not be found. Please try again after some time!!";
                } else if (error instanceof AuthFailureError) {
                    message = "Invalid username/password";
                } else if (error instanceof ParseError) {
                    message = "Error! Please try again after some time!!";
                } else if (error instanceof TimeoutError) {
                    message = "Connection TimeOut! Please check your internet connection.";
                }

                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                // Called after the Toast, for every error type including those with no message.
                uploadComplitListener.onFailed(error);
            }
        }) {
            @Override
            public Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();
                try {
                    params.put("file", linkFile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                1.0f));
        requestQueue.add(request);
    }


    /**
     * progress is a whole percent from 0 to 100 for one file. onComplite gets the parsed
     * "master.url", and onFailed gets a loader error or a JSONException.
     */
    public interface OnProgressListener {
        void onProgress(long progress);

        void onComplite(String url);

        void onFailed(Throwable error);

    }

    /**
     * progress is the percent over all files, scaled by each file's share. onComplite gets the
     * URLs in list order, once, after the last file. onFailed fires on the first failing file, and
     * later files are not sent.
     */
    public interface OnProgressMultiListener {
        void onProgress(long progress);

        void onComplite(List<String> listUrl);

        void onFailed(Throwable error);

    }

    /**
     * Gets the parsed URL, or a loader, Volley or JSON error.
     */
    public interface OnUploadComplitListener {
        void onComplite(String url);

        void onFailed(Throwable error);
    }


    /**
     * Wraps the loader of one upload, so that the caller can act on that upload alone, unlike the
     * static cancel().
     */
    public static class Builder {
        AsyncLoader asyncUploader;

        public Builder(AsyncLoader asyncUploader) {
            this.asyncUploader = asyncUploader;
        }

        /**
         * Calls startTransfer on the wrapped loader again and returns itself for chaining. The
         * factory methods have already called startTransfer once.
         */
        public Builder build() {
            asyncUploader.startTransfer();
            return this;
        }

        /**
         * Any exception from the loader's cancel is printed and swallowed, so the call always
         * returns this Builder.
         */
        public Builder cancel() {
            try {
                asyncUploader.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return this;
        }
    }

    /**
     * Lets the static cancel() act on a loader captured by the most recent OnProgressListener
     * upload.
     */
    private interface Oncancel {
        void cancel();
    }

    /**
     * Does nothing until an OnProgressListener upload has started. After that it keeps pointing at
     * the latest one, even after it finishes.
     */
    public static void cancel() {
        if (mOncancel != null)
            mOncancel.cancel();
    }

    /**
     * Mirrors the loader callbacks one to one, except that uploadComplete gets the parsed
     * "master.url" instead of the raw reply.
     */
    public interface OnUploadEventListener {
        void progressUpdate(long currentBytes, long totalBytes);

        void failedWithError(Throwable error);

        void onStartUploading();

        void onCancle();

        void onFinish();

        void uploadComplete(String url);
    }
}
