/*
 * Carries a tipo string and two lists, Integer ids and String values, that start empty so their
 * getters return a list until a setter stores null.
 */
package com.quanezo.cifraapp.models.selectordestinatarios;

import java.util.ArrayList;
import java.util.List;

public class PeticionDestinatariosReales {
    private String tipo;
    /**
     * The two lists are independent, and nothing here keeps their sizes or orders in step.
     */
    private List<Integer> seleccionado_id = new ArrayList<>();
    private List<String> tipo_destinatario = new ArrayList<>();

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public List<Integer> getSeleccionado_id() {
        return seleccionado_id;
    }

    public void setSeleccionado_id(List<Integer> seleccionado_id) {
        this.seleccionado_id = seleccionado_id;
    }

    public List<String> getTipo_destinatario() {
        return tipo_destinatario;
    }

    public void setTipo_destinatario(List<String> tipo_destinatario) {
        this.tipo_destinatario = tipo_destinatario;
    }
}
