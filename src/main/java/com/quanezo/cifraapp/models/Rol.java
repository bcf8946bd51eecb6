package com.quanezo.cifraapp.models;

/**
 * seleccionado sólo lo usa la app para marcar la fila.
 */
public class Rol {
    private Integer id;
    private String nombre;
    private boolean seleccionado;

    public Integer getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    public boolean isSeleccionado() {
        return seleccionado;
    }

    public void setSeleccionado(boolean seleccionado) {
        this.seleccionado = seleccionado;
    }
}
