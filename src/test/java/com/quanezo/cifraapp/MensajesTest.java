/*
 * Exercises the messages tray and the conversation screen against the in-test school server:
 * paging of received messages, the sent tray and its recipients, search and how it resets, leaving
 * the tray while a page is loading, reading a conversation with attachments, and replying to one
 * or to all. Trays are switched through the dialog the toolbar opens, and rows are the children of
 * listaMensajes in both the tray and the conversation. Slow-server tests reuse
 * MensajeNuevoTest.responder on a local socket named through cifra.server.url.
 */
package com.quanezo.cifraapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.quanezo.cifraapp.models.Fichero;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;

public class MensajesTest extends AppTestBase {

    /** Logs in and taps the messages tab; returns the tray once its first page is shown. */
    private BandejaMensajesActivity abrirBandeja(String usuario, String password) {
        entrar(usuario, password).findViewById(R.id.menutab_mensajes).performClick();
        BandejaMensajesActivity bandeja = siguiente(BandejaMensajesActivity.class);
        // The first page is in once the row container has children.
        esperar(() -> filas(bandeja).getChildCount() > 0);
        return bandeja;
    }

    private static LinearLayout filas(Activity a) {
        // The same id holds tray rows and conversation messages, so this works for both
        // activities.
        return a.findViewById(R.id.listaMensajes);
    }

    private static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static int visible(View v, int id) {
        return v.findViewById(id).getVisibility();
    }

    /** "dd/MM/yyyy" of today plus n days, as the server dates its data. */
    private static String dia(int n) {
        return LocalDate.now().plusDays(n).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    }

    /** Chooses a tray in the dialog the toolbar opens, and waits for its first row. */
    private static void elegirBandeja(BandejaMensajesActivity bandeja, int opcion, String primerAsunto) {
        bandeja.findViewById(R.id.toolbar).performClick();
        ShadowDialog.getLatestDialog().findViewById(opcion).performClick();
        // Waits on the first row's subject as well as a count, so rows left from the previous tray
        // do not satisfy it.
        esperar(() -> filas(bandeja).getChildCount() > 0
                && primerAsunto.equals(texto(filas(bandeja).getChildAt(0), R.id.menTitulo)));
    }

    /** Scrolls to the bottom. Robolectric draws no frames, so the scroll-changed dispatch a frame makes is done here. */
    private static void desplazarAlFinal(ScrollView scroll) throws Exception {
        // The bottom is the content height minus the viewport height; content 5000 tall in a 1000
        // view scrolls to 4000.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight() - scroll.getHeight());
        // dispatchOnScrollChanged is not public, so it is called by reflection; the tray's scroll
        // listener then asks for the next page.
        Method despachar = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        despachar.setAccessible(true);
        despachar.invoke(scroll.getViewTreeObserver());
    }

    private static SearchView buscador(BandejaMensajesActivity bandeja) {
        Toolbar toolbar = bandeja.findViewById(R.id.toolbar);
        // The search view is the action view of the toolbar item and is read again on each call,
        // so a rebuilt menu gives its new one.
        return (SearchView) toolbar.getMenu().findItem(R.id.menuSearchFragmentMensajes).getActionView();
    }

    /** The menu of the conversation's action bar. */
    private static Menu menu(ConversacionActivity conv) {
        return ((Toolbar) conv.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    private ConversacionActivity abrirFila(BandejaMensajesActivity bandeja, int fila) {
        filas(bandeja).getChildAt(fila).performClick();
        return siguiente(ConversacionActivity.class);
    }

    private boolean leido(int mensaje, int usuario) {
        return SchoolServer.leido(servidor.buscar("mensajes", mensaje), usuario);
    }

    @Test
    public void bandejaRecibidosPaginaAPaginaYEnviadosConDestinatarios() throws Exception {
        BandejaMensajesActivity bandeja = abrirBandeja("profesor", "profesor123");
        LinearLayout filas = filas(bandeja);
        // The first page shows 30 rows for profesor.
        assertEquals(30, filas.getChildCount());
        View respuesta = filas.getChildAt(0);
        assertEquals("Re: Reunión trimestral", texto(respuesta, R.id.menTitulo));
        assertEquals("Laura Martín Gómez", texto(respuesta, R.id.menRemitente));
        assertEquals(dia(-1) + " 21:15", texto(respuesta, R.id.menFecha));
        // The new marker shows on unread rows, and the clip on rows with attachments.
        assertEquals(View.VISIBLE, visible(respuesta, R.id.menNewNotif));
        assertEquals(View.INVISIBLE, visible(respuesta, R.id.menAtachment));
        assertEquals(View.VISIBLE, visible(filas.getChildAt(1), R.id.menAtachment));
        assertEquals(View.INVISIBLE, visible(filas.getChildAt(2), R.id.menNewNotif));

        desplazarAlFinal(bandeja.findViewById(R.id.scrollBandejaRecibidos));
        // The second page adds 4 rows, 34 in all.
        esperar(() -> filas.getChildCount() == 34);

        elegirBandeja(bandeja, R.id.mensajesEnviados, "Reunión trimestral");
        assertEquals("Enviados", ((Toolbar) bandeja.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(3, filas.getChildCount());
        View enviado = filas.getChildAt(0);
        assertEquals("Para:", texto(enviado, R.id.menDe));
        // In the sent tray the label becomes "Para:" and the recipients are joined with " | ".
        assertEquals("Laura Martín Gómez | Elena Sanz Ruiz", texto(enviado, R.id.menRemitente));
        assertEquals(View.VISIBLE, visible(enviado, R.id.menAtachment));
    }

    @Test
    public void buscarListaLosMensajesQueCoincidenYAlCerrarVuelveLaBandeja() {
        BandejaMensajesActivity bandeja = abrirBandeja("padre", "padre123");
        LinearLayout filas = filas(bandeja);
        assertEquals(4, filas.getChildCount());
        SearchView buscador = buscador(bandeja);
        // The search view is expanded first so the query can be submitted.
        buscador.setIconified(false);

        buscador.setQuery("reunión", true);
        // A match replaces the tray's rows with the results.
        esperar(() -> filas.getChildCount() == 1);
        assertEquals("Reunión trimestral", texto(filas.getChildAt(0), R.id.menTitulo));

        buscador.setQuery("piscina", true);
        // No match gives the toast and an empty list.
        esperar(() -> "No hemos encontrado lo que buscabas.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, filas.getChildCount());

        // The close button is the platform's search_close_btn, looked up by name through the
        // system resources.
        int cerrar = Resources.getSystem().getIdentifier("search_close_btn", "id", "android");
        buscador.findViewById(cerrar).performClick();
        // Closing the search brings back the tray's 4 rows.
        esperar(() -> filas.getChildCount() == 4);
    }

    @Test
    public void buscarUnTextoConYBuscaElTextoEntero() {
        BandejaMensajesActivity bandeja = abrirBandeja("padre", "padre123");
        SearchView buscador = buscador(bandeja);
        buscador.setIconified(false);
        // "Salida al teatro" has "teatro " but not the whole text
        buscador.setQuery("teatro & museo", true);
        // The whole text, "&" included, is searched for, so no row matches.
        esperar(() -> "No hemos encontrado lo que buscabas.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, filas(bandeja).getChildCount());
    }

    @Test
    public void alRehacerElMenuSuBuscadorNuevoBusca() {
        BandejaMensajesActivity bandeja = abrirBandeja("padre", "padre123");
        // Rebuilding the menu creates a new SearchView, and a search typed into that new one must
        // still filter the tray.
        bandeja.invalidateOptionsMenu();
        pasar(100);
        SearchView buscador = buscador(bandeja);
        buscador.setIconified(false);
        buscador.setQuery("reunión", true);
        esperar(() -> filas(bandeja).getChildCount() == 1);
    }

    @Test
    public void trasBuscarCambiarDeBandejaPaginaLaBandejaEntera() throws Exception {
        BandejaMensajesActivity bandeja = abrirBandeja("profesor", "profesor123");
        SearchView buscador = buscador(bandeja);
        buscador.setIconified(false);
        buscador.setQuery("reunión", true);
        // The search finds 4 rows in profesor's received tray.
        esperar(() -> filas(bandeja).getChildCount() == 4);

        elegirBandeja(bandeja, R.id.mensajesRecibidos, "Re: Reunión trimestral");
        // Choosing a tray leaves search mode: the full first page of 30 returns, and scrolling
        // still loads page 2.
        assertEquals(30, filas(bandeja).getChildCount());
        desplazarAlFinal(bandeja.findViewById(R.id.scrollBandejaRecibidos));
        esperar(() -> filas(bandeja).getChildCount() == 34);
    }

    @Test
    public void salirDeLaBandejaAntesDeQueLlegueSuPagina() throws Exception {
        entrar("profesor", "profesor123").findViewById(R.id.menutab_mensajes).performClick();
        // The activity is built by hand from the intent home started, so the controller can drive
        // its lifecycle.
        ActivityController<BandejaMensajesActivity> controlador =
                Robolectric.buildActivity(BandejaMensajesActivity.class, siguienteIntent()).setup();
        BandejaMensajesActivity bandeja = controlador.get();
        esperar(() -> filas(bandeja).getChildCount() == 30);
        // Page 2 comes from a server that answers when the test says
        try (ServerSocket lento = new ServerSocket(0)) {
            lento.setSoTimeout(15000);
            System.setProperty("cifra.server.url", "http://127.0.0.1:" + lento.getLocalPort());
            // Scrolling to the bottom sends the page 2 request to the slow socket and shows the
            // progress dialog.
            desplazarAlFinal(bandeja.findViewById(R.id.scrollBandejaRecibidos));
            Dialog progreso = ShadowDialog.getLatestDialog();
            try (Socket peticion = lento.accept()) {
                // The tray is destroyed while the request is open; the empty page then arrives and
                // the progress dialog must close.
                controlador.pause().stop().destroy();
                MensajeNuevoTest.responder(peticion, "{\"status\":200,\"data\":[]}");
                esperar(() -> !progreso.isShowing());
            }
        }
    }

    @Test
    public void leerConversacionMuestraCadaMensajeSusAdjuntosYLosMarcaLeidos() {
        BandejaMensajesActivity bandeja = abrirBandeja("profesor", "profesor123");
        // Row 2 is 2011; its follow-up 2013 (unread, one attachment) is in the same conversation.
        ConversacionActivity conv = abrirFila(bandeja, 2);
        LinearLayout mensajes = filas(conv);
        // The conversation shows both messages: the question at 0 and the follow-up with the
        // attachment at 1.
        assertEquals(2, mensajes.getChildCount());
        View consulta = mensajes.getChildAt(0);
        assertEquals("Asunto: Consulta sobre el examen", texto(consulta, R.id.id_asunto_MensajeConversaciones));
        assertEquals("De: Elena Sanz Ruiz", texto(consulta, R.id.id_de_MensajeConversaciones));
        assertEquals("Para:  Carlos Pérez Ortega", texto(consulta, R.id.id_para_MensajeConversaciones));
        assertEquals(dia(-4) + " 19:30", texto(consulta, R.id.id_fecha_MensajeConversaciones));
        WebView cuerpo = consulta.findViewById(R.id.id_webview_MensajeConversaciones);
        assertTrue(shadowOf(cuerpo).getLastLoadDataWithBaseURL().data.contains("¿Qué temas entran en el examen de Hugo?"));

        LinearLayout adjuntos = mensajes.getChildAt(1).findViewById(R.id.listaAdjuntos);
        assertEquals(1, adjuntos.getChildCount());
        View caja = adjuntos.getChildAt(0);
        assertEquals("inscripcion.txt", texto(caja, R.id.textViewNombreAdjunto));
        caja.findViewById(R.id.verAdjuntoButton).performClick();
        // The preview is checked through the started intent instead of opening PreviewActivity;
        // the file travels as a serializable Fichero extra.
        Intent vista = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), vista.getComponent().getClassName());
        assertEquals("inscripcion.txt", ((Fichero) vista.getSerializableExtra(PreviewActivity.EXTRA_FICHERO)).getOriginal_name());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        caja.findViewById(R.id.descargarAdjuntoButton).performClick();
        // The download toast names the file.
        esperar(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("inscripcion.txt"));

        // Opening the conversation marks the unread follow-up 2013 as read for user 301.
        esperar(() -> leido(2013, 301));
    }

    @Test
    public void responderEnviaElTextoYLaRespuestaApareceEnLaConversacionYEnEnviados() {
        BandejaMensajesActivity bandeja = abrirBandeja("profesor", "profesor123");
        ConversacionActivity conv = abrirFila(bandeja, 0);
        Menu menu = menu(conv);
        // Reply-all is offered on this received message.
        assertTrue(menu.findItem(R.id.menuResponderTodos).isVisible());
        conv.onOptionsItemSelected(menu.findItem(R.id.menuResponder));
        assertEquals("Responder a Laura Martín Gómez", texto(conv.getWindow().getDecorView(), R.id.responderATextView));
        // Counted before sending, to check that exactly one new message is stored.
        int antes = servidor.seccion("mensajes").size();

        // Sending with empty text is refused with the MensajeNoVacio toast.
        conv.onOptionsItemSelected(menu.findItem(R.id.menuEnviar));
        assertEquals(conv.getString(R.string.MensajeNoVacio), ShadowToast.getTextOfLatestToast());

        ((EditText) conv.findViewById(R.id.respuestaEditText)).setText("Allí nos vemos.");
        conv.onOptionsItemSelected(menu.findItem(R.id.menuEnviar));
        esperar(conv::isFinishing);
        assertEquals("Respuesta enviada correctamente", ShadowToast.getTextOfLatestToast());
        assertEquals(antes + 1, servidor.seccion("mensajes").size());

        // Reopening row 0 shows the reply as a third message in the conversation.
        LinearLayout mensajes = filas(abrirFila(bandeja, 0));
        assertEquals(3, mensajes.getChildCount());
        View respuesta = mensajes.getChildAt(2);
        assertEquals("De: Carlos Pérez Ortega", texto(respuesta, R.id.id_de_MensajeConversaciones));
        WebView cuerpo = respuesta.findViewById(R.id.id_webview_MensajeConversaciones);
        assertTrue(shadowOf(cuerpo).getLastLoadDataWithBaseURL().data.contains("Allí nos vemos."));

        // The reply now leads the sent tray and is addressed to the original sender.
        elegirBandeja(bandeja, R.id.mensajesEnviados, "Re: Reunión trimestral");
        assertEquals("Laura Martín Gómez", texto(filas(bandeja).getChildAt(0), R.id.menRemitente));
    }

    @Test
    public void responderATodosLlegaATodosYUnEnviadoNoSePuedeResponder() {
        BandejaMensajesActivity bandeja = abrirBandeja("profesor", "profesor123");
        // Row 3 is 2012, from Elena to the teacher and Marta.
        ConversacionActivity conv = abrirFila(bandeja, 3);
        Menu menu = menu(conv);
        conv.onOptionsItemSelected(menu.findItem(R.id.menuResponderTodos));
        assertEquals(conv.getString(R.string.ResponderTodos), texto(conv.getWindow().getDecorView(), R.id.responderATextView));
        ((EditText) conv.findViewById(R.id.respuestaEditText)).setText("El jueves a las cinco.");
        conv.onOptionsItemSelected(menu.findItem(R.id.menuEnviar));
        esperar(conv::isFinishing);

        elegirBandeja(bandeja, R.id.mensajesEnviados, "Re: Tutoría de Hugo");
        // Reply-all goes to the sender and the other recipient, not back to the teacher.
        assertEquals("Elena Sanz Ruiz | Marta Gil Soto", texto(filas(bandeja).getChildAt(0), R.id.menRemitente));

        // A conversation opened from the sent tray hides both reply items.
        Menu menuEnviado = menu(abrirFila(bandeja, 0));
        assertFalse(menuEnviado.findItem(R.id.menuResponder).isVisible());
        assertFalse(menuEnviado.findItem(R.id.menuResponderTodos).isVisible());
    }

    @Test
    public void alumnoDesdeInicioNoVeParaNiPuedeResponder() {
        Comunicaciones home = entrar("alumno", "alumno123");
        ListView lista = home.findViewById(R.id.listHomeComunic);
        // The home list gets its adapter once the last of its requests (circulars) has answered
        esperar(() -> lista.getAdapter() != null);
        // Message rows carry a String id, so 2020 is found by its text and tapped through the
        // ListView shadow.
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            if ("2020".equals(((Map<?, ?>) lista.getAdapter().getItem(i)).get("id"))) {
                shadowOf(lista).performItemClick(i);
            }
        }
        ConversacionActivity conv = siguiente(ConversacionActivity.class);
        View mensaje = filas(conv).getChildAt(0);
        assertEquals("Asunto: Trabajo de geometría", texto(mensaje, R.id.id_asunto_MensajeConversaciones));
        // For the student the recipient line is GONE, and both reply items are hidden.
        assertEquals(View.GONE, visible(mensaje, R.id.id_para_MensajeConversaciones));
        Menu menu = menu(conv);
        assertFalse(menu.findItem(R.id.menuResponder).isVisible());
        assertFalse(menu.findItem(R.id.menuResponderTodos).isVisible());
    }
}
