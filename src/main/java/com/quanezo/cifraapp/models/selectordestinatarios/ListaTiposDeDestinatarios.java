/*
 * Wraps a list of TipoDeDestinatario in a data field that starts empty; the setter may replace it
 * with null.
 */
package com.quanezo.cifraapp.models.selectordestinatarios;

import java.util.ArrayList;
import java.util.List;

public class ListaTiposDeDestinatarios {
    private List<TipoDeDestinatario> data = new ArrayList<>();

    public List<TipoDeDestinatario> getData() {
        return data;
    }

    public void setData(List<TipoDeDestinatario> data) {
        this.data = data;
    }
}
