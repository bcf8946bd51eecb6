package com.quanezo.cifraapp.models.selectordestinatarios;

/**
 * Asignatura devuelta por buscar_destinatarios con tipo "asignatura". seleccionado sólo lo usa la
 * app.
 */
public class Asignatura {
    private Integer id;
    private String nombre;
    private String cursoYEnsennanza;
    private boolean seleccionado;

    public Integer getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    public String getCursoYEnsennanza() {
        return cursoYEnsennanza;
    }

    public boolean isSeleccionado() {
        return seleccionado;
    }

    public void setSeleccionado(boolean seleccionado) {
        this.seleccionado = seleccionado;
    }
}
