/*
 * Builds a Volley JsonRequest whose result is the raw response body as a String rather than parsed
 * JSON. Headers are built on each getHeaders call from the current ConfiguracionHolder
 * authorization through VolleyUtils.defaultHeaders. The response bytes are decoded with the
 * charset named in the response headers.
 */
package com.quanezo.cifraapp.net;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.quanezo.cifraapp.ConfiguracionHolder;
import com.quanezo.cifraapp.VolleyUtils;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONObject;

/**
 * Petición a la API que envía un cuerpo JSON opcional y devuelve la respuesta como texto,
 * usando las cabeceras por defecto con la autorización actual.
 */
public class ApiRequest extends JsonRequest<String> {

    public ApiRequest(int metodo, String urlRelativa, JSONObject cuerpo,
                      Response.Listener<String> onRespuesta, Response.ErrorListener onError) {
        // A null cuerpo sends no body; otherwise the toString text of the JSONObject becomes the
        // request body.
        super(metodo, urlRelativa, cuerpo == null ? null : cuerpo.toString(), onRespuesta, onError);
    }

    public ApiRequest(int metodo, String urlRelativa,
                      Response.Listener<String> onRespuesta, Response.ErrorListener onError) {
        super(metodo, urlRelativa, null, onRespuesta, onError);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return VolleyUtils.defaultHeaders(ConfiguracionHolder.getAutorizacion());
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String bodyAsString;
        try {
            // parseCharset takes the charset from Content-Type, or Volley's default when none is
            // named.
            bodyAsString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            // If that charset name is unsupported, decoding falls back to the platform default
            // charset.
            bodyAsString = new String(response.data);
        }
        // The cache entry is derived from the response's cache headers, so Volley caching follows
        // what the server sends.
        return Response.success(bodyAsString, HttpHeaderParser.parseCacheHeaders(response));
    }
}
