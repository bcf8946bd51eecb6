/*
 * Recipient type code and description with a selection flag; only seleccionado can change after
 * creation, since the other two fields have getters only.
 */
package com.quanezo.cifraapp.models.selectordestinatarios;

/**
 * seleccionado sólo lo usa la app para marcar la fila.
 */
public class TipoDeDestinatario {
    private String tipo;
    private String descripcion;
    private boolean seleccionado;

    public String getTipo() {
        return tipo;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public boolean isSeleccionado() {
        return seleccionado;
    }

    public void setSeleccionado(boolean seleccionado) {
        this.seleccionado = seleccionado;
    }
}
