/*
 * Drives the recipients step of a ViewPager-based selector. When the page becomes visible and the
 * shared view model flags it for loading, it posts the search request held in the view model and
 * fills a grid with the returned users. The user can toggle those users one by one or all at once;
 * each selection lives in the Usuario's own flag and is mirrored as ids in the view model.
 * Continue is enabled only while some user is selected. For the "otro" and "gdc" search types,
 * Continue hands the selected users to MensajeNuevo and finishes the activity; for other types it
 * flags the next page and moves the pager forward.
 */
package com.quanezo.cifraapp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.VolleyError;
import com.quanezo.cifraapp.adapters.AdapterSeleccionarDestinatarios;
import com.quanezo.cifraapp.models.Usuario;
import com.quanezo.cifraapp.models.selectordestinatarios.ListaBuscarAsignaturas;
import com.quanezo.cifraapp.models.selectordestinatarios.ListaBuscarDestinatarios;
import com.quanezo.cifraapp.models.selectordestinatarios.PeticionBuscarDestinatarios;
import com.quanezo.cifraapp.net.ApiListener;
import com.quanezo.cifraapp.viewmodels.ViewModelSelectorDestinatarios;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FragmentSeleccionarDestinatarios extends Fragment {

    private View fragmentSeleccionarDestinatarios;
    private GridView gridViewDestinatarios;
    private CheckBox checkBoxSeleccionarTodos;
    private ListaBuscarAsignaturas listaBuscarAsignaturas;
    /**
     * Holds the last non-empty search response; its Usuario objects are the ones toggled, shown by
     * the adapter and read when continuing.
     */
    private ListaBuscarDestinatarios listaBuscarDestinatarios;
    private Button botonContinuar;
    private Button botonAtras;
    private ViewModelSelectorDestinatarios viewModel;
    private AdapterSeleccionarDestinatarios adapterSeleccionarDestinatarios;
    /**
     * Copied from the view model each time the page loads, then sent as the body of the search
     * post.
     */
    private PeticionBuscarDestinatarios peticionBuscarDestinatarios;
    private  ArrayList<Integer> idsDestintariosReales;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Must run before setupLayout, because the layout step calls esTipoBusquedaRolesOGrupos,
        // which reads the view model; with no activity the view model stays null.
        setupViewModel();
        setupLayout(inflater, container);
        setupBotonContinuar();
        setupBotonAtras();

        return fragmentSeleccionarDestinatarios;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reloads only when the previous step has set the view model's load flag. Clearing the
        // flag afterwards means that swiping away and back without pressing Continue keeps the
        // current list and its selections.
        if (isVisibleToUser && viewModel.isCargarSiguienteFragment()) {
            setupTituloDeFragment();
            peticionBuscarDestinatarios = viewModel.getPeticionBuscarDestinatarios();
            // The new list arrives with nothing picked, so neither are the ids
            viewModel.setIdsDestinatariosSeleccionados(null);
            obtenerDestinatarios();
            viewModel.setCargarSiguienteFragment(false);
        }
    }

    private void setupLayout(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        fragmentSeleccionarDestinatarios = inflater.inflate(
                R.layout.fragment_seleccionar_destinatarios, container, false);

        gridViewDestinatarios = fragmentSeleccionarDestinatarios.findViewById(
                R.id.gridview_seleccionar_destinatarios);

        botonContinuar = fragmentSeleccionarDestinatarios.findViewById(
                R.id.boton_continuar_layout_continuaratras);
        // Stays disabled until the first user is toggled on.
        botonContinuar.setEnabled(false);

        botonAtras = fragmentSeleccionarDestinatarios.findViewById(
                R.id.boton_atras_layout_continuaratras);

        checkBoxSeleccionarTodos = fragmentSeleccionarDestinatarios.findViewById(
                R.id.seleccionar_todos_seleccionarDestinatarios);


        // For "otro" and "gdc" this is the final step, so the button loses its compound drawables
        // (the zeros) and reads as an add action.
        if(esTipoBusquedaRolesOGrupos()){
            botonContinuar.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0 );
            botonContinuar.setText(R.string.etiquetaBotonAnhadir);
        }
    }

    private void setupTituloDeFragment() {
        TextView tituloSelector = fragmentSeleccionarDestinatarios.findViewById(R.id.tituloSelectorPasoSeleccionar);
        // Picks the title by comparing the search type with string resources; a type that matches
        // none leaves the layout's own title text.
        if (viewModel.getTipoBusquedaSeleccionada().equals(getString(R.string.tipoDeBusquedaAlumnos))) {
            tituloSelector.setText(getString(R.string.tituloSelectorPasoSeleccionar, getString(R.string.descripcionTipoBusquedaAlumnos)));
        } else if (viewModel.getTipoBusquedaSeleccionada().equals(getString(R.string.tipoDeBusquedaProfesores))) {
            tituloSelector.setText(getString(R.string.tituloSelectorPasoSeleccionar, getString(R.string.descripcionTipoBusquedaProfesores)));
        } else if (viewModel.getTipoBusquedaSeleccionada().equals(getString(R.string.tipoDeBusquedaGruposDeContacto))) {
            tituloSelector.setText(getString(R.string.tituloSelectorSeleccionarGruposYOtros));
        } else if (viewModel.getTipoBusquedaSeleccionada().equals(getString(R.string.tipoDeBusquedaOtros))) {
            tituloSelector.setText(getString(R.string.tituloSelectorSeleccionarGruposYOtros));
        }
    }

    private void setupViewModel() {
        if (getActivity() != null) {
            viewModel = ViewModelProviders.of(getActivity()).get(ViewModelSelectorDestinatarios.class);
        }
    }

    private void obtenerDestinatarios() {

        String url = Util.ConfiguracionUrls.getApiUrl("seleccion_destinatarios/buscar_destinatarios");
        VolleyUtils.apiPostRequest(getActivity(), url, peticionBuscarDestinatarios
                , new ApiListener<ListaBuscarDestinatarios>(ListaBuscarDestinatarios.class) {
            @Override
            public void onSuccess(ListaBuscarDestinatarios response) {
                // The response can arrive after the user has left the selector, with no activity
                // to show it in.
                if (getActivity() == null) return;
                // An empty result opens a dialog instead, and dismissing that dialog sends the
                // user back a page.
                if (response.getData().size() > 0) {
                    listaBuscarDestinatarios = response;
                    setupListaDestinatariosBuscados();
                    // Runs after the adapter is built, because the select-all listener redraws
                    // through that adapter.
                    setupSeleccionarTodos(response);
                } else {
                    setupDialogDestinatariosNoEncontrados();
                }
            }

            @Override
            public void onFailure(VolleyError error) {
                System.out.println("probando");
                if (getActivity() != null) Util.mostrarErrorVolley(getActivity(), error);
            }
        });
    }

    private void setupDialogDestinatariosNoEncontrados() {
        Util.crearAlertDialogoConfirmacion(getActivity(), R.string.tituloDialogSeleccionarDestinatarios, R.string.mensajeDialogSeleccionarDestinatarios, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs the Back button's listener, so the pager returns to the previous step.
                botonAtras.callOnClick();
                dialog.dismiss();
            }
        });
    }

    private void setupListaDestinatariosBuscados() {
        // Disabled again for each new list, until a toggle or select-all enables it.
        botonContinuar.setEnabled(false);

        if (getActivity() != null) {
            adapterSeleccionarDestinatarios =
                    new AdapterSeleccionarDestinatarios(getActivity(),
                            listaBuscarDestinatarios, viewModel.getTipoBusquedaSeleccionada());

            gridViewDestinatarios.setAdapter(adapterSeleccionarDestinatarios);
            setupSeleccionUsuario();
        } else {
            System.out.println("No se ha podido obtener la activity en FragmentSeleccionarDestinatarios");
        }
    }

    private void setupSeleccionUsuario() {
        gridViewDestinatarios.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same list the adapter was built from, and the Usuario
                // is changed in place, so set() below writes back the same object.
                Usuario usuario = listaBuscarDestinatarios.getData().get(position);
                if (usuario.isSeleccionado()) {
                    usuario.setSeleccionado(false);
                } else {
                    usuario.setSeleccionado(true);
                }

                listaBuscarDestinatarios.getData().set(position, usuario);
                adapterSeleccionarDestinatarios.actualizarDatos(listaBuscarDestinatarios.getData());

                // Scans the whole list after each toggle; for example, turning off the only
                // selected user out of three yields false and disables Continue.
                if (mostrarBotonContinuar(listaBuscarDestinatarios.getData())) {
                    botonContinuar.setEnabled(true);
                } else {
                    botonContinuar.setEnabled(false);
                }

                // Mirrors the toggle into the view model's id list.
                almacenarDatosDestinatariosSeleccionados(usuario);
            }
        });
    }

    /**
     * Returns true at the first selected user and false for an empty list.
     */
    private boolean mostrarBotonContinuar(List<Usuario> data) {
        for (Usuario usuario : data) {
            if (usuario.isSeleccionado()) {
                return true;
            }
        }
        return false;
    }

    private void setupBotonContinuar() {
        botonContinuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Continue ends the selector here for "otro" and "gdc"; any other type moves on to
                // the next page.
                if(esTipoBusquedaRolesOGrupos()){
                    lanzarActivityMensajeNuevo();
                }else{
                    viewModel.setCargarSiguienteFragment(true);
                    avanzarPagina();
                }
            }
        });
    }

    private boolean esTipoBusquedaRolesOGrupos() {
        // Objects.equals makes a null search type give false, so a null type takes the paging
        // path.
        return (Objects.equals(viewModel.getTipoBusquedaSeleccionada(), "otro") ||
        Objects.equals(viewModel.getTipoBusquedaSeleccionada(), "gdc"));
    }

    /**
     * Keeps the view model's id list matching the flags. On select it creates the list on first
     * use, or adds the id only if absent, so selecting user 7 twice leaves [7]. On deselect it
     * removes the id. The list is written back to the view model after each change.
     */
    private void almacenarDatosDestinatariosSeleccionados(Usuario usuario) {
        ArrayList<Integer> idsDestinatariosSeleccionados = viewModel.getIdsDestinatariosSeleccionados();
        if (usuario.isSeleccionado()) {
            if (idsDestinatariosSeleccionados == null) {
                idsDestinatariosSeleccionados = new ArrayList<Integer>();
                idsDestinatariosSeleccionados.add(usuario.getId());
                viewModel.setIdsDestinatariosSeleccionados(idsDestinatariosSeleccionados);
            } else if (!idsDestinatariosSeleccionados.contains(usuario.getId())) {
                idsDestinatariosSeleccionados.add(usuario.getId());
                viewModel.setIdsDestinatariosSeleccionados(idsDestinatariosSeleccionados);
            }
        } else {
            idsDestinatariosSeleccionados.remove(usuario.getId());
            viewModel.setIdsDestinatariosSeleccionados(idsDestinatariosSeleccionados);
        }
    }

    private void lanzarActivityMensajeNuevo() {
        // The chosen users travel through a static setter on MensajeNuevo; the empty Intent only
        // carries RESULT_OK back to the caller.
        MensajeNuevo.setDestinatariosRealesRecibidos(obtenerDestinatariosSeleccionados(listaBuscarDestinatarios));
        Intent returnIntent = new Intent();
        getActivity().setResult(Activity.RESULT_OK, returnIntent);
        getActivity().finish();
    }

    @NonNull
    private List<Usuario> obtenerDestinatariosSeleccionados(@NonNull ListaBuscarDestinatarios listaBuscarDestinatarios) {
        List<Usuario> usuariosSeleccionados = new ArrayList<>();
        for (Usuario usuario: listaBuscarDestinatarios.getData()){
            if(usuario.isSeleccionado()){
                usuariosSeleccionados.add(usuario);
            }
        }
        return usuariosSeleccionados;
    }

    private void retrocederPagina() {
        ViewPager pagerSelectorDestinatarios = viewModel.getPagerSelectorDestinatarios();
        pagerSelectorDestinatarios.setCurrentItem(pagerSelectorDestinatarios.getCurrentItem() - 1);
    }

    private void avanzarPagina() {
        // Setting the flag makes the next page's setUserVisibleHint fetch its data when it is
        // shown.
        viewModel.setCargarSiguienteFragment(true);
        ViewPager pagerSelectorDestinatarios = viewModel.getPagerSelectorDestinatarios();
        pagerSelectorDestinatarios.setCurrentItem(pagerSelectorDestinatarios.getCurrentItem() + 1);
    }

    private void setupBotonAtras() {
        botonAtras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retrocederPagina();
            }
        });
    }

    private void setupSeleccionarTodos(ListaBuscarDestinatarios response) {
        // onSuccess calls this only with non-empty data, so the visible branch is the one that
        // runs there.
        if (response.getData().size() == 0) {
            checkBoxSeleccionarTodos.setVisibility(View.INVISIBLE);
        } else {
            checkBoxSeleccionarTodos.setVisibility(View.VISIBLE);
            // If the box is still checked from an earlier load, this unchecking fires the listener
            // attached during that load. Because the list field has already been replaced, that
            // listener clears every flag in the new list.
            checkBoxSeleccionarTodos.setChecked(false);

            checkBoxSeleccionarTodos.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        seleccionarTodosLosDestinatarios(true);
                    } else {
                        seleccionarTodosLosDestinatarios(false);
                    }
                }

            });

        }
    }

    /**
     * Sets and stores every user's flag, then redraws the grid. Continue follows the box: it is
     * enabled when all users are selected, since the list is non-empty here, and disabled when all
     * are cleared.
     */
    private void seleccionarTodosLosDestinatarios(boolean selecionado) {
        for (Usuario usuario : listaBuscarDestinatarios.getData()) {
            usuario.setSeleccionado(selecionado);
            almacenarDatosDestinatariosSeleccionados(usuario);
        }
        adapterSeleccionarDestinatarios.notifyDataSetChanged();
        botonContinuar.setEnabled(selecionado);
    }
}
