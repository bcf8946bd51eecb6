/*
 * Gson wrapper of the recipient search results under "data"; empty list when the field is absent.
 */
package com.quanezo.cifraapp.models.selectordestinatarios;

import com.quanezo.cifraapp.models.Usuario;

import java.util.ArrayList;
import java.util.List;

public class ListaBuscarDestinatarios {
    private List<Usuario> data = new ArrayList<>();

    public List<Usuario> getData() {
        return data;
    }
}
