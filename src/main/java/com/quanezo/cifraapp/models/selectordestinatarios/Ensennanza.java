/*
 * One teaching stage inside an AnnoLectivo, identified by id, with a short abbr label and its
 * levels.
 */
package com.quanezo.cifraapp.models.selectordestinatarios;

import java.util.List;

public class Ensennanza {
    private Integer id;
    private String abbr;
    private List<Nivel> niveles;

    public Integer getId() {
        return id;
    }

    public String getAbbr() {
        return abbr;
    }

    public List<Nivel> getNiveles() {
        return niveles;
    }
}
