/*
 * Robolectric tests of the teacher's multi-page recipient wizard and of the basic picker a parent
 * gets, driven through helpers shared with MensajeNuevoTest. A wizard run picks a search type on
 * page 0, sets filters or a name on the next page, ticks rows in the results grid, picks recipient
 * kinds and presses add; terminar then hands the picks back to the message and the header text is
 * checked. The fields nuevo and selector carry the message screen and the current picker between
 * helpers, and every page helper acts on the pager's current page, so calls must follow the page
 * order. Server failures are made by replacing a section of the fake server's data.
 */
package com.quanezo.cifraapp;

import static com.quanezo.cifraapp.MensajeNuevoTest.abrirMensajeNuevo;
import static com.quanezo.cifraapp.MensajeNuevoTest.abrirSelector;
import static com.quanezo.cifraapp.MensajeNuevoTest.cabecera;
import static com.quanezo.cifraapp.MensajeNuevoTest.nombreFila;
import static com.quanezo.cifraapp.MensajeNuevoTest.tocar;
import static com.quanezo.cifraapp.MensajeNuevoTest.volver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.RequestQueue;
import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;
import com.quanezo.cifraapp.views.IndicadorDeProcesos;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The teacher's recipient wizard (SelectorDestinatarios with its pager), one run per search type;
 * failed requests and late answers, in the wizard and in the basic picker.
 */
public class SelectorDestinatariosTest extends AppTestBase {

    /**
     * Set by abrirAsistente or directly by a test; pagina, terminar and textoCabecera read them,
     * so they must be assigned before those helpers run.
     */
    private MensajeNuevo nuevo;
    private SelectorDestinatarios selector;

    /** Logs in as the teacher, opens a new message and its picker. */
    private void abrirAsistente() {
        nuevo = abrirMensajeNuevo(entrar("profesor", "profesor123"));
        selector = abrirSelector(nuevo);
    }

    private ViewPager pager() {
        return selector.findViewById(R.id.pagerSelectorDestinatarios);
    }

    /** The view of the page the pager shows. */
    private View pagina() {
        ViewPager pager = pager();
        // Takes the view of the fragment the adapter returns for the current position, so every
        // helper acts on the page now shown.
        return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    private GridView grid(int id) {
        View pagina = pagina();
        GridView grid = pagina.findViewById(id);
        // The spinner must close before the row check, so a grid still showing the previous rows
        // is not taken as loaded; the extra 100 ms comes before tests read rows with getChildAt.
        cargado();
        esperar(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        pasar(100);
        return grid;
    }

    /** Makes the server fail (500) where it reads that section of its data; returns the section. */
    private JsonArray romper(String seccion) {
        // Keeps the real array and puts the number 0 in its place; callers restore the returned
        // array with add once the failure is no longer wanted.
        JsonArray datos = servidor.datos().getAsJsonArray(seccion);
        servidor.datos().add(seccion, new JsonPrimitive(0));
        return datos;
    }

    /** Waits for the page's request to end (its spinner closes), so a reloaded grid is the new one. */
    private static void cargado() {
        esperar(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // True when no dialog has been shown (null is not a ProgressDialog), when the latest
            // dialog is another kind, or when the spinner has closed.
            return !(d instanceof ProgressDialog) || !d.isShowing();
        });
    }

    /** Picks a search type on the first page. */
    private void buscarPor(int posicion) {
        GridView tipos = grid(R.id.gridViewTiposDeBusqueda);
        tocar(tipos, posicion);
        pasar(100);
    }

    /** Waits for the filter page to load the school structure (the active year is chosen). */
    private void esperarFiltro() {
        esperar(() -> "2024-2025".equals(((TextView) pagina().findViewById(R.id.botonAnnosLectivos)).getText().toString()));
    }

    /** Opens a filter button's dialog and picks an item. */
    private void elegir(int boton, int posicion) {
        pagina().findViewById(boton).performClick();
        // The filter button opens an AlertDialog with a list; the item is clicked with its
        // position also as id, then 100 ms let the page take the choice.
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        dialogo.getListView().performItemClick(null, posicion, posicion);
        pasar(100);
    }

    private void pulsar(int id) {
        View boton = pagina().findViewById(id);
        // The enabled check keeps a test from pressing a button the user could not press.
        assertTrue(boton.isEnabled());
        boton.performClick();
        pasar(100);
    }

    /** Adds the picked recipients to the message once the wizard closes. */
    private void terminar() {
        // The wizard must finish itself before its result is handed back to the message screen.
        esperar(selector::isFinishing);
        volver(nuevo, selector);
    }

    private String textoCabecera() {
        return MensajeNuevoTest.textoCabecera(nuevo);
    }

    private String destinatarios(String n) {
        // Header text for several recipients, with the count passed as a string into the format
        // resource.
        return nuevo.getString(R.string.tituloNumeroDeDestinatarios, n);
    }

    @Test
    public void alumnoYProfesor() {
        abrirAsistente();
        buscarPor(0);
        // Student search (type 0) moves the pager to page 1, the filter.
        assertEquals(1, pager().getCurrentItem());
        esperarFiltro();
        // Teaching level 1, then the first course and group, plus the name filter, narrow the grid
        // to one student.
        elegir(R.id.botonEnsennanzas, 1);
        elegir(R.id.botonCursos, 0);
        elegir(R.id.botonGruposYModalidades, 0);
        ((EditText) pagina().findViewById(R.id.filtroDestinatariosPorNombre)).setText("ruiz");
        pulsar(R.id.boton_continuar_layout_continuaratras);
        GridView alumnos = grid(R.id.gridview_seleccionar_destinatarios);
        assertEquals(1, alumnos.getAdapter().getCount());
        assertEquals("Hugo Sanz Ruiz", nombreFila(alumnos, 0));
        assertEquals("1º ESO A", ((TextView) alumnos.getChildAt(0).findViewById(R.id.seleccionDestinatarioGrupo)).getText().toString());
        // Select, unselect, select again
        tocar(alumnos, 0);
        tocar(alumnos, 0);
        tocar(alumnos, 0);
        pulsar(R.id.boton_continuar_layout_continuaratras);
        GridView tipos = grid(R.id.gridViewTiposDeDestinatarios);
        // Five recipient kinds are offered for a student; kind 1 adds someone other than the
        // student, since the header then shows a different name.
        assertEquals(5, tipos.getAdapter().getCount());
        tocar(tipos, 1);
        pulsar(R.id.boton_anhadir_layout_atrasanhadir);
        terminar();
        assertEquals("Elena Sanz Ruiz", textoCabecera());

        // A second run on the same message, with teacher search (type 1): teachers show no group
        // line, and after adding one the header switches to a count of two.
        selector = abrirSelector(nuevo);
        buscarPor(1);
        pulsar(R.id.boton_continuar_layout_continuaratras);
        GridView profesores = grid(R.id.gridview_seleccionar_destinatarios);
        assertEquals("Marta Gil Soto", nombreFila(profesores, 0));
        assertEquals(View.GONE, profesores.getChildAt(0).findViewById(R.id.seleccionDestinatarioGrupo).getVisibility());
        tocar(profesores, 0);
        pulsar(R.id.boton_continuar_layout_continuaratras);
        tocar(grid(R.id.gridViewTiposDeDestinatarios), 0);
        pulsar(R.id.boton_anhadir_layout_atrasanhadir);
        terminar();
        assertEquals(destinatarios("2"), textoCabecera());
    }

    @Test
    public void volverAtrasYElegirDeNuevoSoloAnadeLoElegido() {
        abrirAsistente();
        buscarPor(0);
        esperarFiltro();
        elegir(R.id.botonEnsennanzas, 1);
        pulsar(R.id.boton_continuar_layout_continuaratras);
        tocar(grid(R.id.gridview_seleccionar_destinatarios), 0);
        // Going back to the filter and on again rebuilds the grid; the earlier tick on row 0 must
        // not survive, since only row 1's student reaches the header.
        pulsar(R.id.boton_atras_layout_continuaratras);
        pulsar(R.id.boton_continuar_layout_continuaratras);
        GridView alumnos = grid(R.id.gridview_seleccionar_destinatarios);
        assertEquals("Pablo Martín López", nombreFila(alumnos, 1));
        tocar(alumnos, 1);
        pulsar(R.id.boton_continuar_layout_continuaratras);
        tocar(grid(R.id.gridViewTiposDeDestinatarios), 0);
        pulsar(R.id.boton_anhadir_layout_atrasanhadir);
        terminar();
        assertEquals("Pablo Martín López", textoCabecera());
    }

    @Test
    public void asignatura() {
        abrirAsistente();
        buscarPor(2);
        // Subject search has four pages, one more than contact-group search.
        assertEquals(4, pager().getAdapter().getCount());
        esperarFiltro();
        elegir(R.id.botonEnsennanzas, 1);
        pulsar(R.id.boton_continuar_layout_continuaratras);
        GridView asignaturas = grid(R.id.gridview_seleccionar_destinatarios);
        // Three subjects for the chosen level; the group line of a subject row shows its course.
        assertEquals(3, asignaturas.getAdapter().getCount());
        assertEquals("Ciencias Naturales", nombreFila(asignaturas, 1));
        assertEquals("1º ESO", ((TextView) asignaturas.getChildAt(1).findViewById(R.id.seleccionDestinatarioGrupo)).getText().toString());
        tocar(asignaturas, 1);
        // Back to the filter, Primaria instead, and its Matemáticas
        pulsar(R.id.boton_atras_layout_continuaratras);
        // Level 0 replaces the earlier level, and the subject ticked under it must not count; only
        // the new subject with kinds 0 and 1 makes up the final two.
        elegir(R.id.botonEnsennanzas, 0);
        pulsar(R.id.boton_continuar_layout_continuaratras);
        asignaturas = grid(R.id.gridview_seleccionar_destinatarios);
        assertEquals("4º Primaria", ((TextView) asignaturas.getChildAt(0).findViewById(R.id.seleccionDestinatarioGrupo)).getText().toString());
        tocar(asignaturas, 0);
        pulsar(R.id.boton_continuar_layout_continuaratras);
        GridView tipos = grid(R.id.gridViewTiposDeDestinatarios);
        tocar(tipos, 0);
        tocar(tipos, 1);
        pulsar(R.id.boton_anhadir_layout_atrasanhadir);
        terminar();
        // Its course's student and her parent
        assertEquals(destinatarios("2"), textoCabecera());
    }

    @Test
    public void grupoDeContacto() {
        abrirAsistente();
        buscarPor(3);
        // Contact-group search has three pages: on the members page the continue button carries
        // the add label, and pressing it finishes the wizard with no recipient-kind page.
        assertEquals(3, pager().getAdapter().getCount());
        GridView grupos = grid(R.id.gridViewGruposDeContacto);
        assertEquals(2, grupos.getAdapter().getCount());
        tocar(grupos, 0);
        pulsar(R.id.boton_continuar_layout_continuaratras);
        GridView miembros = grid(R.id.gridview_seleccionar_destinatarios);
        assertEquals(2, miembros.getAdapter().getCount());
        Button anhadir = pagina().findViewById(R.id.boton_continuar_layout_continuaratras);
        assertEquals(nuevo.getString(R.string.etiquetaBotonAnhadir), anhadir.getText().toString());
        ((CheckBox) pagina().findViewById(R.id.seleccionar_todos_seleccionarDestinatarios)).setChecked(true);
        pulsar(R.id.boton_continuar_layout_continuaratras);
        terminar();
        assertEquals(destinatarios("2"), textoCabecera());
    }

    @Test
    public void otro() {
        abrirAsistente();
        buscarPor(4);
        GridView roles = grid(R.id.gridViewFiltrarOtros);
        assertEquals(4, roles.getAdapter().getCount());
        View continuar = pagina().findViewById(R.id.boton_continuar_layout_continuaratras);
        EditText nombre = pagina().findViewById(R.id.filtroDestinatariosPorNombre);
        nombre.setText("Gi");
        // With no role chosen, continue needs at least three letters in the name: two keep it off,
        // three turn it on.
        assertFalse(continuar.isEnabled());
        nombre.setText("Gil");
        assertTrue(continuar.isEnabled());
        tocar(roles, 2);
        // A role is chosen, so a short name keeps Continuar on
        nombre.setText("Gi");
        assertTrue(continuar.isEnabled());
        pulsar(R.id.boton_continuar_layout_continuaratras);
        GridView encontrados = grid(R.id.gridview_seleccionar_destinatarios);
        assertEquals(1, encontrados.getAdapter().getCount());
        tocar(encontrados, 0);
        pulsar(R.id.boton_continuar_layout_continuaratras);
        terminar();
        assertEquals("Marta Gil Soto", textoCabecera());
    }

    @Test
    public void otroSinRolesBuscaPorNombre() {
        abrirAsistente();
        // The roles request fails; the name alone still searches
        JsonArray roles = romper("roles");
        buscarPor(4);
        // Waits for the failed roles request to end before the section is restored, so the page
        // has really loaded without roles.
        cargado();
        servidor.datos().add("roles", roles);
        ((EditText) pagina().findViewById(R.id.filtroDestinatariosPorNombre)).setText("Gil");
        pulsar(R.id.boton_continuar_layout_continuaratras);
        GridView encontrados = grid(R.id.gridview_seleccionar_destinatarios);
        assertEquals(1, encontrados.getAdapter().getCount());
        assertEquals("Marta Gil Soto", nombreFila(encontrados, 0));
    }

    @Test
    public void volverAlFiltroEmpiezaDeNuevoEnElAnnoActivo() {
        abrirAsistente();
        buscarPor(0);
        esperarFiltro();
        // Year 0 is not the active one; a level and course are picked under it before going back
        // to page 0.
        elegir(R.id.botonAnnosLectivos, 0);
        elegir(R.id.botonEnsennanzas, 0);
        elegir(R.id.botonCursos, 0);
        assertEquals("1º ESO", ((TextView) pagina().findViewById(R.id.botonCursos)).getText().toString());
        pulsar(R.id.boton_atras_layout_continuaratras);
        buscarPor(0);
        esperarFiltro();
        // The 2023-2024 teaching and course are gone with their year
        assertEquals(texto(R.string.etiquetaEnsennanza), ((TextView) pagina().findViewById(R.id.botonEnsennanzas)).getText().toString());
        assertEquals(texto(R.string.etiquetaCurso), ((TextView) pagina().findViewById(R.id.botonCursos)).getText().toString());
        pulsar(R.id.boton_continuar_layout_continuaratras);
        // Three students for the active year once the earlier level and course are cleared.
        assertEquals(3, grid(R.id.gridview_seleccionar_destinatarios).getAdapter().getCount());
    }

    @Test
    public void sinRespuestaDelServidorAvisa() {
        nuevo = abrirMensajeNuevo(entrar("profesor", "profesor123"));
        // The expected toast is the server-error text formatted with 500, the status the replaced
        // section produces.
        String error = nuevo.getString(R.string.util_error_servidor, 500);
        // The search types
        JsonArray tipos = romper("tipos_busqueda");
        selector = abrirSelector(nuevo);
        esperar(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        servidor.datos().add("tipos_busqueda", tipos);
        // The search types are restored before leaving, so the next opening loads normally.
        selector.onBackPressed();

        // The subjects
        ShadowToast.reset();
        selector = abrirSelector(nuevo);
        buscarPor(2);
        esperarFiltro();
        romper("asignaturas");
        pulsar(R.id.boton_continuar_layout_continuaratras);
        esperar(() -> error.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void selectorBasicoSinConexionAvisa() {
        nuevo = abrirMensajeNuevo(entrar("madre", "madre123"));
        // Stopping the fake server makes the basic picker's request fail to connect, so the
        // connection-error toast is expected rather than the server-error one.
        servidor.stop();
        abrirSelector(nuevo);
        esperar(() -> texto(R.string.util_error_conexion).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void filaRecicladaMuestraSoloLaImagenDeSuUsuario() {
        nuevo = abrirMensajeNuevo(entrar("madre", "madre123"));
        selector = abrirSelector(nuevo);
        GridView grid = MensajeNuevoTest.esperarGrid(selector, R.id.gridSelectorDestinatariosBasico);
        ListAdapter adapter = grid.getAdapter();
        assertEquals("Marta Gil Soto", nombreFila(grid, 2));
        // Marta's row lets go of her photo, so it has to load again
        Glide.with(selector).clear((View) grid.getChildAt(2).findViewById(R.id.imagen_selecionar_destinatarios));
        Glide.get(selector).clearMemory();

        // Carlos's row (no photo, grey icon) reused for Marta: her photo is not greyed
        View fila = grid.getChildAt(0);
        ImageView imagen = fila.findViewById(R.id.imagen_selecionar_destinatarios);
        // Binding row 0's view to position 2 simulates a grid reusing a view while scrolling.
        adapter.getView(2, fila, grid);
        assertNull(imagen.getColorFilter());
        // Reused for Carlos again while her photo loads: it keeps his icon
        adapter.getView(0, fila, grid);
        Drawable icono = imagen.getDrawable();
        // The main looper runs for three seconds of wall time so the pending photo load for
        // position 2 can finish; it must not replace the icon of the view now bound to position 0.
        long fin = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < fin) {
            pasar(100);
        }
        assertSame(icono, imagen.getDrawable());
    }

    @Test
    public void losDestinatariosQueLleganTrasSalirNoSeAnaden() throws Exception {
        nuevo = abrirMensajeNuevo(entrar("profesor", "profesor123"));
        cabecera(nuevo).findViewById(R.id.anadirDestinatarios).performClick();
        ActivityController<SelectorDestinatarios> asistente =
                Robolectric.buildActivity(SelectorDestinatarios.class, siguienteIntent()).setup();
        selector = asistente.get();
        buscarPor(1);
        pulsar(R.id.boton_continuar_layout_continuaratras);
        tocar(grid(R.id.gridview_seleccionar_destinatarios), 0);
        pulsar(R.id.boton_continuar_layout_continuaratras);
        tocar(grid(R.id.gridViewTiposDeDestinatarios), 0);
        // The static list before adding; assertSame later checks it was not replaced.
        List<?> antes = MensajeNuevo.getDestinatariosRealesRecibidos();

        // Añadir, and the user leaves the picker before the answer comes
        Field campo = VolleyUtils.class.getDeclaredField("requestQueue");
        campo.setAccessible(true);
        RequestQueue cola = (RequestQueue) campo.get(null);
        // The stopped queue holds the add request until after destroy; restarting it then delivers
        // the answer to a wizard that no longer exists.
        cola.stop();
        pulsar(R.id.boton_anhadir_layout_atrasanhadir);
        asistente.pause().stop().destroy();
        cola.start();
        cargado();
        assertSame(antes, MensajeNuevo.getDestinatariosRealesRecibidos());
    }

    @Test
    public void indicadorVuelveAtrasYSinResultadosAvisa() {
        abrirAsistente();
        IndicadorDeProcesos indicador = selector.findViewById(R.id.indicadorDeProcesoDeSeleccion);
        buscarPor(0);
        esperarFiltro();
        elegir(R.id.botonEnsennanzas, 1);
        elegir(R.id.botonCursos, 0);
        elegir(R.id.botonGruposYModalidades, 1);
        pulsar(R.id.boton_continuar_layout_continuaratras);
        // Step 2 is the results page, reached before the empty-group dialog appears.
        assertEquals(2, indicador.getCurrentStep());
        // 1º ESO B has no students: the dialog, and closing it goes back to the filter
        esperar(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        androidx.appcompat.app.AlertDialog aviso = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(nuevo.getString(R.string.tituloDialogSeleccionarDestinatarios), ((TextView) aviso.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Confirming the dialog moves both the pager and the indicator back to step 1, the filter.
        aviso.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pasar(100);
        assertEquals(1, pager().getCurrentItem());
        assertEquals(1, indicador.getCurrentStep());

        // Tapping a later step does nothing; an earlier one goes back to it
        tocarPaso(indicador, 3);
        assertEquals(1, pager().getCurrentItem());
        tocarPaso(indicador, 0);
        assertEquals(0, pager().getCurrentItem());
        assertEquals(0, indicador.getCurrentStep());
    }

    private static void tocarPaso(IndicadorDeProcesos indicador, int paso) {
        // The indicator is split into four equal steps and the touch lands at the centre of step
        // paso; on a 400 px width, paso 3 gives x = 400 × 3.5 / 4 = 350.
        float x = indicador.getWidth() * (paso + 0.5f) / 4;
        // A single ACTION_UP at y 10 is what is sent; the assertions after each call show the
        // indicator reacts to it alone.
        indicador.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
        pasar(100);
    }
}
