package com.quanezo.cifraapp.models;

import java.util.List;

/**
 * Detalle de una circular (GET circulares/detalle/{id}, campo "data").
 */
public class Circular {
    private boolean leida;
    private List<Fichero> ficheros;

    public boolean isLeida() {
        return leida;
    }

    public List<Fichero> getFicheros() {
        return ficheros;
    }
}
