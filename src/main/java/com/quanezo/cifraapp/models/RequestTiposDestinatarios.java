/*
 * Write-only request body with a single field, tipo, set before serializing.
 */
package com.quanezo.cifraapp.models;

/**
 * Cuerpo de POST seleccion_destinatarios/tipos_destinatarios.
 */
public class RequestTiposDestinatarios {
    private String tipo;

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }
}
