package com.quanezo.cifraapp.models;

import java.util.Objects;

/**
 * Usuario como destinatario o remitente. Dos usuarios son iguales si tienen el mismo id, así se
 * quitan los duplicados al juntar destinatarios. seleccionado sólo lo usa la app.
 */
public class Usuario {
    private Integer id;
    private String nombre;
    private String nombreCompleto;
    private String foto_url;
    private Grupo grupo;
    private boolean seleccionado;

    public Integer getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    public String getNombreCompleto() {
        return nombreCompleto;
    }

    public String getFoto_url() {
        return foto_url;
    }

    public Grupo getGrupo() {
        return grupo;
    }

    public boolean isSeleccionado() {
        return seleccionado;
    }

    public void setSeleccionado(boolean seleccionado) {
        this.seleccionado = seleccionado;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Usuario)) return false;
        return Objects.equals(id, ((Usuario) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    /**
     * Grupo de un alumno; etiqueta es el texto que se muestra (p. ej. "1º ESO A").
     */
    public static class Grupo {
        private String etiqueta;

        public String getEtiqueta() {
            return etiqueta;
        }
    }
}
