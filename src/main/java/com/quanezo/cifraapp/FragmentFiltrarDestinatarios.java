package com.quanezo.cifraapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.VolleyError;
import com.quanezo.cifraapp.models.selectordestinatarios.AnnoLectivo;
import com.quanezo.cifraapp.models.selectordestinatarios.Curso;
import com.quanezo.cifraapp.models.selectordestinatarios.Ensennanza;
import com.quanezo.cifraapp.models.selectordestinatarios.FiltroEstructura;
import com.quanezo.cifraapp.models.selectordestinatarios.Grupo;
import com.quanezo.cifraapp.models.selectordestinatarios.ListaAnnosLectivos;
import com.quanezo.cifraapp.models.selectordestinatarios.Modalidad;
import com.quanezo.cifraapp.models.selectordestinatarios.PeticionBuscarDestinatarios;
import com.quanezo.cifraapp.net.ApiListener;
import com.quanezo.cifraapp.viewmodels.ViewModelSelectorDestinatarios;

import java.util.List;

/**
 * This is the selector step that narrows recipients by school year, teaching, course, and group or
 * modality, plus a name filter. It passes the resulting request to the next page through the
 * shared view model.
 */
public class FragmentFiltrarDestinatarios extends Fragment {

    private ViewModelSelectorDestinatarios viewModel;

    private View fragmentFiltrarDestinatarios;

    private ListaAnnosLectivos estructuraEscolar;
    private String[] listaAnnos;
    private String[] listaEnsennanzas;
    private String[] listaCursosConNivelesAdjuntos;
    private String[] listaGruposYModalidades;

    private AnnoLectivo annoLectivoSeleccionado;
    private Ensennanza ennsenanzaSeleccionada;
    private Curso cursoSeleccionado;
    private Grupo grupoSeleccionado;
    private Modalidad modalidadSeleccionada;

    private Button botonAnnosLectivos;
    private Button botonEnsennanzas;
    private Button botonCursos;
    private Button botonGruposYModalidades;
    private EditText filtroPorNombre;
    private TextView botonContinuar;
    private Button botonAtras;

    private PeticionBuscarDestinatarios peticionBuscarDestinatarios;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        setupViewModel();
        setupLayout(inflater, container);
        setupBotonContinuar();
        setupBotonAtras();

        return fragmentFiltrarDestinatarios;
    }

    // Este método sirve para saber cuando un fragment está siendo mostrado (algo visibile en su
    // zona visible). De esta manera podemos aprovecharlo para, si bien ya está cargado el fragment,
    // realizar alguna tarea (por ejemplo la petición a la API para obtener la lista de alumnos o
    // profesores, o ampliar el título del fragment) sólo cuando ya es visible por el usuario.
    @Override
    public void setUserVisibleHint(boolean visible)
    {
        super.setUserVisibleHint(visible);
        // The flag is set by the previous page's avanzarPagina just before it swaps pages, so the
        // structure is only requested when the user arrives by moving forward. Clearing it
        // afterwards stops a second request when the page becomes visible again by going back.
        // Each new request rebuilds the buttons, resets the year to the active one and clears the
        // teaching, course and group chosen under the old year.
        if (visible && viewModel.isCargarSiguienteFragment())
        {
            setupTituloDeFragment();
            obtenerEstructuraEscolar();
            viewModel.setCargarSiguienteFragment(false);
        }
    }

    private void setupLayout(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        fragmentFiltrarDestinatarios = inflater.inflate(R.layout.fragment_filtrar_destinatarios, container, false);

        botonContinuar = fragmentFiltrarDestinatarios.findViewById(R.id.boton_continuar_layout_continuaratras);
        // The continue button is enabled from the start, so it can be pressed with just the
        // default year filter.
        botonContinuar.setEnabled(true);

        botonAnnosLectivos = fragmentFiltrarDestinatarios.findViewById(R.id.botonAnnosLectivos);
        botonEnsennanzas = fragmentFiltrarDestinatarios.findViewById(R.id.botonEnsennanzas);
        botonCursos = fragmentFiltrarDestinatarios.findViewById(R.id.botonCursos);
        botonGruposYModalidades = fragmentFiltrarDestinatarios.findViewById(R.id.botonGruposYModalidades);
        filtroPorNombre = fragmentFiltrarDestinatarios.findViewById(R.id.filtroDestinatariosPorNombre);

        botonAtras = fragmentFiltrarDestinatarios.findViewById(R.id.boton_atras_layout_continuaratras);

    }

    // Método para modificar el título del fragment
    private void setupTituloDeFragment() {
        TextView tituloSelectorPaso = fragmentFiltrarDestinatarios.findViewById(R.id.tituloSelectorPasoFiltrar);
        if (viewModel.getTipoBusquedaSeleccionada().equals(this.getString(R.string.tipoDeBusquedaAlumnos)))
        {
            tituloSelectorPaso.setText(getString(R.string.tituloSelectorPasoFiltrar,
                    getString(R.string.descripcionTipoBusquedaAlumnos)));
        }
        else if (viewModel.getTipoBusquedaSeleccionada().equals(this.getString(R.string.tipoDeBusquedaProfesores)))
        {
            tituloSelectorPaso.setText(getString(R.string.tituloSelectorPasoFiltrar,
                    getString(R.string.descripcionTipoBusquedaProfesores)));
        }
        else if (viewModel.getTipoBusquedaSeleccionada().equals(this.getString(R.string.tipoDeBusquedaAsignaturas)))
        {
            tituloSelectorPaso.setText(getString(R.string.tituloSelectorPasoFiltrar,
                    getString(R.string.descripcionTipoBusquedaAsignaturas)));
        }

    }

    private void setupViewModel() {
        if (getActivity() != null) {
            // The view model is scoped to the activity, so the search type, the pager and the
            // request are shared with the other pages. If there is no activity, viewModel stays
            // null.
            viewModel = ViewModelProviders.of(this.getActivity()).get(ViewModelSelectorDestinatarios.class);
        }
    }

    private void obtenerEstructuraEscolar() {
        // Lanzamos la petición a la API
        String apiUrl = Util.ConfiguracionUrls.getApiUrl("estructuras");

        // The request is asynchronous. The four selector buttons have no click listeners until
        // onSuccess runs. If the request fails, the error is shown and the buttons stay inert.
        VolleyUtils.apiGetRequest(getActivity(), apiUrl, new ApiListener<ListaAnnosLectivos>(ListaAnnosLectivos.class) {
            @Override
            public void onSuccess(ListaAnnosLectivos responseObject) {
                // The response can arrive after the user has left the selector, with no activity
                // to show it in.
                if (getActivity() == null) return;
                // Almacenamos los datos recibidos
                estructuraEscolar = responseObject;

                // Programamos a los botones la acción correspondiente
                setupBotones();
            }

            @Override
            public void onFailure(VolleyError error) {
                System.out.println("Error al obtener la estructura escolar.");
                if (getActivity() != null) Util.mostrarErrorVolley(getActivity(), error);
            }
        });
    }

    private void setupBotones() {
        setupBotonAnnos();
        setupBotonEnsennanzas();
        setupBotonCursos();
        setupBotonModalidadesYGrupos();
    }

    private void setupBotonAnnos() {

        final List<AnnoLectivo> annosLectivos = estructuraEscolar.getAnnos_lectivos();
        // listaAnnos must be filled before setupAnnoLectivoPorDefecto, because its
        // recolorearBotones call turns the year button black only when this array is non-null and
        // non-empty.
        listaAnnos = estructuraEscolar.annosLectivosToArray(annosLectivos);

        setupAnnoLectivoPorDefecto(annosLectivos);

        botonAnnosLectivos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.selecionaAnno);

                builder.setItems(listaAnnos, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // No modificamos el objeto peticionBuscarDestinatarios, ya que se modificará en el momento
                        // en el que se pulse el botón de continuar

                        // Obtenemos el objeto del año lectivo que se acaba de seleccionar
                        annoLectivoSeleccionado = estructuraEscolar.getAnnoLectivo(listaAnnos[which]);

                        // Modificamos el texto del botón con el año seleccionado
                        botonAnnosLectivos.setText(listaAnnos[which]);

                        // Habilitamos el botón para seleccionar las ensennanzas
                        botonEnsennanzas.setEnabled(true);

                        recolorearBotones();
                        // Ponemos en gris oscuro el texto del botón de Ensennanza
                        botonEnsennanzas.setTextColor(getResources().getColor(R.color.grisOscuro));

                        // Borrado de cualquier valor anterior seleccionado para las Ensennanzas, etc
                        ennsenanzaSeleccionada = null;

                        //si selecciones un año, debes ver el botón de continuar
                        botonContinuar.setVisibility(View.VISIBLE);

                        // Desactivamos los botones inferiores siguiendo el orden jerárquico: Enseñanza -> Cursos -> Grupos y Modalidades
                        desactivarEnsennanzas();
                        // The teaching button stays enabled so the user can choose again under the
                        // new year. Courses and groups are disabled until a parent is chosen.
                        desactivarCursos();
                        desactivarGruposYModalidades();

                        // desactivarEnsennanzas has just set listaEnsennanzas to null, so this
                        // pass greys the teaching button until its dialog is opened and the list
                        // is rebuilt.
                        recolorearBotones();

                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });
    }

    private void setupAnnoLectivoPorDefecto(List<AnnoLectivo> annosLectivos) {
        // Obtenemos el año activo
        String annoActivo = obtenerAnnoActivo(annosLectivos);

        // Obtenemos el objeto del año lectivo activo
        annoLectivoSeleccionado = estructuraEscolar.getAnnoLectivo(annoActivo);

        // Modificamos el texto del botón con el año seleccionado
        botonAnnosLectivos.setText(annoActivo);

        // Borrado de cualquier valor anterior seleccionado para las Ensennanzas, etc
        ennsenanzaSeleccionada = null;
        desactivarEnsennanzas();
        desactivarCursos();
        desactivarGruposYModalidades();

        // Recoloreamos los botones
        recolorearBotones();

        // This publishes a request to the view model straight away, with only the active year set.
        // Pressing continue rebuilds it from the current selections anyway.
        setObjetoPeticionBuscarDestinatarios();
    }

    /**
     * This returns the year of the first entry marked active, or null when none is. In that case
     * no default year is selected and the button gets null as its text.
     */
    private String obtenerAnnoActivo(List<AnnoLectivo> annosLectivos) {

        for (AnnoLectivo anoLectivo : annosLectivos) {
            if (anoLectivo.getActivo()) {
                return anoLectivo.getAnno();
            }
        }
        return null;
    }

    private void setupBotonEnsennanzas() {

        botonEnsennanzas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.selecionaEnsennanza);

                // The teaching list is rebuilt on every click from the currently selected year. It
                // needs annoLectivoSeleccionado to be non-null, which the default year or a year
                // pick provides.
                final List<Ensennanza> ensennanzas = annoLectivoSeleccionado.getEnsennanzas();
                listaEnsennanzas = estructuraEscolar.ensennanzasToArray(ensennanzas);

                builder.setItems(listaEnsennanzas, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Obtenemos el objeto de la ensennanza que se acaba de seleccionar
                        ennsenanzaSeleccionada = estructuraEscolar.getEnsennanza(annoLectivoSeleccionado.getAnno(), listaEnsennanzas[which]);

                        // Modificamos el texto del botón con la ensennanza seleccionada
                        botonEnsennanzas.setText(listaEnsennanzas[which]);

                        // Habilitamos el botón de Curso
                        botonCursos.setEnabled(true);

                        // Clearing the course keeps a course from another teaching out of the next
                        // filter built by setObjetoPeticionBuscarDestinatarios.
                        cursoSeleccionado = null;

                        // Borramos los datos de los botones inferiores, de modo que, habilitando cualquiera de los botones solo
                        // se muestren los cursos de la ensennanza con el botón seleccionado
                        desactivarGruposYModalidades();

                        recolorearBotones();

                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });
    }

    private void setupBotonCursos() {
        botonCursos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.selecionaCurso);

                final List<Curso> cursos = estructuraEscolar.getTodosLosCursos
                        (annoLectivoSeleccionado.getAnno(), ennsenanzaSeleccionada.getAbbr());

                listaCursosConNivelesAdjuntos = estructuraEscolar.cursosYNivelesToArray(ennsenanzaSeleccionada.getNiveles());

                builder.setItems(listaCursosConNivelesAdjuntos, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Obtenemos el objeto del curso que se acaba de seleccionar
                        cursoSeleccionado = cursos.get(which);

                        // Modificamos el texto del botón con el curso seleccionado
                        botonCursos.setText(listaCursosConNivelesAdjuntos[which]);

                        // Habilitamos el botón de Grupos y Modalidades
                        botonGruposYModalidades.setEnabled(true);

                        // Borramos los datos del bloque inferior a los botones, con el fin de que no haya información
                        // obsoleta
                        grupoSeleccionado = null;
                        modalidadSeleccionada = null;

                        recolorearBotones();

                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });
    }

    private void borrarEnsennanzas() {
        botonEnsennanzas.setText(R.string.etiquetaEnsennanza);
        botonEnsennanzas.setEnabled(false);
        ennsenanzaSeleccionada = null;
    }

    /**
     * This only resets the label and the list. The button stays enabled, and the caller clears the
     * selected teaching itself.
     */
    private void desactivarEnsennanzas() {
        botonEnsennanzas.setText(R.string.etiquetaEnsennanza);
        listaEnsennanzas = null;
    }

    private void desactivarCursos() {
        botonCursos.setText(R.string.etiquetaCurso);
        botonCursos.setEnabled(false);
        cursoSeleccionado = null;
        listaCursosConNivelesAdjuntos = null;
    }

    /**
     * This disables the group/modality button and forgets its selection and list, so
     * recolorearBotones greys it.
     */
    private void desactivarGruposYModalidades() {
        botonCursos.setText(R.string.etiquetaCurso);
        botonGruposYModalidades.setEnabled(false);
        botonGruposYModalidades.setText(R.string.etiquetaGrupo);
        modalidadSeleccionada = null;
        grupoSeleccionado = null;
        listaGruposYModalidades = null;
    }

    /**
     * Each button turns black only when its list is non-null and non-empty. It turns grey only
     * when the list is null. An empty list leaves the current colour unchanged.
     */
    private void recolorearBotones() {
        if (listaAnnos != null) {
            // Si la lista tiene elementos, ponemos el texto en negro
            if (listaAnnos.length != 0) {
                botonAnnosLectivos.setTextColor(getResources().getColor(R.color.colorBlack));
            }
        }
        else {
            // Si no, lo ponemos en gris oscuro
            botonAnnosLectivos.setTextColor(getResources().getColor(R.color.grisOscuro));
        }

        if (listaEnsennanzas != null) {
            // Si la lista tiene elementos, ponemos el texto en negro
            if (listaEnsennanzas.length != 0) {
                botonEnsennanzas.setTextColor(getResources().getColor(R.color.colorBlack));
            }
        }
        else {
            // Si no, lo ponemos en gris oscuro
            botonEnsennanzas.setTextColor(getResources().getColor(R.color.grisOscuro));
        }

        if (listaCursosConNivelesAdjuntos != null) {
            // Si la lista tiene elementos, ponemos el texto en negro
            if (listaCursosConNivelesAdjuntos.length != 0) {
                botonCursos.setTextColor(getResources().getColor(R.color.colorBlack));
            }
        }
        else {
            // Si no, lo ponemos en gris oscuro
            botonCursos.setTextColor(getResources().getColor(R.color.grisOscuro));
        }

        if (listaGruposYModalidades != null) {
            // Si la lista tiene elementos, ponemos el texto en negro
            if (listaGruposYModalidades.length != 0) {
                botonGruposYModalidades.setTextColor(getResources().getColor(R.color.colorBlack));
            }
        }
        else {
            // Si no, lo ponemos en gris oscuro
            botonGruposYModalidades.setTextColor(getResources().getColor(R.color.grisOscuro));
        }
    }

    private void setupBotonModalidadesYGrupos() {
        botonGruposYModalidades.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder_bm = new AlertDialog.Builder (getActivity());
                builder_bm.setTitle(R.string.selecionaGrupoOModalidad);

                final List<Grupo> grupos = cursoSeleccionado.getGrupos();
                final List<Modalidad> modalidades = cursoSeleccionado.getModalidades();
                listaGruposYModalidades = estructuraEscolar.gruposYModalidadesToArray
                (grupos, modalidades);

                builder_bm.setItems(listaGruposYModalidades, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Obtenemos el grupo o la modalidad que se acaba de seleccionar
                        grupoSeleccionado = estructuraEscolar.getGrupo(cursoSeleccionado, listaGruposYModalidades[which]);
                        modalidadSeleccionada = estructuraEscolar.getModalidad(cursoSeleccionado, listaGruposYModalidades[which]);

                        // Modificamos el texto del botón con el grupo o modalidad seleccionado
                        botonGruposYModalidades.setTextColor(Color.BLACK);
                        botonGruposYModalidades.setText(listaGruposYModalidades[which]);
                        dialog.dismiss();
                    }
                });
                builder_bm.show();
            }
        });
    }

    /**
     * A new request is built on every call, so selections that were cleared to null simply drop
     * out of the filter. Only the ids of non-null selections are set.
     */
    private void setObjetoPeticionBuscarDestinatarios() {

        // Creamos el nuevo objeto
        peticionBuscarDestinatarios = new PeticionBuscarDestinatarios();

        // Creamos el filtro de estructura que contendrá NULL en los campos que no haya elementos ya
        // seleccionados (de igual manera en estructuraEscolar sus listas pueden contener una lista VACÍA)
        FiltroEstructura estructura = new FiltroEstructura();

        if (annoLectivoSeleccionado != null)
        {
            estructura.setAnno_lectivo_id(annoLectivoSeleccionado.getId());
        }
        if (cursoSeleccionado != null)
        {
            estructura.setCurso_id(cursoSeleccionado.getId());
        }
        if (ennsenanzaSeleccionada != null)
        {
            estructura.setEnsennanza_id(ennsenanzaSeleccionada.getId());
        }
        if (grupoSeleccionado != null)
        {
            estructura.setGrupo_id(grupoSeleccionado.getId());
        }
        if (modalidadSeleccionada != null)
        {
            estructura.setModalidad_id(modalidadSeleccionada.getId());
        }

        // Guardamos el objeto
        peticionBuscarDestinatarios.setTipo(viewModel.getTipoBusquedaSeleccionada());
        peticionBuscarDestinatarios.setFiltro_estructura(estructura);
        // The name filter is read at the moment of the call. Text typed after the default request
        // was built is captured only when continue is pressed.
        peticionBuscarDestinatarios.setFiltro_nombre(filtroPorNombre.getText().toString());

        viewModel.setPeticionBuscarDestinatarios(peticionBuscarDestinatarios);
    }

    private void setupBotonContinuar() {
        botonContinuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The request must be stored before changing page, so the next page finds the
                // current filter in the shared view model.
                setObjetoPeticionBuscarDestinatarios();

                // Avanzamos a la siguiente página
                avanzarPagina();
            }
        });
    }

    private void setupBotonAtras() {
        botonAtras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retrocederPagina();
            }
        });
    }

    private void retrocederPagina() {
        ViewPager pager = viewModel.getPagerSelectorDestinatarios();
        // The pager is the one held in the view model, shared by all pages of the selector.
        pager.setCurrentItem(pager.getCurrentItem() - 1);
    }

    private void avanzarPagina() {

        // Con esto hacemos que el siguiente fragment se actualice en el momento que sea visible
        viewModel.setCargarSiguienteFragment(true);

        ViewPager pager = viewModel.getPagerSelectorDestinatarios();
        pager.setCurrentItem(pager.getCurrentItem() + 1);
    }

}
