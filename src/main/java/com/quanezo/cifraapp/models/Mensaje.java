package com.quanezo.cifraapp.models;

import java.util.Date;
import java.util.List;

/**
 * Fila de una bandeja de mensajes (recibidos, enviados o borradores). remitente es el nombre del
 * remitente; destinatarios sólo llega en enviados.
 */
public class Mensaje {
    private Integer id;
    private String asunto;
    private String remitente;
    private Date sent_at;
    private boolean tiene_adjuntos;
    private boolean leido;
    private List<Usuario> destinatarios;

    public Integer getId() {
        return id;
    }

    public String getAsunto() {
        return asunto;
    }

    public String getRemitente() {
        return remitente;
    }

    public Date getSent_at() {
        return sent_at;
    }

    public boolean isTiene_adjuntos() {
        return tiene_adjuntos;
    }

    public boolean isLeido() {
        return leido;
    }

    public List<Usuario> getDestinatarios() {
        return destinatarios;
    }
}
