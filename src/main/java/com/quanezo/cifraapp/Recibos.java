/*
 * Shows the signed-in user's receipts in a searchable list, with the app's side navigation drawer.
 * On creation it fetches the receipts from the API with a GET request, and checks the "status"
 * field in the JSON body. It turns each receipt into a string map and collects the non-discount
 * invoice lines of all receipts into one flat list, which it hands to the application object. The
 * list is sorted by date, newest first, and shown through an adapter; typing in the search box
 * swaps in a filtered copy. Tapping a row opens DetalleRecibos with that receipt's fields as
 * extras.
 */
package com.quanezo.cifraapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.Request;
import com.quanezo.cifraapp.models.Configuracion;
import com.crashlytics.android.Crashlytics;
import com.google.android.material.navigation.NavigationView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Recibos extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    Toolbar toolbar;
    ActionBarDrawerToggle toggle;
    ConnectivityManager connectivityManager;
    private ProgressDialog progressDialog;
    ListView lvRecibos;

    private Configuracion conf;
    List<String> LogTipo;
    String Authorization;

    /**
     * Master list of receipts, one map per receipt with keys id_recibo, fecha, serie_numero,
     * importe, estado and url; mostrarDatos sorts it in place, so list positions follow that
     * order.
     */
    ArrayList<HashMap<String, String>> arrDatosRecibos = new ArrayList<>();
    /**
     * Subset of arrDatosRecibos shown while search is active; row clicks index into this list
     * instead of the master list when activadoSearch is true.
     */
    ArrayList<HashMap<String, String>> arrDatosRecibosFiltrado = new ArrayList<>();
    /**
     * Flat list of invoice lines from every receipt; each map carries its receipt's id_recibo so
     * the lines can be matched to a receipt later.
     */
    ArrayList<HashMap<String, String>> arrDatosRecibosLineasFacturas = new ArrayList<>();
    ArrayList<HashMap<String, String>> arrTutelados = new ArrayList<>();

    MenuItem itemBuscar;
    /**
     * True from the moment the search icon is tapped until the search view closes; it decides
     * which list row clicks and onRestart use.
     */
    boolean activadoSearch = false;
    SearchView searchView = null;

    checkInternet chkInt = new checkInternet();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recibos);

        // A null configuration means there is no session; the else branch at the end then sends
        // the user to log in and skips all setup.
        conf= ConfiguracionHolder.getConfiguracion();

        try {
            // Registers this activity as the application's current object; the cast is inside try
            // so that a failure is only logged and the screen still opens.
            cifraeduand global = (cifraeduand) getApplication();
            global.setObj(this);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        connectivityManager =(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        lvRecibos = findViewById(R.id.listRecibos);

        progressDialog = Util.createDialogSpinner(Recibos.this, getString(R.string.spinnerActFacturas));

        if (conf != null) {

            Authorization = ConfiguracionHolder.getAutorizacion();
            LogTipo = conf.getTipo();

            arrTutelados = ((cifraeduand) getApplication()).getTutelados();

            //Menu lateral
            toolbar = findViewById(R.id.toolbarRecibos);
            setSupportActionBar(toolbar);
            DrawerLayout drawer = findViewById(R.id.drawer_layout_recibos);
            toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                    R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            toggle.syncState();

            ///Inicializar el menu lateral con las opciones predefinidas
            NavigationSidebarManager.inicializarNavigationSidebar(this, conf.getTipo());

            lvRecibos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {

                    HashMap<String, String> recibo;

                    // The adapter shows the filtered list while searching, so the position must be
                    // resolved against that same list or the wrong receipt would open.
                    if (activadoSearch) {
                        recibo = arrDatosRecibosFiltrado.get(pos);
                    } else {
                        recibo = arrDatosRecibos.get(pos);
                    }

                    String id_recibo = recibo.get("id_recibo");
                    String serie_numero = recibo.get("serie_numero");
                    String importe = recibo.get("importe");
                    String fecha = recibo.get("fecha");
                    String estado = recibo.get("estado");
                    String url = recibo.get("url");

                    final Intent intent = new Intent(Recibos.this, DetalleRecibos.class);
                    intent.putExtra("id_recibo", id_recibo);
                    intent.putExtra("serie_numero", serie_numero);
                    intent.putExtra("importe", importe);
                    intent.putExtra("fecha", fecha);
                    intent.putExtra("estado", estado);
                    intent.putExtra("url", url);
                    startActivity(intent);
                    Recibos.this.overridePendingTransition(R.anim.left_in, R.anim.left_out);
                }
            });

            // Loading starts only after the click listener and drawer are in place, so results
            // arriving later find a ready list view.
            lanzarRecibos();

        } else {
            Util.mostrarRelogin(this);
        }
    }

    /**
     * Called after each successful load. It relies on itemBuscar having been set by
     * onPrepareOptionsMenu. The first call wires the listeners; later calls only collapse the
     * search view.
     */
    private void activarBuscador() {
        if (searchView == null) {

            searchView = (SearchView) itemBuscar.getActionView();

            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activadoSearch =true;

                    //Limpiamos el arreglo que contendra los diferentes recibos filtrados
                    arrDatosRecibosFiltrado.clear();
                    arrDatosRecibosFiltrado.addAll(arrDatosRecibos);
                }
            });

            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    activadoSearch =false;
                    mostrarDatos();
                    // Returning false lets the SearchView carry out its normal collapse after the
                    // full sorted list is restored.
                    return false;
                }
            });

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit to the SearchView's default handling;
                    // filtering already happens on each keystroke.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Rebuilds the filter from scratch on each change, by scanning the master list
                    // in its current sorted order, so the matches keep the newest-first order.
                    int contador=0;
                    //Volvemos a limpiar
                    arrDatosRecibosFiltrado.clear();

                    for (int i=0;i<arrDatosRecibos.size();i++) {
                        HashMap<String,String> recibo = arrDatosRecibos.get(i);

                        // Joins four fields with spaces, all lowercased, so a match is
                        // case-insensitive and can span fields; for example, receipt "A-12" with
                        // importe "45.00" and estado "Pagado" matches the query "pag" or "45.00
                        // pag".
                        String valor = recibo.get("serie_numero").toLowerCase() + " " + recibo.get("fecha").toLowerCase() + " "
                                + recibo.get("importe").toLowerCase() + " " + recibo.get("estado").toLowerCase();

                        if (valor.contains(newText.toLowerCase())) {
                            arrDatosRecibosFiltrado.add(arrDatosRecibos.get(i));
                            contador++;
                        }

                       }
                    mostrarDatosFiltrado();

                    // Returns true only when at least one receipt matched; an empty result returns
                    // false, but the empty filtered list is still shown.
                    if (contador==0) {
                        return false;
                    } else {
                        return true;
                    }
                }
            });
        } else { //Evitar cuadrado vacio
            searchView.setIconified(true);

            if (activadoSearch) {
                searchView.setIconified(true);
            }
        }
    }

    /**
     * Sends a GET with an empty JSON body and the stored authorization header; without
     * connectivity it shows a toast and nothing is loaded or displayed.
     */
    private void lanzarRecibos() {
        String url = Util.ConfiguracionUrls.getApiUrl("recibos");
        JSONObject jsonBody = new JSONObject();

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Accept", "application/json");
        headers.put("authorization", Authorization);

        if (chkInt.isInternetDisponible(connectivityManager)) {

            Util.showpDialogGeneral(progressDialog);

            VolleyUtils.accesoApiCifra(this, Request.Method.GET, url, "Recibos", jsonBody, headers, new VolleyJSONResponseCallbackBase(this, false, progressDialog) {

                @Override
                public void onSuccess(JSONObject response, String url) {
                    // The base callback is called first and gets the progress dialog; this screen
                    // then goes on to validate and parse the body.
                    super.onSuccess(response, url);

                    validarDatos(response);
                }

            });

        } else {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.noInternet, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Checks the "status" value inside the JSON body, not the HTTP code; a missing or non-integer
     * status throws JSONException and shows the no-data toast.
     */
    private void validarDatos(JSONObject response) {

        try {
            Integer respuesta = response.getInt("status");

            if (respuesta == 200) {
                procesarRecibos(response);
            } else {
                Toast toast = Toast.makeText(getApplicationContext(), R.string.errorAPI, Toast.LENGTH_SHORT);
                toast.show();
            }

        } catch (JSONException e) {
            Crashlytics.logException(e);

            Toast toast = Toast.makeText(getApplicationContext(), R.string.noDatosProcesadoRecibos, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Both lists are cleared first so a reload replaces the old data instead of adding to it. A
     * JSONException part way through stops parsing with partial lists, and in that case the
     * search, global save and display steps are all skipped.
     */
    private void procesarRecibos(JSONObject response) {

        arrDatosRecibos.clear();
        arrDatosRecibosLineasFacturas.clear();

        try {
            JSONArray datos = response.getJSONArray("data");

            //Compruebo que el JsonArray tenga información
            if (datos.length() > 0) {

                for (int i = 0; i < datos.length(); i++) {

                    HashMap<String, String> recibo = new HashMap<>();
                    JSONObject reciboJson = datos.getJSONObject(i);

                    Integer id_recibo = reciboJson.getInt("id");
                    String fecha = reciboJson.getString("fecha");
                    String serie_numero = reciboJson.getString("serie_numero");
                    String importe = reciboJson.getString("importe");
                    String estado = reciboJson.getString("estado");
                    // Any casing of "cobrado" is shown as "Pagado"; every other state keeps the
                    // server's text.
                    if (estado.toLowerCase().equals("cobrado")) {
                        estado = "Pagado";
                    }
                    String url = reciboJson.getString("download_url");

                    recibo.put("id_recibo", id_recibo.toString());
                    recibo.put("fecha", fecha);
                    recibo.put("serie_numero", serie_numero);
                    recibo.put("importe", importe);
                    recibo.put("estado", estado);
                    recibo.put("url", url);
                    arrDatosRecibos.add(recibo);

                    JSONArray datosFacturas = reciboJson.getJSONArray("lineas_facturas");

                    for (int j = 0 ; j < datosFacturas.length() ; j++) {
                        HashMap<String, String> lin_fac = new HashMap<>();
                        JSONObject facturasJson = datosFacturas.getJSONObject(j);

                        Integer id_lin = facturasJson.getInt("id");
                        String importe_lin = facturasJson.getString("total_con_iva");
                        // Discount lines are still parsed, but the check further down keeps them
                        // out of the detail list.
                        Boolean descuento = facturasJson.getBoolean("descuento");

                        // Defaults for absent or JSON-null nested objects: names stay null and ids
                        // become "0", so every line map has the same keys.
                        String nombre_servicio=null;
                        Integer id_alumno=0;
                        String nombre_alumno=null;
                        String apellidos_alumno=null;
                        Integer id_usuario=0;
                        String nombre_usuario=null;
                        String apellidos_usuario=null;

                        if (!facturasJson.isNull("servicio")) {
                            JSONObject servicioJson = facturasJson.getJSONObject("servicio");
                            nombre_servicio = servicioJson.getString("nombre");
                        }

                        if (!facturasJson.isNull("alumno")) {
                            JSONObject alumnoJson = facturasJson.getJSONObject("alumno");
                            id_alumno = alumnoJson.getInt("id");
                            nombre_alumno = alumnoJson.getString("nombre");
                            apellidos_alumno = alumnoJson.getString("apellidos");
                        }

                        if (!facturasJson.isNull("usuario")) {
                            JSONObject tutorJson = facturasJson.getJSONObject("usuario");
                            id_usuario = tutorJson.getInt("id");
                            nombre_usuario = tutorJson.getString("nombre");
                            apellidos_usuario = tutorJson.getString("apellidos");
                        }

                        lin_fac.put("id_lin", id_lin.toString());
                        lin_fac.put("id_recibo", id_recibo.toString());
                        lin_fac.put("nombre_servicio", nombre_servicio);
                        lin_fac.put("id_alumno", id_alumno.toString());
                        lin_fac.put("nombre_alumno", nombre_alumno);
                        lin_fac.put("apellidos_alumno", apellidos_alumno);
                        lin_fac.put("id_usuario", id_usuario.toString());
                        lin_fac.put("nombre_usuario", nombre_usuario);
                        lin_fac.put("apellidos_usuario", apellidos_usuario);
                        lin_fac.put("importe_lin", importe_lin);

                        // Only non-discount lines reach the list that salvarDatosGlobal hands to
                        // the application object.
                        if (!descuento) {
                            arrDatosRecibosLineasFacturas.add(lin_fac);
                        }
                    }
                }

                // The order matters: the search view is set up or collapsed before the list is
                // redrawn, so a search left open from an earlier load is reset before new data
                // shows.
                activarBuscador();
                salvarDatosGlobal();
                mostrarDatos();
            } else {
                // An empty "data" array only shows a toast; the cleared lists stay empty but the
                // adapter is not replaced, so rows from an earlier load can remain on screen.
                Toast toast = Toast.makeText(getApplicationContext(), R.string.listadoVacioRecibos, Toast.LENGTH_SHORT);
                toast.show();
            }

        } catch (JSONException e) {
            Crashlytics.logException(e);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Passes the current line list to the application object, where other screens can reach it
     * through the application.
     */
    private void salvarDatosGlobal() {
        cifraeduand global = (cifraeduand) getApplication();
        global.setDetalleRecibos(arrDatosRecibosLineasFacturas);
    }

    /**
     * Sorts the master list in place and then rebinds it, so positions in arrDatosRecibos match
     * the rows on screen.
     */
    private void mostrarDatos() {

        //Ordenamos el listado por fecha descendente
        Collections.sort(arrDatosRecibos, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> recibo1, HashMap<String, String> recibo2){

                // Stays 0 when either date fails to parse, so that pair counts as equal and keeps
                // its relative order under the stable sort.
                Integer valor=0;

                try{
                    String fechaCampo1;
                    String fechaCampo2;
                    fechaCampo1 = recibo1.get("fecha");
                    fechaCampo2 = recibo2.get("fecha");

                    // Dates must be day/month/year; a receipt from a later day compares lower and
                    // so comes first.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", new Locale("es", "Es"));

                    Date dateP = sdf.parse(fechaCampo1);
                    Date dateS = sdf.parse(fechaCampo2);

                    // Comparing the second date to the first gives descending order, newest first.
                    valor = dateS.compareTo(dateP);

                } catch (ParseException e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
                return valor;
            }
        });

        Adapters.ListadoRecibosSimpleArrayAdapter adapter_recibos = new Adapters.ListadoRecibosSimpleArrayAdapter(Recibos.this, arrDatosRecibos);
        lvRecibos.setAdapter(adapter_recibos);
    }

    /**
     * Shows the filtered list without sorting; it already follows the master list's order because
     * it was built by scanning that list.
     */
    private void mostrarDatosFiltrado() {

        Adapters.ListadoRecibosSimpleArrayAdapter adapter_recibos = new Adapters.ListadoRecibosSimpleArrayAdapter(Recibos.this, arrDatosRecibosFiltrado);
        lvRecibos.setAdapter(adapter_recibos);
    }

    /**
     * On return from another screen this activity becomes the application's current object again,
     * and the list is redrawn in whichever mode, search or full, was active.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        try {
            cifraeduand global = (cifraeduand) getApplication();
            global.setObj(this);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        if (activadoSearch) {
            mostrarDatosFiltrado();
        } else {
            mostrarDatos();
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout_recibos);

        //Si el menu lateral esta desplegado, al pulsar la vuelta se cierra
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Menu de busqueda
        getMenuInflater().inflate(R.menu.menu_search, menu);

        //Menu Opciones
        getMenuInflater().inflate(R.menu.menu_opciones, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The header logo is applied each time the menu is prepared, and only when the application
        // holds a bitmap.
        ImageView imageHeader = findViewById(R.id.imageViewHeader);
        Bitmap bm = ((cifraeduand) getApplication()).getCentroLogo();
        if (bm != null) {
            imageHeader.setImageBitmap(bm);
        }

        // Stores the search item that activarBuscador needs to get its SearchView.
        itemBuscar = menu.findItem(R.id.menuSearch);
        itemBuscar.setVisible(true);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //El boton de inicio vuelve a Comunicaciones
        int idIcono = item.getItemId();

        // The home icon opens Comunicaciones and finishes this screen so it is not left on the
        // back stack.
        if (idIcono == R.id.menu_homered) {
            Intent homeIntent = new Intent(this, Comunicaciones.class);
            startActivity(homeIntent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.

        Intent intent = null;
        int id = item.getItemId();

        // Only the agenda and grades entries start a screen from here; any other item only closes
        // the drawer.
        if (id == R.id.nav_agenda) {

            intent = new Intent(this, Agenda.class);
        } else if (id == R.id.nav_calificaciones) {

            intent = new Intent(this, Calificaciones.class);
        }
        if (intent != null) {
            startActivity(intent);
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
            // The screen is finished after switching, so moving through the drawer does not stack
            // copies of these activities.
            finish();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout_recibos);
        drawer.closeDrawer(Gravity.START);

        // The return value tells the navigation view whether to mark the item as selected; it
        // returns false for this screen's own entry and true for the others.
        return id != R.id.nav_recibos;
    }

}
