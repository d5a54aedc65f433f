package com.zentatix.orange.DBase;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the back-office web API. A query is built on one DBase (collection, child, join, cols,
 * page) and posted as a form to ConstDB.api_read: table, where (JSON object column -> value), join
 * (JSON array of [table, condition]), cols, page and length (page 0 reads every row); a history
 * query sends childx (the user id) instead of the table. The answer is {"master": rows or null,
 * "total": n, "pages": p}. push posts table and data (the object's fields as JSON) to
 * ConstDB.api_insert. Answers come on the main thread.
 */
public class DBase {
    /**
     * One queue for every DBase, created on first send under the class lock. It is built from the
     * application context, so it holds no Activity.
     */
    private static RequestQueue queue;
    /**
     * In milliseconds. Used for every post. webServer passes its own timeout.
     */
    private static final int TIMEOUT = 30000;

    private final Context context;
    private String table;
    /**
     * LinkedHashMap keeps the columns in the order child was called.
     */
    private Map<String, Object> where = new LinkedHashMap<>();
    private List<List<String>> joins = new ArrayList<>();
    private String cols;
    private int page;
    /**
     * Rows per page. collection and childx leave it as it is.
     */
    private int length = 10;
    /**
     * -1 means a table query. A value of 0 or more makes read send childx instead of table, where,
     * join and cols.
     */
    private int userx = -1;

    public DBase(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The one place the "orange.server" system property is read: when set (e.g.
     * http://127.0.0.1:8080), the url's scheme, host and port are replaced by it, path and query
     * kept. Unset, the url is returned as it is.
     */
    public static String route(String url) {
        String server = System.getProperty("orange.server");
        if (server == null || server.isEmpty()) return url;
        return url.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/?#]*", Matcher.quoteReplacement(server.replaceAll("/+$", "")));
    }

    /** Starts a fresh query on the table; the length set by setLength stays. */
    public DBase collection(String table) {
        this.table = table;
        where = new LinkedHashMap<>();
        joins = new ArrayList<>();
        cols = null;
        page = 0;
        userx = -1;
        return this;
    }

    /**
     * Setting the same column twice keeps the last value.
     */
    public DBase child(String column, Object value) {
        where.put(column, value);
        return this;
    }

    public DBase join(String table, String condition) {
        // Each join becomes one [table, condition] pair in the join array.
        joins.add(Arrays.asList(table, condition));
        return this;
    }

    public DBase cols(String columns) {
        cols = columns;
        return this;
    }

    public DBase page(int page) {
        this.page = page;
        return this;
    }

    public void setLength(int length) {
        this.length = length;
    }

    /** Starts a query of the user's history: sales, portings and wheel plays, newest first. */
    public DBase childx(int idUser) {
        // Resets first, so a history query carries only childx, page and length.
        collection(null);
        userx = idUser;
        return this;
    }

    /**
     * A single read. The total and page count are dropped.
     */
    public void setOnSingleValueListener(final OnValueEventListener listener) {
        read(new OnValueEventListenerWithTotal() {
            @Override
            public void onDataChange(DataSnap dataSnap, int total, int pages) {
                listener.onDataChange(dataSnap);
            }

            @Override
            public void onCancel(String error) {
                listener.onCancel(error);
            }
        });
    }

    public void addValueEventListner(OnValueEventListenerWithTotal listener) {
        read(listener);
    }

    /**
     * Same as setOnSingleValueListener.
     */
    public void setOnSinglxeValueListener(OnValueEventListener listener) {
        setOnSingleValueListener(listener);
    }

    /**
     * Same as addValueEventListner.
     */
    public void setOnSinglxeValueListener(OnValueEventListenerWithTotal listener) {
        read(listener);
    }

    /**
     * Sends only the current table and the value. Where, joins, cols and page are not used. Gson
     * leaves null fields out of data, and onSucces gets the raw answer text.
     */
    public void push(Object value, final SetValueListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("table", table);
        params.put("data", new Gson().toJson(value));
        post(ConstDB.api_insert, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                listener.onSucces(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onFailed(message(error));
            }
        });
    }

    /** GETs a full URL; the answer text is given as Volley reads it (Latin-1 unless named). */
    public void webServer(String url, int timeout, final ResponseListner listener) {
        StringRequest request = new StringRequest(Request.Method.GET, route(url), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                listener.onCompliteListener(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onErrorListener(message(error));
            }
        });
        send(request, timeout);
    }

    private void read(final OnValueEventListenerWithTotal listener) {
        Map<String, String> params = new HashMap<>();
        // A history query takes precedence over any table settings.
        if (userx >= 0) {
            params.put("childx", String.valueOf(userx));
        } else {
            params.put("table", table);
            params.put("where", new JSONObject(where).toString());
            params.put("join", new JSONArray(joins).toString());
            if (cols != null) params.put("cols", cols);
        }
        // Page and length go with both kinds of query.
        params.put("page", String.valueOf(page));
        params.put("length", String.valueOf(length));
        post(ConstDB.api_read, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The server's UTF-8 bytes were read as Latin-1.
                    JSONObject answer = new JSONObject(new String(response.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                    JSONArray rows = answer.optJSONArray("master");
                    // Listeners get null, not an empty snap, when master is null, missing or
                    // empty. total and pages are 0 when absent.
                    listener.onDataChange(rows == null || rows.length() == 0 ? null : new DataSnap(rows),
                            answer.optInt("total"), answer.optInt("pages"));
                } catch (JSONException e) {
                    // An unreadable answer reaches onCancel just as a network error does.
                    listener.onCancel("Réponse illisible: " + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onCancel(message(error));
            }
        });
    }

    private void post(String url, final Map<String, String> params, Response.Listener<String> ok, Response.ErrorListener ko) {
        // Volley sends getParams as a form-encoded body.
        send(new StringRequest(Request.Method.POST, route(url), ok, ko) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        }, TIMEOUT);
    }

    private void send(StringRequest request, int timeout) {
        // No retry: a repeated post would store its row twice.
        request.setRetryPolicy(new DefaultRetryPolicy(timeout, 0, 1f));
        // Every read goes to the server. No cached answer is served.
        request.setShouldCache(false);
        // Two DBase objects sending at the same time still create only one queue.
        synchronized (DBase.class) {
            if (queue == null) queue = Volley.newRequestQueue(context);
        }
        queue.add(request);
    }

    private static String message(VolleyError error) {
        // The HTTP status when the server answered. Otherwise Volley's error text, for example a
        // timeout or no connection.
        if (error.networkResponse != null)
            return "Erreur serveur " + error.networkResponse.statusCode;
        return "Erreur réseau: " + error;
    }

    public interface OnValueEventListener {
        void onDataChange(DataSnap dataSnap);

        void onCancel(String error);
    }

    public interface OnValueEventListenerWithTotal {
        void onDataChange(DataSnap dataSnap, int total, int pages);

        void onCancel(String error);
    }

    public interface ResponseListner {
        void onCompliteListener(String response);

        void onErrorListener(String error);
    }

    public interface SetValueListener {
        void onSucces(String response);

        void onFailed(String error);
    }
}
