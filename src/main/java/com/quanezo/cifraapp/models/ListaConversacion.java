/*
 * Wraps a list of Conversacion under a data field, starting as an empty ArrayList so getData is
 * never null unless setData passes null.
 */
package com.quanezo.cifraapp.models;

import java.util.ArrayList;
import java.util.List;

public class ListaConversacion {
    private List<Conversacion> data;

    public ListaConversacion(){
        this.data = new ArrayList<>();
    }

    public List<Conversacion> getData() {
        return data;
    }

    public void setData(List<Conversacion> data) {
        this.data = data;
    }
}
