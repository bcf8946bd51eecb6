package com.quanezo.cifraapp;

import com.android.volley.VolleyError;

/**
 * Respuesta de una petición de bytes (VolleyUtils.accesoApiCifraInputStream).
 */
public interface VolleyInputStreamResponseCallback {
    void onSuccess(byte[] response, String tag);

    void onFailure(VolleyError volleyError);
}
