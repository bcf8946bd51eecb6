/*
 * Bundles search parameters: two paging numbers, two lists of Integer ids, a tipo string, a nested
 * FiltroEstructura and a name filter, all behind plain accessors. Every field starts null, unlike
 * the lists in PeticionDestinatariosReales, so callers must set each value they need.
 */
package com.quanezo.cifraapp.models.selectordestinatarios;

import java.util.List;

public class PeticionBuscarDestinatarios {
    /**
     * Page and offset are boxed and unchecked, so null or negative values pass through exactly as
     * given.
     */
    private Integer page;
    private Integer offset;
    /**
     * Setters store the caller's list by reference, so later changes to that list show up in this
     * request.
     */
    private List<Integer> filtro_rol_id;
    private List<Integer> filtro_gdc_id;
    private String tipo;
    /**
     * The setter keeps the same FiltroEstructura instance, so edits made to it afterwards change
     * this request too.
     */
    private FiltroEstructura filtro_estructura;
    private String filtro_nombre;

    public Integer getPage() {
        return page;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public List<Integer> getFiltro_rol_id() {
        return filtro_rol_id;
    }

    public void setFiltro_rol_id(List<Integer> filtro_rol_id) {
        this.filtro_rol_id = filtro_rol_id;
    }

    public List<Integer> getFiltro_gdc_id() {
        return filtro_gdc_id;
    }

    public void setFiltro_gdc_id(List<Integer> filtro_gdc_id) {
        this.filtro_gdc_id = filtro_gdc_id;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public FiltroEstructura getFiltro_estructura() {
        return filtro_estructura;
    }

    public void setFiltro_estructura(FiltroEstructura filtro_estructura) {
        this.filtro_estructura = filtro_estructura;
    }

    public String getFiltro_nombre() {
        return filtro_nombre;
    }

    public void setFiltro_nombre(String filtro_nombre) {
        this.filtro_nombre = filtro_nombre;
    }
}
