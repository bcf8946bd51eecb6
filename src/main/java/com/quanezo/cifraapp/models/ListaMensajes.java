/*
 * Gson wrapper of the "data" message list; stays empty when absent.
 */
package com.quanezo.cifraapp.models;

import java.util.ArrayList;
import java.util.List;

public class ListaMensajes {
    private List<Mensaje> data = new ArrayList<>();

    public List<Mensaje> getData() {
        return data;
    }
}
