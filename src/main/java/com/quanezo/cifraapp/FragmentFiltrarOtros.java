package com.quanezo.cifraapp;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.VolleyError;
import com.quanezo.cifraapp.adapters.AdapterListaRoles;
import com.quanezo.cifraapp.models.ListaRoles;
import com.quanezo.cifraapp.models.Rol;
import com.quanezo.cifraapp.models.selectordestinatarios.PeticionBuscarDestinatarios;
import com.quanezo.cifraapp.net.ApiListener;
import com.quanezo.cifraapp.viewmodels.ViewModelSelectorDestinatarios;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment del selector de destinatarios.
 *
 * En esta vista se obtienen los roles para que el usuario seleccione alguno
 * o filtre por nombre, y se prepare una nueva petición al API para obtener los destinatarios
 * y que se continue al siguiente fragment.
 */
public class FragmentFiltrarOtros extends Fragment {

    /**
     * La View del fragment que se inflará.
     */
    private View fragmentFiltrarOtros;

    /**
     * Lista de roles, se obtienen del API.
     * se utilizan para poder seleccionar.
     */
    private List<Rol> roles;

    /**
     * Despliega los roles obtenidos del API.
     */
    private GridView listaRoles;

    /**
     * Despliega los roles.
     */
    protected GridView gridViewFiltrarOtros;

    /**
     * Despliega los roles obtenidos del API.
     */
    private AdapterListaRoles adapterListaRoles;

    /**
     * Checkbox that marks or unmarks every role at once. It is hidden when the API returns no
     * roles.
     */
    protected CheckBox checkBoxSeleccionarTodos;

    /**
     * El botón continuar se transforma como atributo
     * para poder ser habilitado o deshabilitado.
     */
    protected Button botonContinuar;

    /**
     * Botón que regresa a la página anterior.
     */
    private Button botonAtras;

    /**
     * Edit text que sirve para filtrar por nombre.
     */
    protected EditText filtroPorNombre;

    /**
     * MV viewodel es compartido
     * entre los fragments y activities
     */
    protected ViewModelSelectorDestinatarios viewModel;

    /**
     * Es un objeto con parámetros
     * se realiza una nueva búsqueda.
     */
    protected PeticionBuscarDestinatarios peticionBuscarDestinatarios;

    /**
     * Watcher of the name filter, kept so a reload replaces it instead of adding another.
     */
    private TextWatcher watcherFiltroPorNombre;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The view model is resolved before the layout is built. The button handlers and
        // setUserVisibleHint all read the shared flag, pager and request from it.
        setupViewModel();
        setupLayout(inflater, container);
        return fragmentFiltrarOtros;
    }

    /**
     * Se utiliza para cargar las vistas y obtener las referencias de sus componentes.
     *
     * @param inflater Objeto LayoutInfalter para crear la vista con la clase XML.
     * @param container  Sirve para colocar la View más adelante en el contenedor.
     */
    private void setupLayout(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        fragmentFiltrarOtros = inflater.inflate(R.layout.fragment_filtrar_otros, container,false);
        gridViewFiltrarOtros = fragmentFiltrarOtros.findViewById(R.id.gridViewFiltrarOtros);
        botonContinuar = fragmentFiltrarOtros.findViewById(R.id.boton_continuar_layout_continuaratras);
        // Continuar stays disabled until a role is selected or a name of at least three characters
        // is typed.
        botonContinuar.setEnabled(false); // inicialmente se deshabilita el botón continuar
        botonAtras = fragmentFiltrarOtros.findViewById(R.id.boton_atras_layout_continuaratras);
        checkBoxSeleccionarTodos = fragmentFiltrarOtros.findViewById(R.id.seleccionar_todos_filtrarOtros);
        filtroPorNombre = fragmentFiltrarOtros.findViewById(R.id.filtroDestinatariosPorNombre);
        // The name filter is hidden until the roles start loading. obtenerRoles makes it visible.
        filtroPorNombre.setVisibility(View.GONE);
        setupTituloDelProceso(fragmentFiltrarOtros);
        setupBotonContinuar();
        setupBotonAtras();
    }

    /**
     * Se inicializa el TextView con la información obtenida del strings.xml.
     */
    private void setupTituloDelProceso(View vista){
        TextView titulo = vista.findViewById(R.id.tituloSelectorFiltrarOtros);
        titulo.setText(getString(R.string.tituloSelectorFiltrarOtros));
    }

    /**
     * Obtiene la referencia del viewmodel compartido con el activity.
     */
    private void setupViewModel() {
        if (getActivity() != null) {
            // The view model is scoped to the activity, so every page of the selector shares one
            // instance. If there is no activity, viewModel stays null.
            this.viewModel = ViewModelProviders.of(getActivity()).get(ViewModelSelectorDestinatarios.class);
        }
    }

    // Carga los roles solo cuando el fragment se vuelve visible y se pidió cargarlo
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The flag is raised by a Continuar on the page before. It is cleared right after loading
        // starts, so coming back later keeps the current roles, selection and text.
        if (isVisibleToUser && viewModel.isCargarSiguienteFragment()){
            obtenerRoles();
            viewModel.setCargarSiguienteFragment(false);
        }
    }

    /**
     * Método para obtener los roles
     * del API, utilizando el método setupListViewRoles
     * para mostrar los resultados.
     */
    private void obtenerRoles(){
        // The filter is shown and its watcher is attached when loading starts, before the roles
        // arrive.
        setupFiltroPorNombre();
        String endpointUrl = Util.ConfiguracionUrls.getApiUrl("roles");

        VolleyUtils.apiGetRequest(getActivity(), endpointUrl, new ApiListener<ListaRoles>(ListaRoles.class) {
            @Override
            public void onSuccess(ListaRoles listaRoles) {
                // The selection state lives in each Rol. Replacing the list therefore drops any
                // earlier selection.
                roles = listaRoles.getData();
                // The new list has nothing selected, so only the name can enable Continuar.
                botonContinuar.setEnabled(filtroPorNombre.length() >= 3);
                setupListViewRoles();
                // Runs after the adapter is built, because the select-all listener notifies that
                // adapter.
                setupSeleccionarTodos(listaRoles);
            }

            @Override
            public void onFailure(VolleyError error) {
                // A failure is shown to the user. The grid, the checkbox and Continuar keep their
                // previous state.
                System.out.println("Se ha obtenido un error obteniendo los roles");
                if (getActivity() != null) Util.mostrarErrorVolley(getActivity(), error);
            }
        });
    }

    /**
     * TEXT WATCHER PARA DARLE FUNCIONALIDAD AL EDIT TEXT FILTRO POR NOMBRE
     */
    private void setupFiltroPorNombre(){
        filtroPorNombre.setVisibility(View.VISIBLE);

        filtroPorNombre.removeTextChangedListener(watcherFiltroPorNombre);
        watcherFiltroPorNombre = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Funcionalidad para habilitar el botón
                // se pide que el usuario introduzca 3 letras, o que haya algún rol seleccionado
                if(s.toString().length() >= 3 || (roles != null && mostrarBotonContinuar(roles))){
                    botonContinuar.setEnabled(true);
                } else if(s.toString().length() < 3){
                    botonContinuar.setEnabled(false);
                }
            }
        };
        filtroPorNombre.addTextChangedListener(watcherFiltroPorNombre);
    }

    /**
     * Se utiliza para mostrar los roles, obtenidos con obtenerRoles
     * en un GridView.
     */
    private void setupListViewRoles() {
        // listaRoles and gridViewFiltrarOtros refer to the same GridView from here on.
        listaRoles = gridViewFiltrarOtros;
        // The response can arrive after the fragment has left its activity. The adapter needs that
        // activity as its context.
        if (getActivity() != null) {
            adapterListaRoles = new AdapterListaRoles(getActivity(), roles);
            listaRoles.setAdapter(adapterListaRoles);
            obtenerSeleccionDeUsuario();
        }
    }

    /**
     *Se utiliza para obtener la selección que realiza el usuario de los roles
     * y habilitar el botón Continuar si hay alguno seleccionado.
     */
    private void obtenerSeleccionDeUsuario() {
        listaRoles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position matches the index in roles because the adapter was built from that
                // same list.
                Rol rolSeleccionado = roles.get(position);
                if (rolSeleccionado.isSeleccionado()){
                    rolSeleccionado.setSeleccionado(false);
                } else{
                    rolSeleccionado.setSeleccionado(true);
                }
                roles.set(position, rolSeleccionado);
                adapterListaRoles.actualizarDatos(roles);
                // Continuar is re-evaluated on every tap. It is enabled while at least one role is
                // selected or the name has at least three characters.
                if (mostrarBotonContinuar(roles) || filtroPorNombre.length() >= 3){
                    botonContinuar.setEnabled(true);
                } else{
                    botonContinuar.setEnabled(false);
                }
            }
        });
    }

    /**
     * Se utiliza para habilitar o deshabilitar el botón continuar
     * dependiendo de si se encontró algún elemento seleccionado.
     *
     * @param roles La lista con los roles
     * @return true: Siempre y cuando se haya encontrado algún elemento seleccionado.
     */
    private boolean mostrarBotonContinuar(List<Rol> roles) {
        for (Rol rol : roles) {
            // Stops at the first selected role. An empty list returns false.
            if(rol.isSeleccionado()) return true;
        }
        return false;
    }

    /**
     * Se crea un nuevo objeto para realizar peticiones con los roles seleccionados,
     * se obtienen los ids con la función obtenerIdsRolesSeleccionados,
     * se añade el filtro al objeto, el tipo de búsqueda y el filtro por nombre,
     * y se guarda en el viewmodel para la nueva petición al API que obtiene los destinatarios.
     */
    protected void setObjetoPeticionBuscarDestinatarios() {
        peticionBuscarDestinatarios = new PeticionBuscarDestinatarios();
        // Only selected ids are kept, in list order. For example, roles 2, 5 and 8 with 2 and 8
        // selected give [2, 8].
        List<Integer> rolesId = obtenerIdsRolesSeleccionados(roles);
        peticionBuscarDestinatarios.setFiltro_rol_id(rolesId);
        peticionBuscarDestinatarios.setTipo(viewModel.getTipoBusquedaSeleccionada());
        // The name is sent as typed. It can be shorter than three characters when Continuar was
        // enabled by a role selection.
        peticionBuscarDestinatarios.setFiltro_nombre(filtroPorNombre.getText().toString());
        // The request is stored before the page changes, so the next page finds it when it becomes
        // visible.
        viewModel.setPeticionBuscarDestinatarios(peticionBuscarDestinatarios);
    }

   /**
    * Se utiliza para obtener los ids de los roles
    * mediante saber cuáles de estos se encuentran seleccionados
    * y al encontrar uno se guarda el id en la lista y se regresa.
    *
    * @param roles La lista de los roles.
    * @return rolesId: Una lista con los ids de los roles.
    */
    private List<Integer> obtenerIdsRolesSeleccionados(List<Rol> roles) {
        List<Integer> rolesId = new ArrayList<Integer>();
        // Without roles (still loading, or their request failed) only the name filters.
        if (roles == null) return rolesId;
        for (Rol rol : roles) {
            if (rol.isSeleccionado()){
                rolesId.add(rol.getId());
            }
        }
        return rolesId;
    }

    /**
     * Configura el checkbox para seleccionar todos los roles;
     * se oculta si no hay roles.
     */
    protected void setupSeleccionarTodos(ListaRoles listaRoles){
        if (listaRoles.getData().size() == 0){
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
                        seleccionarTodosLosRoles(true);
                    } else{
                        seleccionarTodosLosRoles(false);
                    }
                }
            });
        }
    }

    /**
     * Select-all writes every role and sets Continuar from seleccionar or the name. Unchecking
     * therefore also clears roles that were picked one by one.
     */
    protected void seleccionarTodosLosRoles(boolean seleccionar){
        for(Rol rol : roles){
            rol.setSeleccionado(seleccionar);
        }
        adapterListaRoles.notifyDataSetChanged();

        if(seleccionar){
            botonContinuar.setEnabled(true);
        } else{
            botonContinuar.setEnabled(filtroPorNombre.length() >= 3);
        }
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
}
