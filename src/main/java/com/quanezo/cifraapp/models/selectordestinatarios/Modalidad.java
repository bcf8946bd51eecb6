/*
 * Read-only modality of a Curso, listed beside its groups: id and name.
 */
package com.quanezo.cifraapp.models.selectordestinatarios;

public class Modalidad {
    private Integer id;
    private String nombre;

    public Integer getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }
}
