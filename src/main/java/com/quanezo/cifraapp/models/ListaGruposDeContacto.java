/*
 * Wraps a list of GrupoDeContacto under a data field; a new instance holds an empty ArrayList, and
 * setData replaces that reference without copying.
 */
package com.quanezo.cifraapp.models;

import java.util.ArrayList;
import java.util.List;

public class ListaGruposDeContacto {
    private List<GrupoDeContacto> data;

    public ListaGruposDeContacto(){
        this.data = new ArrayList<>();
    }

    public List<GrupoDeContacto> getData() {
        return data;
    }

    public void setData(List<GrupoDeContacto> data) {
        this.data = data;
    }
}
