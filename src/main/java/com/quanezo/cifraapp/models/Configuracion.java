package com.quanezo.cifraapp.models;

import java.util.List;
import java.util.Map;

/**
 * Datos del usuario que devuelve el login (campo "data"). Se guarda en disco como JSON de Gson.
 */
public class Configuracion {
    private Integer id;
    private String nombre;
    private String apellidos;
    private String foto;
    private List<String> tipo;
    private Map<String, String> permisos;
    private Centro centro;
    private String token;
    private boolean puede_ver_calificaciones;
    private boolean puede_ver_agenda;
    private boolean puede_ver_facturas;

    public Integer getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    public String getApellidos() {
        return apellidos;
    }

    public String getFoto() {
        return foto;
    }

    public List<String> getTipo() {
        return tipo;
    }

    public Map<String, String> getPermisos() {
        return permisos;
    }

    public Centro getCentro() {
        return centro;
    }

    public String getToken() {
        return token;
    }

    public boolean puedeVerCalificaciones() {
        return puede_ver_calificaciones;
    }

    public boolean puedeVerAgenda() {
        return puede_ver_agenda;
    }

    public boolean puedeVerFacturas() {
        return puede_ver_facturas;
    }

    /**
     * Centro del usuario; logo es una ruta que empieza por "/" y se añade a la URL base.
     */
    public static class Centro {
        private String nombre;
        private String logo;

        public String getNombre() {
            return nombre;
        }

        public String getLogo() {
            return logo;
        }
    }
}
