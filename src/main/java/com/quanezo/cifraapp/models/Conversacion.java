package com.quanezo.cifraapp.models;

import java.util.List;

/**
 * Un mensaje de la conversación con sus destinatarios y adjuntos.
 */
public class Conversacion {
    private MensajeConversacion mensaje;
    private List<Usuario> destinatarios;
    private List<Fichero> ficheros;

    public MensajeConversacion getMensaje() {
        return mensaje;
    }

    public List<Usuario> getDestinatarios() {
        return destinatarios;
    }

    public List<Fichero> getFicheros() {
        return ficheros;
    }
}
