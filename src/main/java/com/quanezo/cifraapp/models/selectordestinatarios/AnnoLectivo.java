package com.quanezo.cifraapp.models.selectordestinatarios;

import java.util.List;

/**
 * Año lectivo de GET estructuras; activo marca el año en curso.
 */
public class AnnoLectivo {
    private Integer id;
    private String anno;
    private boolean activo;
    private List<Ensennanza> ensennanzas;

    public Integer getId() {
        return id;
    }

    public String getAnno() {
        return anno;
    }

    public boolean getActivo() {
        return activo;
    }

    public List<Ensennanza> getEnsennanzas() {
        return ensennanzas;
    }
}
