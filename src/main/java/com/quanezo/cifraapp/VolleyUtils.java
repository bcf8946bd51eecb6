/*
 * Builds and queues Volley HTTP requests on one lazily created, process-wide queue. Each public
 * entry point encodes or wraps its input, attaches headers and a retry policy, and sends the
 * request through addToQueue, which tags it and creates the queue on first use. Responses come
 * back through listeners that hand raw bytes, a JSONObject or a Gson-parsed object to the caller's
 * callback. The GET and POST helpers also show a spinner dialog before sending and hide it once
 * either listener runs.
 */
package com.quanezo.cifraapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.quanezo.cifraapp.net.ApiListener;
import com.quanezo.cifraapp.net.ApiRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VolleyUtils {

    /**
     * Shared by every call; null until the first request is queued.
     */
    private static RequestQueue requestQueue;

    private static RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            // The application context is used so the long-lived queue does not hold on to the
            // calling activity.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * <p>Realiza llamada al servicio API cifra, que responde con un archivo attachment.</p>
     *
     * @param contexto     contexto actual
     * @param metodo       tipo de acceso (GET, POST, etc)
     * @param URL          URL de destino
     * @param tagAux       etiqueta
     * @param headerParams cabeceras de la llamada
     * @param callback     método al que se llama una vez se recibe la respuesta
     */
    static void accesoApiCifraInputStream(Context contexto, final int metodo, final String URL,
                                                  final String tagAux, final Map<String, String> headerParams,
                                                  final VolleyInputStreamResponseCallback callback) {

        // Only spaces are encoded, e.g. "a b" becomes "a%20b"; other characters pass through
        // unchanged.
        String urlTrim = URL.replaceAll(" ", "%20");

        InputStreamHeaderRequest request = new InputStreamHeaderRequest(metodo, urlTrim, new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                Log.d("", "");
                callback.onSuccess(response, tagAux);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("", "");
                callback.onFailure(error);
            }
        }, headerParams);

        // Volley's default policy with a 5000 ms first timeout, up to 2 retries and multiplier 1.0
        // grows the timeout by its own size on each retry: 5000, then 10000, then 20000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 1.0f));

        addToQueue(contexto, request, tagAux);

    }

    /**
     * <p>Realiza llamada al servicio API cifra.</p>
     *
     * @param contexto     contexto actual
     * @param metodo       tipo de acceso (GET, POST, etc)
     * @param URL          URL de destino
     * @param tagAux       etiqueta
     * @param params       parámetros de la llamada
     * @param headerParams cabeceras de la llamada
     * @param callback     método al que se llama una vez se recibe la respuesta
     */
    @Deprecated
    public static void accesoApiCifra(Context contexto, final int metodo, final String URL,
                                      final String tagAux, final JSONObject params, final Map<String, String> headerParams,
                                      final VolleyJSONObjectResponseCallback callback) {

        String urlTrim = URL.replaceAll(" ", "%20");

        JSONHeaderRequest request = new JSONHeaderRequest(metodo, urlTrim, params, headerParams, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                callback.onSuccess(jsonObject, tagAux);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                callback.onFailure(e);
            }
        });

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 1.0f));

        addToQueue(contexto, request, tagAux);

    }

    /**
     * <p>Añade request a la cola</p>
     *
     * @param context   contexto actual
     * @param request   request con petición
     * @param arrayTags arreglo con etiquetas
     */
    private static void addToQueue(Context context, Request request, Object... arrayTags) {
        // The tag set is the varargs array itself, a new array on each call, not the string inside
        // it; with no tags, as from apiPostRequest, it is an empty array.
        request.setTag(arrayTags);
        getRequestQueue(context).add(request);
    }

    /**
     * <p>Crea header con datos necesarios para llamadas API</p>
     */
    public static Map<String, String> defaultHeaders(String accessKey) {
        // A fresh map per call, so callers may add or change entries without affecting other
        // requests.
        Map<String, String> defaultHeaders = new HashMap<>();

        defaultHeaders.put("Content-Type", "application/json; charset=utf-8");
        defaultHeaders.put("Accept", "application/json");
        defaultHeaders.put("authorization", accessKey);

        return defaultHeaders;
    }

    public static <T> void apiGetRequest(final Context context, final String url, final ApiListener<T> listener) {

        final ProgressDialog progressDialog = createAndShowDialog(context);

        addToQueue(context, new ApiRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Gson parses the body into the type the listener reports from getType, and the
                // listener runs before the dialog is hidden.
                listener.onSuccess(Util.GSON.fromJson(response, listener.getType()));
                Util.hideDialogGeneral(progressDialog);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onFailure(error);
                progressDialog.dismiss();
                Util.hideDialogGeneral(progressDialog);
            }
        }));
    }

    private static ProgressDialog createAndShowDialog(Context context) {
        ProgressDialog progressDialog = Util.createDialogSpinner(context, context.getResources().getString(R.string.spinnerActDatos));
        Util.showpDialogGeneral(progressDialog);
        return progressDialog;
    }

    public static <T, S> void apiPostRequest(final Context context, final String url, final S input, final ApiListener<T> listener) {
        final ProgressDialog progressDialog = createAndShowDialog(context);

        // May be null when the input does not serialize to a JSON object; the request is still
        // built with that value.
        JSONObject json = objectoGenericoAJson(input);

        ApiRequest request = new ApiRequest(Request.Method.POST, url, json, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                listener.onSuccess(Util.GSON.fromJson(response, listener.getType()));
                Util.hideDialogGeneral(progressDialog);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onFailure(error);
                Util.hideDialogGeneral(progressDialog);
            }
        });

        int socketTimeout = 30000;//30 seconds

        // 30000 ms timeout with one retry; with multiplier 1.0 the retry waits up to 60000 ms.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
        request.setRetryPolicy(policy);

        addToQueue(context, request);
    }

    @Nullable
    private static <R> JSONObject objectoGenericoAJson(R objeto) {
        // Round-trips through Gson text: a plain object gives {...} and parses, while a list gives
        // [...] and a null input gives "null". Both of those make JSONObject throw, so the method
        // returns null.
        String objetoJson = Util.GSON.toJson(objeto);

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(objetoJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Request that delivers the raw response body as bytes and keeps the server's response headers
     * on the instance for later reading.
     */
    static class InputStreamHeaderRequest extends Request<byte[]> {
        private final Response.Listener<byte[]> mListener;
        private Map<String, String> mParams;
        /**
         * Filled in on Volley's worker thread by parseNetworkResponse before deliverResponse runs;
         * null until a response arrives.
         */
        Map<String, String> responseHeaders;

        InputStreamHeaderRequest(int method, String mUrl, Response.Listener<byte[]> listener,
                                 Response.ErrorListener errorListener, Map<String, String> params) {
            // Third param : Response.ErrorListener errorListener
            super(method, mUrl, errorListener);
            // this request would never use cache.
            setShouldCache(false);
            mListener = listener;
            mParams = params;
        }

        @Override
        public Map<String, String> getHeaders() {
            // Only the three keys put by defaultHeaders are copied: any other entry in the
            // supplied map is not sent, a missing key is sent with a null value, and the map
            // passed at construction must be non-null.
            HashMap<String, String> params = new HashMap<String, String>();

            String Content_Type = mParams.get("Content-Type");
            String Accept = mParams.get("Accept");
            String authorization = mParams.get("authorization");

            params.put("Content-Type", Content_Type);
            params.put("Accept", Accept);
            params.put("authorization", authorization);

            return params;
        }

        /**
         * Wraps the body unchanged; HttpHeaderParser builds the cache entry from the response
         * headers even though caching is turned off for this request.
         */
        @Override
        protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {

            //Keep the response headers in the responseHeaders field
            responseHeaders = response.headers;


            //pass the response data here
            return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected void deliverResponse(byte[] response) {
            mListener.onResponse(response);
        }


    }

    /**
     * JsonObjectRequest whose headers are exactly the map given at construction, returned as is,
     * so the output of defaultHeaders supplies Content-Type, Accept and authorization.
     */
    private static class JSONHeaderRequest extends JsonObjectRequest {
        private Map<String, String> params;

        private JSONHeaderRequest(int metodo, String URL, JSONObject parametros, Map<String, String> headerParams, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(metodo, URL, parametros, listener, errorListener);
            this.params = headerParams;
        }

        @Override
        public Map<String, String> getHeaders() {
            return params;
        }
    }

}
