/*
 * Read-only message in a conversation, filled by reflection such as Gson since it has no setters;
 * remitente is a whole Usuario, while Mensaje keeps only a name.
 */
package com.quanezo.cifraapp.models;

import java.util.Date;

/**
 * Mensaje dentro de una conversación; texto es HTML.
 */
public class MensajeConversacion {
    private Integer id;
    private String asunto;
    private String texto;
    private Usuario remitente;
    private Date sent_at;

    public Integer getId() {
        return id;
    }

    public String getAsunto() {
        return asunto;
    }

    public String getTexto() {
        return texto;
    }

    public Usuario getRemitente() {
        return remitente;
    }

    public Date getSent_at() {
        return sent_at;
    }
}
