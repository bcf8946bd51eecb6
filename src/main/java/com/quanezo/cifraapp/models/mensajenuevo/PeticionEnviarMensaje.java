/*
 * Write-only body for sending a message: set asunto, texto and the recipients' ids in usuario_ids,
 * since it has no getters.
 */
package com.quanezo.cifraapp.models.mensajenuevo;

import java.util.List;

/**
 * Cuerpo de POST mensajes/enviar.
 */
public class PeticionEnviarMensaje {
    private String asunto;
    private String texto;
    private List<Integer> usuario_ids;

    public void setAsunto(String asunto) {
        this.asunto = asunto;
    }

    public void setTexto(String texto) {
        this.texto = texto;
    }

    public void setUsuario_ids(List<Integer> usuario_ids) {
        this.usuario_ids = usuario_ids;
    }
}
