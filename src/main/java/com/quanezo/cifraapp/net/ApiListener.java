package com.quanezo.cifraapp.net;

import com.android.volley.VolleyError;

/**
 * Recibe la respuesta de VolleyUtils.apiGetRequest/apiPostRequest ya convertida con Gson al tipo
 * dado en el constructor.
 */
public abstract class ApiListener<T> {
    private final Class<T> type;

    public ApiListener(Class<T> type) {
        this.type = type;
    }

    public Class<T> getType() {
        return type;
    }

    public abstract void onSuccess(T object);

    public abstract void onFailure(VolleyError error);
}
