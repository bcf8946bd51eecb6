/*
 * Wraps a list of TipoDeBusqueda in a data field that starts empty; the setter may replace it with
 * null.
 */
package com.quanezo.cifraapp.models.selectordestinatarios;

import java.util.ArrayList;
import java.util.List;

public class ListaTiposDeBusqueda {
    private List<TipoDeBusqueda> data = new ArrayList<>();

    public List<TipoDeBusqueda> getData() {
        return data;
    }

    public void setData(List<TipoDeBusqueda> data) {
        this.data = data;
    }
}
