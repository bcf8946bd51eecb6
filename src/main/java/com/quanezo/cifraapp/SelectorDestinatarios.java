package com.quanezo.cifraapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;

import com.android.volley.VolleyError;
import com.quanezo.cifraapp.adapters.AdapterSeleccionarDestinatarios;
import com.quanezo.cifraapp.adapters.PagerAdapterSelectorDestinatarios;
import com.quanezo.cifraapp.componentes.CustomSwippingPager;
import com.quanezo.cifraapp.componentes.SwipeDirection;
import com.quanezo.cifraapp.models.Configuracion;
import com.quanezo.cifraapp.models.Usuario;
import com.quanezo.cifraapp.models.selectordestinatarios.ListaBuscarDestinatarios;
import com.quanezo.cifraapp.models.selectordestinatarios.PeticionBuscarDestinatarios;
import com.quanezo.cifraapp.net.ApiListener;
import com.quanezo.cifraapp.viewmodels.ViewModelSelectorDestinatarios;
import com.quanezo.cifraapp.views.IndicadorDeProcesos;

import java.util.ArrayList;
import java.util.List;

public class SelectorDestinatarios extends AppCompatActivity {

    private ViewModelSelectorDestinatarios viewModel;
    private CheckBox seleccionarTodos;
    private CustomSwippingPager pagerSelectorDestinatarios;
    private PagerAdapterSelectorDestinatarios pagerAdapterSelectorDestinatarios;
    private IndicadorDeProcesos indicadorDeProcesos;
    private GridView gridSelectorDestinatariosBasico;
    private Button botonAnhadir;
    private AdapterSeleccionarDestinatarios adapterSeleccionarDestinatarios;
    private ListaBuscarDestinatarios destinatariosObtenidos;
    private Configuracion configuracion;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selector_destinatarios);
        // This has to run before either branch. It binds every view both selectors use and hides
        // the basic grid controls, so the pager path shows only the pager.
        setupLayout();

        // Cargamos la configuración
        configuracion = ConfiguracionHolder.getConfiguracion();

        // Mostramos uno u otro selector de destinatarios en dependencia
        // del tipo de usuario
        if (esUsuarioProfesor()){
            // Any tipo that contains "profesor" gets the four-step pager. Every other tipo gets
            // the basic grid. configuracion and its tipo must be non-null here.
            mostrarSelectorDestinatariosCompleto();
        } else {
            mostrarSeleccionDestinatariosBasica();
        }
    }

    private void mostrarSelectorDestinatariosCompleto(){
        // Configuramos el view model
        setupViewModel();
        // Configuramos el pagerAdapter y pager principal
        setupViewPager();
        // Almacenamos los datos necesarios para trabajar
        // entre los distintos fragmentos
        almacenarDatosEnViewModel();
    }

    private void setupViewModel(){
        // The ViewModel is scoped to this activity, so the pager fragments can get this same
        // instance.
        viewModel = ViewModelProviders.of(this).get(ViewModelSelectorDestinatarios.class);
    }

    /**
     * Método llamado desde oncreate para inicializar los layouts necesarios
     * para el funcionamiento de esta actividad.
     */
    private void setupLayout() {
        // Establecemos el título de la actividad
        setTitle(R.string.tituloActivitySelectorDestintarios);

        // Ocultamos y configuramos el layout necesario
        // para el selector de destinatarios basico
        seleccionarTodos = findViewById(R.id.seleccionartodos_selectorBasico);
        seleccionarTodos.setVisibility(View.GONE);
        botonAnhadir = findViewById(R.id.botonAnhadirSelectorBasico);
        botonAnhadir.setVisibility(View.GONE);
        gridSelectorDestinatariosBasico = findViewById(R.id.gridSelectorDestinatariosBasico);
        gridSelectorDestinatariosBasico.setVisibility(View.GONE);

        // Configuramos el pager principal de esta actividad
        pagerSelectorDestinatarios = findViewById(R.id.pagerSelectorDestinatarios);

        // Configuramos el indicador de procesos
        indicadorDeProcesos = findViewById(R.id.indicadorDeProcesoDeSeleccion);
    }

    /**
     * Método llamado desde {@link #mostrarSelectorDestinatariosCompleto()} para encargarse de
     * configurar el adapter de este pager y prepararlo.
     */
    private void setupViewPager(){
        if (pagerSelectorDestinatarios != null){
            setupAdapter();
            // The adapter must exist before fragments are added to it. The add order sets the step
            // order: search, filter, select, send.
            anhadirFragmentsSelectorDestinatarios();
            // Swiping is restricted to SwipeDirection.left.
            pagerSelectorDestinatarios.setAllowedSwipeDirection(SwipeDirection.left);
            // The limit counts pages on each side of the current one. With the four fragments
            // added, 4 keeps every step alive, so none loses its state while the user moves
            // between them.
            pagerSelectorDestinatarios.setOffscreenPageLimit(4);
        }
    }

    private void mostrarSeleccionDestinatariosBasica(){
        setupLayoutSelectorDestinatariosBasico();
        obtenerDestinatarios();
    }

    private void obtenerDestinatarios(){
        PeticionBuscarDestinatarios peticionParaObtenerDestinatarios = new PeticionBuscarDestinatarios();
        peticionParaObtenerDestinatarios.setTipo("destinatarios");

        VolleyUtils.apiPostRequest(
                this,
                Util.ConfiguracionUrls.getApiUrl("seleccion_destinatarios/buscar_destinatarios"),
                peticionParaObtenerDestinatarios,
                new ApiListener<ListaBuscarDestinatarios>(ListaBuscarDestinatarios.class) {
                    @Override
                    public void onSuccess(ListaBuscarDestinatarios datos) {
                        // Each successful response replaces the list and builds a new adapter, so
                        // earlier selections are dropped.
                        destinatariosObtenidos = datos;
                        mostrarDestinatarios();
                    }

                    @Override
                    public void onFailure(VolleyError error) {
                        Util.mostrarErrorVolley(SelectorDestinatarios.this, error);
                    }
                }
        );
    }


    private void mostrarDestinatarios(){
        adapterSeleccionarDestinatarios = new AdapterSeleccionarDestinatarios(
                this,
                destinatariosObtenidos,
                "basica"
        );
        
        gridSelectorDestinatariosBasico.setAdapter(adapterSeleccionarDestinatarios);
        // Clicks are only handled once the data exists. Taps on the grid before the response do
        // nothing.
        setupSeleccionUsuario();
    }

    private void setupSeleccionUsuario(){
        gridSelectorDestinatariosBasico.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes getData() directly, so the adapter has to show the users in
                // the same order as that list.
                Usuario usuarioSeleccionado = destinatariosObtenidos.getData().get(position);

                if (usuarioSeleccionado.isSeleccionado()){
                    usuarioSeleccionado.setSeleccionado(false);
                } else {
                    usuarioSeleccionado.setSeleccionado(true);
                }

                // The toggle above already changed the object in place. Setting it back leaves the
                // list unchanged.
                destinatariosObtenidos.getData().set(position, usuarioSeleccionado);
                adapterSeleccionarDestinatarios.actualizarDatos(destinatariosObtenidos.getData());

                // Activamos o desactivamos el botón de añadir en función de si
                // hay algún usuario seleccionado o no.
                if (activarBotonAnhadir(destinatariosObtenidos.getData())){
                    botonAnhadir.setEnabled(true);
                } else {
                    botonAnhadir.setEnabled(false);
                }

            }
        });
    }

    private boolean activarBotonAnhadir(List<Usuario> usuarios){
        for (Usuario usuario : usuarios){
            if (usuario.isSeleccionado()){
                return true;
            }
        }
        return false;
    }

    /**
     * Método encargado de preparar los elementos para que se muestre el selector
     * de destinatarios basico.
     */
    private void setupLayoutSelectorDestinatariosBasico(){
        gridSelectorDestinatariosBasico.setVisibility(View.VISIBLE);
        setupSeleccionarTodos();
        setupBotonAnhadirDestinatarios();
        indicadorDeProcesos.setVisibility(View.GONE);
        pagerSelectorDestinatarios.setVisibility(View.GONE);
    }


    /**
     * Método encargado de preparar lo necesario para
     * el botón seleccionar todos.
     */
    private void setupSeleccionarTodos(){
        seleccionarTodos.setVisibility(View.VISIBLE);
        // The checkbox is cleared before the listener is attached, so this reset never triggers a
        // select-all.
        seleccionarTodos.setChecked(false);
        seleccionarTodos.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    seleccionarTodosLosDestinatarios(true);
                } else {
                    seleccionarTodosLosDestinatarios(false);
                }
            }
        });
    }

    /**
     * Método encargado de seleccionar todos los destinatarios.
     * @param seleccionar booleano que indica si se seleccionan todos
     *                    o se desmarcan todos.
     */
    private void seleccionarTodosLosDestinatarios(boolean seleccionar){
        // Los destinatarios aún no se han recibido
        if (destinatariosObtenidos == null){
            // Checking before the response arrives leaves the checkbox checked, nothing selected
            // and the button disabled.
            return;
        }
        for (Usuario usuario : destinatariosObtenidos.getData()){
            usuario.setSeleccionado(seleccionar);
        }
        adapterSeleccionarDestinatarios.notifyDataSetChanged();
        // The button state follows the checkbox and not the data. With an empty list, checking
        // still enables it and an empty selection is passed on.
        botonAnhadir.setEnabled(seleccionar);
    }


    /**
     * Método llamado desde {@link #setupLayoutSelectorDestinatariosBasico()} para encargarse
     * de configurar el boton anhadir de este selector.
     */
    private void setupBotonAnhadirDestinatarios(){
        botonAnhadir.setVisibility(View.VISIBLE);
        // The button starts disabled and is only enabled after the list has loaded. That is why
        // destinatariosObtenidos is non-null whenever lanzarActivityMensajeNuevo runs.
        botonAnhadir.setEnabled(false);
        botonAnhadir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lanzarActivityMensajeNuevo();
            }
        });
    }


    /**
     * Método encargado de preparar toda la información obtenida y volver
     * de nuevo a la actividad padre.
     */
    private void lanzarActivityMensajeNuevo(){
        // The result Intent carries no extras. The caller reads the recipients from the static
        // field in MensajeNuevo.
        Intent intent = new Intent();

        // establecemos en una variable estatica de la clase
        // mensajeNuevo la lista de destinatarios reales con los que funcionará esta app
        MensajeNuevo.setDestinatariosRealesRecibidos(
                obtenerDestinatariosSeleccionados(destinatariosObtenidos)
        );

        setResult(RESULT_OK, intent);
        finish();
    }

    private List<Usuario> obtenerDestinatariosSeleccionados(@NonNull ListaBuscarDestinatarios listaDestinatarios){
        // The selection keeps list order and holds the same Usuario objects. It is empty when
        // nothing is selected.
        List<Usuario> seleccionados = new ArrayList<>();
        for (Usuario destinatario : listaDestinatarios.getData()){
            if (destinatario.isSeleccionado()){
                seleccionados.add(destinatario);
            }
        }
        return seleccionados;
    }


    private boolean esUsuarioProfesor(){
        return configuracion.getTipo().contains("profesor");
    }

    /**
     * Método que inicializa el adapter del pager principal.
     */
    private void setupAdapter(){
        pagerAdapterSelectorDestinatarios = new PagerAdapterSelectorDestinatarios(
                getSupportFragmentManager(),
                this,
                indicadorDeProcesos,
                pagerSelectorDestinatarios
        );
    }

    /**
     * Método llamado desde {@link #mostrarSelectorDestinatariosCompleto()} para
     * almacenar los componentes necesarios para trabajar entre los distintos
     * fragmentos de esta actividad.
     */
    private void almacenarDatosEnViewModel() {
        // This has to run after setupViewPager, because the adapter stored here is created there.
        // If the pager view is missing, null is stored.
        viewModel.setPagerAdapterSelectorDestinatarios(pagerAdapterSelectorDestinatarios);
        viewModel.setPagerSelectorDestinatarios(pagerSelectorDestinatarios);
        viewModel.setCargarSiguienteFragment(true);
    }



    /**
     * Método llamado desde {@link #setupViewPager()} para encargarse de instanciar
     * todos los fragments necesarios dentro del view pager principal de esta actividad.
     */
    private void anhadirFragmentsSelectorDestinatarios(){
        pagerAdapterSelectorDestinatarios.addFragment(
                new FragmentBuscarDestinatarios(),
                getResources().getString(R.string.selectorDestinatariosBuscar)
        );

        pagerAdapterSelectorDestinatarios.addFragment(
                new FragmentFiltrarDestinatarios(),
                getResources().getString(R.string.selectorDestinatariosFiltrar)
        );

        pagerAdapterSelectorDestinatarios.addFragment(
                new FragmentSeleccionarDestinatarios(),
                getResources().getString(R.string.selectorDestinatariosSeleccionar)
        );

        pagerAdapterSelectorDestinatarios.addFragment(
                new FragmentEnviarDestinatarios(),
                getResources().getString(R.string.selectorDestinatariosEnviar)
        );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar home arrow behaves exactly like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // The keyboard is hidden on every touch before normal dispatch. The super result is still
        // returned, so views keep receiving touches.
        Util.ocultarTecladoAlTocarFuera(event,this);
        return super.dispatchTouchEvent( event );
    }


}
