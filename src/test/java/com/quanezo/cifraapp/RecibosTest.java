/*
 * Robolectric tests of the receipts screen reached from the home drawer: the list's order and row
 * format, the detail with its lines and state colour, the search filter, the empty case, and
 * downloading an invoice behind the storage permission. Each opening installs a Volley queue that
 * hands every response to the main looper 300 ms late, taps the drawer item through its listener
 * and returns the receipts activity. Expected dates are computed as days before today in the same
 * dd/MM/yyyy format the rows show, so the checks hold whatever day they run.
 */
package com.quanezo.cifraapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.ExecutorDelivery;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class RecibosTest extends AppTestBase {

    /**
     * The permission the download asks for first, and the one the tests grant or deny.
     */
    private static final String PERMISO = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Opens the receipts from the home screen's drawer as a tap on the item would. The answers
     * reach the app 300 ms late, as on a phone, where the screen and its menu are drawn first (the
     * list is shown only once the search menu exists).
     */
    private Recibos abrirRecibos(String usuario, String password) throws Exception {
        Comunicaciones home = entrar(usuario, password);
        // Replaces VolleyUtils' private static requestQueue by reflection, so the app's requests
        // from here on go through the queue built below.
        Field campo = VolleyUtils.class.getDeclaredField("requestQueue");
        campo.setAccessible(true);
        Handler principal = new Handler(Looper.getMainLooper());
        // No cache, an HttpURLConnection-based network and two dispatcher threads;
        // ExecutorDelivery passes each response to an executor that reposts it on the main looper
        // 300 ms later instead of at once.
        RequestQueue cola = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()), 2,
                new ExecutorDelivery(orden -> principal.postDelayed(orden, 300)));
        // The queue is started before it is installed, so requests made right after already have
        // running dispatchers.
        cola.start();
        campo.set(null, cola);
        MenuItem opcion = ((NavigationView) home.findViewById(R.id.navigation_sidebar)).getMenu().findItem(R.id.nav_recibos);
        // The receipts item must be visible in this user's drawer before the tap is simulated by
        // calling the selection listener directly.
        assertTrue(opcion.isVisible());
        home.onNavigationItemSelected(opcion);
        return siguiente(Recibos.class);
    }

    private static Recibos cargados(Recibos recibos) {
        // A non-null adapter marks the list as loaded; in the empty case it stays null, as
        // sinRecibosAvisaListadoVacio checks, so this wait is only used where receipts exist.
        esperar(() -> ((ListView) recibos.findViewById(R.id.listRecibos)).getAdapter() != null);
        return recibos;
    }

    /** Each shown row as "number|date|amount|state". */
    private static String filas(ListView lista) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            // Each row is built with a null convertView, so its text comes from position i alone
            // and not from a reused view.
            View fila = lista.getAdapter().getView(i, null, lista);
            sb.append(texto(fila, R.id.recibosListRecibo)).append("|").append(texto(fila, R.id.recibosListFecha)).append("|")
                    .append(texto(fila, R.id.recibosListImporte)).append("|").append(texto(fila, R.id.recibosListEstado)).append("; ");
        }
        return sb.toString();
    }

    private static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * For example hace(10) is the date ten days before the test runs, written as dd/MM/yyyy like
     * the date column.
     */
    private static String hace(int dias) {
        return LocalDate.now().minusDays(dias).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    }

    /** Taps the row and returns the receipt's detail that opens. */
    private static DetalleRecibos tocar(ListView lista, int pos) {
        // Passes a null view and id 0; the tap is identified by position alone, and the detail it
        // opens is returned.
        lista.performItemClick(null, pos, 0);
        return siguiente(DetalleRecibos.class);
    }

    /** The download item of the detail's action bar. */
    private static MenuItem descargar(DetalleRecibos detalle) {
        return ((Toolbar) detalle.findViewById(R.id.action_bar)).getMenu().findItem(R.id.menuDownload);
    }

    @Test
    public void listaDeMasNuevoAMasAntiguoYElDetalleMuestraSusLineasSinDescuentos() throws Exception {
        ListView lista = cargados(abrirRecibos("padre", "padre123")).findViewById(R.id.listRecibos);
        // Newest first at 10, 40 and 70 days ago; the pending state is in lower case and the paid
        // ones read Pagado, exactly as the rows show them.
        assertEquals("Factura: A-0031|" + hace(10) + "|42.00 €|pendiente; "
                + "Factura: A-0012|" + hace(40) + "|161.50 €|Pagado; "
                + "Factura: A-0005|" + hace(70) + "|45.50 €|Pagado; ", filas(lista));

        // Position 1 is the middle receipt, A-0012.
        DetalleRecibos detalle = tocar(lista, 1);
        assertEquals("Factura: A-0012", texto(detalle, R.id.recibosDetRecibo));
        assertEquals("161.50 €", texto(detalle, R.id.recibosDetImporte));
        assertEquals(hace(40), texto(detalle, R.id.recibosDetFecha));
        TextView estado = detalle.findViewById(R.id.recibosDetEstado);
        assertEquals("Pagado", estado.getText().toString());
        // A paid state gets this text colour; the pending receipt in the download test uses
        // #FE1D12 instead.
        assertEquals(Color.parseColor("#23C87D"), estado.getCurrentTextColor());
        ListView lineas = detalle.findViewById(R.id.listDetRecibos);
        assertEquals(2, lineas.getAdapter().getCount());
        View linea = lineas.getAdapter().getView(1, null, lineas);
        assertEquals("Lucía Martín López", texto(linea, R.id.detalleAlumnoRecibo));
        assertEquals("Comedor", texto(linea, R.id.detalleServiciooRecibo));
        assertEquals("85.00 €", texto(linea, R.id.detalleImporteRecibo));
    }

    @Test
    public void elBuscadorFiltraPorNumeroFechaImporteOEstado() throws Exception {
        Recibos recibos = cargados(abrirRecibos("padre", "padre123"));
        ListView lista = recibos.findViewById(R.id.listRecibos);
        SearchView buscador = (SearchView) ((Toolbar) recibos.findViewById(R.id.toolbarRecibos))
                .getMenu().findItem(R.id.menuSearch).getActionView();
        // Expands the search view, as a tap on its icon would, before any query is typed.
        buscador.setIconified(false);

        // submit false changes the text as typing does, so the list filters on each change;
        // matching ignores case, since lower-case queries find Pagado and A-0031.
        buscador.setQuery("pagado", false);
        assertEquals(2, lista.getAdapter().getCount());
        buscador.setQuery("a-0031", false);
        assertEquals(1, lista.getAdapter().getCount());
        // Part of an amount is enough: 161.5 matches 161.50 €.
        buscador.setQuery("161.5", false);
        assertEquals(1, lista.getAdapter().getCount());
        // A full date leaves one row, the oldest receipt.
        buscador.setQuery(hace(70), false);
        assertEquals("Factura: A-0005|" + hace(70) + "|45.50 €|Pagado; ", filas(lista));

        // The tap opens the receipt shown in the filtered list.
        assertEquals("Factura: A-0005", texto(tocar(lista, 0), R.id.recibosDetRecibo));
    }

    @Test
    public void sinRecibosAvisaListadoVacio() throws Exception {
        Recibos recibos = abrirRecibos("familia", "familia123");
        // The familia user has no receipts, so the empty-list toast is expected and the list gets
        // no adapter.
        esperar(() -> recibos.getString(R.string.listadoVacioRecibos).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(((ListView) recibos.findViewById(R.id.listRecibos)).getAdapter());
    }

    @Test
    public void descargarPidePermisoGuardaFacturaYLaAbre() throws Exception {
        DetalleRecibos detalle = tocar(cargados(abrirRecibos("padre", "padre123")).findViewById(R.id.listRecibos), 0);
        TextView estado = detalle.findViewById(R.id.recibosDetEstado);
        // Row 0 is the pending receipt, A-0031, whose state shows in #FE1D12.
        assertEquals(Color.parseColor("#FE1D12"), estado.getCurrentTextColor());

        detalle.onOptionsItemSelected(descargar(detalle));
        // The system asks the user, who allows it.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, siguienteIntent().getAction());
        String[] pedidos = shadowOf(detalle).getLastRequestedPermission().requestedPermissions;
        assertEquals(PERMISO, pedidos[0]);
        // The grant is set on the application shadow before the result callback, so a check made
        // inside the callback finds the permission held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISO);
        detalle.onRequestPermissionsResult(shadowOf(detalle).getLastRequestedPermission().requestCode,
                pedidos, new int[]{PackageManager.PERMISSION_GRANTED});

        // The invoice is written to the root of external storage under a fixed name, the same file
        // the denied test checks is absent.
        File pdf = new File(Environment.getExternalStorageDirectory(), "facturacifra.pdf");
        String texto = pdfAbierto(pdf);
        // Text in PDF content is written as string literals in parentheses, so the checks include
        // them.
        assertTrue(texto.contains("(Factura A-0031)"));
        assertTrue(texto.contains("(Total: 42.00 €)"));
    }

    @Test
    public void permisoDenegadoAvisaYNoDescarga() throws Exception {
        DetalleRecibos detalle = tocar(cargados(abrirRecibos("padre", "padre123")).findViewById(R.id.listRecibos), 0);
        detalle.onOptionsItemSelected(descargar(detalle));
        detalle.onRequestPermissionsResult(shadowOf(detalle).getLastRequestedPermission().requestCode,
                new String[]{PERMISO}, new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals(detalle.getString(R.string.usuarioDeniegaPermiso), ShadowToast.getTextOfLatestToast());
        // One second passes after the denial so that a late write would have had time to create
        // the file before its absence is checked.
        pasar(1000);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "facturacifra.pdf").exists());
    }
}
