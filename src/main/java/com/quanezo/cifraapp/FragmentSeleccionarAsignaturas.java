/*
 * Shows one page of a recipient-selector pager that lists subjects returned by a search and lets
 * the user tick some of them before moving on. When the page becomes visible and the
 * activity-scoped view model's load flag is set, it sets the title and posts the stored search
 * request. A non-empty answer fills the grid and the select-all checkbox; an empty one shows a
 * dialog that sends the user back a page. Every tap or select-all pass toggles the item flags,
 * mirrors the chosen ids into the view model and enables Continue only while something is
 * selected.
 */
package com.quanezo.cifraapp;

import android.content.DialogInterface;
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
import com.quanezo.cifraapp.adapters.AdapterSeleccionarAsignaturas;
import com.quanezo.cifraapp.models.selectordestinatarios.Asignatura;
import com.quanezo.cifraapp.models.selectordestinatarios.ListaBuscarAsignaturas;
import com.quanezo.cifraapp.models.selectordestinatarios.PeticionBuscarDestinatarios;
import com.quanezo.cifraapp.net.ApiListener;
import com.quanezo.cifraapp.viewmodels.ViewModelSelectorDestinatarios;

import java.util.ArrayList;
import java.util.List;

public class FragmentSeleccionarAsignaturas extends Fragment {

    private GridView gridViewDestinatarios;

    private ViewModelSelectorDestinatarios viewModel;
    private View fragmentSeleccionarDestinatarios;
    /**
     * Last non-empty search response; the grid's click handler indexes it by position, so it must
     * be the same list the adapter was built from.
     */
    private ListaBuscarAsignaturas listaBuscarAsignaturas;
    private CheckBox checkBoxSeleccionarTodos;
    private Button botonContinuar;
    private Button botonAtras;
    private AdapterSeleccionarAsignaturas adapterSeleccionarAsignaturas;
    private ArrayList<Integer> idsDestintariosReales;
    private PeticionBuscarDestinatarios peticionBuscarDestinatarios;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view model is fetched first because the button setup and later loading read it; it
        // stays null if the fragment has no activity yet.
        setupViewModel();
        // The layout must be inflated before the two button setups, which attach listeners to
        // views found here.
        setupLayout(inflater, container);
        setupBotonContinuar();
        setupBotonAtras();

        return fragmentSeleccionarDestinatarios;
    }

    /**
     * The pager calls this as pages come and go, and loading happens only when the shared flag is
     * set, as avanzarPagina does before paging forward.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        //Se debe llamar siempre primero al super
        super.setUserVisibleHint(isVisibleToUser);

            if (isVisibleToUser){
                if(viewModel.isCargarSiguienteFragment()){
                    setupTituloDeFragment();
                    peticionBuscarDestinatarios = viewModel.getPeticionBuscarDestinatarios();
                    // The new list arrives with nothing picked, so neither are the ids
                    viewModel.setIdsDestinatariosSeleccionados(null);
                    obtenerAsignaturas();
                    // The flag is cleared as soon as the request is sent, not when it answers, so
                    // swiping away and back does not fetch the list again.
                    viewModel.setCargarSiguienteFragment(false);
                }
            }

    }


    private void setupLayout(@NonNull LayoutInflater inflater, @Nullable ViewGroup container){
        this.fragmentSeleccionarDestinatarios = inflater.inflate(R.layout.fragment_seleccionar_destinatarios, container, false);
        gridViewDestinatarios = fragmentSeleccionarDestinatarios.findViewById(R.id.gridview_seleccionar_destinatarios);
        botonContinuar = fragmentSeleccionarDestinatarios.findViewById(R.id.boton_continuar_layout_continuaratras);
        //Para que los usuarios seleccionen un destinatario antes de enviar la peticion
        botonContinuar.setEnabled(false);
        botonAtras = fragmentSeleccionarDestinatarios.findViewById(R.id.boton_atras_layout_continuaratras);
        checkBoxSeleccionarTodos = fragmentSeleccionarDestinatarios.findViewById(R.id.seleccionar_todos_seleccionarDestinatarios);
    }

    private void setupTituloDeFragment(){
        TextView tituloSelector = fragmentSeleccionarDestinatarios.findViewById(R.id.tituloSelectorPasoSeleccionar);
        // Only the subject search type gets a formatted title; any other type keeps the title text
        // from the layout.
        if(viewModel.getTipoBusquedaSeleccionada().equals(getString(R.string.tipoDeBusquedaAsignaturas))){
            tituloSelector.setText(getString(R.string.tituloSelectorPasoSeleccionar,getString(R.string.descripcionTipoBusquedaAsignaturas)));
        }
    }

    private void setupViewModel(){
        if(getActivity() != null)
            viewModel = ViewModelProviders.of(getActivity()).get(ViewModelSelectorDestinatarios.class);
    }
    private void obtenerAsignaturas(){

        //Haremos una peticion a la API para obtener la lista de asignaturas que el usuario quiere utilizar para
        //enviar los mensajes
        String url = Util.ConfiguracionUrls.getApiUrl("seleccion_destinatarios/buscar_destinatarios");

        // The stored request is posted as the body and the reply is parsed into
        // ListaBuscarAsignaturas, handled in one of the two callbacks below.
        VolleyUtils.apiPostRequest(getActivity(), url, peticionBuscarDestinatarios, new ApiListener<ListaBuscarAsignaturas>(ListaBuscarAsignaturas.class) {
            @Override
            public void onSuccess(ListaBuscarAsignaturas data) {
                // The response can arrive after the user has left the selector, with no activity
                // to show it in.
                if (getActivity() == null) return;

                // Only a non-empty list replaces listaBuscarAsignaturas and rebuilds the grid; an
                // empty one leaves the previous list untouched and ends the flow through the
                // dialog.
                if(data.getData().size() > 0){
                    listaBuscarAsignaturas = data;
                    setupListaAsignaturasBuscadas();
                    setupSeleccionarTodos(data);
                }else{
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


    //Muestra el mensaje de que no se han encontrado destinatarios con esas caracteristicas y la terminacion
    //del flujo
    private void setupDialogDestinatariosNoEncontrados(){
        // However the dialog is closed, its dismissal presses Back programmatically, so the user
        // lands on the previous page.
        final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                //Click en el boton atras
                botonAtras.callOnClick();
                dialog.dismiss();
            }
        };
        Util.crearAlertDialogoConfirmacion(getActivity(), R.string.tituloDialogSeleccionarDestinatarios, R.string.mensajeDialogSeleccionarDestinatarios, dismissListener);
    }

    private void setupListaAsignaturasBuscadas(){
        // Continue starts disabled for every new list and is re-enabled only by a selection in the
        // click or select-all handlers.
        botonContinuar.setEnabled(false);
        if(getActivity() != null){

            // A new adapter is built on each load from the current list and search type, replacing
            // any earlier one on the grid.
            adapterSeleccionarAsignaturas = new AdapterSeleccionarAsignaturas(getActivity(), listaBuscarAsignaturas, viewModel.getTipoBusquedaSeleccionada());
            gridViewDestinatarios.setAdapter(adapterSeleccionarAsignaturas);
            setupSeleccionAsignatura();
        }else{
            System.out.println("No se ha podido obtener la activity en FragmentSeleccionarDestinatarios");
        }
    }

    private void setupSeleccionAsignatura(){

        gridViewDestinatarios.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                //Cambiamos el estado de la asignatura
                Asignatura asignatura = listaBuscarAsignaturas.getData().get(position);
                // Flips the selected flag of the tapped item, so a second tap on the same item
                // undoes the first.
                if (asignatura.isSeleccionado())
                    asignatura.setSeleccionado(false);
                else
                    asignatura.setSeleccionado(true);

                //Reemplazamos la asignatura en la lista
                listaBuscarAsignaturas.getData().set(position, asignatura);
                // The adapter is handed the updated list so the tapped cell redraws in its new
                // state.
                adapterSeleccionarAsignaturas.actualizarDatos(listaBuscarAsignaturas.getData());

                //Si hay algun destinatario seleccionado mostramos el boton continuar
                if (mostrarBotonContinuar(listaBuscarAsignaturas.getData()))
                    botonContinuar.setEnabled(true);
                else
                    botonContinuar.setEnabled(false);

                //Almacenamos en el view model los ids de las asignaturas seleccionadas
                almacenarDatosAsignaturasSeleccionadas(asignatura);
            }
        });

    }

    /**
     * Stops at the first selected item; an empty list returns false.
     */
    private boolean mostrarBotonContinuar(List<Asignatura> lista){
        for (Asignatura d :lista){
            if(d.isSeleccionado())
                return true;
        }
        return false;
    }

    /**
     * Keeps the view model's id list in step with one item's flag, writing the list back to the
     * view model after each change.
     */
    private void almacenarDatosAsignaturasSeleccionadas(Asignatura asignatura){

        //Ids de los destinatarios seleccionados hasta ahora
        ArrayList<Integer> idsDestinatariosSeleccionados = viewModel.getIdsDestinatariosSeleccionados();

        //Si hemos hecho click sobre el destinatario y el destinatario no se encuentra anteriormente
        //seleccionado lo agregamos al ArrayList
        if ( asignatura.isSeleccionado()){
            // A null list means nothing is stored yet, as right after the reset in
            // setUserVisibleHint, so a new list holding just this id is created.
            if(idsDestinatariosSeleccionados == null){
                ArrayList<Integer> nuevaListaIdsAsignaturas = new ArrayList<>();
                nuevaListaIdsAsignaturas.add(asignatura.getId());
                viewModel.setIdsDestinatariosSeleccionados(nuevaListaIdsAsignaturas);
            }else if(!idsDestinatariosSeleccionados.contains(asignatura.getId())){
                idsDestinatariosSeleccionados.add(asignatura.getId());
                viewModel.setIdsDestinatariosSeleccionados(idsDestinatariosSeleccionados);
            }

        }else{
            //Hemos deseleccionado el destinatario, por lo que lo borramos del arraylist con ids de destinatarios seleccionados
            idsDestinatariosSeleccionados.remove(asignatura.getId());
            // Deselecting drops this item's id and stores the list back.
            viewModel.setIdsDestinatariosSeleccionados(idsDestinatariosSeleccionados);
        }
    }

    private void retrocederPagina(){
        // The pager itself is shared through the view model, so this page can move it without a
        // reference to the activity.
        ViewPager pagerSelectorDestinatarios = viewModel.getPagerSelectorDestinatarios();
        pagerSelectorDestinatarios.setCurrentItem(pagerSelectorDestinatarios.getCurrentItem()-1);
    }

    private void avanzarPagina(){
        // Setting the flag first makes the next page load its data when the pager shows it.
        viewModel.setCargarSiguienteFragment(true);
        ViewPager pagerSelectorDestinatarios = viewModel.getPagerSelectorDestinatarios();
        pagerSelectorDestinatarios.setCurrentItem(pagerSelectorDestinatarios.getCurrentItem()+1);
    }

    //Dar la funcionalidad al boton atras
    private void setupBotonAtras(){
        botonAtras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retrocederPagina();
            }
        });
    }

    private void setupSeleccionarTodos(ListaBuscarAsignaturas lista){

        //Si no hay ninguna asignatura no mostramos el checkbox
        if(lista.getData().size() == 0){
            checkBoxSeleccionarTodos.setVisibility(View.INVISIBLE);
        }
        else{
            checkBoxSeleccionarTodos.setVisibility(View.VISIBLE);
            // Each new list starts with the box unchecked, matching the unselected items.
            checkBoxSeleccionarTodos.setChecked(false);

            // Checking or unchecking the box runs a pass over all items with the new state.
            checkBoxSeleccionarTodos.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked){
                        seleccionarTodasLasAsignaturas(true);
                    }else{
                        seleccionarTodasLasAsignaturas(false);
                    }
                }
            });
        }
    }

    /**
     * Sets every item to the same state and updates the stored ids one item at a time, so
     * duplicates are skipped and each deselected id is removed.
     */
    private void seleccionarTodasLasAsignaturas(boolean seleccion){

        for(Asignatura a : listaBuscarAsignaturas.getData()){
            a.setSeleccionado(seleccion);
            almacenarDatosAsignaturasSeleccionadas(a);
        }
        // The grid is refreshed once after the loop instead of once per item.
        adapterSeleccionarAsignaturas.notifyDataSetChanged();
        // With a non-empty list, everything selected means Continue can be enabled, and nothing
        // selected means it cannot.
        botonContinuar.setEnabled(seleccion);
    }

    private void setupBotonContinuar(){
        // Continue sets the load flag and then advances the pager one page, where the next
        // fragment reads that flag.
        botonContinuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewModel.setCargarSiguienteFragment(true);
                avanzarPagina();
            }
        });
    }

}
