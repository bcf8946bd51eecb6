/*
 * Wraps a list of Asignatura in a data field that starts empty; the setter may replace it with
 * null.
 */
package com.quanezo.cifraapp.models.selectordestinatarios;

import java.util.ArrayList;
import java.util.List;

public class ListaBuscarAsignaturas {
    private List<Asignatura> data = new ArrayList<>();

    public List<Asignatura> getData() {
        return data;
    }

    public void setData(List<Asignatura> data) {
        this.data = data;
    }
}
