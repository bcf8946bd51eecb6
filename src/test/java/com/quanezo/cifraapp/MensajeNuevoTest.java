/*
 * Tests writing a new message from the messages tray, through the recipient picker and back. Its
 * static helpers chain home, tray, MensajeNuevo and SelectorDestinatarios, and other tests reuse
 * them (MensajesTest uses responder for its slow server). The tests check the order of validation
 * (recipients, subject, text), that a double tap sends once, that discarding during a slow send
 * leaves no dialog after the reply, editing the recipient list, the picker's select-all and
 * toggling, and that the tray hides new message without write permission.
 */
package com.quanezo.cifraapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** New message: writing, the recipient list and the basic picker, from the messages tray's menu. */
public class MensajeNuevoTest extends AppTestBase {

    /** The activity's own options menu, as it builds and prepares it. */
    static Menu menu(Activity activity) {
        // PopupMenu is only used to get an empty Menu; create then prepare follows the framework's
        // order, so items hidden in onPrepareOptionsMenu come out hidden here too.
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Taps the home's messages tab and returns the messages tray it opens. */
    static BandejaMensajesActivity abrirBandeja(Comunicaciones home) {
        home.findViewById(R.id.menutab_mensajes).performClick();
        BandejaMensajesActivity bandeja = siguiente(BandejaMensajesActivity.class);
        // Gives the tray's first requests time to run before the caller reads its toolbar menu.
        pasar(500);
        return bandeja;
    }

    /** The tray's "new message" item, from the options menu its toolbar shows. */
    static MenuItem itemNuevoMensaje(BandejaMensajesActivity bandeja) {
        return ((Toolbar) bandeja.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_nuevomensaje);
    }

    /** Home -> messages tab -> the tray's visible "new message" item. */
    static MensajeNuevo abrirMensajeNuevo(Comunicaciones home) {
        BandejaMensajesActivity bandeja = abrirBandeja(home);
        MenuItem item = itemNuevoMensaje(bandeja);
        assertTrue(item.isVisible());
        // Calls the tray's handler directly with the item, as the framework does when the item is
        // tapped.
        bandeja.onOptionsItemSelected(item);
        return siguiente(MensajeNuevo.class);
    }

    static void enviar(MensajeNuevo nuevo) {
        // Builds a fresh menu and calls the handler directly; tocarEnviar instead goes through the
        // real toolbar menu.
        nuevo.onOptionsItemSelected(menu(nuevo).findItem(R.id.menu_enviar_MensajeNuevo));
    }

    static View cabecera(MensajeNuevo nuevo) {
        // Lets the list lay out so child 0 exists and is the recipients header group row.
        pasar(100);
        return ((ExpandableListView) nuevo.findViewById(R.id.listaDesplegableMensajeNuevo)).getChildAt(0);
    }

    /** Taps "+" on the recipients header and returns the picker it opens. */
    static SelectorDestinatarios abrirSelector(MensajeNuevo nuevo) {
        cabecera(nuevo).findViewById(R.id.anadirDestinatarios).performClick();
        return siguiente(SelectorDestinatarios.class);
    }

    /** Hands the picker's result back to the message screen, as the system does when it closes. */
    static void volver(MensajeNuevo nuevo, SelectorDestinatarios selector) {
        // The picker must have finished itself; its result code and intent are then delivered to
        // nuevo under the intent that started the picker.
        assertTrue(selector.isFinishing());
        shadowOf(nuevo).receiveResult(selector.getIntent(), shadowOf(selector).getResultCode(),
                shadowOf(selector).getResultIntent());
        pasar(100);
    }

    static GridView esperarGrid(Activity a, int id) {
        GridView grid = a.findViewById(id);
        // Waits for the adapter to have rows, then lets the grid lay them out so getChildAt
        // returns views.
        esperar(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        pasar(100);
        return grid;
    }

    static void tocar(GridView grid, int posicion) {
        // getChildAt counts visible children, which matches adapter positions while the grid is at
        // its top.
        grid.performItemClick(grid.getChildAt(posicion), posicion, posicion);
    }

    static String nombreFila(GridView grid, int posicion) {
        return ((TextView) grid.getChildAt(posicion).findViewById(R.id.seleccionDestinatarioNombre)).getText().toString();
    }

    static String textoCabecera(MensajeNuevo nuevo) {
        return ((TextView) cabecera(nuevo).findViewById(R.id.cabecera)).getText().toString();
    }

    /** Picks the given rows of the basic picker and returns to the message. */
    static void anadirBasico(MensajeNuevo nuevo, int... posiciones) {
        SelectorDestinatarios selector = abrirSelector(nuevo);
        GridView grid = esperarGrid(selector, R.id.gridSelectorDestinatariosBasico);
        for (int p : posiciones) tocar(grid, p);
        selector.findViewById(R.id.botonAnhadirSelectorBasico).performClick();
        volver(nuevo, selector);
    }

    private static int mensajesGuardados(AppTestBase t) {
        // Counts the messages stored on the in-test server, read straight from its data.
        return t.servidor.datos().getAsJsonArray("mensajes").size();
    }

    /** A message to one recipient, with subject and text, ready to send. */
    static MensajeNuevo mensajeCompleto(AppTestBase t) {
        // madre is used because she may write messages; padre may not, as the last test shows.
        MensajeNuevo nuevo = abrirMensajeNuevo(t.entrar("madre", "madre123"));
        anadirBasico(nuevo, 0);
        ((EditText) nuevo.findViewById(R.id.editMensajeNuevoAsunto)).setText("Tutoria");
        ((EditText) nuevo.findViewById(R.id.textoMensajeNuevo)).setText("Podemos vernos el jueves?");
        return nuevo;
    }

    /** Taps send on the screen's action bar, as the user does. */
    static void tocarEnviar(MensajeNuevo nuevo) {
        ((Toolbar) nuevo.findViewById(androidx.appcompat.R.id.action_bar)).getMenu()
                .performIdentifierAction(R.id.menu_enviar_MensajeNuevo, 0);
    }

    /** Reads one whole request (headers and body) from the socket and answers it with the JSON. */
    static void responder(Socket peticion, String json) throws IOException {
        InputStream in = peticion.getInputStream();
        StringBuilder cabeceras = new StringBuilder();
        // Reads one byte at a time until the blank line that ends the headers, or end of stream;
        // each byte becomes one char, which is enough to match the header names.
        for (int c; cabeceras.indexOf("\r\n\r\n") < 0 && (c = in.read()) >= 0; ) {
            cabeceras.append((char) c);
        }
        // Content-Length is matched case-insensitively; without it no body is read.
        Matcher longitud = Pattern.compile("(?i)content-length: *(\\d+)").matcher(cabeceras);
        // Consumes the body so the whole request has been read before the reply is written.
        in.readNBytes(longitud.find() ? Integer.parseInt(longitud.group(1)) : 0);
        // The Content-Length written is json.length(), a char count, which equals the UTF-8 byte
        // count only for ASCII JSON such as the replies these tests send.
        peticion.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: "
                + json.length() + "\r\nConnection: close\r\n\r\n" + json).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void escribirYEnviar() {
        MensajeNuevo nuevo = abrirMensajeNuevo(entrar("madre", "madre123"));
        int antes = mensajesGuardados(this);
        // Checks run in order: no recipients, then no subject, then no text, each stopping at its
        // own toast.
        enviar(nuevo);
        assertEquals(texto(R.string.DestinatariosObligatorios), ShadowToast.getTextOfLatestToast());
        anadirBasico(nuevo, 0, 2);
        enviar(nuevo);
        assertEquals(texto(R.string.AsuntoObligatorio), ShadowToast.getTextOfLatestToast());
        ((EditText) nuevo.findViewById(R.id.editMensajeNuevoAsunto)).setText("Tutoría");
        enviar(nuevo);
        assertEquals(texto(R.string.MensajeObligatorio), ShadowToast.getTextOfLatestToast());
        pasar(500);
        // None of the refused sends stored a message on the server.
        assertEquals(antes, mensajesGuardados(this));

        ((EditText) nuevo.findViewById(R.id.textoMensajeNuevo)).setText("¿Podemos vernos el jueves?");
        enviar(nuevo);
        esperar(() -> texto(R.string.tituloConfirmacionMensajeEnviado).equals(
                String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle())));
        // Lets the work that follows the confirmation run; by then the screen has finished.
        pasar(3000);
        assertTrue(nuevo.isFinishing());

        // The new message sits right after the earlier ones, at index antes; it is from 102 to 301
        // and 302, the picker's rows 0 and 2.
        JsonObject enviado = servidor.datos().getAsJsonArray("mensajes").get(antes).getAsJsonObject();
        assertEquals(102, enviado.get("de").getAsInt());
        assertEquals("[301,302]", enviado.get("para").toString());
        assertEquals("Tutoría", enviado.get("asunto").getAsString());
    }

    @Test
    public void dosToquesEnEnviarLoMandanUnaVez() {
        MensajeNuevo nuevo = mensajeCompleto(this);
        int antes = mensajesGuardados(this);
        // Two taps back to back on the real toolbar; the count below shows one message was stored.
        tocarEnviar(nuevo);
        tocarEnviar(nuevo);
        esperar(() -> texto(R.string.tituloConfirmacionMensajeEnviado).equals(
                String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle())));
        pasar(3000);
        assertTrue(nuevo.isFinishing());
        assertEquals(antes + 1, mensajesGuardados(this));
    }

    @Test
    public void descartarloMientrasSeEnviaNoMuestraNadaAlResponder() throws Exception {
        MensajeNuevo nuevo = mensajeCompleto(this);
        // A server that takes the request and answers when the test says
        try (ServerSocket lento = new ServerSocket(0)) {
            lento.setSoTimeout(15000);
            // The send request goes to this socket through the property, so it stays open until
            // responder answers it.
            System.setProperty("cifra.server.url", "http://127.0.0.1:" + lento.getLocalPort());
            tocarEnviar(nuevo);
            // Read right after tapping send, the latest dialog is the progress one.
            Dialog progreso = ShadowDialog.getLatestDialog();
            try (Socket peticion = lento.accept()) {
                // Back during the send asks to discard; confirming finishes the screen while the
                // request is still open.
                nuevo.onBackPressed();
                Dialog descartar = ShadowDialog.getLatestDialog();
                ((android.app.AlertDialog) descartar).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                pasar(100);
                assertTrue(nuevo.isFinishing());

                responder(peticion, "{\"status\":200,\"data\":{\"id\":9999}}");
                esperar(() -> !progreso.isShowing());
                // After the late reply the progress dialog is closed and no new dialog appears:
                // the latest is still the discard one.
                assertEquals(descartar, ShadowDialog.getLatestDialog());
            }
        }
    }

    @Test
    public void listaDeDestinatarios() {
        MensajeNuevo nuevo = abrirMensajeNuevo(entrar("madre", "madre123"));
        // Rows 0 and 1, then 1 and 2, make four picks with row 1 twice, yet the header counts 3,
        // so the repeat is merged.
        anadirBasico(nuevo, 0, 1);
        anadirBasico(nuevo, 1, 2);
        assertEquals(nuevo.getString(R.string.tituloNumeroDeDestinatarios, "3"), textoCabecera(nuevo));

        // Open the list and delete its first two rows
        ExpandableListView lista = nuevo.findViewById(R.id.listaDesplegableMensajeNuevo);
        lista.performItemClick(cabecera(nuevo), 0, 0);
        pasar(100);
        // Expanded, the list holds the header plus three recipient rows: 4 children.
        assertEquals(4, lista.getChildCount());
        lista.getChildAt(1).findViewById(R.id.borrarElementoHijo).performClick();
        // Deleting a row takes time to finish; waiting 1000 lets it complete before the header is
        // read.
        pasar(1000);
        assertEquals(nuevo.getString(R.string.tituloNumeroDeDestinatarios, "2"), textoCabecera(nuevo));
        lista.getChildAt(1).findViewById(R.id.borrarElementoHijo).performClick();
        pasar(1000);
        // With one recipient left, the header shows that recipient's name instead of the count.
        assertEquals("Marta Gil Soto", textoCabecera(nuevo));

        // Clear all, after the confirmation
        cabecera(nuevo).findViewById(R.id.botonBorrarDestinatarios).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pasar(100);
        // After clearing all, the header text is empty.
        assertEquals("", textoCabecera(nuevo));

        // Leaving with a subject asks first
        ((EditText) nuevo.findViewById(R.id.editMensajeNuevoAsunto)).setText("Borrador");
        // With a subject typed, back shows a confirmation instead of finishing; accepting it
        // closes the screen.
        nuevo.onBackPressed();
        assertFalse(nuevo.isFinishing());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pasar(100);
        assertTrue(nuevo.isFinishing());
    }

    @Test
    public void borrarDosFilasSeguidasBorraEsasDos() {
        MensajeNuevo nuevo = abrirMensajeNuevo(entrar("madre", "madre123"));
        anadirBasico(nuevo, 0, 1, 2);
        ExpandableListView lista = nuevo.findViewById(R.id.listaDesplegableMensajeNuevo);
        lista.performItemClick(cabecera(nuevo), 0, 0);
        pasar(100);
        // Child 3 is the third recipient; deleting children 1 and 2 must leave exactly that one.
        String tercero = ((TextView) lista.getChildAt(3).findViewById(R.id.lblListItem)).getText().toString();
        // The second tap comes before the first row has slid out
        lista.getChildAt(1).findViewById(R.id.borrarElementoHijo).performClick();
        // Child 2 is tapped while child 1's removal is still pending; both rows must go, not one
        // row twice or a shifted one.
        lista.getChildAt(2).findViewById(R.id.borrarElementoHijo).performClick();
        pasar(1000);
        assertEquals(tercero, textoCabecera(nuevo));
    }

    @Test
    public void selectorBasicoDevuelveLosElegidos() {
        MensajeNuevo nuevo = abrirMensajeNuevo(entrar("madre", "madre123"));
        SelectorDestinatarios selector = abrirSelector(nuevo);
        GridView grid = esperarGrid(selector, R.id.gridSelectorDestinatariosBasico);
        assertEquals(4, grid.getAdapter().getCount());
        assertEquals("Carlos Pérez Ortega", nombreFila(grid, 0));
        View anhadir = selector.findViewById(R.id.botonAnhadirSelectorBasico);
        // Add stays disabled while nothing is selected.
        assertFalse(anhadir.isEnabled());

        // Select all and none again
        CheckBox todos = selector.findViewById(R.id.seleccionartodos_selectorBasico);
        todos.setChecked(true);
        // Select-all enables add, and clearing it disables it again.
        assertTrue(anhadir.isEnabled());
        todos.setChecked(false);
        assertFalse(anhadir.isEnabled());

        tocar(grid, 0);
        tocar(grid, 2);
        tocar(grid, 3);
        // Tapping row 3 twice toggles it off again, leaving rows 0 and 2: 2 recipients.
        tocar(grid, 3);
        assertTrue(anhadir.isEnabled());
        anhadir.performClick();
        volver(nuevo, selector);
        assertEquals(nuevo.getString(R.string.tituloNumeroDeDestinatarios, "2"), textoCabecera(nuevo));
    }

    @Test
    public void sinPermisoDeEscrituraLaBandejaNoOfreceNuevoMensaje() {
        // padre's "mensajes" permission is "R"
        assertFalse(itemNuevoMensaje(abrirBandeja(entrar("padre", "padre123"))).isVisible());
    }
}
