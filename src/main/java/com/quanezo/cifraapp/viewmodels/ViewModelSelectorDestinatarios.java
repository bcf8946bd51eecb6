/*
 * Holds the selector's shared state as plain fields, each with one getter and one setter and no
 * logic or checks. The order of calls is left to the fragments: a getter called before its setter
 * returns the field's default.
 */
package com.quanezo.cifraapp.viewmodels;

import androidx.lifecycle.ViewModel;

import com.quanezo.cifraapp.adapters.PagerAdapterSelectorDestinatarios;
import com.quanezo.cifraapp.componentes.CustomSwippingPager;
import com.quanezo.cifraapp.models.selectordestinatarios.PeticionBuscarDestinatarios;

import java.util.ArrayList;

/**
 * State shared by SelectorDestinatarios and its step fragments (one instance per activity):
 * the pager and its adapter, the chosen search type, the request built by the filter step and the
 * ids picked. Everything but cargarSiguienteFragment starts null.
 */
public class ViewModelSelectorDestinatarios extends ViewModel {

    private PagerAdapterSelectorDestinatarios pagerAdapterSelectorDestinatarios;
    private CustomSwippingPager pagerSelectorDestinatarios;
    // Tells the page that becomes visible to load its data
    private boolean cargarSiguienteFragment;
    private String tipoBusquedaSeleccionada;
    private PeticionBuscarDestinatarios peticionBuscarDestinatarios;
    /**
     * The getter hands out this very list, not a copy, so adding or removing ids through it
     * changes what every other user of the view model sees.
     */
    private ArrayList<Integer> idsDestinatariosSeleccionados;

    public PagerAdapterSelectorDestinatarios getPagerAdapterSelectorDestinatarios() {
        return pagerAdapterSelectorDestinatarios;
    }

    public void setPagerAdapterSelectorDestinatarios(PagerAdapterSelectorDestinatarios pagerAdapterSelectorDestinatarios) {
        this.pagerAdapterSelectorDestinatarios = pagerAdapterSelectorDestinatarios;
    }

    public CustomSwippingPager getPagerSelectorDestinatarios() {
        return pagerSelectorDestinatarios;
    }

    public void setPagerSelectorDestinatarios(CustomSwippingPager pagerSelectorDestinatarios) {
        this.pagerSelectorDestinatarios = pagerSelectorDestinatarios;
    }

    public boolean isCargarSiguienteFragment() {
        return cargarSiguienteFragment;
    }

    /**
     * Resetting it to false is up to the caller; nothing here clears it after a page has loaded.
     */
    public void setCargarSiguienteFragment(boolean cargarSiguienteFragment) {
        this.cargarSiguienteFragment = cargarSiguienteFragment;
    }

    public String getTipoBusquedaSeleccionada() {
        return tipoBusquedaSeleccionada;
    }

    public void setTipoBusquedaSeleccionada(String tipoBusquedaSeleccionada) {
        this.tipoBusquedaSeleccionada = tipoBusquedaSeleccionada;
    }

    public PeticionBuscarDestinatarios getPeticionBuscarDestinatarios() {
        return peticionBuscarDestinatarios;
    }

    /**
     * Stores the request object itself, so later changes made through the caller's reference show
     * up here.
     */
    public void setPeticionBuscarDestinatarios(PeticionBuscarDestinatarios peticionBuscarDestinatarios) {
        this.peticionBuscarDestinatarios = peticionBuscarDestinatarios;
    }

    public ArrayList<Integer> getIdsDestinatariosSeleccionados() {
        return idsDestinatariosSeleccionados;
    }

    /**
     * Replaces the reference; a list obtained earlier from the getter keeps its contents but is no
     * longer the stored one.
     */
    public void setIdsDestinatariosSeleccionados(ArrayList<Integer> idsDestinatariosSeleccionados) {
        this.idsDestinatariosSeleccionados = idsDestinatariosSeleccionados;
    }
}
