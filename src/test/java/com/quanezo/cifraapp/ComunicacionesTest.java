/*
 * Robolectric tests of the home screen, Comunicaciones, for several test users logged in against
 * the local test server. inicio logs in and builds the activity through a controller kept in a
 * field, so tests can pause and resume that same instance to mimic coming back from a detail
 * screen. Helpers switch bottom tabs, tap or read rows by the "id" key of each row's map, and
 * scroll to the end to ask for the next page. The tests cover the unread and upcoming-event lists,
 * paging and searching notifications and circulars, attachments, the drawer and logging out. Many
 * steps wait for isProcessComunicacionesActivo to turn false before reading a list.
 */
package com.quanezo.cifraapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.google.android.material.navigation.NavigationView;
import com.quanezo.cifraapp.models.Fichero;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The home screen (Comunicaciones) after login: its lists, tabs, circulars, drawer and logout. */
public class ComunicacionesTest extends AppTestBase {

    /**
     * Set by the last inicio call so tests can drive the lifecycle of the same activity instance.
     */
    private ActivityController<Comunicaciones> controlador;

    /** Logs in and returns the home screen once its unread chain has been shown. */
    private Comunicaciones inicio(String usuario, String password) {
        escribirLogin(arrancarApp(), usuario, password);
        // The intent started by the login form builds the home screen, so it receives whatever
        // extras the login passed.
        controlador = Robolectric.buildActivity(Comunicaciones.class, siguienteIntent()).setup();
        Comunicaciones home = controlador.get();
        // The unread list is ready only once its adapter exists and no load is running; checking
        // only one of them could read a half-built list.
        esperar(() -> home.adapterCom != null && !home.isProcessComunicacionesActivo);
        return home;
    }

    private static String clase(Intent intent) {
        // Target screens are compared by the class name in the intent's component, so these checks
        // need explicit intents.
        return intent.getComponent().getClassName();
    }

    /** Taps a bottom bar tab and waits for its listing. */
    private static ListView pestana(Comunicaciones home, int id) {
        // Selecting by id fires the bar's listener as a tap would.
        home.bottomNavigationView.setSelectedItemId(id);
        esperar(() -> !home.isProcessComunicacionesActivo);
        ListView lista = home.findViewById(R.id.listadoNotComunic);
        // The short pause lets the adapter change show before rows are read.
        pasar(100);
        return lista;
    }

    /** Taps the row of the listing whose item has this id. */
    private static void tocar(ListView lista, String id) {
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            // Rows are maps and the id is compared as a string, e.g. "1002".
            if (id.equals(((HashMap<?, ?>) lista.getAdapter().getItem(i)).get("id"))) {
                lista.performItemClick(null, i, i);
                return;
            }
        }
        // Failing here stops a test from tapping nothing when a filter hides the wanted row.
        throw new AssertionError("No hay fila con id " + id);
    }

    /** Scrolls the listing to its last row and lets the user stop there. */
    private static void desplazarAlFinal(ListView lista) {
        lista.setSelection(lista.getCount() - 1);
        pasar(100);
        // Robolectric produces no scroll-state change from setSelection, so the idle state is sent
        // straight to the list's scroll listener, which is what makes the next page load.
        shadowOf(lista).getOnScrollListener().onScrollStateChanged(lista, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** The "leido" of the listing's item with this id. */
    private static Object leido(ListView lista, String id) {
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            HashMap<?, ?> item = (HashMap<?, ?>) lista.getAdapter().getItem(i);
            if (id.equals(item.get("id"))) {
                // leido holds the strings "true" or "false", as the tests compare it, not a
                // Boolean.
                return item.get("leido");
            }
        }
        throw new AssertionError("No hay fila con id " + id);
    }

    private static String textoFila(ListView lista, int fila, int id) {
        // getView with no recycled view builds a fresh row, so rows out of view can be read too.
        return ((TextView) lista.getAdapter().getView(fila, null, lista).findViewById(id)).getText().toString();
    }

    @Test
    public void inicioMuestraSaludoFotoNoLeidasPorFechaYGlobos() throws Exception {
        Comunicaciones home = inicio("padre", "padre123");

        assertEquals("Bienvenido Laura", ((TextView) home.findViewById(R.id.userNombreHomeComunic)).getText().toString());
        assertTrue(((TextView) home.findViewById(R.id.userFechaHomeComunic)).getText().toString().startsWith("Hoy es "));
        // A RoundedBitmapDrawable shows the user's photo was loaded and rounded.
        assertTrue(((ImageView) home.findViewById(R.id.userHomeComunic)).getDrawable() instanceof RoundedBitmapDrawable);

        // 7 notifications, 2 messages and 2 circulars unread, newest first
        ListView lista = home.findViewById(R.id.listHomeComunic);
        assertEquals(11, lista.getAdapter().getCount());
        assertEquals("Usuario evento compartido", textoFila(lista, 0, R.id.nComTitulo));
        SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ROOT);
        // Each date must not be after the one above it; equal times pass, so this proves newest
        // first with ties in any order, parsed with a fixed locale so the device's locale does not
        // matter.
        for (int i = 1; i < 11; i++) {
            assertFalse(formato.parse(textoFila(lista, i, R.id.nComFecha))
                    .after(formato.parse(textoFila(lista, i - 1, R.id.nComFecha))));
        }
        assertEquals(7, home.qBadgeNot.getBadgeNumber());
        assertEquals(2, home.qBadgeMen.getBadgeNumber());
        assertEquals(2, home.qBadgeCir.getBadgeNumber());
    }

    @Test
    public void sinNadaSinLeerMuestraLaFilaDeAviso() {
        Comunicaciones home = inicio("familia", "familia123");

        ListView lista = home.findViewById(R.id.listHomeComunic);
        // With nothing unread the list holds one placeholder row titled ComunicVacias, and tapping
        // it only gives a notice.
        assertEquals(1, lista.getAdapter().getCount());
        assertEquals(Util.ctesCifra.ComunicVacias, textoFila(lista, 0, R.id.nComTitulo));
        assertEquals(0, home.qBadgeNot.getBadgeNumber());
        lista.performItemClick(null, 0, 0);
        assertEquals(texto(R.string.MensajeComunicVacias), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void proximosEventosDelUsuarioYSusHijosYSuAviso() {
        Comunicaciones home = inicio("padre", "padre123");

        // The second segment switches the list to upcoming events, which load asynchronously,
        // hence the wait for that adapter type.
        home.findViewById(R.id.seg2HomeComunic).performClick();
        ListView lista = home.findViewById(R.id.listHomeComunic);
        esperar(() -> lista.getAdapter() instanceof Adapters.ProxEventosSimpleArrayAdapter);

        // Her meeting, Pablo's homework, exam and trip, Lucía's exam and trip; no timetable rows
        assertEquals(6, lista.getAdapter().getCount());
        assertEquals("Deberes", textoFila(lista, 0, R.id.nComTitulo));
        String inicio = textoFila(lista, 0, R.id.nComFecha);
        lista.performItemClick(null, 0, 0);
        // The toast shows the title, a blank line, the row's start and the end time, e.g.
        // "Deberes", a blank line, then the start followed by " - 11:00".
        assertEquals("Deberes\n\n" + inicio + " - 11:00", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void proximosEventosIncluyenAlHijoUnico() {
        Comunicaciones home = inicio("madre", "madre123");

        home.findViewById(R.id.seg2HomeComunic).performClick();
        ListView lista = home.findViewById(R.id.listHomeComunic);
        esperar(() -> lista.getAdapter() instanceof Adapters.ProxEventosSimpleArrayAdapter);

        // Her meeting plus Hugo's trip and theatre outing
        assertEquals(3, lista.getAdapter().getCount());
    }

    @Test
    public void notificacionesPorPaginasBuscadorYDetalle() {
        Comunicaciones home = inicio("padre", "padre123");

        ListView lista = pestana(home, R.id.menutab_notificaciones);
        assertEquals(Util.ctesCifra.Notificaciones, home.getSupportActionBar().getTitle());
        // The first page holds 10 notifications; scrolling to the end loads the remaining 7.
        assertEquals(10, lista.getAdapter().getCount());
        desplazarAlFinal(lista);
        esperar(() -> lista.getAdapter().getCount() == 17);
        // After this pause the next scroll finds nothing more and gets the "No hay más datos"
        // toast, leaving 17 rows.
        pasar(1100);
        desplazarAlFinal(lista);
        esperar(() -> "No hay más datos".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(17, lista.getAdapter().getCount());

        // Opening the search starts a load, so the query is typed only after it ends.
        home.searchView.setIconified(false);
        esperar(() -> !home.isProcessComunicacionesActivo);
        home.searchView.setQuery("ausencia", false);
        // The count is checked at once, so filtering works on rows already held; matching ignores
        // case, "ausencia" finds "Ausencia".
        assertEquals(3, lista.getAdapter().getCount());
        assertEquals("Ausencia", textoFila(lista, 0, R.id.nfTitulo));

        tocar(lista, "1002");
        Intent detalle = siguienteIntent();
        assertEquals(DetalleEnviar.class.getName(), clase(detalle));
        // The detail screen gets the notification id and the name of the tab to return to.
        assertEquals("1002", detalle.getStringExtra("idnotif"));
        assertEquals("Notificaciones", detalle.getStringExtra("cadvolver"));
    }

    @Test
    public void alVolverDeUnaNotificacionBuscadaQuedaLeidaEsaFila() {
        Comunicaciones home = inicio("padre", "padre123");
        ListView lista = pestana(home, R.id.menutab_notificaciones);
        home.searchView.setIconified(false);
        esperar(() -> !home.isProcessComunicacionesActivo);
        home.searchView.setQuery("ausencia", false);

        tocar(lista, "1002");
        siguienteIntent();
        // Pausing, stopping and restarting the same activity mimics returning from the detail
        // screen.
        controlador.pause().stop().restart().start().resume();
        pasar(500);

        // Row 0 of the still-filtered list has its new-item marker hidden after coming back.
        View ojo = lista.getAdapter().getView(0, null, lista).findViewById(R.id.nfNewNotif);
        assertEquals(View.INVISIBLE, ojo.getVisibility());
        // the newest notification, untouched, is still unread
        home.searchView.setQuery("", false);
        home.searchView.setIconified(true);
        // With the search closed the full list is back, and its first row is still unread.
        assertEquals("false", ((HashMap<?, ?>) lista.getAdapter().getItem(0)).get("leido"));
    }

    /** Searches the listing, opens the row with this id, comes back and closes the search. */
    private void buscarAbrirYVolver(Comunicaciones home, ListView lista, String busqueda, String id) {
        home.searchView.setIconified(false);
        esperar(() -> !home.isProcessComunicacionesActivo);
        home.searchView.setQuery(busqueda, false);
        tocar(lista, id);
        siguienteIntent();
        controlador.pause().stop().restart().start().resume();
        pasar(500);
        home.searchView.setQuery("", false);
        home.searchView.setIconified(true);
    }

    @Test
    public void alVolverDeUnaCircularBuscadaQuedaLeidaEsaYNoOtra() {
        Comunicaciones home = inicio("padre", "padre123");

        // the only match is below the newest circular, also unread
        ListView lista = pestana(home, R.id.menutab_circulares);
        // 3001 is the only "comedor" match; opening it must mark it alone as read.
        buscarAbrirYVolver(home, lista, "comedor", "3001");
        assertEquals("true", leido(lista, "3001"));
        // 3003 was not opened and stays unread, so the read flag follows the row id and not the
        // row position.
        assertEquals("false", leido(lista, "3003"));
    }

    @Test
    public void trasCerrarElBuscadorLaSiguientePaginaNoRepiteFilas() {
        Comunicaciones home = inicio("padre", "padre123");
        ListView lista = pestana(home, R.id.menutab_notificaciones);
        home.searchView.setIconified(false);
        esperar(() -> !home.isProcessComunicacionesActivo);
        home.searchView.setIconified(true);
        // Opening and closing the search alone leaves all 17 notifications listed.
        assertEquals(17, lista.getAdapter().getCount());

        desplazarAlFinal(lista);
        esperar(() -> !home.isProcessComunicacionesActivo);
        // Scrolling now must not append another copy of a page already shown, so the count stays
        // at 17.
        assertEquals(17, lista.getAdapter().getCount());
    }

    @Test
    public void unaPaginaQueNoLlegaSePideOtraVezAlDesplazar() throws Exception {
        Comunicaciones home = inicio("padre", "padre123");
        ListView lista = pestana(home, R.id.menutab_notificaciones);

        // without connection
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the connection can be restored after the offline step.
        NetworkInfo red = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        desplazarAlFinal(lista);
        assertEquals(texto(R.string.noInternet), ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(red);

        // with the server down
        servidor.stop();
        // With the server stopped the page request fails, and the test only waits for the load
        // flag to drop.
        desplazarAlFinal(lista);
        esperar(() -> !home.isProcessComunicacionesActivo);
        // The port is whatever follows the last colon of the server URL property, e.g. a value
        // ending ":8080" gives 8080, so the server returns where the app points.
        servidor.start(Integer.parseInt(System.getProperty("cifra.server.url").replaceAll(".*:", "")));

        desplazarAlFinal(lista);
        // Neither failed attempt used up the page, so this scroll still loads the 7 missing rows.
        esperar(() -> lista.getAdapter().getCount() == 17);
    }

    @Test
    public void alDesplazarLasFilasSinHijoNoMuestranLaFotoDeOtra() {
        Comunicaciones home = inicio("padre", "padre123");
        ListView lista = pestana(home, R.id.menutab_notificaciones);
        // Scrolling row by row makes the list recycle row views, which is when a photo could carry
        // over between rows.
        for (int fila = 0; fila < 10; fila++) {
            lista.setSelection(fila);
            pasar(100);
        }

        // 1013 and 1017 are about no child; the rows above them show Pablo's photo
        for (int fila = 7; fila <= 8; fila++) {
            // getChildAt counts from the first visible row, so the adapter position is shifted by
            // it.
            ImageView foto = lista.getChildAt(fila - lista.getFirstVisiblePosition()).findViewById(R.id.nfImage);
            // Rows about no child must not keep a rounded photo from a recycled view.
            assertFalse(foto.getDrawable() instanceof RoundedBitmapDrawable);
        }
    }

    @Test
    public void circularesBuscadorAdjuntosYLeidas() {
        Comunicaciones home = inicio("padre", "padre123");

        ListView lista = pestana(home, R.id.menutab_circulares);
        assertEquals(Util.ctesCifra.Circulares, home.getSupportActionBar().getTitle());
        assertEquals(4, lista.getAdapter().getCount());

        tocar(lista, "3002");
        // 3002 has no attachments, so only a notice appears.
        esperar(() -> texto(R.string.circularSinAdjuntos).equals(ShadowToast.getTextOfLatestToast()));

        tocar(lista, "3001");
        // 3001 has a single attachment, which opens the preview at once.
        Intent vista = siguienteIntent();
        assertEquals(PreviewActivity.class.getName(), clase(vista));
        assertEquals("menu_comedor.pdf", ((Fichero) vista.getSerializableExtra(PreviewActivity.EXTRA_FICHERO)).getOriginal_name());

        tocar(lista, "3003");
        // 3003 has three attachments, listed in a dialog; item 1 is the second.
        esperar(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ListView ficheros = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(3, ficheros.getAdapter().getCount());
        ficheros.performItemClick(null, 1, 1);
        vista = siguienteIntent();
        assertEquals("horario_extraescolares.png", ((Fichero) vista.getSerializableExtra(PreviewActivity.EXTRA_FICHERO)).getOriginal_name());

        home.searchView.setIconified(false);
        esperar(() -> !home.isProcessComunicacionesActivo);
        home.searchView.setQuery("vacunacion", false);
        // The search ignores accents: "vacunacion" matches "Vacunación escolar".
        assertEquals(1, lista.getAdapter().getCount());
        assertEquals("Vacunación escolar", textoFila(lista, 0, R.id.cirTitulo));
        home.searchView.setQuery("", false);
        home.searchView.setIconified(true);

        // 3001 and 3003 were the unread ones: the server has them read now
        pestana(home, R.id.menutab_home);
        // Back on the home tab the circular badge is 0 and the unread list drops from 11 to 9
        // rows.
        assertEquals(0, home.qBadgeCir.getBadgeNumber());
        assertEquals(9, ((ListView) home.findViewById(R.id.listHomeComunic)).getAdapter().getCount());
    }

    @Test
    public void adjuntoSeVeConAutorizacionYSeDescarga() throws Exception {
        Comunicaciones home = inicio("padre", "padre123");
        ListView lista = pestana(home, R.id.menutab_circulares);

        // a PDF goes through the document viewer
        tocar(lista, "3001");
        PreviewActivity pdf = Robolectric.buildActivity(PreviewActivity.class, siguienteIntent()).setup().get();
        String url = Util.ConfiguracionUrls.getApiUrl("ficheros/2");
        // The PDF's API URL is loaded behind the document viewer prefix.
        assertEquals(Util.ctesCifra.urlDocGoogle + url,
                shadowOf((android.webkit.WebView) pdf.findViewById(R.id.previewWebView)).getLastLoadedUrl());

        // a text file is loaded as it is, with the authorization header, and downloaded
        tocar(lista, "3003");
        esperar(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        // Item 2, the third attachment, is the text file.
        PreviewActivity txt = Robolectric.buildActivity(PreviewActivity.class, siguienteIntent()).setup().get();
        android.webkit.WebView web = txt.findViewById(R.id.previewWebView);
        assertEquals(Util.ConfiguracionUrls.getApiUrl("ficheros/5"), shadowOf(web).getLastLoadedUrl());
        // The direct request carries the session's authorization header; the viewer test below
        // checks it is absent there.
        assertEquals(ConfiguracionHolder.getAutorizacion(), shadowOf(web).getLastAdditionalHttpHeaders().get("authorization"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A bare MenuBuilder lets the options menu be built and used without a toolbar.
        Menu menu = new MenuBuilder(txt);
        txt.onCreateOptionsMenu(menu);
        txt.onOptionsItemSelected(menu.findItem(R.id.menuDownload));
        File guardado = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "inscripcion.txt");
        esperar(guardado::exists);
        // exists turns true once the file is created, so a short wait lets its content be written
        // before reading.
        pasar(200);
        assertTrue(new String(Files.readAllBytes(guardado.toPath()), StandardCharsets.UTF_8).startsWith("Hoja de inscripción"));
    }

    @Test
    public void elVisorDeDocumentosNoRecibeLaAutorizacion() {
        Comunicaciones home = inicio("padre", "padre123");
        tocar(pestana(home, R.id.menutab_circulares), "3001");

        PreviewActivity pdf = Robolectric.buildActivity(PreviewActivity.class, siguienteIntent()).setup().get();
        WebView web = pdf.findViewById(R.id.previewWebView);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(Util.ctesCifra.urlDocGoogle));
        // The external viewer must get no authorization header.
        assertNull(shadowOf(web).getLastAdditionalHttpHeaders().get("authorization"));
    }

    @Test
    public void fotoDelUsuarioAbreSusDatosConElLogoDelCentro() {
        Comunicaciones home = inicio("padre", "padre123");
        // The logo loads asynchronously; waiting for it means the details screen has a bitmap to
        // show.
        esperar(() -> ((cifraeduand) home.getApplication()).getCentroLogo() != null);

        home.findViewById(R.id.userHomeComunic).performClick();
        DatosUsuario datos = siguiente(DatosUsuario.class);
        assertEquals("Laura Martín Gómez", ((TextView) datos.findViewById(R.id.datUserDatosUsuario)).getText().toString());
        assertEquals("Colegio Santa Cifra", ((TextView) datos.findViewById(R.id.datCentroDatosUsuario)).getText().toString());
        ImageView logo = datos.findViewById(R.id.logoCentroDatoUsuario);
        assertEquals(((cifraeduand) home.getApplication()).getCentroLogo(), ((BitmapDrawable) logo.getDrawable()).getBitmap());
    }

    @Test
    public void menuLateralConVersionYSusPantallas() {
        Comunicaciones home = inicio("padre", "padre123");

        assertEquals("Versión 2.3.00.01", ((TextView) home.findViewById(R.id.versionText)).getText().toString());
        Menu menu = ((NavigationView) home.findViewById(R.id.navigation_sidebar)).getMenu();
        // Each case pairs a drawer item with the screen it must start.
        Object[][] casos = {
                {R.id.nav_agenda, Agenda.class}, {R.id.nav_calificaciones, Calificaciones.class}, {R.id.nav_recibos, Recibos.class}};
        for (Object[] caso : casos) {
            assertTrue(menu.findItem((int) caso[0]).isVisible());
            // performIdentifierAction runs the item's selection as a tap would, and each started
            // intent is read in turn.
            menu.performIdentifierAction((int) caso[0], 0);
            assertEquals(((Class<?>) caso[1]).getName(), clase(siguienteIntent()));
        }
        // Opening a drawer screen finishes the home screen.
        assertTrue(home.isFinishing());
    }

    @Test
    public void menuLateralSoloConLoQuePermiteLaConfiguracion() {
        Comunicaciones home = inicio("profesor", "profesor123");

        Menu menu = ((NavigationView) home.findViewById(R.id.navigation_sidebar)).getMenu();
        // This user's configuration allows the agenda only.
        assertTrue(menu.findItem(R.id.nav_agenda).isVisible());
        assertFalse(menu.findItem(R.id.nav_calificaciones).isVisible());
        assertFalse(menu.findItem(R.id.nav_recibos).isVisible());
    }

    /** Confirms the logout dialog from the toolbar's menu. */
    private static void cerrarSesion(Comunicaciones home) {
        // The logout action asks for confirmation, given by the dialog's positive button.
        home.onOptionsItemSelected(home.toolbar.getMenu().findItem(R.id.action_settings));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void cerrarSesionVaciaLaSesionYVuelveAlFormulario() {
        Comunicaciones home = inicio("padre", "padre123");

        cerrarSesion(home);
        MainActivity login = siguiente(MainActivity.class);
        assertEquals(texto(R.string.cierreSesion), ShadowToast.getTextOfLatestToast());
        // The saved configuration is gone, and the login fields are empty.
        assertNull(ConfiguracionHolder.cargarConfiguracion(RuntimeEnvironment.getApplication()));
        assertEquals("", ((EditText) login.findViewById(R.id.usuarioLogin)).getText().toString());
        assertEquals("", ((EditText) login.findViewById(R.id.passwordLogin)).getText().toString());

        MainActivity otraVez = arrancarApp();
        assertEquals(View.VISIBLE, otraVez.findViewById(R.id.usuarioLogin).getVisibility());
        pasar(500);
        // A fresh start shows the login form and, after 500 ms, has started no other activity, so
        // there is no automatic login.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void cerrarSesionSinServidorTambienVuelveAlFormulario() {
        Comunicaciones home = inicio("padre", "padre123");
        // Logging out must still reach the login form with the server not answering.
        servidor.stop();

        cerrarSesion(home);
        siguiente(MainActivity.class);
        assertNull(ConfiguracionHolder.cargarConfiguracion(RuntimeEnvironment.getApplication()));
    }
}
