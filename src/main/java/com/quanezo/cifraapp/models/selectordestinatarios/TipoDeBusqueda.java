/*
 * Search type code and its description; the class offers getters but no setters.
 */
package com.quanezo.cifraapp.models.selectordestinatarios;

public class TipoDeBusqueda {
    private String tipo;
    private String descripcion;

    public String getTipo() {
        return tipo;
    }

    public String getDescripcion() {
        return descripcion;
    }
}
