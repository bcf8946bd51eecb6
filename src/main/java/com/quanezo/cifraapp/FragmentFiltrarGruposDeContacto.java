package com.quanezo.cifraapp;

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
import com.quanezo.cifraapp.adapters.AdapterListaGruposDeContacto;
import com.quanezo.cifraapp.models.GrupoDeContacto;
import com.quanezo.cifraapp.models.ListaGruposDeContacto;
import com.quanezo.cifraapp.models.selectordestinatarios.PeticionBuscarDestinatarios;
import com.quanezo.cifraapp.net.ApiListener;
import com.quanezo.cifraapp.viewmodels.ViewModelSelectorDestinatarios;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment del selector de destinatarios.
 *
 * En esta vista se obtienen los grupos de contacto para que el usuario seleccione alguno
 * y se prepare una nueva petición al API para obtener los destinatarios
 * y que se continue al siguiente fragment.
 */
public class FragmentFiltrarGruposDeContacto extends Fragment {

    /**
     * La View del fragment que se inflará.
     */
    private View fragmentFiltrarGruposDeContacto;

    /**
     * El botón continuar, se constituye como attibuto
     * para poder ser habilitado o deshabilitado.
     */
    private Button botonContinuar;

    /**
     * Botón que regresa a la página anterior.
     */
    private Button botonAtras;

    /**
     * Checkbox that marks or unmarks every contact group at once. It is hidden when the API
     * returns no groups.
     */
    private CheckBox checkBoxSeleccionarTodos;

    /**
     * Contiene los grupos de contacto
     * Se utiliza para seleccionar.
     */
    private List<GrupoDeContacto> gruposDeContacto;

    /**
     * Despliega los grupos de contacto.
     */
    private GridView gridViewGruposDeContacto;

    /**
     * Despliega los grupos de contacto obtenidos del API.
     */
    private AdapterListaGruposDeContacto adapterListaGruposDeContacto;

    /**
     * El objeto que representa el objeto con el que se esta interactuando.
     */
    private GrupoDeContacto grupoDeContactoSeleccionado;

    /**
     * MV viewodel es compartido
     * entre los fragments y activities
     */
    private ViewModelSelectorDestinatarios viewModel;

    /**
     * Es un objeto con parámetros
     * se realiza una nueva búsqueda.
     */
    protected PeticionBuscarDestinatarios peticionBuscarDestinatarios;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The view model is resolved before the layout is built. The button handlers and
        // setUserVisibleHint all read the shared flag, pager and request from it.
        setupViewModel();
        setupLayout(inflater, container);
        return fragmentFiltrarGruposDeContacto;
    }

    // Carga los grupos solo cuando el fragment se vuelve visible y se pidió cargarlo
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The flag is raised by a Continuar on the page before. It is cleared right after the
        // request starts, so coming back to this page later keeps the current list and selection
        // instead of fetching again.
        if (isVisibleToUser && viewModel.isCargarSiguienteFragment()){
            obtenerGruposDeContacto();
            viewModel.setCargarSiguienteFragment(false);
        }
    }

    /**
     * Método para obtener los grupos de contacto
     * del API, utilizando el método setupListViewGrupos
     * para mostrar los resultados.
     */
    protected void obtenerGruposDeContacto() {
        String endpointUrl = Util.ConfiguracionUrls.getApiUrl("usuarios/gdcs");

        VolleyUtils.apiGetRequest(getActivity(), endpointUrl, new ApiListener<ListaGruposDeContacto>(ListaGruposDeContacto.class) {
            @Override
            public void onSuccess(ListaGruposDeContacto listaGruposDeContacto) {
                // The selection state lives in each GrupoDeContacto. Replacing the list therefore
                // drops any earlier selection.
                gruposDeContacto = listaGruposDeContacto.getData();
                // The new list has nothing selected, so Continuar starts disabled.
                botonContinuar.setEnabled(false);
                setupListViewGrupos();
                // Runs after the adapter is built, because the select-all listener notifies that
                // adapter.
                setupSeleccionarTodos(listaGruposDeContacto);
            }

            @Override
            public void onFailure(VolleyError error) {
                // A failure is shown to the user. The grid, the checkbox and Continuar keep their
                // previous state.
                System.out.println("Se ha obtenido un error obteniendo los grupos de contacto");
                if (getActivity() != null) Util.mostrarErrorVolley(getActivity(), error);
            }
        });
    }

    /**
     * Se utiliza para mostrar los grupos de contacto, obtenidos con obtenerGruposDeContacto
     * en un GridView.
     */
    private void setupListViewGrupos() {
        // The response can arrive after the fragment has left its activity. The adapter needs that
        // activity as its context.
        if (getActivity() != null) {
            adapterListaGruposDeContacto = new AdapterListaGruposDeContacto(getActivity(), gruposDeContacto);
            gridViewGruposDeContacto.setAdapter(adapterListaGruposDeContacto);
            // The click listener is attached only once the list exists, since it indexes
            // gruposDeContacto by position.
            obtenerSeleccionDeUsuario();
        }
    }

    /**
     * Se utiliza para obtener la selección que realiza el usuario de los grupos de contacto
     * y habilitar el botón Continuar si hay alguno seleccionado.
     */
    private void obtenerSeleccionDeUsuario() {
        gridViewGruposDeContacto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position matches the index in gruposDeContacto because the adapter was built
                // from that same list.
                grupoDeContactoSeleccionado = gruposDeContacto.get(position);
                if (grupoDeContactoSeleccionado.isSeleccionado()){
                    grupoDeContactoSeleccionado.setSeleccionado(false);
                } else{
                    grupoDeContactoSeleccionado.setSeleccionado(true);
                }
                gruposDeContacto.set(position, grupoDeContactoSeleccionado);
                adapterListaGruposDeContacto.actualizarDatos(gruposDeContacto);
                // Continuar is re-evaluated on every tap. It is enabled exactly while at least one
                // group is selected.
                if (mostrarBotonContinuar(gruposDeContacto)){
                    botonContinuar.setEnabled(true);
                } else{
                    botonContinuar.setEnabled(false);
                }
            }
        });
    }

    /**
     * Se utiliza para cargar las vistas y obtener las referencias de sus componentes.
     *
     * @param inflater Objeto LayoutInfalter para crear la vista con la clase XML.
     * @param container  Sirve para colocar la View más adelante en el contenedor.
     */
    private void setupLayout(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        fragmentFiltrarGruposDeContacto = inflater.inflate(R.layout.fragment_filtrar_grupos_contacto, container, false);
        gridViewGruposDeContacto = fragmentFiltrarGruposDeContacto.findViewById(R.id.gridViewGruposDeContacto);
        botonContinuar = fragmentFiltrarGruposDeContacto.findViewById(R.id.boton_continuar_layout_continuaratras);
        // Continuar stays disabled until the user selects something.
        botonContinuar.setEnabled(false);
        botonAtras = fragmentFiltrarGruposDeContacto.findViewById(R.id.boton_atras_layout_continuaratras);
        checkBoxSeleccionarTodos = fragmentFiltrarGruposDeContacto.findViewById(R.id.seleccionar_todos_filtrarGrupos);
        setupTituloDelProceso(fragmentFiltrarGruposDeContacto);
        setupBotonContinuar();
        setupBotonAtras();
    }

    /**
     * Obtiene la referencia del viewmodel compartido con el activity.
     */
    private void setupViewModel() {
        if (getActivity() != null) {
            // The view model is scoped to the activity, so every page of the selector shares one
            // instance. If there is no activity, viewModel stays null.
            viewModel = ViewModelProviders.of(getActivity()).get(ViewModelSelectorDestinatarios.class);
        }
    }

    /**
     * Se inicializa el TextView con la información obtenida del strings.xml.
     *
     * @param vista La View del fragment.
     */
    private void setupTituloDelProceso(View vista){
        TextView titulo = vista.findViewById(R.id.tituloSelectorFiltrarGruposDeContacto);
        titulo.setText(getString(R.string.tituloSelectorFiltrarGruposDeContacto));
    }

    /**
     * Se utiliza para habilitar o deshabilitar el botón continuar
     * dependiendo de si se encontró algún elemento seleccionado.
     *
     * @param gruposDeContacto La lista con los grupos de contacto.
     * @return true: Siempre y cuando se haya encontrado algún elemento seleccionado.
     */
    private boolean mostrarBotonContinuar(List<GrupoDeContacto> gruposDeContacto) {
        for (GrupoDeContacto grupoDeContacto : gruposDeContacto) {
            // Stops at the first selected group. An empty list returns false.
            if(grupoDeContacto.isSeleccionado()) return true;
        }
        return false;
    }

    /**
     * Se crea un nuevo objeto para realizar peticiones con los grupos de contacto seleccionados,
     * se obtienen los ids con la función obtenerIdsGruposSeleccionados,
     * se añade el filtro al objeto y el tipo de búsqueda, y se guarda en el viewmodel
     * para la nueva petición al API que obtiene los destinatarios.
     */
    protected void setObjetoPeticionBuscarDestinatarios() {
        // A new request is built on every Continuar. Going back and continuing again replaces the
        // stored request instead of adding to it.
        peticionBuscarDestinatarios = new PeticionBuscarDestinatarios();
        // Only selected ids are kept, in list order. For example, groups 4, 7 and 9 with 7 and 9
        // selected give [7, 9].
        List<Integer> gruposId = obtenerIdsGruposSeleccionados(gruposDeContacto);
        peticionBuscarDestinatarios.setFiltro_gdc_id(gruposId);
        peticionBuscarDestinatarios.setTipo(viewModel.getTipoBusquedaSeleccionada());
        // The request is stored before the page changes, so the next page finds it when it becomes
        // visible.
        viewModel.setPeticionBuscarDestinatarios(peticionBuscarDestinatarios);
    }

    /**
     * Se utiliza para obtener los ids de los grupos de contacto
     * mediante saber cuáles de estos se encuentran seleccionados
     * y al encontrar uno se guarda el id en la lista y se regresa.
     *
     * @param gruposDeContacto La lista de los grupos de contacto.
     * @return gruposId: Una lista con los ids de los grupos de contacto.
     */
    private List<Integer> obtenerIdsGruposSeleccionados(List<GrupoDeContacto> gruposDeContacto){
        List<Integer> gruposId = new ArrayList<Integer>();
        for (GrupoDeContacto grupoDeContacto : gruposDeContacto) {
            if (grupoDeContacto.isSeleccionado()){
                gruposId.add(grupoDeContacto.getId());
            }
        }
        return gruposId;
    }

    /**
     * Al preciona el botón se ordena que se cargue el siguiente fragment,
     * se crea el obj PeticionBuscarDestinatarios y se avanza de página.
     */
    private void setupBotonContinuar(){
        botonContinuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewModel.setCargarSiguienteFragment(true);
                setObjetoPeticionBuscarDestinatarios();
                avanzarPagina();
            }
        });
    }

    /**
     * Se utiliza para ir a la página anterior.
     */
    private void retrocederPagina(){
        ViewPager viewPager = viewModel.getPagerSelectorDestinatarios();
        int currentIndex = viewPager.getCurrentItem();
        // ViewPager clamps the index, so pressing Atrás on the first page leaves it at 0.
        viewPager.setCurrentItem(currentIndex -1);
    }

    /**
     * Se utiliza para cargar el siguiente fragment
     */
    private void avanzarPagina(){
        // The flag is raised before moving, so the next page's setUserVisibleHint sees it and
        // loads its data.
        viewModel.setCargarSiguienteFragment(true);
        ViewPager viewPager = viewModel.getPagerSelectorDestinatarios();
        int currentIndex = viewPager.getCurrentItem();
        viewPager.setCurrentItem(currentIndex + 1);
    }

    /**
     * Método para ejecutar el botón atrás
     */
    private void setupBotonAtras(){
        botonAtras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retrocederPagina();
            }
        });
    }

    /**
     * Configura el checkbox para seleccionar todos los grupos de contacto;
     * se oculta si no hay grupos.
     */
    protected void setupSeleccionarTodos(ListaGruposDeContacto listaGruposDeContacto){
        if (listaGruposDeContacto.getData().size() == 0){
            // INVISIBLE keeps the checkbox's space in the layout, unlike GONE.
            checkBoxSeleccionarTodos.setVisibility(View.INVISIBLE);
        } else{
            checkBoxSeleccionarTodos.setVisibility(View.VISIBLE);
            // Resets the checkbox for the fresh list. On a repeated load, the listener attached
            // earlier is still in place and receives this change.
            checkBoxSeleccionarTodos.setChecked(false);
            checkBoxSeleccionarTodos.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked){
                        seleccionarTodosLosGruposDeContacto(true);
                    } else{
                        seleccionarTodosLosGruposDeContacto(false);
                    }
                }
            });
        }
    }

    /**
     * Select-all writes every group and sets Continuar directly from seleccionar. Unchecking
     * therefore also clears groups that were picked one by one.
     */
    protected void seleccionarTodosLosGruposDeContacto(boolean seleccionar){
        // Marca o desmarca todos los grupos de contacto de la lista
        for(GrupoDeContacto grupoContacto : gruposDeContacto){
            grupoContacto.setSeleccionado(seleccionar);
        }
        adapterListaGruposDeContacto.notifyDataSetChanged();

        if(seleccionar){
            botonContinuar.setEnabled(true);
        } else{
            botonContinuar.setEnabled(false);
        }
    }
}
