/*
 * Gson wrapper of the "data" role list; empty if absent.
 */
package com.quanezo.cifraapp.models;

import java.util.ArrayList;
import java.util.List;

public class ListaRoles {
    private List<Rol> data = new ArrayList<>();

    public List<Rol> getData() {
        return data;
    }
}
