package com.quanezo.cifraapp;

import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * Respuesta de una petición JSON (VolleyUtils.accesoApiCifra).
 */
public interface VolleyJSONObjectResponseCallback {
    void onSuccess(JSONObject jsonObject, String tagAux);

    void onFailure(VolleyError e);
}
