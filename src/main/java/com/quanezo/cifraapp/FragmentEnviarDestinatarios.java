/*
 * Lets the user pick recipient categories from a grid and turns that choice into a list of real
 * users for a new message. When the page becomes visible and the activity-scoped ViewModel asks
 * for it, the fragment posts the search type and fills the grid with the categories the server
 * returns. Tapping a cell toggles its selected flag, and the add button is enabled only while at
 * least one cell is selected. Pressing add posts the selected categories, together with the search
 * type and ids the ViewModel holds. A non-empty reply hands the users to MensajeNuevo and closes
 * the activity with RESULT_OK. The back button moves the shared ViewPager one page back.
 */
package com.quanezo.cifraapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.VolleyError;
import com.quanezo.cifraapp.adapters.AdapterSelectorTiposDeDestinatarios;
import com.quanezo.cifraapp.models.RequestTiposDestinatarios;
import com.quanezo.cifraapp.models.Usuario;
import com.quanezo.cifraapp.models.selectordestinatarios.ListaBuscarDestinatarios;
import com.quanezo.cifraapp.models.selectordestinatarios.ListaTiposDeDestinatarios;
import com.quanezo.cifraapp.models.selectordestinatarios.PeticionDestinatariosReales;
import com.quanezo.cifraapp.models.selectordestinatarios.TipoDeDestinatario;
import com.quanezo.cifraapp.net.ApiListener;
import com.quanezo.cifraapp.viewmodels.ViewModelSelectorDestinatarios;

import java.util.ArrayList;
import java.util.List;

public class FragmentEnviarDestinatarios extends Fragment {

    /**
     * Root view inflated by setupLayout; it is returned from onCreateView, and every child view is
     * looked up inside it.
     */
    private View fragmentEnviarDestinatarios;
    /**
     * Obtained from the host activity, so the same instance is shared with the other pages of the
     * selector; it supplies the search type, the already selected ids, the pager and the load
     * flag.
     */
    private ViewModelSelectorDestinatarios viewModel;
    private GridView gridViewTiposDeDestinatarios;
    private AdapterSelectorTiposDeDestinatarios adapterSelectorTiposDeDestinatarios;
    private Button botonAtras;
    private Button botonAnhadirDestinatarios;
    private String tipoDeBusqueda;
    /**
     * Null until the first successful response; each item carries its own selected flag, which
     * grid taps change in place.
     */
    private List<TipoDeDestinatario> tiposDeDestinatarios;
    /**
     * Assigned only from a non-empty response, right before it is passed to MensajeNuevo.
     */
    private List<Usuario> destinatariosReales;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Must run before anything else, because it creates the buttons and fetches viewModel,
        // which setUserVisibleHint and every listener use.
        setupLayout(inflater,container);
        return fragmentEnviarDestinatarios;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Solo se cargan los tipos cuando el fragment se muestra y el ViewModel lo pide
        if (isVisibleToUser && viewModel.isCargarSiguienteFragment()) {
            obtenerTiposDestintarios();
            viewModel.setCargarSiguienteFragment(false);
        }
    }

    private void obtenerTiposDestintarios() {
        RequestTiposDestinatarios tiposDestinatarios = setupObjetoRequestTiposDestinatarios();
        String url = Util.ConfiguracionUrls.getApiUrl("seleccion_destinatarios/tipos_destinatarios");

        ApiListener<ListaTiposDeDestinatarios> apiListener = new ApiListener<ListaTiposDeDestinatarios>
                (ListaTiposDeDestinatarios.class) {

            @Override
            public void onSuccess(ListaTiposDeDestinatarios object) {
                tiposDeDestinatarios = object.getData();
                // The new list has nothing selected, so the add button starts disabled.
                botonAnhadirDestinatarios.setEnabled(false);
                // A new adapter is built around the fresh list, so selections from an earlier load
                // are dropped.
                setupListViewSelecciones();
            }

            @Override
            public void onFailure(VolleyError error) {
                if (getActivity() != null) Util.mostrarErrorVolley(getActivity(), error);
            }
        };

        // The call returns at once; one of the listener methods above runs when the server
        // answers.
        VolleyUtils.apiPostRequest(getActivity(), url, tiposDestinatarios, apiListener);
    }

    @NonNull
    private RequestTiposDestinatarios setupObjetoRequestTiposDestinatarios() {
        // Read at request time so that a search type changed on the previous page is the one sent.
        tipoDeBusqueda = viewModel.getTipoBusquedaSeleccionada();
        RequestTiposDestinatarios peticion = new RequestTiposDestinatarios();
        peticion.setTipo(tipoDeBusqueda);
        return peticion;
    }

    private void setupListViewSelecciones() {
        // The answer can arrive after the fragment has left its activity; then no adapter is built
        // and the grid keeps what it showed before.
        if (getActivity() != null) {
            adapterSelectorTiposDeDestinatarios = new AdapterSelectorTiposDeDestinatarios(getActivity(), tiposDeDestinatarios);
            gridViewTiposDeDestinatarios.setAdapter(adapterSelectorTiposDeDestinatarios);

            // The click listener reads positions from tiposDeDestinatarios, so it is attached only
            // once that list and its adapter exist.
            obtenerSeleccionDeUsuario();
        }
    }

    private void obtenerSeleccionDeUsuario() {
        gridViewTiposDeDestinatarios.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Alterna la selección del tipo pulsado
                TipoDeDestinatario selected = tiposDeDestinatarios.get(position);
                if (selected.isSeleccionado()) {
                    selected.setSeleccionado(false);
                } else {
                    selected.setSeleccionado(true);
                }
                tiposDeDestinatarios.set(position, selected);
                // The adapter gets the changed list so that the tapped cell is redrawn with its
                // new state.
                adapterSelectorTiposDeDestinatarios.actualizarDatos(tiposDeDestinatarios);

                // For example, selecting one type enables the button, and deselecting that same
                // type disables it again.
                if (mostrarBotonAnhadir(tiposDeDestinatarios)) {
                    botonAnhadirDestinatarios.setEnabled(true);
                } else {
                    botonAnhadirDestinatarios.setEnabled(false);
                }
            }
        });
    }

    /**
     * Collects getTipo of each selected item in list order, and returns an empty list when nothing
     * is selected.
     */
    private List<String> obtenerIdsTiposDeDestinatariosSeleccionados(List<TipoDeDestinatario> tiposDeDestinatarios) {
        List<String> tiposSeleccionados = new ArrayList<>();
        for (TipoDeDestinatario tipoSeleccionado : tiposDeDestinatarios) {
            if (tipoSeleccionado.isSeleccionado()) {
                tiposSeleccionados.add(tipoSeleccionado.getTipo());
            }
        }
        return tiposSeleccionados;
    }

    /**
     * Stops at the first selected item; an empty list gives false.
     */
    private boolean mostrarBotonAnhadir(List<TipoDeDestinatario> tiposDeDestinatarios) {
        for (TipoDeDestinatario tipo: tiposDeDestinatarios) {
            if (tipo.isSeleccionado()) {
                return true;
            }
        }
        return false;
    }

    private void lanzarActivityMensajeNuevo() {
        // The users are handed over through a static setter, and the result intent carries no
        // extras.
        MensajeNuevo.setDestinatariosRealesRecibidos(destinatariosReales);
        Intent returnIntent = new Intent();
        getActivity().setResult(Activity.RESULT_OK, returnIntent);
        getActivity().finish();
    }

    /**
     * One id per user in the same order, with duplicates kept.
     */
    private ArrayList<Integer> obtenerIdsDestinatariosReales(List<Usuario> usuariosSeleccionados) {
        ArrayList<Integer> idsSeleccionados = new ArrayList<>();
        for (Usuario seleccionado : usuariosSeleccionados) {
            idsSeleccionados.add(seleccionado.getId());
        }
        return idsSeleccionados;
    }

    private void obtenerDestinatariosReales() {
        PeticionDestinatariosReales peticionDestinatariosReales = crearObjetoPeticion();
        String url = Util.ConfiguracionUrls.getApiUrl("seleccion_destinatarios/destinatarios_reales");

        ApiListener<ListaBuscarDestinatarios> apiListener = new ApiListener<ListaBuscarDestinatarios>
                (ListaBuscarDestinatarios.class) {

            @Override
            public void onSuccess(ListaBuscarDestinatarios object) {
                // The response can arrive after the user has left the selector. Then there is no
                // activity to return the recipients to.
                if (getActivity() == null) return;

                // With an empty result the selector stays open and a dialog is shown, so the user
                // can change the selection and try again.
                if (object.getData().size() > 0) {
                    destinatariosReales = object.getData();
                    lanzarActivityMensajeNuevo();
                } else {
                    setupDialogDestinatariosNoEncontrados();
                }
            }

            @Override
            public void onFailure(VolleyError error) {
                System.out.println("probando");
                if (getActivity() != null) Util.mostrarErrorVolley(getActivity(), error);
            }
        };

        VolleyUtils.apiPostRequest(getActivity(), url, peticionDestinatariosReales, apiListener);
    }

    private PeticionDestinatariosReales crearObjetoPeticion() {
        PeticionDestinatariosReales peticionDestinatariosReales = new PeticionDestinatariosReales();
        // Ids chosen on earlier pages of the selector, taken from the shared ViewModel.
        peticionDestinatariosReales.setSeleccionado_id(viewModel.getIdsDestinatariosSeleccionados());
        peticionDestinatariosReales.setTipo(viewModel.getTipoBusquedaSeleccionada());
        // The types ticked in this grid, as collected by
        // obtenerIdsTiposDeDestinatariosSeleccionados.
        peticionDestinatariosReales.setTipo_destinatario(obtenerIdsTiposDeDestinatariosSeleccionados(tiposDeDestinatarios));
        return peticionDestinatariosReales;
    }

    private void setupLayout(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it.
        fragmentEnviarDestinatarios = inflater.inflate(R.layout.fragment_enviar_destinatarios, container, false);
        gridViewTiposDeDestinatarios = fragmentEnviarDestinatarios.findViewById(R.id.gridViewTiposDeDestinatarios);
        setupBotonAtras();
        setupBotonAnhadir();
        setupViewModel();
    }

    private void setupViewModel() {
        if (getActivity() != null) {
            // Scoping the ViewModel to the activity gives every fragment of that activity the same
            // instance.
            viewModel = ViewModelProviders.of(getActivity()).get(ViewModelSelectorDestinatarios.class);
            tipoDeBusqueda = viewModel.getTipoBusquedaSeleccionada();
        } else {
            // Without an activity, viewModel stays null.
            System.out.println("No se ha podido obtener el ViewModelSelectorDestinatarios");
        }
    }

    private void retrocederPagina() {
        ViewPager viewPager = viewModel.getPagerSelectorDestinatarios();
        // On the first page the target is -1, which ViewPager treats as page 0.
        viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
    }

    private void setupBotonAnhadir() {
        botonAnhadirDestinatarios = fragmentEnviarDestinatarios.findViewById(R.id.boton_anhadir_layout_atrasanhadir);
        // Disabled until a grid tap selects a type.
        botonAnhadirDestinatarios.setEnabled(false);
        botonAnhadirDestinatarios.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                obtenerDestinatariosReales();
            }
        });
    }

    private void setupBotonAtras() {
        botonAtras = fragmentEnviarDestinatarios.findViewById(R.id.boton_atras_layout_continuaratras);
        botonAtras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retrocederPagina();
            }
        });
    }

    private void setupDialogDestinatariosNoEncontrados() {
        // Shown when the server finds no users for the chosen types; the user stays on this page.
        Util.crearAlertDialogoConfirmacion(getActivity(), R.string.tituloDialogSeleccionarDestinatarios, R.string.mensajeDialogSeleccionarDestinatarios, null);
    }

}
