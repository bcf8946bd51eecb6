/*
 * Level inside an Ensennanza, named only by abbr and holding its courses; no id.
 */
package com.quanezo.cifraapp.models.selectordestinatarios;

import java.util.List;

public class Nivel {
    private String abbr;
    private List<Curso> cursos;

    public String getAbbr() {
        return abbr;
    }

    public List<Curso> getCursos() {
        return cursos;
    }
}
