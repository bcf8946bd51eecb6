/*
 * Course node of the recipient-selection tree: AnnoLectivo holds Ensennanza, which holds Nivel,
 * which holds Curso; each course lists its groups and modalities.
 */
package com.quanezo.cifraapp.models.selectordestinatarios;

import java.util.List;

public class Curso {
    private Integer id;
    private String nombre;
    private List<Grupo> grupos;
    private List<Modalidad> modalidades;

    public Integer getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    public List<Grupo> getGrupos() {
        return grupos;
    }

    public List<Modalidad> getModalidades() {
        return modalidades;
    }
}
