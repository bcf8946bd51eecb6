/*
 * Robolectric tests of the grades screen, Calificaciones, reached from the home screen's drawer
 * after logging in against the test server. Each test opens the screen through abrirDelMenu and
 * waits with cargada for the report to load. It then reads the evaluation pager and flattens the
 * visible list into one comparable string with filas. Parents with two children pick one in
 * Tutelados, whose result is handed back by hand. The cases cover a single child, null fields in
 * the server's data, a failed reload, no children, and saving the shown evaluation as a PDF.
 */
package com.quanezo.cifraapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class CalificacionesTest extends AppTestBase {

    /** Opens a drawer item of the home screen as a tap on it would. */
    private static <T extends Activity> T abrirDelMenu(Activity home, int item, Class<T> clase) {
        // The item is looked up in the drawer's own menu, so the check is on the visibility the
        // app set for this user.
        MenuItem opcion = ((NavigationView) home.findViewById(R.id.navigation_sidebar)).getMenu().findItem(item);
        // Calling the listener directly skips the drawer, so without this check a hidden entry
        // could still be opened by the test.
        assertTrue(opcion.isVisible());
        ((NavigationView.OnNavigationItemSelectedListener) home).onNavigationItemSelected(opcion);
        return siguiente(clase);
    }

    /** Each row of the grade list as "subject=grade", child subjects with a leading ">". */
    private static String filas(Calificaciones calif) {
        ListView lista = calif.findViewById(R.id.listAsigCalificaciones);
        ListAdapter adapter = lista.getAdapter();
        StringBuilder sb = new StringBuilder();
        // Rows are built from the adapter rather than read off the screen, so rows scrolled out of
        // view are included too.
        for (int i = 0; i < adapter.getCount(); i++) {
            View fila = adapter.getView(i, null, lista);
            TextView asig = fila.findViewById(R.id.calificacionesAsig);
            // Child rows are told apart only by a left padding of 38 px on the subject text; for
            // example Física under Ámbito Científico yields ">Física=7; ".
            sb.append(asig.getPaddingLeft() == 38 ? ">" : "").append(asig.getText()).append("=")
                    .append(((TextView) fila.findViewById(R.id.calificacionesNota)).getText()).append("; ");
        }
        return sb.toString();
    }

    private static Calificaciones cargada(Calificaciones calif) {
        // The download button turning visible is taken as the sign the report finished loading;
        // the 300 ms after it let queued UI work run before rows are read.
        esperar(() -> calif.findViewById(R.id.botonDescargarBoletin).getVisibility() == View.VISIBLE);
        pasar(300);
        return calif;
    }

    @Test
    public void conVariosHijosSeEligeUnoYSeVenSusEvaluacionesYNotas() {
        Calificaciones calif = abrirDelMenu(entrar("padre", "padre123"), R.id.nav_calificaciones, Calificaciones.class);
        // With two children the screen first opens the child picker.
        Tutelados tut = siguiente(Tutelados.class);
        ListView hijos = tut.findViewById(R.id.listTutelados);
        assertEquals(2, hijos.getAdapter().getCount());
        hijos.performItemClick(null, 0, 0);
        // Robolectric does not route the picker's result back on its own, so it is passed to the
        // grades screen as onActivityResult would receive it.
        shadowOf(calif).receiveResult(tut.getIntent(), shadowOf(tut).getResultCode(), shadowOf(tut).getResultIntent());
        cargada(calif);

        assertEquals("Pablo Martín López\n1º ESO - A Secundaria",
                ((TextView) calif.findViewById(R.id.nombreTuteladoCalificaciones)).getText().toString());
        ViewPager pager = calif.findViewById(R.id.pagerCalificaciones);
        assertEquals(2, pager.getAdapter().getCount());
        // Two evaluations with the second current: the screen opens on the latest one, and the
        // page indicator shows because there is more than one page.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, calif.findViewById(R.id.page_controlCalificaciones).getVisibility());
        assertEquals("Matemáticas=8; Lengua Castellana=5.5; Inglés=9; Ámbito Científico=7; >Física=7; >Química=10 MH; ",
                filas(calif));

        pager.setCurrentItem(0);
        // Changing page reloads the list and 500 ms lets that finish; marks such as "6 *", "MH",
        // "NE" and "RC" come through as text.
        pasar(500);
        assertEquals("Matemáticas=7.5; Lengua Castellana=6 *; Inglés=10 MH; Ciencias Naturales=NE; "
                + "Educación Física=RC; Ámbito Científico=6.5; >Física=6; >Química=7; >Biología=NE; ", filas(calif));
    }

    @Test
    public void conUnHijoSeCarganSusNotasAunqueLaAgendaAnadaAlUsuario() {
        Calificaciones calif = cargada(abrirDelMenu(entrar("madre", "madre123"), R.id.nav_calificaciones, Calificaciones.class));
        // A single child skips the picker; Hugo has three evaluations and the current one lists
        // one subject.
        assertEquals(3, ((ViewPager) calif.findViewById(R.id.pagerCalificaciones)).getAdapter().getCount());
        assertEquals("Matemáticas=7.25; ", filas(calif));

        // Agenda adds the user to the shared list of children: [Hugo, Elena] still loads Hugo.
        Agenda agenda = abrirDelMenu(calif, R.id.nav_agenda, Agenda.class);
        calif = cargada(abrirDelMenu(agenda, R.id.nav_calificaciones, Calificaciones.class));
        assertTrue(((TextView) calif.findViewById(R.id.nombreTuteladoCalificaciones)).getText().toString()
                .startsWith("Hugo Sanz Ruiz\n"));
    }

    @Test
    public void unCampoNuloEnLaPrimeraEvaluacionNoOcultaLasNotas() {
        // Hugo's first evaluation: a subject without children, score type or recovered grade, sent as null
        JsonObject matematicas = servidor.datos().getAsJsonObject("calificaciones").getAsJsonArray("203").get(0)
                .getAsJsonObject().getAsJsonArray("calificaciones").get(0).getAsJsonObject();
        // Fields are set to JSON null rather than removed, in the data the test server answers
        // from, before logging in.
        matematicas.add("hijas", JsonNull.INSTANCE);
        matematicas.add("tipo_puntuacion", JsonNull.INSTANCE);
        matematicas.add("nota_recuperada", JsonNull.INSTANCE);

        Calificaciones calif = cargada(abrirDelMenu(entrar("madre", "madre123"), R.id.nav_calificaciones, Calificaciones.class));
        ViewPager pager = calif.findViewById(R.id.pagerCalificaciones);
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(0);
        pasar(500);
        // All three subjects still show, so a null field does not drop the whole evaluation.
        assertEquals("Matemáticas=5; Lengua Castellana=6.5; Inglés=RC; ", filas(calif));
    }

    @Test
    public void siFallaLaCargaDeOtroHijoNoQuedaElBoletinDelAnterior() {
        Calificaciones calif = abrirDelMenu(entrar("padre", "padre123"), R.id.nav_calificaciones, Calificaciones.class);
        Tutelados tut = siguiente(Tutelados.class);
        ((ListView) tut.findViewById(R.id.listTutelados)).performItemClick(null, 0, 0);
        shadowOf(calif).receiveResult(tut.getIntent(), shadowOf(tut).getResultCode(), shadowOf(tut).getResultIntent());
        cargada(calif);

        // Tapping the child's name reopens the picker to switch child.
        calif.findViewById(R.id.userTutCalificaciones).performClick();
        tut = siguiente(Tutelados.class);
        // Stopping the server before the second child is chosen makes that load fail.
        servidor.stop();
        ((ListView) tut.findViewById(R.id.listTutelados)).performItemClick(null, 1, 1);
        shadowOf(calif).receiveResult(tut.getIntent(), shadowOf(tut).getResultCode(), shadowOf(tut).getResultIntent());
        // The connection error, then the notice that there are no subjects to show
        esperar(() -> texto(R.string.NoAsignaturas).equals(ShadowToast.getTextOfLatestToast()));
        // After the failed load the button must be gone, so the first child's report can no longer
        // be downloaded under the other child.
        assertEquals(View.GONE, calif.findViewById(R.id.botonDescargarBoletin).getVisibility());
    }

    @Test
    public void sinHijosAvisaSinHijosAsociados() {
        Calificaciones calif = abrirDelMenu(entrar("familia", "familia123"), R.id.nav_calificaciones, Calificaciones.class);
        // With no children there is only a notice: the pager stays hidden and there is nothing to
        // download.
        assertEquals(calif.getString(R.string.SinHijosAsociados), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, calif.findViewById(R.id.pagerCalificaciones).getVisibility());
        assertEquals(View.GONE, calif.findViewById(R.id.botonDescargarBoletin).getVisibility());
    }

    @Test
    public void descargarBoletinGuardaElPdfDeLaEvaluacionMostrada() throws Exception {
        // Writing to the public Downloads folder needs this permission granted on the shadow
        // application.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Calificaciones calif = cargada(abrirDelMenu(entrar("alumno", "alumno123"), R.id.nav_calificaciones, Calificaciones.class));
        ((ViewPager) calif.findViewById(R.id.pagerCalificaciones)).setCurrentItem(0);
        pasar(300);

        calif.findViewById(R.id.botonDescargarBoletin).performClick();
        File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "boletin.pdf");
        esperar(pdf::exists);
        String texto = pdfAbierto(pdf);
        // Expected texts are wrapped in parentheses as PDF literal strings are, so each check
        // matches one drawn text.
        assertTrue(texto.contains("(Alumno: Pablo Martín López)"));
        assertTrue(texto.contains("(Evaluación: 1ª Evaluación)"));
        assertTrue(texto.contains("(Lengua Castellana: 6 *)"));
    }
}
