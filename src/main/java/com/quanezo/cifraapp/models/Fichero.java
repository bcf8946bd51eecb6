/*
 * Serializable attachment record that can travel as an intent extra; getAbsoluteUrl joins the
 * server path to getBaseUrl on each call, so the address follows the cifra.server.url property.
 */
package com.quanezo.cifraapp.models;

import com.quanezo.cifraapp.Util;

import java.io.Serializable;

/**
 * Fichero adjunto. url es una ruta del servidor ("/api/v1/ficheros/..."); size -1 si no se conoce.
 */
public class Fichero implements Serializable {
    private String url;
    private String content_type;
    private Long size;
    private String original_name;

    public Fichero(String url, String content_type, Long size, String original_name) {
        this.url = url;
        this.content_type = content_type;
        this.size = size;
        this.original_name = original_name;
    }

    public String getAbsoluteUrl() {
        // With url "/api/v1/ficheros/3" the result is the base followed by that path unchanged.
        return Util.ConfiguracionUrls.getBaseUrl() + url;
    }

    public String getContent_type() {
        return content_type;
    }

    public String getOriginal_name() {
        return original_name;
    }
}
