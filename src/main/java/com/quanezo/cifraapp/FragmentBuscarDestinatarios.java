package com.quanezo.cifraapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.android.volley.VolleyError;
import com.quanezo.cifraapp.adapters.AdapterSelectorTiposDeBusqueda;
import com.quanezo.cifraapp.adapters.PagerAdapterSelectorDestinatarios;
import com.quanezo.cifraapp.models.selectordestinatarios.ListaTiposDeBusqueda;
import com.quanezo.cifraapp.models.selectordestinatarios.TipoDeBusqueda;
import com.quanezo.cifraapp.net.ApiListener;
import com.quanezo.cifraapp.viewmodels.ViewModelSelectorDestinatarios;

import java.util.List;
import java.util.Objects;

/**
 * First page of the recipient selector. It loads the search types from the server and shows them
 * in a grid. A click rebuilds the remaining pager pages for that type and moves to page 1.
 */
public class FragmentBuscarDestinatarios extends Fragment {

    private View fragmentBuscarDestinatarios;

    //Adaptador de los fragments
    private PagerAdapterSelectorDestinatarios pagerAdapterSelectorDestinatarios;
    //Indica si están añadidos los fragments base
    private boolean fragmentBaseAnhadido = true;
    private ViewModelSelectorDestinatarios viewModel;

    //UI
    private GridView gridViewTiposDeBusqueda;

    private List<TipoDeBusqueda> tiposDeBusqueda;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // The ViewModel must be set up first, because the click handler and the pager changes read
        // it. If there is no activity yet, viewModel stays null.
        setupViewModel();
        setupLayout(inflater, container);
        // The grid only fills when the request answers, so the view is returned while it is still
        // empty.
        getTiposDeBusqueda();

        return fragmentBuscarDestinatarios;
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Método para inplementar los elementos con los que interactua el usuario
     *
     * @param inflater  Permite convertir el XML en una vista para mostrarlo al usuario
     * @param container Define en donde se insertará la jerarquía de Views
     */
    private void setupLayout(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        fragmentBuscarDestinatarios =
                inflater.inflate(R.layout.fragment_buscar_destinatarios, container, false);

        gridViewTiposDeBusqueda =
                fragmentBuscarDestinatarios.findViewById(R.id.gridViewTiposDeBusqueda);
    }

    /**
     * Se obtiene el viewmodel de la clase padre para poder compartir datos entre fragments
     */
    private void setupViewModel() {
        if (getActivity() != null) {
            viewModel = ViewModelProviders.of(getActivity()).get(ViewModelSelectorDestinatarios.class);
        }
    }

    /**
     * Hace una petición al servidor para obtener los tipos de búsqueda que pueden existir
     * desplegar la información
     */
    private void getTiposDeBusqueda() {
        String url = Util.ConfiguracionUrls.getApiUrl("seleccion_destinatarios/tipos_busqueda");

        VolleyUtils.apiGetRequest(
                getContext(),
                url,
                new ApiListener<ListaTiposDeBusqueda>(ListaTiposDeBusqueda.class) {
                    @Override
                    public void onSuccess(ListaTiposDeBusqueda response) {
                        // The response can arrive after the user has left the selector, with no
                        // activity to show it in.
                        if (getActivity() == null) return;
                        // Kept so that a grid position can index the same list the adapter was
                        // built from.
                        tiposDeBusqueda = response.getData();
                        pintarTiposDeBusqueda(tiposDeBusqueda, gridViewTiposDeBusqueda);
                    }

                    @Override
                    public void onFailure(VolleyError volleyError) {
                        // On failure the error is shown to the user and the grid stays empty.
                        System.out.println("Error volley obteniendo los tipos de busqueda");
                        if (getActivity() != null) Util.mostrarErrorVolley(getActivity(), volleyError);
                    }
                });
    }

    /**
     * Genera la vista con los tipos de búsqueda disponibles
     *
     * @param tiposDeBusqueda Lista con los tipos de búsqueda obtenidos del servidor
     * @param gridViewTiposDeBusqueda GridView dónde se tienen que pintar los objetos
     */
    private void pintarTiposDeBusqueda(List<TipoDeBusqueda> tiposDeBusqueda,
                                        GridView gridViewTiposDeBusqueda){


        AdapterSelectorTiposDeBusqueda adaptadorTipoBusqueda =
                new AdapterSelectorTiposDeBusqueda(getActivity(), tiposDeBusqueda);

        gridViewTiposDeBusqueda.setAdapter(adaptadorTipoBusqueda);

        obtenerSeleccionUsuario(tiposDeBusqueda, gridViewTiposDeBusqueda);
    }

    /**
     * Obtiene que elemento clica el usuario dentro de la vista
     *
     * @param tiposDeBusqueda Lista con el objeto clicado por el usuario
     * @param gridViewTiposDeBusqueda GridView para poder detectar los eventos del usuario
     */
    private void obtenerSeleccionUsuario(final List<TipoDeBusqueda> tiposDeBusqueda,
                                         GridView gridViewTiposDeBusqueda) {
        gridViewTiposDeBusqueda.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is valid for this list because the adapter shows exactly these
                // items, in the same order.
                TipoDeBusqueda tipoBusquedaSeleccionada = tiposDeBusqueda.get(position);

                // The type must be stored before anhadirFragmentsSegunSeleccion, which reads it
                // back through esGrupos, esOtros and esAsignaturas.
                viewModel.setTipoBusquedaSeleccionada(tipoBusquedaSeleccionada.getTipo());

                anhadirFragmentsSegunSeleccion();
                //Sirve para cargar el siguiente fragment automáticamente
                viewModel.setCargarSiguienteFragment(true);

                //Cambiamos el item del pager de manera automática
                cambiarPagina();
            }
        });
    }

    /**
     * A partir de los datos proporcionados por el usuario se cargaán los fragment del selector de
     * destinatarios de una manera u otra
     */
    private void anhadirFragmentsSegunSeleccion(){

        PagerAdapterSelectorDestinatarios adapterDestinatarios =
                viewModel.getPagerAdapterSelectorDestinatarios();

        //Selecciona fragments para gdc
        if (esGrupos()) {
            limpiarPager();
            anhadirFragmentsGrupos(adapterDestinatarios);
            // Marks the base pages as gone, so a later type with no specific set rebuilds them.
            fragmentBaseAnhadido = false;
        //Selecciona fragments para otro
        }else if(esOtros()) {
            limpiarPager();
            anhadirFragmentsOtros(adapterDestinatarios);
            fragmentBaseAnhadido = false;
        //Selecciona fragments para asignatura
        }else if(esAsignaturas()){
            limpiarPager();
            anhadirFragmentsAsignaturas(adapterDestinatarios);
            fragmentBaseAnhadido = false;
        //Selecciona los frgaments base
        } else if (!fragmentBaseAnhadido) {
            limpiarPager();
            fragmentBaseAnhadido = anhadirFragmentsBase(adapterDestinatarios);
        }
    }

    //Métodos para cargar los fragments dependiendo de lo que haya seleccionado el usuario
    private boolean anhadirFragmentsBase(PagerAdapterSelectorDestinatarios adapterDestinatarios){
        adapterDestinatarios.addFragment(new FragmentFiltrarDestinatarios(),
                getResources().getString(R.string.selectorDestinatariosFiltrar));
        adapterDestinatarios.addFragment(new FragmentSeleccionarDestinatarios(),
                getResources().getString(R.string.selectorDestinatariosSeleccionar));
        adapterDestinatarios.addFragment(new FragmentEnviarDestinatarios(),
                getResources().getString(R.string.selectorDestinatariosEnviar));
        return true;
    }

    private void anhadirFragmentsOtros(PagerAdapterSelectorDestinatarios adapterDestinatarios){
        adapterDestinatarios.addFragment(new FragmentFiltrarOtros(),
                getResources().getString(R.string.selectorDestinatariosFiltrar));
        adapterDestinatarios.addFragment(new FragmentSeleccionarDestinatarios(),
                getResources().getString(R.string.selectorDestinatariosSeleccionar));
    }

    private void anhadirFragmentsGrupos(PagerAdapterSelectorDestinatarios adapterDestinatarios){
        adapterDestinatarios.addFragment(new FragmentFiltrarGruposDeContacto(),
                getResources().getString(R.string.selectorDestinatariosFiltrar));
        adapterDestinatarios.addFragment(new FragmentSeleccionarDestinatarios(),
                getResources().getString(R.string.selectorDestinatariosSeleccionar));
    }

    private void anhadirFragmentsAsignaturas(PagerAdapterSelectorDestinatarios adapterDestinatarios){
        adapterDestinatarios.addFragment(new FragmentFiltrarDestinatarios(),
                getResources().getString(R.string.selectorDestinatariosFiltrar));
        adapterDestinatarios.addFragment(new FragmentSeleccionarAsignaturas(),
                getResources().getString(R.string.selectorDestinatariosSeleccionar));
        adapterDestinatarios.addFragment(new FragmentEnviarDestinatarios(),
                getResources().getString(R.string.selectorDestinatariosEnviar));
    }

    /**
     * Borra todos los fragments excepto el primero para poder añadir los adecuados
     */
    private void limpiarPager() {
        pagerAdapterSelectorDestinatarios =
                viewModel.getPagerAdapterSelectorDestinatarios();

        // Removes from the last index down to 1, so earlier indices stay valid and page 0, this
        // selector, is kept. With 4 pages it removes 3, 2 and 1. The adapter must hold at least
        // one page, or i starts at -1 and never reaches 0.
        for (int i = pagerAdapterSelectorDestinatarios.getFragments().size() - 1; i != 0; i--) {
            pagerAdapterSelectorDestinatarios.borrarFragment(i);
        }
    }

    //Comprobadores de la opciones de búsqueda
    private boolean esGrupos(){
        // Objects.equals makes a null selected type count as no match rather than throw.
        return Objects.equals(viewModel.getTipoBusquedaSeleccionada(),"gdc");
    }

    private boolean esOtros(){
        return Objects.equals(viewModel.getTipoBusquedaSeleccionada(),"otro");
    }

    private boolean esAsignaturas(){
        return Objects.equals(viewModel.getTipoBusquedaSeleccionada(),"asignatura");
    }

    /**
     * Cambia la página mostrada al usuario dentro del viewpager
     */
    private void cambiarPagina() {
        // Index 1 is the first page appended after this selector, which is the filter page in
        // every set.
        viewModel
                .getPagerSelectorDestinatarios()
                .setCurrentItem(1);
    }
}
