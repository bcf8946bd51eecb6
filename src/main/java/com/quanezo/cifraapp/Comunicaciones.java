package com.quanezo.cifraapp;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.quanezo.cifraapp.models.Circular;
import com.quanezo.cifraapp.models.Configuracion;
import com.quanezo.cifraapp.models.Fichero;
import com.quanezo.cifraapp.models.ListaConversacion;
import com.crashlytics.android.Crashlytics;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

/**
 * Implements the side drawer item callback; each of the three handled items opens another screen
 * and finishes this one, and any item closes the drawer.
 */
public class Comunicaciones extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Shared Gson used to turn a circular's detail into a Circular model; the permission and
     * contact parsing below build their own Gson instead.
     */
    private static final Gson GSON = new Gson();

    //region Campos
    Toolbar toolbar;
    /**
     * Drawer toggle built in iniMenuLateralNavigationDrawer; both title bar methods recolour its
     * arrow, so they need it to exist before they run.
     */
    ActionBarDrawerToggle toggle;

    /**
     * Bottom tab bar; selecting an item runs the listener set in iniMenuTabBarNavigationViewBadge,
     * and other methods select the home item on purpose to make that listener reload the pending
     * list.
     */
    public BottomNavigationView bottomNavigationView;
    /**
     * Item views at positions 1, 2 and 3 of the bottom menu, which the three badges attach to; the
     * item at position 0 gets no badge.
     */
    View vNotif, vMensj, vCircl;
    /**
     * Spinner shared by nearly every request path; it is created near the end of
     * iniComunicaciones, and actualizarBadge and the listing and merged-list display methods hide
     * it again.
     */
    public ProgressDialog progressDialog;

    /**
     * Connectivity check run before each request and each list click; without a connection nothing
     * is sent and a toast is shown instead.
     */
    checkInternet chkInt;

    /**
     * Task that downloads the centre logo; once its bitmap exists, mostrarJSON_Comunicaciones
     * stores it in the application object.
     */
    Util.DownloadImageTask imageTask;

    /**
     * Two-button control over the home list, pending communications or upcoming events; the layout
     * listener gives each button half of the control's width.
     */
    SegmentedGroup segmentedGroup;
    RadioButton segComPdtes, segProxEvents;

    /**
     * Badges on the notification, message and circular tabs, fed from the badgePdtes counters by
     * actualizarBadge.
     */
    Badge qBadgeNot, qBadgeMen, qBadgeCir;

    /**
     * lv shows the home content, either the merged pending list or the upcoming events; lvNotHome
     * shows whichever paged listing is active, and resizeListView and resizeListViewHome keep only
     * one of the two visible.
     */
    private ListView lv, lvNotHome;

    /**
     * vistaHome is measured once on layout to split its height between subView1, the header with
     * photo and greeting, and subView2, the list area.
     */
    RelativeLayout vistaHome, subView1, subView2;
    ScrollView scrollBandejaRecibidos;
    ImageView userImageView;
    TextView userNombre, userFecha;

    /**
     * Merged pending list shown in lv; mostrarJSON_Comunicaciones clears and refills it from the
     * three pending lists, and lv click positions index into it while the communications segment
     * is chosen.
     */
    ArrayList<HashMap<String, String>> comunicacionesList;

    /**
     * Three lists per kind: the plain list holds pending rows from the 200-row request,
     * deduplicated by id; the All list grows one page at a time for the listing tab; the Filtrado
     * list holds the rows of All that match the search, as the same map objects.
     */
    ArrayList<HashMap<String, String>> notificacionesList, notificacionesListAll, notificacionesListAllFiltrado;
    /**
     * Message lists follow the same three-list pattern as the notification lists.
     */
    ArrayList<HashMap<String, String>> mensajesList, mensajesListAll, mensajesListAllFiltrado;
    /**
     * Circular lists follow the same three-list pattern as the notification lists.
     */
    ArrayList<HashMap<String, String>> circularesList, circularesListAll, circularesListAllFiltrado;

    /**
     * Adapters for the full and filtered listings, created lazily on first display and then kept,
     * so clearing a list in place and calling notifyDataSetChanged refreshes what the view shows.
     */
    Adapters.NotificacionesListSimpleArrayAdapter adapterNot, adapterNotFil;
    Adapters.MensajesListSimpleArrayAdapter adapterMen, adapterMenFil;
    Adapters.CircularesListSimpleArrayAdapter adapterCir, adapterCirFil;

    /**
     * Adapter for the merged pending list, created once in mostrarJSON_Comunicaciones and bound to
     * comunicacionesList.
     */
    Adapters.ComunicacionesSimpleArrayAdapter adapterCom;

    ConnectivityManager connectivityManager;

    /**
     * Set to this activity in onCreate; the search close handler reads the pending push through
     * it.
     */
    Comunicaciones saveObjCom;

    /**
     * Log tag for JSON parsing errors, also used as the request tag of the logout call.
     */
    private String TAGHOME = Comunicaciones.class.getSimpleName();
    /**
     * Toolbar items assigned in onPrepareOptionsMenu; the tab handlers and activarBuscador use
     * them, so they expect the menu to have been prepared before a tab is chosen.
     */
    MenuItem nuevoMensaje, itemBuscar, botonSalir;
    /**
     * Next page to request for each listing. It starts at 1, advances with every page requested
     * outside search, is reset to 1 before a reload from scratch, and is set past the loaded items
     * when a search closes. A page that fails to load is asked for again.
     */
    private int contadorPagNot = 1;
    /**
     * Badge counts per kind; set from the pending list sizes in mostrarJSON_Comunicaciones or from
     * a background count in obtenerComunicacionesPendientes, and pushed to the badges only by
     * actualizarBadge.
     */
    int badgePdtesNot = 0;
    int badgePdtesMen = 0;
    int badgePdtesCir = 0;

    //Para paginador data del api por lista

    static Integer numPag = 10;
    /**
     * True while a scroll-triggered page request is in flight, which keeps the scroll listener
     * from asking for another; validarJSON clears it after a delay once a listing reply is
     * processed, reintentarPagina clears it on failure, and procesarJSON reads it to keep the list
     * position after appending. numPag above is the page size, 10 rows, sent as length outside
     * search.
     */
    boolean flag_loading = false;
    /**
     * Next message page, kept under the same rules as contadorPagNot.
     */
    protected int contadorPagMen = 1;
    /**
     * Next circular page, kept under the same rules as contadorPagNot.
     */
    private int contadorPagCir = 1;
    /**
     * Which screen is active: the tab listener sets one of these true and the others false, and
     * the click, scroll, search, restart and push code all branch on them. ActivadoCom starts true
     * because the activity opens on the home tab.
     */
    boolean ActivadoCom = true;
    boolean ActivadoNot = false;
    boolean ActivadoMen = false;
    boolean ActivadoCir = false;
    /**
     * visible and total row counts of lvNotHome, recorded by onScroll when the last row is
     * visible; procesarJSON turns them into positionGlobal, the row selected after a new page is
     * appended.
     */
    int positionGlobal = 0, totalvisibleLv = 0, totalItemsLv = 0;

    /**
     * Position in the full lists of the last item opened; onRestart uses it to mark that row read
     * in memory, because coming back from a detail screen does not refetch the list.
     */
    int indArrayNotList = 0, indArrayMenList = 0, indArrayCirList = 0;
    /**
     * Position in the filtered list of the last item opened during a search, so onRestart can mark
     * the filtered row read as well.
     */
    int indArrayNotListFil = 0, indArrayMenListFil = 0, indArrayCirListFil = 0;

    //Para el search view -->
    boolean activadoSearch = false;
    /**
     * Created once from itemBuscar's action view by activarBuscador; later calls skip all setup
     * because it is no longer null.
     */
    SearchView searchView = null;

    //Para validar que se ha cargado al menos un tutelado se asigne
    boolean marcadoTutActivo = false;
    /**
     * Id of the person whose agenda the next request asks for; empty means the logged-in user. The
     * agenda chain in procesarJSON sets it to each tutelado in turn and it keeps the last value
     * afterwards.
     */
    String idTutSel = "";
    /**
     * Number of tutelados from tuteladosListAux not yet asked for in the agenda chain; it counts
     * down to 0, reading that list from the end.
     */
    int contIdTutSel = 0;

    //Tutelados, permisos, contactos y listado de proximos eventos
    ArrayList<HashMap<String, String>> tuteladosList, tuteladosListAux;
    /**
     * Permissions and contacts are rebuilt from their services and handed to the application
     * object, where other screens can read them.
     */
    ArrayList<HashMap<String, String>> permisosList, contactosUsuariosList, contactosGruposList;
    /**
     * Every upcoming event gathered during one agenda chain, across the user and each tutelado;
     * mostrarJSON_ProxEvents sorts it and copies at most 10 rows into arrAgendaListComunicAux,
     * which lv shows and event clicks index into.
     */
    ArrayList<HashMap<String, String>> arrAgendaListComunic = new ArrayList<>();
    ArrayList<HashMap<String, String>> arrAgendaListComunicAux = new ArrayList<>();
    /**
     * formatoApiUS reads API timestamps as UTC with milliseconds and a literal Z;
     * formatFechaValido writes them as dd/MM/yyyy HH:mm in the device time zone, and that same
     * pattern is parsed back when sorting and on event clicks.
     */
    SimpleDateFormat formatoApiUS, formatFechaValido;
    /**
     * Detached inflation of the messages tray layout; each tab switch sets its visibility to GONE.
     */
    View bandejaMensajesActivity;

    //Para las justificaciones
    int posJustif = -1;

    //Cambio de icono en la barra superior por uno seleccionable
    ImageView iconoSelecionTipoBandeja;

    /**
     * First child of the bottom navigation view, holding one item view per tab.
     */
    BottomNavigationMenuView bottomNavigationMenuView;
    /**
     * True while the segmented control shows pending communications and false for upcoming events;
     * it decides which list an lv click reads and whether the home tab reloads the pending chain.
     */
    Boolean isButtonComunicaciones = true;
    private Configuracion conf;
    Boolean isRolProfesor = false;
    /**
     * True while a listing or the pending chain is loading; actualizarComunicacionesHome ignores
     * pushes while it is set. The listing and merged-list display methods, request failures,
     * non-200 replies and onRestart clear it.
     */
    Boolean isProcessComunicacionesActivo = false;
    /**
     * Width and usable height of the home area, recorded by the layout listener.
     */
    int vistaResultanteWidht = 0, vistaResultanteHeight = 0;
    /**
     * Copy of the application's push-tapped flag; when true at the end of the pending chain,
     * validarJSON opens the communication the push points to.
     */
    Boolean isPulsadaPush = false;
    /**
     * Guard against opening two notification details at once: raised when
     * lanzarActivityNotificacion starts and dropped when a screen opens or the detail request
     * fails; the click handlers and validarJSON skip the call while it is raised.
     */
    Boolean isLanzarActivityNotificacion = false;
    //endregion

    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comunicaciones);

        //Direccion al objeto de configuracion
        conf = ConfiguracionHolder.getConfiguracion();

        //Vista de la bandeja de mensajes
        LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent; only its visibility is touched afterwards, set to GONE on
        // each tab switch.
        bandejaMensajesActivity = inflater.inflate(R.layout.activity_bandeja_mensajes, null);

        //Icono de segleccion rapida de bandejas
        iconoSelecionTipoBandeja = findViewById(R.id.img_selecionarTipoBandeja);
        iconoSelecionTipoBandeja.setVisibility(View.GONE);

        //Para actualizar el objeto de cara al push
        isPulsadaPush = ((cifraeduand) this.getApplication()).getIsPulsadaPush();
        // The activity is stored in saveObjCom and in the application object before any data
        // loads; onDestroy later removes the application entries that still point here.
        saveObjCom = this;
        actualizarObjetoComPush();

        //Conectividad
        chkInt = new checkInternet(); //Para ver si hay conexion a internet
        // chkInt and connectivityManager must be ready before iniComunicaciones, whose first
        // requests already check connectivity.
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        //Cargar datos al entrar en la pantalla
        if (recuperarDatosLoginOnCreate()) {
            //Menu lateral
            iniMenuLateralNavigationDrawer();

            //Iniciamos el menu inferior
            iniMenuTabBarNavigationViewBadge();

            //Iniciamos todos los metodos de comunicaciones (Mensajes, circulares y notificaciones)
            iniComunicaciones();

            //Aviso de error de push al cerrar la app
            if (((cifraeduand) this.getApplication()).getErrorPushOnCloseApp()) {
                // The push error toast is shown once, because the application flag is cleared
                // right after it.
                String errValidarPushCloseApp = getString(R.string.errorPushCloseApp);
                Toast.makeText(getApplicationContext(), errValidarPushCloseApp, Toast.LENGTH_LONG).show();
                ((cifraeduand) this.getApplication()).setErrorPushOnCloseApp(false);
            }

        } else {
            // Without a session these locals shadow the fields, which stay null; the screen is
            // hidden, the relogin prompt shown, and no handler or request is set up.
            ImageView userImageView = findViewById(R.id.userHomeComunic);
            TextView userNombre = findViewById(R.id.userNombreHomeComunic);
            TextView userFecha = findViewById(R.id.userFechaHomeComunic);
            SegmentedGroup segmentedGroup = findViewById(R.id.segmentedHomeComunic);
            ListView lv = findViewById(R.id.listHomeComunic);
            BottomNavigationView bottomNavigationView = findViewById(R.id.navigation);

            userImageView.setVisibility(View.INVISIBLE);
            userNombre.setVisibility(View.INVISIBLE);
            userFecha.setVisibility(View.INVISIBLE);
            segmentedGroup.setVisibility(View.INVISIBLE);
            lv.setVisibility(View.INVISIBLE);
            bottomNavigationView.setVisibility(View.INVISIBLE);

            Util.mostrarRelogin(this);
        }
    }

    /**
     * Recuperar datos de la configuracion del usuario, sino redirigimos a relogin
     *
     * @return boolean
     */
    private boolean recuperarDatosLoginOnCreate() {

        //Carga de tutelados
        tuteladosList = new ArrayList<>();
        // tuteladosList is created here even when conf is null. For teacher or student roles the
        // user becomes its first row, already marked, so the tutelados service reply will not mark
        // another row.
        tuteladosListAux = new ArrayList<>();

        //Comprobar que hay datos en la configuracion
        if (conf != null) {
            // Logs the user's id and name to Crashlytics so later crash reports carry them.
            Crashlytics.log(Integer.toString(conf.getId())+" :"+conf.getNombre()+", "+conf.getApellidos());

            // For "profesor" or "alumno", the user is added as the first, marked entry of
            // tuteladosList; isRolProfesor is raised for "profesor" only.
            if (conf.getTipo().toString().contains("profesor") || conf.getTipo().toString().contains("alumno")) {

                HashMap<String, String> itemTutelado = new HashMap<>();
                itemTutelado.put("idtutelado", Integer.toString(conf.getId()));
                itemTutelado.put("apellidos", conf.getApellidos());
                itemTutelado.put("nombre", conf.getNombre());
                itemTutelado.put("foto", conf.getFoto());
                itemTutelado.put("marcado", "true");
                marcadoTutActivo = true;
                // isRolProfesor is later passed to the conversation screen as an extra.
                isRolProfesor = conf.getTipo().toString().contains("profesor");

                tuteladosList.add(itemTutelado);
            }

            // Any existing configuration counts as logged in; other roles start with an empty
            // tutelado list that only the service fills.
            return true;
        } else {
            return false;
        }
    }

    /**
     * Navegacion lateral por view
     */
    private void iniMenuLateralNavigationDrawer() {
        toolbar = findViewById(R.id.toolbar);
        // The toolbar must be the support action bar before getSupportActionBar is used by the
        // title bar methods.
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // The toggle ties the toolbar's menu button to the drawer; syncState draws the indicator
        // for the drawer's current state.
        toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        // The sidebar contents depend on the user type from the configuration.
        NavigationSidebarManager.inicializarNavigationSidebar(this, conf.getTipo());
    }

    /**
     * Inicializa el Menu inferior de Tabbar con Badge
     */
    @SuppressLint("RestrictedApi")
    public void iniMenuTabBarNavigationViewBadge() {
        //Determinamos el estado inicial del tabbar
        bottomNavigationView = findViewById(R.id.navigation);

        //Remover animacion al pulsar in menu tabbar
        bottomNavigationMenuView = (BottomNavigationMenuView) bottomNavigationView.getChildAt(0);
        // Turns off shifting mode through the private mShiftingMode field by reflection; if the
        // field is missing or not accessible the exception is logged and the bar keeps its default
        // behaviour.
        try {
            Field shiftingMode = bottomNavigationMenuView.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(bottomNavigationMenuView, false);
            shiftingMode.setAccessible(false);
            // Re-applies each item's checked state so the item views redraw with shifting turned
            // off.
            for (int i = 0; i < bottomNavigationMenuView.getChildCount(); i++) {
                BottomNavigationItemView item = (BottomNavigationItemView) bottomNavigationMenuView.getChildAt(i);
                item.setChecked(item.getItemData().isChecked());
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        //Inicializar y asociar el badge a las views del boton
        vNotif = bottomNavigationMenuView.getChildAt(1);
        // Badges go on positions 1 to 3 only, so position 0 carries none.
        vMensj = bottomNavigationMenuView.getChildAt(2);
        vCircl = bottomNavigationMenuView.getChildAt(3);

        // Each badge starts at 0 until counts arrive.
        qBadgeNot = new QBadgeView(this).bindTarget(vNotif).setBadgeNumber(0);
        qBadgeMen = new QBadgeView(this).bindTarget(vMensj).setBadgeNumber(0);
        qBadgeCir = new QBadgeView(this).bindTarget(vCircl).setBadgeNumber(0);

        //Escuchador del Menu de tabbar
        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menutab_notificaciones:

                                // Each tab first drops any toolbar click listener and hides the
                                // search-fragment item; findItem returns null when the menu lacks
                                // that item, and the catch absorbs the resulting exception.
                                toolbar.setOnClickListener(null);

                                try {
                                    toolbar.getMenu().findItem(R.id.menuSearchFragmentMensajes).setVisible(false);
                                } catch (Exception e) {
                                    System.out.println("Excepción controlada, el valor seguramente sea null." + e.toString());
                                }

                                // One flag is raised here and the rest lowered; the scroll, click
                                // and search handlers read them to know which listing is active.
                                ActivadoNot = true;
                                ActivadoMen = false;
                                ActivadoCir = false;
                                ActivadoCom = false;

                                resizeListView();

                                // Notification tab toolbar: search shown, new message and logout
                                // hidden; these fields come from onPrepareOptionsMenu.
                                nuevoMensaje.setVisible(false);
                                itemBuscar.setVisible(true);
                                botonSalir.setVisible(false);

                                actualizarBarraTitulo(Util.ctesCifra.Notificaciones);

                                // activarBuscador sets up the search view only on its first call;
                                // actualizarBadge also hides the spinner.
                                activarBuscador();
                                actualizarBadge();

                                // Rows already loaded are reused unless a push is pending;
                                // otherwise paging restarts at 1 and the list is cleared before
                                // page 1 is requested, so a push always shows the newest
                                // notifications.
                                if (notificacionesListAll.size() != 0 && !isPush()) {
                                    mostrarJSON_NotificacionListado(true);
                                } else {
                                    contadorPagNot = 1;
                                    Util.showpDialogGeneral(progressDialog);
                                    vaciarArraysNotif();
                                    lanzarNotificacion();
                                }
                                //Para el segmented control
                                bandejaMensajesActivity.setVisibility(View.GONE);
                                iconoSelecionTipoBandeja.setVisibility(View.GONE);
                                break;
                            case R.id.menutab_mensajes:
                                // The message tab is a separate activity: it opens with no
                                // animation and this one finishes.
                                Intent intentMensajes = new Intent(Comunicaciones.this, BandejaMensajesActivity.class);
                                startActivity(intentMensajes);
                                Comunicaciones.this.overridePendingTransition(0, 0); //Transicion tipo tab
                                finish();
                                break;
                            case R.id.menutab_circulares:

                                toolbar.setOnClickListener(null);

                                try {
                                    toolbar.getMenu().findItem(R.id.menuSearchFragmentMensajes).setVisible(false);
                                } catch (Exception e) {
                                    System.out.println("Excepción controlada, el valor seguramente sea null." + e.toString());
                                }

                                ActivadoNot = false;
                                ActivadoMen = false;
                                ActivadoCir = true;
                                ActivadoCom = false;

                                resizeListView();

                                nuevoMensaje.setVisible(false);
                                itemBuscar.setVisible(true);
                                botonSalir.setVisible(false);

                                actualizarBarraTitulo(Util.ctesCifra.Circulares);
                                activarBuscador();
                                actualizarBadge();

                                // Same reuse rule as the notification tab: cached rows are shown
                                // unless a push is pending, in which case the listing restarts
                                // from page 1.
                                if (circularesListAll.size() != 0 && !isPush()) {
                                    mostrarJSON_CircularesListado(true);
                                } else {
                                    contadorPagCir = 1;
                                    Util.showpDialogGeneral(progressDialog);
                                    vaciarArraysCir();
                                    lanzarCircular();
                                }
                                //Para el segmented control
                                bandejaMensajesActivity.setVisibility(View.GONE);
                                iconoSelecionTipoBandeja.setVisibility(View.GONE);
                                break;
                            case R.id.menutab_home:

                                toolbar.setOnClickListener(null);

                                try {
                                    toolbar.getMenu().findItem(R.id.menuSearchFragmentMensajes).setVisible(false);
                                } catch (Exception e) {
                                    System.out.println("Excepción controlada, el valor seguramente sea null." + e.toString());
                                }
                                // Going home ends any search and brings back the tab bar that
                                // search hides.
                                activadoSearch = false;
                                bottomNavigationView.setVisibility(View.VISIBLE);

                                ActivadoCom = true;
                                ActivadoNot = false;
                                ActivadoMen = false;
                                ActivadoCir = false;

                                resizeListViewHome();
                                actualizarBarraTituloInicio();

                                nuevoMensaje.setVisible(false);
                                itemBuscar.setVisible(false);
                                botonSalir.setVisible(true);

                                // Only the pending-communications segment reloads; the events view
                                // keeps its rows. A pending push is cleared first, so the end of
                                // the reload chain in validarJSON clears push state instead of
                                // opening the item.
                                if (isButtonComunicaciones) {

                                    if (isPush()) {
                                        inicializarPush();
                                    }

                                    // The busy flag makes actualizarComunicacionesHome ignore
                                    // pushes until the chain finishes.
                                    isProcessComunicacionesActivo = true;
                                    Util.showpDialogGeneral(progressDialog);
                                    vaciarArraysComunic();
                                    lanzarNotificacionesPdtesLeer();
                                }
                                //Para el segmented control
                                bandejaMensajesActivity.setVisibility(View.GONE);
                                iconoSelecionTipoBandeja.setVisibility(View.GONE);
                                break;

                        }
                        // Returning true marks the tapped item as selected.
                        return true;
                    }
                }
        );
    }

    /**
     * Inicializa todos los metodos para la generacion de comunicaciones
     */
    private void iniComunicaciones() {

        // Sets up the formats, lists, views, handlers and spinner, then fires the first requests;
        // all list fields are created here, so the handlers and the reply processing rely on this
        // method having run.
        Crashlytics.log("Iniciamos todas las comunicaciones (arrays etc)");

        // API timestamps are read as UTC; for example a value ending in 10:00:00.000Z is written
        // as 11:00 by formatFechaValido on a device one hour ahead of UTC.
        formatoApiUS = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        formatoApiUS.setTimeZone(TimeZone.getTimeZone("UTC"));
        formatFechaValido = new SimpleDateFormat("dd/MM/yyyy HH:mm", new Locale("es", "Es")); //Para ciclo global de la apk

        //Creamos las diversas queues de values
        comunicacionesList = new ArrayList<>();

        notificacionesList = new ArrayList<>();
        circularesList = new ArrayList<>();
        mensajesList = new ArrayList<>();

        notificacionesListAll = new ArrayList<>();
        mensajesListAll = new ArrayList<>();
        circularesListAll = new ArrayList<>();

        permisosList = new ArrayList<>();

        //LIsta para el filtro
        notificacionesListAllFiltrado = new ArrayList<>();
        mensajesListAllFiltrado = new ArrayList<>();
        circularesListAllFiltrado = new ArrayList<>();

        //Contactos
        contactosUsuariosList = new ArrayList<>();
        contactosGruposList = new ArrayList<>();

        //Gestionamos los eventos de las vistas
        lv = findViewById(R.id.listHomeComunic);
        // listadoNotComunic is the paged listing view; it starts hidden and resizeListView shows
        // it.
        lvNotHome = findViewById(R.id.listadoNotComunic);

        //Controles de la pantalla
        segmentedGroup = findViewById(R.id.segmentedHomeComunic);
        segComPdtes = findViewById(R.id.seg1HomeComunic);
        segProxEvents = findViewById(R.id.seg2HomeComunic);

        //Controles para efecto parallax
        vistaHome = findViewById(R.id.relativeHomeComunic);
        subView1 = findViewById(R.id.subView1HomeComunic);
        subView2 = findViewById(R.id.subView2HomeComunic);

        userImageView = findViewById(R.id.userHomeComunic);
        userNombre = findViewById(R.id.userNombreHomeComunic);
        userFecha = findViewById(R.id.userFechaHomeComunic);

        //Ir a pantalla de datos de usuario al pulsar en la imagen
        userImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentDatosUsuario = new Intent(Comunicaciones.this, DatosUsuario.class);
                startActivity(intentDatosUsuario);
                Comunicaciones.this.overridePendingTransition(R.anim.left_in, R.anim.left_out);
            }
        });

        //Creamos el escuchador de tamaño
        ViewTreeObserver vto = vistaHome.getViewTreeObserver();
        // The listener runs at the first layout pass, when view sizes are known, and removes
        // itself so the sizing below happens once.
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    //Creamos variables para obtener resultado de los pesos o componentes
                    // a redimensionar la vista segun el tipo dispositivo
                    int heightToolbar, heightBottomNavi, heightSegmented, heightUserNombre;

                    //Para evitar trafico innecesario
                    vistaHome.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    //Altura y anchura total de la vista
                    vistaResultanteWidht = vistaHome.getWidth();
                    int widthListado = vistaResultanteWidht;

                    int heightVista = vistaHome.getHeight();

                    //Para evitar trafico innecesario
                    segmentedGroup.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    heightSegmented = segmentedGroup.getHeight();
                    int widthSegmented = segmentedGroup.getWidth();

                    //Para evitar trafico innecesario
                    toolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    heightToolbar = toolbar.getHeight();

                    //Para evitar trafico innecesario
                    bottomNavigationView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    heightBottomNavi = bottomNavigationView.getHeight();

                    //Para evitar trafico innecesario
                    userNombre.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    heightUserNombre = userNombre.getHeight();

                    //Altura disponible entre la toolbar y el menu inferior
                    int subView1Height = (heightVista - (heightBottomNavi + heightToolbar));
                    // Usable height between toolbar and bottom bar; for example an 1800-pixel area
                    // with a 150-pixel toolbar and a 150-pixel bar gives 1500.
                    vistaResultanteHeight = subView1Height;

                    //Dimensión de los layers que se van a redimensionar
                    ViewGroup.LayoutParams layoutParams1 = subView1.getLayoutParams();
                    ViewGroup.LayoutParams layoutParams2 = subView2.getLayoutParams();
                    ViewGroup.LayoutParams layoutParams4 = segComPdtes.getLayoutParams();

                    // Header and list area share that height 40/60 on phones and 20/80 on tablets;
                    // with 1500 that is 600 and 900 on a phone or 300 and 1200 on a tablet.
                    Boolean isTablet = Util.isTablet(Comunicaciones.this);

                    //Ajustamos segun el tipo de dispositivo
                    if (isTablet) {
                        layoutParams1.height = (subView1Height * 20) / 100;
                        layoutParams2.height = (subView1Height * 80) / 100;
                    } else {
                        layoutParams1.height = (subView1Height * 40) / 100;
                        layoutParams2.height = (subView1Height * 60) / 100;
                    }

                    //Se aplican los ajustes
                    subView1.setLayoutParams(layoutParams1);
                    subView1.requestLayout();

                    subView2.setLayoutParams(layoutParams2);
                    subView2.requestLayout();

                    //Para aplicar separacion del scroll off
                    ViewGroup.LayoutParams layout2fragment = lvNotHome.getLayoutParams();
                    // The listing covers the full usable height and width and is pushed below the
                    // toolbar by a top margin equal to the toolbar's height.
                    layout2fragment.height = vistaResultanteHeight;
                    layout2fragment.width = widthListado;
                    lvNotHome.setLayoutParams(layout2fragment);
                    lvNotHome.requestLayout();

                    //Para refrescar el fragmento que contiene la lista (offset)
                    ViewGroup.MarginLayoutParams listViewParams = (ViewGroup.MarginLayoutParams) lvNotHome.getLayoutParams();
                    listViewParams.topMargin = heightToolbar;
                    lvNotHome.setLayoutParams(listViewParams);
                    lvNotHome.requestLayout();

                    //Configuamos la posicion topMargin del username y fecha
                    ViewGroup.MarginLayoutParams userLayoutParams = (ViewGroup.MarginLayoutParams) userImageView.getLayoutParams();
                    //Ajustamos segun el tipo de dispositivo
                    if (isTablet) {
                        // The photo sits 5% (tablet) or 8% (phone) down the usable height, 75 or
                        // 120 pixels for 1500; the name goes 30 pixels lower and the date right
                        // under the name.
                        userLayoutParams.topMargin = (subView1Height * 5) / 100;
                    } else {
                        userLayoutParams.topMargin = (subView1Height * 8) / 100;
                    }
                    userImageView.setLayoutParams(userLayoutParams);
                    userImageView.requestLayout();

                    //Configuamos la posicion topMargin del username y fecha
                    ViewGroup.MarginLayoutParams usernameLayoutParams = (ViewGroup.MarginLayoutParams) userNombre.getLayoutParams();
                    usernameLayoutParams.topMargin = userLayoutParams.topMargin + 30;
                    userNombre.setLayoutParams(usernameLayoutParams);
                    userNombre.requestLayout();


                    //Configuamos la posicion topMargin del username y fecha
                    ViewGroup.MarginLayoutParams fechaLayoutParams = (ViewGroup.MarginLayoutParams) userFecha.getLayoutParams();
                    fechaLayoutParams.topMargin = (usernameLayoutParams.topMargin + heightUserNombre);
                    userFecha.setLayoutParams(fechaLayoutParams);
                    userFecha.requestLayout();

                    //Definimos el ancho del segmento
                    layoutParams4.width = widthSegmented / 2;
                    // Each segment button takes half of the control's width.
                    segComPdtes.setLayoutParams(layoutParams4);
                    segComPdtes.requestLayout();

                    ViewGroup.LayoutParams layoutParams5 = segProxEvents.getLayoutParams();
                    layoutParams5.width = widthSegmented / 2;
                    segProxEvents.setLayoutParams(layoutParams5);
                    segProxEvents.requestLayout();

                    //Configuamos la posicion topMargin del segmented
                    ViewGroup.MarginLayoutParams segmentedLayoutParams = (ViewGroup.MarginLayoutParams) segmentedGroup.getLayoutParams();
                    // The segmented control ends 10 pixels above the bottom of the header area:
                    // with a 600-pixel header and a 90-pixel control its top margin is 600 - (90 +
                    // 10) = 500.
                    segmentedLayoutParams.topMargin = layoutParams1.height - (heightSegmented + 10);
                    segmentedGroup.setLayoutParams(segmentedLayoutParams);
                    segmentedGroup.requestLayout();

                    //Cargar el logo del centro
                    //Asignamos la imagen correspondiente al centro a la vista
                    ImageView imageView = findViewById(R.id.imageViewHeader);
                    // The logo URL is the base URL plus the centre's logo path; the download
                    // starts only when that path is not empty, and its task is kept so
                    // mostrarJSON_Comunicaciones can store the bitmap.
                    String imageUrl = Util.ConfiguracionUrls.getBaseUrl() + conf.getCentro().getLogo();


                    //Asignar imagen cabecera
                    if (!conf.getCentro().getLogo().isEmpty()) {
                        imageTask = (Util.DownloadImageTask) new Util.DownloadImageTask(imageView).execute(imageUrl);
                    }
                }
            });
        }
        //Si se clinca en comunicaciones "No leidas"
        segComPdtes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When pending rows are loaded the merged list is rebuilt from the three cached
                // pending lists without any request; only an empty merged list triggers the full
                // request chain.
                isButtonComunicaciones = true;

                //*****  Cargamos o refrescamos las comunicaciones pendientes (Por las dudas)
                if (comunicacionesList.size() > 0) {
                    Crashlytics.log("Limpiada lista de comunicaciones");
                    comunicacionesList.clear();
                    mostrarJSON_Comunicaciones();
                } else {
                    isProcessComunicacionesActivo = true;
                    vaciarArraysComunic();
                    lanzarNotificacionesPdtesLeer();
                }
                //****** FIN DE COMUNICACIONES PENDIENTES ******
            }
        });

        segProxEvents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                isButtonComunicaciones = false;

                // Cached events are shown again; an empty cache clears both event lists and
                // requests the agenda, which may chain through the tutelados.
                if (arrAgendaListComunicAux.size() > 0) {
                    mostarProxEventAux();
                } else {
                    vaciarArraysAgenda();
                    lanzarAgenda();
                }
            }
        });

        //Cuando clicamos en un mensaje, circlar y notificación
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Even event clicks, which only show a toast, need a connection.
                if (chkInt.isInternetDisponible(connectivityManager)) {

                    HashMap<String, String> itemComunicaciones;

                    //Comprobar si estamos en prox eventos o comunicaciones
                    if (isButtonComunicaciones) {
                        // While the communications segment is chosen, lv shows comunicacionesList,
                        // so the position indexes it directly.
                        itemComunicaciones = comunicacionesList.get(position);

                        //Tipo de elemento de comunicaciones
                        String tipoElem = itemComunicaciones.get("TipoCom");

                        // TipoCom tells which pending list a row came from; Comunicaciones marks
                        // the placeholder row added when nothing is pending.
                        switch (tipoElem) {
                            case "Notificacion":
                                String tipoCom = itemComunicaciones.get("tipo");
                                String idNotif = itemComunicaciones.get("id");
                                // Skipped while another notification detail is still being
                                // prepared.
                                if (!isLanzarActivityNotificacion)
                                    lanzarActivityNotificacion(tipoCom, position, idNotif);
                                break;
                            case "Mensaje":
                                iniciarActivityMen(tipoElem, position);
                                break;
                            case "Circular":
                                iniciarActivityCir(tipoElem, position);
                                break;
                            case "Comunicaciones":
                                Toast.makeText(getApplicationContext(), R.string.MensajeComunicVacias, Toast.LENGTH_SHORT).show();
                                break;
                        }

                        // Comprobar si estamos en prox eventos o comunicaciones
                    } else {
                        // The events adapter shows arrAgendaListComunicAux, so the position is
                        // checked against its size.
                        if (arrAgendaListComunicAux.size() > position) {
                            HashMap<String, String> itemProxEvents = arrAgendaListComunicAux.get(position);
                            String fechaInicio = itemProxEvents.get("start");
                            // vacio marks the no-events placeholder row built in
                            // mostrarJSON_ProxEvents.
                            if (!fechaInicio.equals("vacio")) {
                                String titulo = itemProxEvents.get("title");
                                String fechaFin = itemProxEvents.get("end");
                                //Validar fechas
                                Date fecIni = null, fecFin = null;
                                boolean isValidFec = true;
                                try {
                                    // Both dates must parse with the display format; a failure
                                    // shows an invalid-date toast instead of the event.
                                    fecIni = formatFechaValido.parse(fechaInicio);
                                    fecFin = formatFechaValido.parse(fechaFin);
                                    if (fecIni == null || fecFin == null) {
                                        isValidFec = false;
                                    }
                                } catch (ParseException e) {
                                    Crashlytics.logException(e);
                                    isValidFec = false;
                                    e.printStackTrace();
                                }
                                //****FIN DE VALIDAR FECHAS **** //
                                if (isValidFec) {

                                    SimpleDateFormat formatoSoloDia = new SimpleDateFormat("dd/MM/yyyy", new Locale("es", "Es"));
                                    String hoy = formatoSoloDia.format(new Date());

                                    // The first 10 characters are the dd/MM/yyyy part; when both
                                    // days match, only the end time is shown.
                                    String fecIniDia = fechaInicio.substring(0, 10);
                                    String fecFinDia = fechaFin.substring(0, 10);

                                    // Today's date is replaced with Hoy; for an event today from
                                    // 10:00 to 11:30 the toast reads the title, a blank line, then
                                    // Hoy 10:00 - 11:30.
                                    if (fechaInicio.contains(hoy)) {
                                        //Cambiamos hoy
                                        fechaInicio = fechaInicio.replace(hoy, "Hoy");
                                    }

                                    String texto;
                                    if (fecIniDia.equals(fecFinDia)) {
                                        texto = titulo + "\n" + "\n" + fechaInicio + " - " + fechaFin.substring(11);
                                    } else {
                                        texto = titulo + "\n" + "\n" + fechaInicio + " - " + fechaFin;
                                    }
                                    Toast.makeText(Comunicaciones.this.getApplicationContext(), texto, Toast.LENGTH_SHORT).show();

                                } else {
                                    Toast.makeText(Comunicaciones.this.getApplicationContext(), R.string.FechaIncorrectaErrorProxEvents, Toast.LENGTH_SHORT).show();

                                }

                            } else {
                                Toast.makeText(Comunicaciones.this.getApplicationContext(), R.string.MensajeComunicVacias, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                } else {
                    //Si no hay internet
                    Util.hideDialogGeneral(progressDialog);
                    Toast.makeText(getApplicationContext(), R.string.noInternet, Toast.LENGTH_SHORT).show();
                }
            }
        });

        //Listener para el list de notificaciones
        lvNotHome.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                if (chkInt.isInternetDisponible(connectivityManager)) {
                    if (ActivadoNot) { //Si pinchamos en notificaciones
                        // The full-list index is saved for onRestart, which marks the item read
                        // when the user comes back.
                        indArrayNotList = position;

                        HashMap<String, String> itemListadoNotificaciones;
                        // During a search the clicked row comes from the filtered list; indexOf
                        // finds it in the full list because both hold the same maps and HashMap
                        // equality compares contents.
                        if (activadoSearch) {
                            indArrayNotListFil = position;
                            itemListadoNotificaciones = notificacionesListAllFiltrado.get(position);
                            indArrayNotList = notificacionesListAll.indexOf(itemListadoNotificaciones);
                        } else {
                            itemListadoNotificaciones = notificacionesListAll.get(position);
                        }

                        String tipoCom = itemListadoNotificaciones.get("tipo");
                        String idNotif = itemListadoNotificaciones.get("id");


                            // The list position, not the full-list index, is passed on;
                            // iniciarActivityNot reads the filtered list while searching, so the
                            // two agree.
                            if (!isLanzarActivityNotificacion)
                                lanzarActivityNotificacion(tipoCom, position, idNotif);

                    } else if (ActivadoMen) { //Si pinchamos en mensajes
                        indArrayMenList = position;

                        HashMap<String, String> itemListadoMensajes;
                        if (activadoSearch) {
                            indArrayMenListFil = position;
                            itemListadoMensajes = mensajesListAllFiltrado.get(position);
                            indArrayMenList = mensajesListAll.indexOf(itemListadoMensajes);
                        } else {
                            itemListadoMensajes = mensajesListAll.get(position);
                        }

                        // Message listing rows carry TipoCom MensajeListado, which is passed on as
                        // the conversation type.
                        String tipoCom = itemListadoMensajes.get("TipoCom");
                        iniciarActivityMen(tipoCom, position);

                    } else if (ActivadoCir) { //Si pinchamos en circulares
                        indArrayCirList = position;

                        HashMap<String, String> itemListadoCirculares;
                        if (activadoSearch) {
                            indArrayCirListFil = position;
                            itemListadoCirculares = circularesListAllFiltrado.get(position);
                            indArrayCirList = circularesListAll.indexOf(itemListadoCirculares);
                        } else {
                            itemListadoCirculares = circularesListAll.get(position);
                        }

                        String tipoElem = itemListadoCirculares.get("TipoCom");
                        iniciarActivityCir(tipoElem, position);
                    }
                } else {
                    Util.hideDialogGeneral(progressDialog);
                    Toast.makeText(getApplicationContext(), R.string.noInternet, Toast.LENGTH_SHORT).show();
                }
            }
        });

        //Para scroll - Paginador
        lvNotHome.setOnScrollListener(new AbsListView.OnScrollListener() {
            // A positive direction asks whether the list can still scroll down. A page is requested
            // only when the user stops scrolling at the very bottom.
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (!view.canScrollList(View.SCROLL_AXIS_VERTICAL) && scrollState == SCROLL_STATE_IDLE) {
                    // No paging during a search, since the search request already asked for up to
                    // 1000 rows, and none while a page is still loading.
                    if (!flag_loading && !activadoSearch) {
                        Log.d("Actualizo lista", "lista");
                        flag_loading = true;
                        if (ActivadoNot) {
                            lanzarNotificacion();
                        } else if (ActivadoMen) {
                            lanzarMensaje();
                        } else if (ActivadoCir) {
                            lanzarCircular();
                        } else {
                            // With no listing active there is nothing to page, so the flag is
                            // dropped at once.
                            flag_loading = false;
                        }
                    }
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // What is the bottom item that is visible
                if ((firstVisibleItem + visibleItemCount == totalItemCount) && totalItemCount != 0 && !flag_loading) {
                    // Counts are recorded only while the last row is visible and no page is
                    // loading, so they describe the list just before the next page arrives.
                    totalvisibleLv = visibleItemCount;
                    totalItemsLv = totalItemCount;
                }
            }
        });

        // The spinner is built only here, after the handlers that use it have been attached but
        // before the first requests below.
        progressDialog = Util.createDialogSpinner(this, getString(R.string.spinnerActDatos));

        // The activity opens on the home tab, so the listing starts hidden.
        lvNotHome.setVisibility(View.INVISIBLE);

        //Para cargar imagen del perfil del usuario
        String foto = conf.getFoto();
        String bienvenida = "Bienvenido " + conf.getNombre();

        userNombre.setText(bienvenida);

        // Util.obtenerImagen gives a rounded image or null; a null result or an empty photo falls
        // back to the default user icon.
        if (!TextUtils.isEmpty(foto)) {
            RoundedBitmapDrawable image = Util.obtenerImagen(foto, this);
            if (image != null) {
                userImageView.setImageDrawable(image);
            } else {
                userImageView.setImageResource(R.drawable.user);
            }
        } else {
            userImageView.setImageResource(R.drawable.user);
        }


        //Para cargar fecha (vista)
        Date hoy = Calendar.getInstance().getTime();
        // Long Spanish date for the greeting header, weekday first.
        SimpleDateFormat df = new SimpleDateFormat("EEEE, d 'de' MMMM 'de' yyyy", new Locale("es", "Es"));
        String texto = "Hoy es " + df.format(hoy);
        userFecha.setText(texto);

        //Cambiamos color del titulo y de la barra superior
        actualizarBarraTituloInicio();

        //Cargamos al inicio los tutelados y permisos (datos generales del usuario logeado)
        lanzarTutelados();
        // Tutelados, permissions and the pending chain are requested back to back without waiting
        // for one another, so their replies can arrive in any order.
        lanzarPermisos();

        //*****  Cargamos or defecto las notificaciones sin leer si procede (por defecto estara activado)
        lanzarNotificacionesPdtesLeer();
        //****** FIN DE NOTIFICACIONES ******
    }

    //region NotificacionesOnStates
    /**
     * Actualiza el objeto de push en la aplicacion
     */
    public void actualizarObjetoComPush() {
        // The same activity is stored under both application slots; a failure is only logged.
        try {
            //Forma simple y valida de assignar los objetos
            ((cifraeduand) this.getApplication()).setObj(this);
            ((cifraeduand) this.getApplication()).setObjCom(this);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Actualiza las comunicaciones al recibir un push
     */
    public void actualizarComunicacionesHome(String pushTipo, String pushId) {
        // Ignores pushes with an empty type or id and any that arrive while a listing or the
        // pending chain is loading.
        try {
            if (!pushTipo.isEmpty() && !pushId.isEmpty() && !this.isProcessComunicacionesActivo) {
                // On the home tab the communications segment is forced on, then the home tab is
                // selected on the UI thread so its handler reloads the pending chain, and the
                // stored push is cleared.
                if (ActivadoCom) { //Fragmento de comunicaciones pdtes activo

                    //Activar el segmento de comunicaciones no leidas for defecto, por si se ha cambiado a eventos
                    if (!segComPdtes.isChecked()) {
                        segComPdtes.setChecked(true);
                        isButtonComunicaciones = true;
                    }

                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (bottomNavigationView != null) {
                                bottomNavigationView.setSelectedItemId(R.id.menutab_home);
                            }

                            //Inicializamos el push
                            inicializarPush();
                        }
                    });

                } else { //La notificación se activa en otro fragmento
                    // On another tab, a push of the same kind as the open listing reloads it from
                    // page 1; any kind then clears the system notifications after a delay and
                    // recounts its badge in the background. Types other than mensaje and circular
                    // count as notifications.
                    switch (pushTipo) {
                        case "mensaje":
                            if (ActivadoMen) { //Fragmento de mensajes activo
                                //*****  Cargamos las nuevos mensajes sin leer
                                contadorPagMen = 1;
                                Util.showpDialogGeneral(progressDialog);
                                vaciarArraysMen();
                                lanzarMensaje();

                                //Inicializamos el push
                                inicializarPush();
                            }
                            cancelNotPus(true);
                            obtenerMensajesPendientes();
                            break;

                        case "circular":
                            if (ActivadoCir) { //Fragmento de circulares activo
                                //*****  Cargamos las nuevas circulares
                                contadorPagCir = 1;
                                Util.showpDialogGeneral(progressDialog);
                                vaciarArraysCir();
                                lanzarCircular();

                                //Inicializamos el push
                                inicializarPush();
                            }
                            cancelNotPus(true);
                            obtenerCircularesPendientes();
                            break;

                        default:
                            if (ActivadoNot) { //Fragmento de notificationes activo
                                //*****  Cargamos las nuevas notificaciones
                                contadorPagNot = 1;
                                Util.showpDialogGeneral(progressDialog);
                                vaciarArraysNotif();
                                lanzarNotificacion();

                                //Inicializamos el push
                                inicializarPush();
                            }
                            cancelNotPus(true);
                            obtenerNotificacionesPendientes();
                            break;
                    }
                }
            }

        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A finished home screen no longer receives pushes.
        cifraeduand app = (cifraeduand) getApplication();
        // Only references still pointing at this activity are cleared, so an instance that
        // registered later keeps its entries.
        if (app.getObjCom() == this) app.setObjCom(null);
        if (app.getObj() == this) app.setObj(null);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Clears the busy flag so pushes are not ignored after returning to this screen.
        isProcessComunicacionesActivo = false;
        //Actualizar el objeto (se pierde con el reinicio)
        try {
            //Se recupera si la apk fue cerrada y reabierta via push
            isPulsadaPush = ((cifraeduand) this.getApplication()).getIsPulsadaPush();
            actualizarObjetoComPush();

            //Obtener variables push del objeto cifraeduand(Application)
            String pushTipo = ((cifraeduand) this.getApplication()).getPushTipo();
            String pushId = ((cifraeduand) this.getApplication()).getPushId();
            // Null push values are treated as no push.
            if (pushTipo == null) pushTipo = "";
            if (pushId == null) pushId = "";

            //Comprobar si hay un push pendiente
            boolean isPush = false;
            if (!pushTipo.isEmpty() && !pushId.isEmpty()) {
                isPush = true;

                // A pending push first refreshes its badge count in the background; an unknown
                // type is renamed notificacion so the notification branch below treats it as its
                // own.
                switch (pushTipo) {
                    case "mensaje":
                        //Obtenemos todos los mensajes para "BadgeNumber" (Segundo plano)
                        obtenerMensajesPendientes();
                        break;
                    case "circular":
                        //Obtenemos todas las circulares para "BadgeNumber" (Segundo plano)
                        obtenerCircularesPendientes();
                        break;
                    default:
                        pushTipo = "notificacion";
                        //Obtenemos todas las notificaciones para "BadgeNumber" (Segundo plano)
                        obtenerNotificacionesPendientes();
                }
            }

            if (chkInt.isInternetDisponible(connectivityManager)) {
                if (ActivadoNot) {

                    // A notification push reloads the listing from page 1. Otherwise the last
                    // opened row is marked read in memory, with no request, and the list is
                    // redrawn without the empty-list toast.
                    if (isPush && pushTipo.equals("notificacion")) { // Si es push y es una notificacion

                        //Mostramos el listado de notificaciones pendioentes (relees lista)
                        contadorPagNot = 1;
                        Util.showpDialogGeneral(progressDialog);
                        vaciarArraysNotif();
                        lanzarNotificacion();

                    } else { //Si pulsamos en la barra de abajo o no hay push en tanto actualizamos la notificcion a leida en su caso

                        // The size check guards against a list cleared or shortened since the item
                        // was opened; for example with index 3 and 5 rows, row 3 has its leido
                        // value changed from false to true.
                        if (notificacionesListAll.size() > indArrayNotList) {
                            if (notificacionesListAll.get(indArrayNotList).get("leido").equals("false")) {
                                notificacionesListAll.get(indArrayNotList).put("leido", "true");
                            }
                        }

                        // While searching, the same row in the filtered list is updated and the
                        // filtered adapter redisplayed.
                        if (activadoSearch) {
                            if (notificacionesListAllFiltrado.size() > indArrayNotListFil) {
                                if (notificacionesListAllFiltrado.get(indArrayNotListFil).get("leido").equals("false")) {
                                    notificacionesListAllFiltrado.get(indArrayNotListFil).put("leido", "true");
                                }
                            }
                            //Mostramos el listado de notificaciones pendioentes (Relee la lista)
                            mostrarJSON_NotificacionListadoFiltadro();
                        } else {
                            //Mostramos el listado de notificaciones pendioentes (Relee la lista)
                            mostrarJSON_NotificacionListado(false);
                        }
                        //Obtenemos todas las notificaciones para "BadgeNumber" (Segundo plano)
                        obtenerNotificacionesPendientes();

                    }

                } else if (ActivadoMen) {
                    // Message listing follows the same reload-or-mark-read rule as notifications.
                    if (isPush && pushTipo.equals("mensaje")) { // Si es push y es una un mensaje

                        //Mostramos el listado de mensajes pendioentes (Relee la lista)
                        contadorPagMen = 1;
                        Util.showpDialogGeneral(progressDialog);
                        vaciarArraysMen();
                        lanzarMensaje();

                    } else { //Si pulsamos en la barra de abajo o no hay push en tanto actualizamos la notificcion a leida en su caso

                        if (mensajesListAll.size() > indArrayMenList) {
                            if (mensajesListAll.get(indArrayMenList).get("leido").equals("false")) {
                                mensajesListAll.get(indArrayMenList).put("leido", "true");
                            }
                        }

                        if (activadoSearch) {
                            if (mensajesListAllFiltrado.size() > indArrayMenListFil) {
                                if (mensajesListAllFiltrado.get(indArrayMenListFil).get("leido").equals("false")) {
                                    mensajesListAllFiltrado.get(indArrayMenListFil).put("leido", "true");
                                }
                            }

                            //Mostramos el listado de mensajes pendioentes (Relee la lista)
                            mostrarJSON_MensajesListadoFiltrado();
                        } else {
                            //Mostramos el listado de mensajes pendioentes (Relee la lista)
                            mostrarJSON_MensajesListado(false);
                        }
                        //Obtenemos todos los mensajes para "BadgeNumber" (Segundo plano)
                        obtenerMensajesPendientes();
                    }

                } else if (ActivadoCir) {
                    // Circular listing follows the same reload-or-mark-read rule as notifications.
                    if (isPush && pushTipo.equals("circular")) { // Si es push y es una circular

                        //Mostramos el listado de circulares pendioentes (Relee la lista)
                        contadorPagCir = 1;
                        Util.showpDialogGeneral(progressDialog);
                        vaciarArraysCir();
                        lanzarCircular();

                    } else { //Si pulsamos en la barra de abajo o no hay push en tanto actualizamos la notificcion a leida en su caso

                        if (circularesListAll.size() > indArrayCirList) {
                            if (circularesListAll.get(indArrayCirList).get("leido").equals("false")) {
                                circularesListAll.get(indArrayCirList).put("leido", "true");
                            }
                        }

                        if (activadoSearch) {
                            if (circularesListAllFiltrado.size() > indArrayCirListFil) {
                                if (circularesListAllFiltrado.get(indArrayCirListFil).get("leido").equals("false")) {
                                    circularesListAllFiltrado.get(indArrayCirListFil).put("leido", "true");
                                }
                            }

                            //Mostramos el listado de circulares pendioentes
                            mostrarJSON_CircularesListadoFiltrado();
                        } else {
                            //Mostramos el listado de circulares pendioentes
                            mostrarJSON_CircularesListado(false);
                        }
                        //Obtenemos todas las circulares para "BadgeNumber" (Segundo plano)
                        obtenerCircularesPendientes();
                    }

                } else if (ActivadoCom) {
                    // On the home tab the communications segment is forced on and the whole
                    // pending chain reloads.
                    if (segComPdtes != null) {
                        if (!segComPdtes.isChecked()) {
                            segComPdtes.setChecked(true);
                            isButtonComunicaciones = true;
                        }

                        //Mostramos el listado de comunicaciones pendioentes (Relee la lista)
                        Util.showpDialogGeneral(progressDialog);
                        vaciarArraysComunic();
                        lanzarNotificacionesPdtesLeer(); //Lanza todas las comunicaciones de nuevo
                    }
                }
            }

        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();

            // Any failure in the restart handling falls back to the home tab.
            if (bottomNavigationView != null) {
                bottomNavigationView.setSelectedItemId(R.id.menutab_home);
            }
        }
    }
    //endregion


    //region AuxiliaresToolBar
    /**
     * Muestra los elementos del Home (Logo, nombre alumno y otros) & Oculta el listview
     */
    private void resizeListViewHome() {

        //Hacer visible los items ocultados
        userImageView.setVisibility(View.VISIBLE);
        userNombre.setVisibility(View.VISIBLE);
        userFecha.setVisibility(View.VISIBLE);
        segmentedGroup.setVisibility(View.VISIBLE);
        lv.setVisibility(View.VISIBLE);

        // The listing is hidden but stays in the layout with its adapter, ready for the next
        // listing tab.
        lvNotHome.setVisibility(View.INVISIBLE);
    }

    /**
     * Oculta los elementos del home (Logo, nombre alumno y otros) & Muestra el listview
     */
    public void resizeListView() {

        userImageView.setVisibility(View.INVISIBLE);
        userNombre.setVisibility(View.INVISIBLE);
        userFecha.setVisibility(View.INVISIBLE);
        segmentedGroup.setVisibility(View.INVISIBLE);
        lv.setVisibility(View.INVISIBLE);

        // Visibility swaps the other way from resizeListViewHome; INVISIBLE keeps the hidden
        // views' space in the layout.
        lvNotHome.setVisibility(View.VISIBLE);
    }
    //endregion

    //region CuerpoServicios
    /**
     * Validar si es un push (Metodos publicos)
     *
     * @return boolean
     */
    public boolean isPush() {
        // Reads the push fields from the application object on every call; a push counts as
        // pending only when both type and id are non-empty, null counting as empty.
        String pushTipo = ((cifraeduand) this.getApplication()).getPushTipo();
        String pushId = ((cifraeduand) this.getApplication()).getPushId();

        if (pushId == null) pushId = "";
        if (pushTipo == null) pushTipo = "";

        return !pushTipo.isEmpty() && !pushId.isEmpty();
    }

    /**
     * Inicializar el push (tipo y pushId)
     */
    private void inicializarPush() {
        // Empties both stored push values, so isPush reports false until a new push is stored; a
        // failure is logged and shown as a toast.
        try {
            String className = cifraeduand.class.getSimpleName();
            if (className != null) {
                ((cifraeduand) this.getApplication()).setPushTipo("");
                ((cifraeduand) this.getApplication()).setPushId("");
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            String errInicializarPush = "Error inicializarPush= " + e.toString();
            Toast.makeText(getApplicationContext(), errInicializarPush, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Método implementado para obtener todos los pendientes (Por notificación push segundo plano)
     */
    private void obtenerNotificacionesPendientes()
    {
        // Each of the three wrappers passes a listing URL and a tag to
        // obtenerComunicacionesPendientes, whose reply updates only that kind's badge.
        String comPendientes = Util.ConfiguracionUrls.getApiUrl("notificaciones/listado");
        String tagPet = "NotPdtes";
        obtenerComunicacionesPendientes(comPendientes, tagPet);
    }

    private void obtenerMensajesPendientes()
    {
        String mensPendientes = Util.ConfiguracionUrls.getApiUrl("mensajes/listado");
        String tagPet = "MenPdtes";
        obtenerComunicacionesPendientes(mensPendientes, tagPet);
    }

    private void obtenerCircularesPendientes()
    {
        String cirPendientes = Util.ConfiguracionUrls.getApiUrl("circulares/listado");
        String tagPet = "CirPdtes";
        obtenerComunicacionesPendientes(cirPendientes, tagPet);
    }

    /**
     * Obtiene el numero de comunicaciones pendientes para el badge
     */
    private void obtenerComunicacionesPendientes(String metodoService, String tagPet) {
        //Parametros post de comunicaciones api (json array)
        JSONObject jsonParams = new JSONObject();
        // filter_by false is the only body field; the number of rows in the reply's data becomes
        // the badge count.
        try {
            jsonParams.put("filter_by", false);
        } catch (JSONException e) {
            Crashlytics.logException(e);
            Util.hideDialogGeneral(progressDialog);
            e.printStackTrace();
        }

        //Preparar cabezeras
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Accept", "application/json");
        // Authorization comes from the stored session token.
        headers.put("authorization", ConfiguracionHolder.getAutorizacion());

        if (chkInt.isInternetDisponible(connectivityManager)) {
            //Mostramos ventana de espera
            Util.showpDialogGeneral(progressDialog);

            VolleyUtils.accesoApiCifra(Comunicaciones.this, Request.Method.POST, metodoService, tagPet, jsonParams, headers, new VolleyJSONResponseCallbackBase(this, false, progressDialog) {
                @Override
                public void onSuccess(JSONObject respuesta, String tag) {
                    super.onSuccess(respuesta, tag);

                    try {
                        JSONArray data = respuesta.getJSONArray("data");

                        //Actualizar el badge de acuerdo al tipo de comunicacion
                        switch (tagPet) {
                            case "NotPdtes":
                                // Example: 4 rows in data set badgePdtesNot to 4.
                                badgePdtesNot = data.length();
                                break;

                            case "MenPdtes":
                                badgePdtesMen = data.length();
                                break;

                            case "CirPdtes":
                                badgePdtesCir = data.length();
                                break;
                        }
                        // actualizarBadge also hides the spinner shown for this request.
                        actualizarBadge();

                    } catch (JSONException e) {
                        Crashlytics.logException(e);
                        e.printStackTrace();
                    }
                }
            });

        } else {
            Util.hideDialogGeneral(progressDialog);
            Toast.makeText(getApplicationContext(), R.string.noInternet, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Cargar el detalle de justificación
     *
     * @param idJustificacion id de la justificación
     */
    private void cargarDetalleJustificacion(String idJustificacion) {
        //Servicio api para obtener el detalle de la justificación
        String urlDetalle = Util.ConfiguracionUrls.getApiUrl("notificaciones/detalle/" + idJustificacion);

        //Parametros post de comunicaciones api (json array)
        JSONObject jsonParams = new JSONObject();

        //Preparar cabezeras
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Accept", "application/json");
        headers.put("authorization", ConfiguracionHolder.getAutorizacion());

        // The detail is fetched by GET to learn whether the absence or delay already has a
        // justification; both failure paths drop the guard so another notification can be opened.
        if (chkInt.isInternetDisponible(connectivityManager)) {
            //Mostramos ventana de espera
            Util.showpDialogGeneral(progressDialog);
            VolleyUtils.accesoApiCifra(Comunicaciones.this, Request.Method.GET, urlDetalle, "detalleNotif", jsonParams, headers, new VolleyJSONResponseCallbackBase(this, false, progressDialog) {
                @Override
                public void onSuccess(JSONObject respuesta, String tag) {
                    super.onSuccess(respuesta, tag);
                    validarDatosDetalleJustificacion(respuesta);
                }

                @Override
                public void onFailure(VolleyError error){
                    super.onFailure(error);
                    isLanzarActivityNotificacion = false;
                }
            });
        } else {
            isLanzarActivityNotificacion = false;
            Util.hideDialogGeneral(progressDialog);
            Toast.makeText(getApplicationContext(), R.string.noInternet, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Validar los datos del detalle de justificación
     */
    private void validarDatosDetalleJustificacion(JSONObject response) {
        try {
            int status = response.getInt("status");
            // Only status 200 continues; any other status clears the guard, hides the spinner and
            // shows the value, and a missing status takes the exception path with the same effect.
            if (status == 200) {

                procesarDetalleJustificacion(response);

            } else {
                //En caso de error ocultamos el progress dialog y mostramos mensaje
                isLanzarActivityNotificacion = false;
                Util.hideDialogGeneral(progressDialog);
                Toast.makeText(getApplicationContext(), "Api status= " + status, Toast.LENGTH_SHORT).show();
            }

        } catch (JSONException e) {
            isLanzarActivityNotificacion = false;
            Crashlytics.logException(e);
            Util.hideDialogGeneral(progressDialog);
            Toast.makeText(getApplicationContext(), "Exception= " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Procesa el detalle de justificación (para saber si es general o enviada)
     *
     * @param response
     */
    private void procesarDetalleJustificacion(JSONObject response) {
        try {
            //Cerrar el progressdialog
            Util.hideDialogGeneral(progressDialog);
            // posJustif, set by lanzarActivityNotificacion before the request, is the list
            // position of the clicked row.
            JSONObject data = response.getJSONObject("data");

            //Tipo de la notificacion obtenida del api
            String tipoJustif = data.getString("tipo");

            //Comprobar que hay una posicion valida
            if (posJustif >= 0) {
                //Si ya tiene justificacion usar DetalleGeneral, sino DetalleEnviar
                if (!data.isNull("justificacion")) {
                    // A non-null justificacion opens the general detail; a missing or null one
                    // opens the screen for sending a justification. The type comes from the detail
                    // reply, not from the list row.
                    iniciarActivityNot(DetalleGeneral.class, tipoJustif, posJustif);
                } else {
                    iniciarActivityNot(DetalleEnviar.class, tipoJustif, posJustif);
                }
            } else {
                Log.d("ERROR JUSTIFICACION ", "ID");
            }

            // The guard is dropped whether or not a screen opened.
            isLanzarActivityNotificacion = false;
        } catch (JSONException e) {
            isLanzarActivityNotificacion = false;
            Crashlytics.logException(e);
            Util.hideDialogGeneral(progressDialog);
            Log.e(TAGHOME, "Json parsing error: " + e.getMessage());
            Toast.makeText(getApplicationContext(), "Detalle de justificación vacío", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            isLanzarActivityNotificacion = false;
            Crashlytics.logException(e);
            Util.hideDialogGeneral(progressDialog);
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "No se ha podido procesar el detalle de la justificación", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Evento click para las notificaciones
     *
     * @param tipo
     * @param position
     */
    private void lanzarActivityNotificacion(String tipo, final int position, final String idNotif) {

        // Maps the notification type to a screen: ausencia and retraso need a detail request
        // first, solicitud-autorizacion, solicitud-informacion-alumno and
        // alumno-competencia-notify have their own screens, the other listed types use the general
        // detail, and any unlisted type opens nothing. The guard is raised first and dropped once
        // a screen opens, or later by the detail request in case 0.
        int selector = 1;
        isLanzarActivityNotificacion = true;

        switch (tipo) {
            case "ausencia":
                selector = 0;
                break;
            case "retraso":
                selector = 0;
                break;
            case "incidencia":
                selector = 1;
                break;
            case "ausencia-justificada":
                selector = 1;
                break;
            case "retraso-justificado":
                selector = 1;
                break;
            case "expulsion":
                selector = 1;
                break;
            case "privacion":
                selector = 1;
                break;
            case "retraso-expulsion":
                selector = 1;
                break;
            case "usuario-evento-compartido":
                selector = 1;
                break;
            case "usuario-evento-eliminado":
                selector = 1;
                break;
            case "modificacion-datos-bancarios":
                selector = 1;
                break;
            case "remesa-enviada":
                selector = 1;
                break;
            case "importe-domiciliado":
                selector = 1;
                break;
            case "importe-recibido":
                selector = 1;
                break;
            case "publicacion-nota":
                selector = 1;
                break;
            case "solicitud-autorizacion":
                selector = 2;
                break;
            case "solicitud-informacion-alumno":
                selector = 3;
                break;
            case "alumno-competencia-notify":
                selector = 4;
                break;
            default:
                // Unlisted types reach the default branch below, which opens nothing and drops the
                // guard.
                selector = -1;
                break;
        }

        //Ir a detalle a su clase predeterminda
        switch (selector) {
            case 0:
                //Se consulta el detalle para saber si ya esta justificada
                posJustif = position;
                // Asynchronous: the guard stays raised until the detail reply or a failure drops
                // it.
                cargarDetalleJustificacion(idNotif);
                break;
            case 1:
                iniciarActivityNot(DetalleGeneral.class, tipo, position);
                isLanzarActivityNotificacion = false;
                break;
            case 2:
                iniciarActivityNot(DetalleAutorizar.class, tipo, position);
                isLanzarActivityNotificacion = false;
                break;
            case 3:
                iniciarActivityNot(SolicitudInfoAlumno.class, tipo, position);
                isLanzarActivityNotificacion = false;
                break;
            case 4:
                iniciarActivityNot(DetalleCalificacion.class, tipo, position);
                isLanzarActivityNotificacion = false;
                break;
            default:
                isLanzarActivityNotificacion = false;
                break;
        }
    }

    /**
     * Lanza la pantalla de notificaciones
     *
     * @param miClase = clase a lanzar (Ejemplo: DetalleGeneral.class)
     * @param posicion = valor numerico de la posicion de la notificacion seleccionada
     */
    private void iniciarActivityNot(Class miClase, String tipo, Integer posicion) {

        //Creamos la nuevo intento
        Intent inte = new Intent(this, miClase);

        // The session token travels as the datosusuariologin extra.
        inte.putExtra("datosusuariologin", ConfiguracionHolder.getAutorizacion());

        HashMap<String, String> itemNot;
        // The row is read from the list currently shown: the merged list on home, the filtered
        // list while searching, otherwise the full listing; posicion must index that same list.
        if (ActivadoCom) {
            itemNot = comunicacionesList.get(posicion);
        } else if (activadoSearch) {
            itemNot = notificacionesListAllFiltrado.get(posicion);
        } else {
            itemNot = notificacionesListAll.get(posicion);
        }

        //Paso de parametros
        String idNotif = itemNot.get("id");
        inte.putExtra("idnotif", idNotif);
        inte.putExtra("tipo", tipo);

        //region Condiciones para volver
        //Verificamos si queremos ir al fragmento de notificaciones para hacer secuencia en avance a la siguiente notificacon
        switch (tipo) {
            // Absence and delay screens get a list of notifications plus cadvolver naming the
            // screen to return to.
            case "ausencia":
            case "retraso":
                //Desde comunicaciones
                if (ActivadoCom) {
                    // From home the whole merged list is passed, including message and circular
                    // rows.
                    inte.putExtra("arrNotif", comunicacionesList);
                    inte.putExtra("cadvolver", "Inicio");

                    //Desde Comunicaciones < notificaciones (10)
                } else {
                    inte.putExtra("cadvolver", "Notificaciones");
                    // With more than 10 loaded, only rows with the clicked id are sent, normally
                    // just that one; with 10 or fewer the whole listing is sent. For example 25
                    // loaded rows give a one-row list.
                    if (notificacionesListAll.size() > 10) {

                        //Filtramos por id para las justificaciones
                        ArrayList<HashMap<String, String>> listaFiltrada = new ArrayList<>();
                        for (int i = 0; i < notificacionesListAll.size(); i++) {
                            if (notificacionesListAll.get(i).get("id").equals(idNotif)) {
                                listaFiltrada.add(notificacionesListAll.get(i));
                            }
                        }
                        inte.putExtra("arrNotif", listaFiltrada);

                    } else {
                        inte.putExtra("arrNotif", notificacionesListAll);
                    }
                }
                break;

            case "alumno-competencia-notify":
                if (ActivadoCom) {
                    inte.putExtra("cadvolver", "Inicio");
                } else {
                    inte.putExtra("cadvolver", "Notificaciones");
                }
                // The grades screen also gets the tutelado list.
                inte.putExtra("arrTut", tuteladosList);
                break;
            default:
                if (ActivadoCom) {
                    inte.putExtra("cadvolver", "Inicio");
                } else {
                    inte.putExtra("cadvolver", "Notificaciones");
                }
                break;
        }
        //endregion

        startActivity(inte);

        //Transicion personalizada desde recursos
        Comunicaciones.this.overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    /**
     * Lanza la pantalla de mesajes: detalle y responder al usuario remitente
     * @param tipoMensaje Tipo de comunicacion del mensaje
     * @param posicion Posicion del mensaje en el array
     *
     */
    private void iniciarActivityMen(final String tipoMensaje, Integer posicion) {

        // Picks the row by the same rule as iniciarActivityNot. The conversation is fetched before
        // the screen opens, and the parsed result goes into the static field
        // ConversacionActivity.listaConversacion rather than into the intent.
        HashMap<String, String> itemMen;
        if (ActivadoCom) {
            itemMen = comunicacionesList.get(posicion);
        } else if (activadoSearch) {
            itemMen = mensajesListAllFiltrado.get(posicion);
        } else {
            itemMen = mensajesListAll.get(posicion);
        }

        String idMensaje = itemMen.get("id");

        JSONObject requestJson = new JSONObject();
        String url = Util.ConfiguracionUrls.getApiUrl("mensajes/conversacion/" + idMensaje);

        //Mostramos ventana de espera
        Util.showpDialogGeneral(progressDialog);

        VolleyUtils.accesoApiCifra(this, Request.Method.GET, url, "Conversacion", requestJson,
                VolleyUtils.defaultHeaders(ConfiguracionHolder.getAutorizacion()),
                new VolleyJSONResponseCallbackBase(this, false, progressDialog) {
            @Override
            public void onSuccess(JSONObject response, String tag) {
                super.onSuccess(response, tag);
                Intent inte = new Intent(Comunicaciones.this, ConversacionActivity.class);
                inte.putExtra("datosusuariologin", ConfiguracionHolder.getAutorizacion());
                inte.putExtra("isRolProfesor",isRolProfesor);
                // Ids are stored from Integer.toString, so parseInt receives a numeric string.
                inte.putExtra("idmen", Integer.parseInt(idMensaje));
                inte.putExtra("tipo", tipoMensaje);
                inte.putExtra("tipoMensajeRecibido", "Recibidos");

                //Desde comunicaciones o en Inicio (Fragment)
                if (ActivadoCom) {
                    inte.putExtra("cadvolver", "Inicio");
                } else {
                    inte.putExtra("cadvolver", "Mensajes");
                }
                try {
                    // If the reply does not fit ListaConversacion the static field is set to null,
                    // an error message is shown and the screen is not opened.
                    ConversacionActivity.listaConversacion = Util.GSON.fromJson(response.toString(), ListaConversacion.class);
                } catch (JsonSyntaxException ex) {
                    Crashlytics.logException(new Exception("Error creando objeto del json de conversación", ex));
                    ConversacionActivity.listaConversacion = null;
                    Util.mostrarMensaje(Comunicaciones.this, R.string.errFatalMensajeEditar);
                    return; //No ejecutamos el intent
                }

                Comunicaciones.this.startActivity(inte);
                overridePendingTransition(R.anim.left_in, R.anim.left_out);
            }
        });

    }

    /**
     * Picks the row by the same rule as iniciarActivityNot and loads that circular's detail by id.
     */
    private void iniciarActivityCir(String tipoElem, Integer posicion) {
        HashMap<String, String> itemCir;

        if (ActivadoCom) {
            itemCir = comunicacionesList.get(posicion);
        } else if (activadoSearch) {
            itemCir = circularesListAllFiltrado.get(posicion);
        } else {
            itemCir = circularesListAll.get(posicion);
        }

        String idCir = itemCir.get("id");
        cargarDetalleCircular(idCir);
    }

    /**
     * The detail callback gets no spinner; the reply goes to procesarJsonCircular together with
     * the id.
     */
    private void cargarDetalleCircular(final String idCir) {
        String url = Util.ConfiguracionUrls.getApiUrl("circulares/detalle/" + idCir);
        VolleyUtils.accesoApiCifra(this, Request.Method.GET, url, "Circular", new JSONObject(),
                VolleyUtils.defaultHeaders(ConfiguracionHolder.getAutorizacion()),
                new VolleyJSONResponseCallbackBase(this, false) {
            @Override
            public void onSuccess(final JSONObject response, String tag) {
                super.onSuccess(response, tag);
                procesarJsonCircular(response, idCir);
            }
        });
    }

    private void procesarJsonCircular(JSONObject response, String idCir) {
        try {
            // The circular detail is parsed with Gson; an unread circular is marked read through
            // Util.marcarComunicLeida before its files are offered.
            JSONObject data = response.getJSONObject("data");
            Circular circular = GSON.fromJson(data.toString(), Circular.class);
            final List<Fichero> ficheros = circular.getFicheros();

            //Marcar la circular como leida si no estaba leida
            if (!circular.isLeida()) {
                Util.marcarComunicLeida("Circular", Integer.parseInt(idCir), ConfiguracionHolder.getAutorizacion(), this);
            }

            // No attachments shows a message, one opens its preview at once, and several open a
            // chooser listing their original names.
            if (ficheros.size() == 0) {
                Util.mostrarMensaje(this, R.string.circularSinAdjuntos);
            } else if (ficheros.size() == 1) {
                Util.previsualizarAdjunto(this, ficheros.get(0), ConfiguracionHolder.getAutorizacion());
            } else {
                String[] nombreFicheros = new String[ficheros.size()];
                for (int i = 0; i < nombreFicheros.length; i++) {
                    Fichero f = ficheros.get(i);
                    nombreFicheros[i] = f.getOriginal_name();
                }

                // In the chooser, which is the tapped index, matching the order of both ficheros
                // and the names array.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.seleccione_circular)
                        .setItems(nombreFicheros, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The 'which' argument contains the index position
                                // of the selected item
                                Util.previsualizarAdjunto(Comunicaciones.this, ficheros.get(which), ConfiguracionHolder.getAutorizacion());
                            }
                        }).create().show();
            }
        } catch (JSONException ex) {
            // A missing data object only hides the spinner and logs; nothing is shown to the user.
            Util.hideDialogGeneral(progressDialog);
            Crashlytics.logException(new Exception("Error al parsear el json de circular", ex));
        }
    }

    /**
     * Activar el searchview (buscador)
     */
    public void activarBuscador() {
        // Runs its setup once, while searchView is null; the listeners read the Activado flags at
        // event time, so one search view serves every listing tab. itemBuscar must already come
        // from onPrepareOptionsMenu.
        if (searchView == null) {
            searchView = (SearchView) itemBuscar.getActionView();

            //Eventos en setOnSearchClickListener se cumbre cuando pulsa la lupa
            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //Activar el search y ocultar barra inferior
                    activadoSearch = true;
                    // Search is switched on before the reload, so sendRequests asks for up to 1000
                    // rows with no page and procesarJSON copies each row into the filtered list
                    // too; the bottom bar stays hidden until search closes.
                    bottomNavigationView.setVisibility(View.INVISIBLE);

                    if (ActivadoNot) {

                        //Cargamos todas las notificaciones (Cuando pulsamos en el search)
                        vaciarArraysNotif();
                        lanzarNotificacion();

                    } else if (ActivadoMen) {

                        //Cargamos todos los mensajes (Cuando pulsamos en el search)
                        vaciarArraysMen();
                        lanzarMensaje();

                    } else if (ActivadoCir) {

                        //Cargamos todas las circulares (Cuando pulsamos en el search)
                        vaciarArraysCir();
                        lanzarCircular();

                    }
                }
            });

            //Eventos en setOnCloseListener se cumbre cuando pulsa el cursor para cerrar la vista de busqueda
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    //Comprobamos si hay cargada un push para volver a recargar la lista
                    boolean isPush = false;

                    // A pending push is read through saveObjCom; any failure while reading leaves
                    // isPush false.
                    try {
                        if (saveObjCom != null) {

                            //Obtenemos valores de la tabla del objeto por defecto
                            String prefKeyPushTipo = ((cifraeduand) saveObjCom.getApplication()).getPushTipo();
                            String prefKeyPushId = ((cifraeduand) saveObjCom.getApplication()).getPushId();

                            if ((prefKeyPushTipo != null && prefKeyPushId != null) && (!prefKeyPushTipo.isEmpty() && !prefKeyPushId.isEmpty())) {
                                //Entrar solo si hay datos en la tabla
                                isPush = true;
                            }
                        }
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                        e.printStackTrace();
                    }

                    //Desactivamos buscador y mostramros la barra inferior
                    activadoSearch = false;
                    // With a pending push the listing reloads from page 1; otherwise the full
                    // list, which the search filled, is shown again and paging continues after it.
                    bottomNavigationView.setVisibility(View.VISIBLE);

                    if (ActivadoNot) {
                        //Mostramos el listado de notificaciones IF(isPush)
                        if (isPush) {
                            contadorPagNot = 1;
                            Util.showpDialogGeneral(progressDialog);
                            vaciarArraysNotif();
                            lanzarNotificacion();
                            actualizarBadge();
                        } else { //ELSE
                            // The search loaded every item, so paging goes on after the last one.
                            contadorPagNot = (notificacionesListAll.size() + numPag - 1) / numPag + 1;
                            mostrarJSON_NotificacionListado(false);
                        }

                    } else if (ActivadoMen) {
                        if (isPush) {
                            contadorPagMen = 1;
                            Util.showpDialogGeneral(progressDialog);
                            vaciarArraysMen();
                            lanzarMensaje();
                            actualizarBadge();
                        } else {
                            contadorPagMen = (mensajesListAll.size() + numPag - 1) / numPag + 1;
                            mostrarJSON_MensajesListado(false);
                        }

                    } else if (ActivadoCir) {
                        if (isPush) {
                            contadorPagCir = 1;
                            Util.showpDialogGeneral(progressDialog);
                            vaciarArraysCir();
                            lanzarCircular();
                            actualizarBadge();
                        } else {
                            contadorPagCir = (circularesListAll.size() + numPag - 1) / numPag + 1;
                            mostrarJSON_CircularesListado(false);
                        }
                    }
                    // Returning false lets the search view run its default close, which clears the
                    // query and collapses it.
                    return false;
                }
            });

            //Capturar eventos del barra searchview
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    // Submitting adds nothing; filtering already happens as the text changes.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    // Filters on every keystroke: each row's title, date and sender are
                    // lowercased, joined with spaces and passed through Util.eliminarAcentos, and
                    // the row is kept when that text contains the lowercased, accent-stripped
                    // query. The filtered list holds the same map objects as the full list.
                    boolean regDevueltos = false;

                    //Eliminamos los acentos al filtrar texto para tambien mostrar apellidos a partir de acentuadados
                    String busqueda = Util.eliminarAcentos(s);

                    if (ActivadoNot) {
                        String valorItem;
                        //Vaciamos el arraylist si hay datos existentes
                        notificacionesListAllFiltrado.clear();
                        // Every listing row carries titulo, fecha and remitente, since the listing
                        // parsers store all three before adding a row.
                        for (int i = 0; i < notificacionesListAll.size(); i++) {
                            HashMap<String, String> itemNotList;
                            itemNotList = notificacionesListAll.get(i);
                            //Texto de busqueda: titulo, fecha y remitente
                            String titulo = itemNotList.get("titulo");
                            String fecha = itemNotList.get("fecha");
                            String remitente = itemNotList.get("remitente");
                            valorItem = titulo.toLowerCase() + " " + fecha.toLowerCase() + " " + remitente.toLowerCase();
                            valorItem = Util.eliminarAcentos(valorItem);
                            if (valorItem.contains(busqueda.toLowerCase())) {
                                notificacionesListAllFiltrado.add(notificacionesListAll.get(i));
                                regDevueltos = true;
                            }
                        }

                        mostrarJSON_NotificacionListadoFiltadro();

                    } else if (ActivadoMen) {
                        String valorItem;
                        //Vaciamos el arraylist si hay datos existentes
                        Crashlytics.log("Limpiamos mensajes filtrados y añadimos los que coincidan");
                        mensajesListAllFiltrado.clear();
                        for (int i = 0; i < mensajesListAll.size(); i++) {
                            HashMap<String, String> itemMenList;
                            itemMenList = mensajesListAll.get(i);
                            //Texto de busqueda: titulo, fecha y remitente
                            String titulo = itemMenList.get("titulo");
                            String fecha = itemMenList.get("fecha");
                            String remitente = itemMenList.get("remitente");
                            valorItem = titulo.toLowerCase() + " " + fecha.toLowerCase() + " " + remitente.toLowerCase();
                            valorItem = Util.eliminarAcentos(valorItem);
                            if (valorItem.contains(busqueda.toLowerCase())) {
                                mensajesListAllFiltrado.add(mensajesListAll.get(i));
                                regDevueltos = true;
                            }
                        }

                        mostrarJSON_MensajesListadoFiltrado();

                    } else if (ActivadoCir) {
                        String valorItem;
                        //Vaciamos el arraylist si hay datos existentes
                        circularesListAllFiltrado.clear();
                        for (int i = 0; i < circularesListAll.size(); i++) {
                            HashMap<String, String> itemCirList;
                            itemCirList = circularesListAll.get(i);
                            //Texto de busqueda: titulo, fecha y remitente
                            String titulo = itemCirList.get("titulo");
                            String fecha = itemCirList.get("fecha");
                            String remitente = itemCirList.get("remitente");
                            valorItem = titulo.toLowerCase() + " " + fecha.toLowerCase() + " " + remitente.toLowerCase();
                            valorItem = Util.eliminarAcentos(valorItem);
                            if (valorItem.contains(busqueda.toLowerCase())) {
                                circularesListAllFiltrado.add(circularesListAll.get(i));
                                regDevueltos = true;
                            }
                        }

                        mostrarJSON_CircularesListadoFiltrado();

                    }
                    // True when at least one row matched.
                    return regDevueltos;
                }
            });
        }
    }

    //*region Auxiliares 2 en Toolbar
    public void actualizarBadge() {
        //Actualizar los valores del badge
        qBadgeNot.setBadgeNumber(badgePdtesNot);
        qBadgeMen.setBadgeNumber(badgePdtesMen);
        qBadgeCir.setBadgeNumber(badgePdtesCir);

        // Hiding the spinner here means any badge refresh also ends a running progress dialog.
        Util.hideDialogGeneral(progressDialog);
    }

    /**
     * Listing-tab look: dark grey system bars from Lollipop on, light grey toolbar, black title
     * and overflow icon, and the drawer arrow in the app colour.
     */
    public void actualizarBarraTitulo(String titulo) {
        //Establecemos el titulo para la toolbar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.colorGrisOscuro));
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorGrisOscuro));
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titulo);
            toolbar.setBackgroundResource(R.color.colorFondoGrisClaro);
            toolbar.setTitleTextColor(Color.parseColor("#000000"));
            toggle.getDrawerArrowDrawable().setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorCifra));
            Drawable drawable = toolbar.getOverflowIcon();
            if (drawable != null) {
                drawable = Comunicaciones.getTintedDrawable(drawable, getResources().getColor(R.color.colorBlack));
                toolbar.setOverflowIcon(drawable);
            }
        }
    }

    /**
     * Home look: dark red system bars from Lollipop on, app-colour toolbar, and white title,
     * drawer arrow and overflow icon.
     */
    private void actualizarBarraTituloInicio() {
        //Cambiamos color del titulo y de la barra superior
        setTheme(R.style.AppTheme);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.rojoOscuro));
            getWindow().setStatusBarColor(getResources().getColor(R.color.rojoOscuro));
        }
        String titulo = Util.ctesCifra.Inicio;

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titulo);
            toolbar.setBackgroundResource(R.color.colorCifra);
            toolbar.setTitleTextColor(Color.parseColor("#FFFFFF"));
            toggle.getDrawerArrowDrawable().setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
            Drawable drawable = toolbar.getOverflowIcon();
            if (drawable != null) {
                drawable = Comunicaciones.getTintedDrawable(drawable, getResources().getColor(R.color.colorWhite));
                toolbar.setOverflowIcon(drawable);
            }
        }
    }


    //Tint to Icon in Toolbar
    public static Drawable getTintedDrawable(@NonNull Drawable icon, @ColorInt int color) {
        // Wraps the icon for tinting and applies the colour with SRC_IN, which keeps the icon's
        // shape and replaces its colours.
        Drawable retDrawable = DrawableCompat.wrap(icon);
        DrawableCompat.setTint(retDrawable, color);
        DrawableCompat.setTintMode(retDrawable, PorterDuff.Mode.SRC_IN);
        return retDrawable;
    }
    //endregion

    private JSONObject gestionarParametrosAgenda() {
        // Builds the agenda range from today to day 28 of the next month, both as yyyy-MM-dd text,
        // plus the tutelado id when one other than the user is selected.
        JSONObject jsonParams = new JSONObject();

        //Para obtener fechas
        SimpleDateFormat formatYear = new SimpleDateFormat("yyyy", new Locale("es", "Es"));
        SimpleDateFormat formatMonth = new SimpleDateFormat("MM", new Locale("es", "Es"));
        SimpleDateFormat formatDay = new SimpleDateFormat("dd", new Locale("es", "Es"));

        // Year and month are parsed as numbers so the month can be advanced; the day stays
        // two-digit text.
        int anioActual = Integer.parseInt(formatYear.format(new Date()));
        int mesActual = Integer.parseInt(formatMonth.format(new Date()));
        String diaActual = formatDay.format(new Date());

        String start = Integer.toString(anioActual) + "-";
        // Months below 10 get a leading zero: month 3 gives -03-.
        if (mesActual < 10)
            start += "0" + Integer.toString(mesActual) + "-";
        else
            start += Integer.toString(mesActual) + "-";

        start += diaActual;

        //Fecha fin: dia 28 del mes siguiente
        String end;
        // Month 12 becomes 13, so the end moves to next year with -01-28; month 9 gives -10-28 and
        // month 8 gives -09-28.
        if (++mesActual == 13) {
            end = Integer.toString(++anioActual) + "-01-28";
        } else {

            //Ajustamos la representacion 0 si es menor a 10
            if (mesActual < 10) {
                end = Integer.toString(anioActual) + "-0" + Integer.toString(mesActual) + "-28";
            } else {
                end = Integer.toString(anioActual) + "-" + Integer.toString(mesActual) + "-28";
            }
        }

        try {
            jsonParams.put("start", start);
            jsonParams.put("end", end);

            //Si hay tutelado seleccionado distinto del usuario se envia como parametro
            if (!idTutSel.isEmpty() && !Integer.toString(conf.getId()).equals(idTutSel)) {
                // For the user's own agenda no id field is sent.
                int idTutorParam = Integer.parseInt(idTutSel);
                jsonParams.put("id", idTutorParam);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            Util.hideDialogGeneral(progressDialog);
            e.printStackTrace();
        }

        return jsonParams;
    }

    /**
     * Clears the merged and pending lists and also every listing and filtered list, so after a
     * home reload the listing tabs fetch page 1 again.
     */
    private void vaciarArraysComunic() {
        Crashlytics.log("Limpiada lista de comunicaciones en limpieza general");

        //Vaciar arraysListComunic en el escenario general
        comunicacionesList.clear();

        notificacionesList.clear();
        vaciarArraysNotif();

        mensajesList.clear();
        vaciarArraysMen();

        circularesList.clear();
        vaciarArraysCir();

        //Forzamos la actualizacion del listado
        notificarRecargaListaComunicaciones();
    }

    /**
     * Each notify helper skips adapters that have not been created yet.
     */
    private void notificarRecargaListaComunicaciones (){
        //Forzamos la actualizacion del listado
        if(adapterCom != null){
            adapterCom.notifyDataSetChanged();
        }
    }

    private void notificarRecargaListaMensajes (){
        //Forzamos la actualizacion del listado
        if(adapterMen != null){
            adapterMen.notifyDataSetChanged();
        }

        if(adapterMenFil != null){
            adapterMenFil.notifyDataSetChanged();
        }
    }

    private void notificarRecargaListaNotificaciones (){
        //Forzamos la actualizacion del listado
        if(adapterNot != null){
            adapterNot.notifyDataSetChanged();
        }

        if(adapterNotFil != null){
            adapterNotFil.notifyDataSetChanged();
        }
    }

    private void notificarRecargaListaCirculares (){
        //Forzamos la actualizacion del listado
        if(adapterCir != null){
            adapterCir.notifyDataSetChanged();
        }

        if(adapterCirFil != null){
            adapterCirFil.notifyDataSetChanged();
        }
    }

    /**
     * Clears the full and filtered notification listings; the pending notification list is kept.
     */
    private void vaciarArraysNotif() {
        notificacionesListAll.clear();
        notificacionesListAllFiltrado.clear();

        //Forzamos la actualizacion del listado
        notificarRecargaListaNotificaciones();
    }

    public void vaciarArraysMen() {

        Crashlytics.log("Vaciado de mensajes");

        mensajesListAll.clear();
        mensajesListAllFiltrado.clear();

        //Forzamos la actualizacion del listado
        notificarRecargaListaMensajes();
    }

    private void vaciarArraysCir() {

        circularesListAll.clear();
        circularesListAllFiltrado.clear();

        //Forzamos la actualizacion del listado
        notificarRecargaListaCirculares();
    }

    /**
     * No adapter refresh here: mostarProxEventAux builds a new adapter on every display.
     */
    private void vaciarArraysAgenda() {

        arrAgendaListComunic.clear();
        arrAgendaListComunicAux.clear();

    }

    /**
     * First step of the pending chain; when this reply succeeds validarJSON starts the messages
     * request, and the circulars request after that.
     */
    public void lanzarNotificacionesPdtesLeer() {
        this.isProcessComunicacionesActivo = true;
        //Lanzamos request (Servicios: notificaciones)
        String url = Util.ConfiguracionUrls.getApiUrl("notificaciones/listado");
        sendRequests(url, "notificaciones");
    }

    /**
     * Second step of the pending chain, called from validarJSON.
     */
    public void lanzarMensajesPdtesLeer() {

        //Lanzamos request (Servicios: mensajes)
        String url = Util.ConfiguracionUrls.getApiUrl("mensajes/listado");
        sendRequests(url, "mensajes");
    }

    /**
     * Last step of the pending chain; its reply merges and shows the three pending lists.
     */
    public void lanzarCircualresPdtesLeer() {

        //Lanzamos request (Servicios: circulares)
        String url = Util.ConfiguracionUrls.getApiUrl("circulares/listado");
        sendRequests(url, "circulares");
    }

    /**
     * Requests the next notification page, or up to 1000 rows while searching; sendRequests moves
     * the page counter.
     */
    public void lanzarNotificacion() {
        this.isProcessComunicacionesActivo = true;
        //Lanzamos request (Servicios: notificaciones)
        String url = Util.ConfiguracionUrls.getApiUrl("notificaciones/listado");
        sendRequests(url, "notlistados");
    }

    public void lanzarMensaje() {
        this.isProcessComunicacionesActivo = true;
        //Lanzamos request (Servicios: mensajes)
        String url = Util.ConfiguracionUrls.getApiUrl("mensajes/listado");
        sendRequests(url, "menlistados");
    }

    public void lanzarCircular() {
        this.isProcessComunicacionesActivo = true;
        //Lanzamos request (Servicios: circulares)
        String url = Util.ConfiguracionUrls.getApiUrl("circulares/listado");
        sendRequests(url, "cirlistados");
    }

    /**
     * The reply fills tuteladosList and tuteladosListAux, which the agenda chain walks.
     */
    public void lanzarTutelados() {
        String url = Util.ConfiguracionUrls.getApiUrl("usuarios/tutelados");
        sendRequests(url, "tutelados");
    }

    public void lanzarPermisos() {
        String url = Util.ConfiguracionUrls.getApiUrl("usuarios/permisos");
        sendRequests(url, "permisos");
    }

    /**
     * The reply fills the contact lists shared through the application object.
     */
    public void lanzarContactos() {
        String url = Util.ConfiguracionUrls.getApiUrl("usuarios/contactos");
        sendRequests(url, "contactos");
    }

    /**
     * sendRequests shows no spinner for agenda, so it is shown here; each chained agenda request
     * calls this again.
     */
    private void lanzarAgenda() {

        String url = Util.ConfiguracionUrls.getApiUrl("usuarios/agenda");
        Util.showpDialogGeneral(progressDialog);
        sendRequests(url, "agenda");

    }

    /**
     * Builds the body and HTTP method from the tag, adds JSON and authorization headers and sends
     * through VolleyUtils; success goes to validarJSON with the same tag, and failure clears the
     * busy flag and rolls back a listing page.
     */
    private void sendRequests(final String url, final String tipo) {
        //Variable para la peticion json
        JSONObject jsonParams = new JSONObject();
        int metodo = Request.Method.GET;

        final int paginas;
        if (activadoSearch) {
            // Search asks for 1000 rows in one request; normal paging asks for numPag rows.
            paginas = 1000;
        } else {
            paginas = numPag; //Tamaño de pagina de la lista
        }

        try {
            switch (tipo) {

                // The pending requests ask for up to 200 unfiltered rows in a single reply.
                case "notificaciones":
                    metodo = Request.Method.POST;
                    jsonParams.put("filter_by", false);
                    jsonParams.put("length", 200);
                    break;

                case "mensajes":
                    metodo = Request.Method.POST;
                    jsonParams.put("filter_by", false);
                    jsonParams.put("length", 200);
                    break;

                case "circulares":
                    metodo = Request.Method.POST;
                    jsonParams.put("filter_by", false);
                    jsonParams.put("length", 200);
                    break;

                case "notlistados":
                    metodo = Request.Method.POST;
                    jsonParams.put("length", paginas);
                    if (!activadoSearch) {
                        // The page goes as text and the counter advances before the reply:
                        // contadorPagNot 3 sends page 3 and leaves 4, and reintentarPagina puts 3
                        // back if the request fails. In search no page is sent and the counter
                        // stays.
                        jsonParams.put("page", String.valueOf(contadorPagNot));
                        contadorPagNot++;
                    }
                    break;
                case "menlistados":
                    metodo = Request.Method.POST;
                    jsonParams.put("length", paginas);
                    if (!activadoSearch) {
                        jsonParams.put("page", String.valueOf(contadorPagMen));
                        contadorPagMen++;
                    }
                    break;
                case "cirlistados":
                    metodo = Request.Method.POST;
                    jsonParams.put("length", paginas);
                    if (!activadoSearch) {
                        jsonParams.put("page", String.valueOf(contadorPagCir));
                        contadorPagCir++;
                    }
                    break;

                case "agenda":
                    metodo = Request.Method.POST;
                    // The agenda body replaces jsonParams entirely, holding the dates and maybe a
                    // tutelado id.
                    jsonParams = gestionarParametrosAgenda();
                    break;

                // Tutelados, permissions and contacts go as GET with an empty body.
                case "tutelados":
                    break;

                case "permisos":
                    break;

                case "contactos":
                    break;

                default: //Peticion sin cuerpo (no require parametros)
                    break;
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            Util.hideDialogGeneral(progressDialog);
            e.printStackTrace();
            // If building the body fails the request still goes out, as a GET.
            metodo = Request.Method.GET;
        }

        //Preparar cabezeras
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Accept", "application/json");
        headers.put("authorization", ConfiguracionHolder.getAutorizacion());
        // Page of a listing request (0 when none is sent).
        final int pagina = jsonParams.optInt("page");

        //Comprobamos si exisite conexion a internet
        if (chkInt.isInternetDisponible(connectivityManager)) {
            //Se muestra progress si no se ejecuta desde las listas de agenda, tutelados o permisos
            if (!tipo.equals("agenda") && !tipo.equals("tutelados") && !tipo.equals("permisos")) {
                //Mostramos ventana de espera
                Util.showpDialogGeneral(progressDialog);
            }


            // The tag passed here comes back to onSuccess and selects the parsing in validarJSON
            // and procesarJSON.
            VolleyUtils.accesoApiCifra(Comunicaciones.this, metodo, url, tipo, jsonParams, headers, new VolleyJSONResponseCallbackBase(this, false, progressDialog) {
                @Override
                public void onSuccess(JSONObject respuesta, String tag) {
                    super.onSuccess(respuesta, tag);
                    validarJSON(respuesta, tag);
                }

                @Override
                public void onFailure(VolleyError error){
                    super.onFailure(error);
                    // A failed request releases the busy flag and, for a listing page, makes that
                    // page the next to ask for.
                    isProcessComunicacionesActivo = false;
                    reintentarPagina(tipo, pagina);
                }
            });
        } else {
            // Without a connection the page counter is rolled back the same way and nothing is
            // sent.
            isProcessComunicacionesActivo = false;
            reintentarPagina(tipo, pagina);
            Util.hideDialogGeneral(progressDialog);
            Toast.makeText(getApplicationContext(), R.string.noInternet, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A listing page that could not be loaded is the next one asked for, and scrolling is free to
     * ask for it again.
     */
    private void reintentarPagina(String tipo, int pagina) {
        // Only listing requests carry a page above 0; for them the scroll flag is released too so
        // scrolling can ask again. For example a failed cirlistados page 4 sets contadorPagCir
        // back to 4.
        if (pagina > 0) {
            flag_loading = false;
            switch (tipo) {
                case "notlistados":
                    contadorPagNot = pagina;
                    break;
                case "menlistados":
                    contadorPagMen = pagina;
                    break;
                case "cirlistados":
                    contadorPagCir = pagina;
                    break;
            }
        }
    }

    private void validarJSON(JSONObject response, String tipo) {
        try {
            int status = response.getInt("status");

            // Any status other than 200 stops here, so a failed step in the pending chain also
            // stops the steps after it.
            if (status == 200) {

                switch (tipo) {
                    // Chain order: notificaciones starts mensajes, mensajes starts circulares, and
                    // circulares shows the merged list.
                    case "notificaciones":
                        procesarJSON(response, tipo);
                        //*****  Cargamos los mensajes
                        lanzarMensajesPdtesLeer();
                        //****** FIN DE NOTIFICACIONES ******
                        break;

                    case "mensajes":
                        procesarJSON(response, tipo);
                        //*****  Cargamos las circulares
                        lanzarCircualresPdtesLeer();
                        //****** FIN DE MENSAJES ******
                        break;

                    // Every other tag, including listings, tutelados, permissions, contacts and
                    // agenda, is parsed and then releases the scroll flag after a delay.
                    default:
                        procesarJSON(response, tipo);

                        // Only the end of the pending chain shows the merged list, refreshes the
                        // badges and handles a tapped push.
                        if (tipo.equals("circulares")) {

                            //Mostramos el listado de comunicaciones pendioentes
                            mostrarJSON_Comunicaciones();

                            //Anadir badge
                            actualizarBadge();

                            String valorItem = "";
                            int posValidaPush = -1;

                            try {
                                //Obtener variables push del objeto cifraeduand(Application)
                                String prefKeyPushTipo = ((cifraeduand) this.getApplication()).getPushTipo();
                                String prefKeyPushId = ((cifraeduand) this.getApplication()).getPushId();
                                if (prefKeyPushTipo == null) prefKeyPushTipo = "";
                                if (prefKeyPushId == null) prefKeyPushId = "";

                                // Null flags from the application are read as false.
                                Boolean isForeground = ((cifraeduand) this.getApplication()).getIsForeground();
                                if (isForeground == null) isForeground = false;

                                if (isPulsadaPush == null) isPulsadaPush = false;

                                //Comprobar si hay un push pendiente
                                if ((!prefKeyPushTipo.isEmpty() && !prefKeyPushId.isEmpty()) && isPulsadaPush) {
                                    // With a stored, tapped push, its item opens only when the app
                                    // is not in the foreground; without a stored tapped push the
                                    // stored values are cleared instead.
                                    if (!isForeground) {

                                        //Buscar la posicion de la comunicacion del push
                                        if (comunicacionesList.size() > 0) {
                                            //Recorrer la lista buscando la comunicacion
                                            for (int i = 0; i < comunicacionesList.size(); i++) {
                                                // Rows are matched by id alone, so if rows of
                                                // different kinds share the id the last match wins;
                                                // the placeholder row has id -1.
                                                valorItem = comunicacionesList.get(i).get("id");
                                                if (valorItem.equals(prefKeyPushId)) {
                                                    posValidaPush = i;
                                                }
                                            }
                                        }

                                        //Volver a el tipo de push
                                        if (posValidaPush >= 0) {

                                            //Volvemos a comunicaciones desde otra pestaña
                                            if (!ActivadoCom) {
                                                // When another tab is active, the home tab is
                                                // selected and ActivadoCom raised, so the opener
                                                // below reads comunicacionesList at the found
                                                // position.
                                                if (bottomNavigationView != null) {
                                                    bottomNavigationView.setSelectedItemId(R.id.menutab_home);
                                                }
                                                ActivadoCom = true;
                                            }

                                            // The push type picks the opener: mensaje and circular
                                            // have their own, anything else is treated as a
                                            // notification type and respects the guard.
                                            switch (prefKeyPushTipo) {
                                                case "mensaje":
                                                    iniciarActivityMen(prefKeyPushTipo, posValidaPush);
                                                    break;

                                                case "circular":
                                                    iniciarActivityCir(prefKeyPushTipo, posValidaPush);
                                                    break;

                                                default:
                                                    if (!isLanzarActivityNotificacion)
                                                        lanzarActivityNotificacion(prefKeyPushTipo, posValidaPush, prefKeyPushId);
                                                    break;
                                            }

                                        }
                                    }
                                } else {
                                    inicializarPush();
                                }

                            } catch (Exception e) {
                                Crashlytics.logException(e);
                                isProcessComunicacionesActivo = false;
                                e.printStackTrace();
                            }


                            //Resetear el indicador de push pulsado
                            try {

                                // The application's tapped flag is cleared once the push has been
                                // handled, so a later chain does not open it again.
                                String className = cifraeduand.class.getSimpleName();

                                if(isPulsadaPush) {
                                    if (className != null) {
                                        ((cifraeduand) this.getApplication()).setIsPulsadaPush(false);
                                    }
                                }

                            }catch (Exception e) {
                                Crashlytics.logException(e);
                                isProcessComunicacionesActivo = false;
                                isPulsadaPush = false;
                                e.printStackTrace();
                            }

                            // System notifications are cancelled at once.
                            cancelNotPus(false);
                        }

                        //Para el scroll en lonlistview
                        Util.delay(1, new Util.DelayCallback() {
                            @Override
                            public void afterDelay() {
                                // The scroll flag is released only after Util.delay, so the scroll
                                // listener cannot ask for another page in the meantime.
                                flag_loading = false;
                            }
                        });
                }
            } else {
                // A non-200 status releases the busy flag, hides the spinner and shows the status.
                isProcessComunicacionesActivo = false;
                Util.hideDialogGeneral(progressDialog);
                String msError = getString(R.string.errCifraApi) + " Api status = " + status;
                Toast.makeText(getApplicationContext(), msError, Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            Crashlytics.logException(e);
            isProcessComunicacionesActivo = false;
            Util.hideDialogGeneral(progressDialog);
            String msError = getString(R.string.errCifraApi) + "Exception= " + e.getMessage();
            Toast.makeText(getApplicationContext(), msError, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a successful reply into rows for the list named by tipo, then runs the follow-up step:
     * showing a listing, storing tutelados, continuing the agenda chain or keeping the scroll
     * position after a new page.
     */
    private void procesarJSON(JSONObject response, String tipo) {

        Crashlytics.log("Cargando datos de " + tipo);

        switch (tipo) {
            case "permisos":
                try {
                    JSONObject data = response.getJSONObject("data");
                    // Permissions come as data.permisos, an object of name to access value; each
                    // pair becomes a row with nombre and acceso, and the list replaces the
                    // previous one in the application object.
                    JSONObject permisos = data.getJSONObject("permisos");

                    //Parseamos el json con Gson
                    Gson gson = new Gson();
                    HashMap<String, Object> map = gson.fromJson(permisos.toString(), new TypeToken<HashMap<String, Object>>() {
                    }.getType());

                    //Almacenamos los permisos generales del usuario
                    HashMap itemTipoCons;
                    String nomPermiso;

                    //Iteramos el hashmap
                    permisosList.clear();
                    for (Map.Entry<String, Object> entry : map.entrySet()) {
                        itemTipoCons = new HashMap();
                        // Each access value must be a JSON string, which Gson maps to String
                        // inside the Object map.
                        String value = (String) entry.getValue();
                        itemTipoCons.put("acceso", value);

                        nomPermiso = entry.getKey();
                        itemTipoCons.put("nombre", nomPermiso);

                        permisosList.add(itemTipoCons);
                    }

                    //Permisos a nivel general (se usa en varios activities)
                    ((cifraeduand) this.getApplication()).setPermisos(permisosList);


                } catch (JSONException e) {
                    Crashlytics.logException(e);
                    Util.hideDialogGeneral(progressDialog);
                    Log.e(TAGHOME, "Json parsing error Permisos: " + e.getMessage());
                    Toast.makeText(getApplicationContext(), R.string.JsonErrorPermisos, Toast.LENGTH_SHORT).show();
                }
                break;

            case "contactos":
                try {
                    JSONObject data = response.getJSONObject("data");

                    //Parseamos el json con Gson para obtener los contactos
                    Gson gson = new Gson();
                    // Contacts come as data, an object of group name to an array of contact
                    // objects; Gson turns the numbers inside them into Double.
                    HashMap<String, Object> map = gson.fromJson(data.toString(), new TypeToken<HashMap<String, Object>>() {
                    }.getType());

                    //Limpiamos las listas de usuarios y grupos
                    contactosUsuariosList.clear();
                    contactosGruposList.clear();

                    //Iteramos el hashmap
                    String nombreGrupo, valorItem, arrDatosString;
                    for (Map.Entry<String, Object> entry : map.entrySet()) {

                        //Objeto con los datos de los grupos (cropus o grupos)
                        ArrayList<Map<String, Object>> datosContactoList = (ArrayList<Map<String, Object>>) entry.getValue();
                        for (Map<String, Object> objListContacto : datosContactoList) {

                            // Rows with apellidos are people and go to contactosUsuariosList; the
                            // rest are groups, which also keep the group key as nombreGrupo.
                            nombreGrupo = entry.getKey(); //Nombre del grupo

                            //Clasificar en contacto por usuario o grupo
                            if (objListContacto.containsKey("apellidos")) {
                                //Variables temporales
                                String nombre, apellidos, tipoContacto;
                                int id;
                                HashMap<String, String> contactoUsuario = new HashMap<>();

                                //Obtener datos del usuario
                                apellidos = (String) objListContacto.get("apellidos");
                                nombre = (String) objListContacto.get("nombre");
                                // The Double id becomes an int by cutting its text at the dot:
                                // 42.0 gives the text 42.0 and the id 42.
                                arrDatosString = String.valueOf(((Double) objListContacto.get("id")).doubleValue());
                                id = Integer.parseInt(arrDatosString.substring(0, arrDatosString.indexOf('.')));
                                tipoContacto = (String) objListContacto.get("tipo");

                                //Agregar los datos al listado de contactos
                                contactoUsuario.put("apellidos", apellidos);
                                contactoUsuario.put("nombre", nombre);
                                contactoUsuario.put("id", Integer.toString(id));
                                contactoUsuario.put("tipo", tipoContacto);
                                contactosUsuariosList.add(contactoUsuario);

                            }
                            //Clasificar en contacto por grupo (salvo que tenga datos guardados en apellido los clasifica en usuario)
                            else {
                                //Variables temporales
                                String nombre, tipoContacto;
                                int id;
                                HashMap<String, String> contactoGrupo = new HashMap<>();

                                //Obtener datos del usuario
                                if (objListContacto.containsKey("alumno")) {
                                    // The flags alumno, profesor and tutor_legal are copied as
                                    // text only when present; profesor and tutor_legal must be
                                    // booleans.
                                    valorItem = String.valueOf(objListContacto.get("alumno"));
                                    contactoGrupo.put("alumno", valorItem);
                                }
                                if (objListContacto.containsKey("profesor")) {
                                    valorItem = ((Boolean) objListContacto.get("profesor")).toString();
                                    contactoGrupo.put("profesor", valorItem);
                                }
                                if (objListContacto.containsKey("tutor_legal")) {
                                    valorItem = ((Boolean) objListContacto.get("tutor_legal")).toString();
                                    contactoGrupo.put("tutor_legal", valorItem);
                                }
                                nombre = (String) objListContacto.get("nombre");
                                arrDatosString = String.valueOf(((Double) objListContacto.get("id")).doubleValue());
                                id = Integer.parseInt(arrDatosString.substring(0, arrDatosString.indexOf('.')));
                                tipoContacto = (String) objListContacto.get("tipo");

                                //Agregar los datos al listado de contactos
                                contactoGrupo.put("nombre", nombre);
                                contactoGrupo.put("id", Integer.toString(id));
                                contactoGrupo.put("tipo", tipoContacto);
                                contactoGrupo.put("nombreGrupo", nombreGrupo);
                                contactosGruposList.add(contactoGrupo);
                            }
                        }
                    }

                    //Contactos a nivel general (se usa en varios activities)
                    ((cifraeduand) this.getApplication()).setContactosUsuarios(contactosUsuariosList);
                    ((cifraeduand) this.getApplication()).setContactosGrupos(contactosGruposList);

                } catch (JSONException e) {
                    Crashlytics.logException(e);
                    Util.hideDialogGeneral(progressDialog);
                    Log.e(TAGHOME, "Json parsing error Contactos: " + e.getMessage());
                    Toast.makeText(getApplicationContext(), R.string.JsonErrorContactos, Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                JSONObject json;
                JSONArray data = null;
                try {

                    //Si "data" no es un array se trabaja con una lista vacia
                    if (!(response.get("data") instanceof JSONArray)) {
                        // A data value that is not an array, such as an object or null, is treated
                        // as an empty array; a missing data key throws and is caught below.
                        data = new JSONObject("{\"items\":[]}").getJSONArray("items");
                    } else {
                        data = response.getJSONArray("data");
                    }


                    // A JSONException in any row ends the loop; rows already added stay, and the
                    // catch below shows a toast.
                    for (int i = 0; i < data.length(); i++) {
                        json = data.getJSONObject(i);

                        switch (tipo) {

                            // Pending notifications: the title comes from the notification type,
                            // the description is kept only when not null, and a row is added only
                            // once per id.
                            case "notificaciones": {
                                HashMap<String, String> itemNot = new HashMap<>();

                                int not_id = json.getInt("id");
                                boolean not_leido = json.getBoolean("leido");

                                String tipoNotif = json.getString("tipo");
                                String not_titulo = Util.formatearTipoNotificacion(tipoNotif);
                                String not_color = json.getString("color");

                                //Formatear fecha para presentar mejor en pantalla
                                String not_fecha = json.getString("created_at");

                                String not_descripcion = "";
                                if (!json.isNull("descripcion"))
                                    not_descripcion = json.getString("descripcion");
                                //Agrega a lista de notificaciones
                                itemNot.put("id", Integer.toString(not_id));
                                itemNot.put("leido", Boolean.toString(not_leido));
                                itemNot.put("titulo", not_titulo);
                                itemNot.put("tipo", tipoNotif); //Tipo de notificación para poder hacer las acciones pertinentes
                                itemNot.put("color", not_color);

                                if (!not_descripcion.isEmpty())
                                    itemNot.put("descripcion", not_descripcion);

                                //Formatear fechas en json y local
                                try {
                                    // A date that fails to parse drops only this row and shows a
                                    // toast; the other rows continue.
                                    Date fecCelda = formatoApiUS.parse(not_fecha);
                                    not_fecha = formatFechaValido.format(fecCelda);

                                    itemNot.put("fecha", not_fecha);
                                    itemNot.put("TipoCom", "Notificacion");

                                    boolean duplicado = false;
                                    // The duplicate check scans the whole pending list, so a
                                    // repeated reply adds nothing new.
                                    for (HashMap<String, String> itemhs : notificacionesList) {
                                        //Comprobar si ya existe en la lista
                                        if (itemhs.get("id").equals(Integer.toString(not_id))) {
                                            duplicado = true;
                                        }
                                    }
                                    if (!duplicado) {
                                        notificacionesList.add(itemNot);
                                        //Forzamos la actualizacion del listado
                                        notificarRecargaListaNotificaciones();
                                    }
                                } catch (Exception e) {
                                    Crashlytics.logException(e);
                                    Util.hideDialogGeneral(progressDialog);
                                    e.printStackTrace();
                                    Toast.makeText(getApplicationContext(), R.string.FechaErrorNotificacionesSinLeer, Toast.LENGTH_SHORT).show();
                                }
                                break;
                            }

                            case "circulares": {
                                HashMap<String, String> itemCir = new HashMap<>();
                                int cir_id = json.getInt("id");
                                // Circulars are read from leida and asunto but stored as leido and
                                // titulo, like the other kinds.
                                boolean cir_leido = json.getBoolean("leida");
                                String cir_titulo = json.getString("asunto");

                                //Formatear fecha para presentar mejor en pantalla
                                String cir_fecha = json.getString("created_at");

                                //Agrega a lista de circulares
                                itemCir.put("titulo", cir_titulo);
                                try {
                                    Date fecCelda = formatoApiUS.parse(cir_fecha);
                                    cir_fecha = formatFechaValido.format(fecCelda);

                                    itemCir.put("id", Integer.toString(cir_id));
                                    itemCir.put("leido", Boolean.toString(cir_leido));
                                    itemCir.put("fecha", cir_fecha);
                                    itemCir.put("TipoCom", "Circular");

                                    boolean duplicado = false;
                                    for (HashMap<String, String> itemhs : circularesList) {
                                        //Comprobar si ya existe en la lista
                                        if (itemhs.get("id").equals(Integer.toString(cir_id))) {
                                            duplicado = true;
                                        }
                                    }
                                    if (!duplicado) {
                                        circularesList.add(itemCir);
                                    }

                                } catch (Exception e) {
                                    Crashlytics.logException(e);
                                    Util.hideDialogGeneral(progressDialog);
                                    e.printStackTrace();
                                    Toast.makeText(getApplicationContext(), R.string.FechaErrorCircularesSinLeer, Toast.LENGTH_SHORT).show();
                                }
                                break;
                            }

                            case "mensajes": {
                                HashMap<String, String> itemMen = new HashMap<>();
                                int men_id = json.getInt("id");
                                // Messages are dated by sent_at rather than created_at.
                                boolean men_leido = json.getBoolean("leido");
                                String men_titulo = json.getString("asunto");

                                //Formatear fecha para presentar mejor en pantalla
                                String men_fecha = json.getString("sent_at");

                                //Agrega a lista de mensajes
                                itemMen.put("id", Integer.toString(men_id));
                                itemMen.put("leido", Boolean.toString(men_leido));
                                itemMen.put("titulo", men_titulo);

                                try {
                                    Date fecCelda = formatoApiUS.parse(men_fecha);
                                    men_fecha = formatFechaValido.format(fecCelda);

                                    itemMen.put("fecha", men_fecha);
                                    itemMen.put("TipoCom", "Mensaje");

                                    boolean duplicado = false;
                                    for (HashMap<String, String> itemhs : mensajesList) {
                                        //Comprobar si ya existe en la lista
                                        if (itemhs.get("id").equals(Integer.toString(men_id))) {
                                            duplicado = true;
                                        }
                                    }
                                    if (!duplicado) {
                                        mensajesList.add(itemMen);
                                    }

                                } catch (Exception e) {
                                    Crashlytics.logException(e);
                                    Util.hideDialogGeneral(progressDialog);
                                    e.printStackTrace();
                                    Toast.makeText(getApplicationContext(), R.string.FechaErrorMensajesSinLeer, Toast.LENGTH_SHORT).show();
                                }
                                break;
                            }

                            // Listing notifications need usuario_remitente; the row keeps the
                            // sender's name and id, the object user's id (0 when null), the
                            // attachment flag, and autorizacion as true, false or empty when null.
                            case "notlistados": {
                                HashMap<String, String> itemNotListado = new HashMap<>();
                                int not_id = json.getInt("id");
                                boolean not_adjuntos = json.getBoolean("tiene_adjuntos");
                                boolean not_leido = json.getBoolean("leido");
                                String tipoNotif = json.getString("tipo");
                                String not_titulo = Util.formatearTipoNotificacion(tipoNotif);
                                String not_color = json.getString("color");
                                String not_fecha = json.getString("created_at");
                                String not_descripcion = json.getString("descripcion");
                                JSONObject objRemitente = json.getJSONObject("usuario_remitente");
                                String not_remitente = objRemitente.getString("nombre");

                                //Id del usuario remitente
                                int idremitente = objRemitente.getInt("id");

                                int idObjeto = 0;
                                //Comprobar si tiene usuario objeto
                                if (!json.isNull("usuario_objeto")) {
                                    JSONObject objObjeto = json.getJSONObject("usuario_objeto");
                                    idObjeto = objObjeto.getInt("id");
                                }

                                //Preguta de si tiene autorizacion
                                if (!json.isNull("autorizacion")) {
                                    boolean not_autorizacion = json.getBoolean("autorizacion");
                                    itemNotListado.put("autorizacion", Boolean.toString(not_autorizacion));
                                } else {
                                    itemNotListado.put("autorizacion", "");
                                }

                                itemNotListado.put("id", Integer.toString(not_id));
                                itemNotListado.put("leido", Boolean.toString(not_leido));
                                itemNotListado.put("adjuntos", Boolean.toString(not_adjuntos));

                                //Remplazar el basecode de las notificaciones por su representacion correspondiente
                                itemNotListado.put("titulo", not_titulo);

                                itemNotListado.put("descripcion", not_descripcion);
                                itemNotListado.put("tipo", tipoNotif);
                                itemNotListado.put("color", not_color);
                                itemNotListado.put("remitente", not_remitente);
                                itemNotListado.put("idremitente", Integer.toString(idremitente));
                                itemNotListado.put("idobjeto", Integer.toString(idObjeto));

                                try {

                                    //Formatear fecha para presentar mejor en pantalla
                                    Date fecCelda = formatoApiUS.parse(not_fecha);
                                    not_fecha = formatFechaValido.format(fecCelda);

                                    itemNotListado.put("fecha", not_fecha);
                                    itemNotListado.put("TipoCom", "NotificacionListado");

                                    // During a search each row goes into both the filtered and the
                                    // full list, so closing search can show everything the search
                                    // loaded.
                                    if (activadoSearch) {
                                        notificacionesListAllFiltrado.add(itemNotListado);
                                    }

                                    notificacionesListAll.add(itemNotListado);

                                    //Forzamos la actualizacion del listado
                                    notificarRecargaListaNotificaciones();

                                } catch (Exception e) {
                                    Crashlytics.logException(e);
                                    Util.hideDialogGeneral(progressDialog);
                                    e.printStackTrace();
                                    Toast.makeText(getApplicationContext(), R.string.FechaErrorNotificaciones, Toast.LENGTH_SHORT).show();
                                }

                                break;
                            }

                            case "menlistados": {
                                HashMap<String, String> itemMenListado = new HashMap<>();
                                int men_id = json.getInt("id");
                                boolean men_leido = json.getBoolean("leido");
                                String men_titulo = json.getString("asunto");
                                // Message and circular subjects also pass through
                                // Util.formatearTipoNotificacion.
                                men_titulo = Util.formatearTipoNotificacion(men_titulo);

                                boolean men_adjuntos = json.getBoolean("tiene_adjuntos");
                                String men_fecha = json.getString("sent_at");
                                String men_remitente = json.getString("remitente");

                                itemMenListado.put("id", Integer.toString(men_id));
                                itemMenListado.put("leido", Boolean.toString(men_leido));
                                itemMenListado.put("adjuntos", Boolean.toString(men_adjuntos));

                                //Remplazar el basecode de las notificaciones por su representacion correspondiente
                                itemMenListado.put("titulo", men_titulo);

                                itemMenListado.put("remitente", men_remitente);

                                try {

                                    //Formatear fecha para presentar mejor en pantalla
                                    Date fecCelda = formatoApiUS.parse(men_fecha);
                                    men_fecha = formatFechaValido.format(fecCelda);

                                    itemMenListado.put("fecha", men_fecha);
                                    itemMenListado.put("TipoCom", "MensajeListado");

                                    if (activadoSearch) {
                                        mensajesListAllFiltrado.add(itemMenListado);
                                    }

                                    mensajesListAll.add(itemMenListado);

                                    //Forzamos la actualizacion del listado
                                    if (adapterMen != null) {
                                        adapterMen.notifyDataSetChanged();
                                    }
                                    if (adapterMenFil != null) {
                                        adapterMenFil.notifyDataSetChanged();
                                    }


                                } catch (Exception e) {
                                    Crashlytics.logException(e);
                                    Util.hideDialogGeneral(progressDialog);
                                    e.printStackTrace();
                                    Toast.makeText(getApplicationContext(), R.string.FechaErrorMensajes, Toast.LENGTH_SHORT).show();
                                }

                                break;
                            }

                            case "cirlistados": {
                                HashMap<String, String> itemCirListado = new HashMap<>();
                                int cir_id = json.getInt("id");
                                boolean cir_leido = json.getBoolean("leida");
                                String cir_titulo = json.getString("asunto");
                                cir_titulo = Util.formatearTipoNotificacion(cir_titulo);

                                String cir_fecha = json.getString("created_at");
                                String cir_remitente = json.getString("remitente");

                                itemCirListado.put("id", Integer.toString(cir_id));
                                itemCirListado.put("leido", Boolean.toString(cir_leido));

                                //Remplazar el basecode de las notificaciones por su representacion correspondiente
                                itemCirListado.put("titulo", cir_titulo);

                                itemCirListado.put("remitente", cir_remitente);

                                try {

                                    //Formatear fecha para presentar mejor en pantalla
                                    Date fecCelda = formatoApiUS.parse(cir_fecha);
                                    cir_fecha = formatFechaValido.format(fecCelda);

                                    itemCirListado.put("fecha", cir_fecha);
                                    itemCirListado.put("TipoCom", "CircularListado");

                                    if (activadoSearch) {
                                        circularesListAllFiltrado.add(itemCirListado);
                                    }

                                    circularesListAll.add(itemCirListado);

                                    //Forzamos la actualizacion del listado
                                    notificarRecargaListaCirculares();

                                } catch (Exception e) {
                                    Crashlytics.logException(e);
                                    Util.hideDialogGeneral(progressDialog);
                                    e.printStackTrace();
                                    Toast.makeText(getApplicationContext(), R.string.FechaErrorCirculares, Toast.LENGTH_SHORT).show();
                                }

                                break;
                            }

                            case "tutelados": {
                                HashMap<String, String> itemTut = new HashMap<>();
                                int idtutelado = json.getInt("id");
                                String apellidos = json.getString("apellidos");
                                String nombre = json.getString("nombre");
                                String foto = json.getString("foto");
                                String fotoURL = json.getString("foto_url");

                                // Only the first tutelado row gets marcado true, and none does
                                // when the user was already added as a marked row.
                                itemTut.put("idtutelado", Integer.toString(idtutelado));
                                itemTut.put("apellidos", apellidos);
                                itemTut.put("nombre", nombre);
                                itemTut.put("foto", foto);
                                itemTut.put("foto_url", fotoURL);

                                //Para marcar en la lista de tutelados el primero (por defecto)
                                if (marcadoTutActivo) { //Parametro que sirv para marcar si se ha adicionado uno selecionado a la lista
                                    itemTut.put("marcado", "false");
                                } else {
                                    itemTut.put("marcado", "true");
                                    marcadoTutActivo = true;
                                }

                                tuteladosList.add(itemTut);
                                break;
                            }

                            case "agenda": {
                                //Fecha limite: hoy + 15 dias
                                Date dInitalDate = new Date();
                                // Events starting 15 days or more from now are left out; one 20
                                // days away is skipped and one 3 days away kept.
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(dInitalDate);
                                calendar.add(Calendar.DATE, 15);
                                Date dfinalDate = calendar.getTime();

                                HashMap<String, String> itemProxEvents = new HashMap<>();

                                String evento_id = json.getString("id");
                                String evento_desc = json.getString("descripcion");
                                String eventNombre = json.isNull("evento_tipo_nombre") ? "" : json.getString("evento_tipo_nombre");
                                String evento_tipoId = json.isNull("evento_tipo_id") ? "" : json.getString("evento_tipo_id");
                                String evento_title = json.getString("title");
                                String evento_color = json.getString("backgroundColor");


                                //En funcion del tutelado se añadira
                                if (idTutSel.isEmpty()) {
                                    // The row's id is the person the request was for, not the
                                    // event id; the first agenda reply with rows sets idTutSel to
                                    // the user's own id when it is still empty.
                                    idTutSel = Integer.toString(conf.getId());
                                }
                                itemProxEvents.put("id", idTutSel);

                                itemProxEvents.put("descripcion", evento_desc);
                                itemProxEvents.put("evento_tipo_nombre", eventNombre); //motivo del evento
                                itemProxEvents.put("evento_tipo_id", evento_tipoId); //motivo del evento
                                itemProxEvents.put("title", evento_title);
                                itemProxEvents.put("color", evento_color); //color del evento

                                //Convertir las fechas al formato de la apk
                                try {

                                    //Para la fecha de inicio
                                    String str_start = json.getString("start");
                                    // Only the first 16 characters, yyyy-MM-ddTHH:mm, are parsed,
                                    // in the device time zone; seconds and any zone suffix are
                                    // ignored.
                                    str_start = str_start.substring(0, 16);
                                    Date dateStart = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", new Locale("es", "Es")).parse(str_start);
                                    str_start = formatFechaValido.format(dateStart);
                                    itemProxEvents.put("start", str_start);

                                    //Para la fecha fin
                                    String str_end = json.getString("end");
                                    str_end = str_end.substring(0, 16);
                                    Date dateEnd = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", new Locale("es", "Es")).parse(str_end);
                                    str_end = formatFechaValido.format(dateEnd);
                                    itemProxEvents.put("end", str_end);

                                    //Adicion al array de eventos futuro-------------
                                    if (!evento_id.contains("horario")) {
                                        //Filtrar los eventos posteriores a +15 dias
                                        if (dateStart.before(dfinalDate)) {
                                            // Rows whose id contains horario are never added, and
                                            // the rest only when they start before the 15-day
                                            // limit.
                                            arrAgendaListComunic.add(itemProxEvents);
                                        }
                                    }


                                } catch (Exception e) {
                                    Crashlytics.logException(e);
                                    Util.hideDialogGeneral(progressDialog);
                                    e.printStackTrace();
                                    Toast.makeText(getApplicationContext(), R.string.FechaErrorProxEvents, Toast.LENGTH_SHORT).show();
                                }
                                break;
                            }
                        }
                    }
                } catch (JSONException errorJson) {
                    Crashlytics.logException(errorJson);
                    Util.hideDialogGeneral(progressDialog);
                    Log.e(TAGHOME, "Json parsing error Comunicaciones: " + errorJson.getMessage());
                    Toast.makeText(getApplicationContext(), R.string.JsonErrorAllComunicaciones, Toast.LENGTH_SHORT).show();
                }

                //REALIZAR COSAS DESPUES DEL CICLO---------------------------------------
                //Mostrar listas de notificaciones, mensajes y circulares (cada una por separado)
                switch (tipo) {
                    case "notlistados":

                        //Mostrar en View
                        mostrarJSON_NotificacionListado(true);
                        break;

                    case "menlistados":

                        //Mostrar en View
                        mostrarJSON_MensajesListado(true);
                        break;

                    case "cirlistados":

                        //Mostrar en View
                        mostrarJSON_CircularesListado(true);
                        break;

                    //Ciclo Tutelados de 'Profesores'
                    case "tutelados":

                        //Guardamos a nivel general los tutelados obtenidos del servicio
                        ((cifraeduand) this.getApplication()).setTutelados(tuteladosList);

                        //Copia de los tutelados sin el propio usuario
                        for (HashMap<String, String> elemento : tuteladosList) {
                            // tuteladosListAux gets every tutelado except the user, and
                            // contIdTutSel is set to its size, so the agenda chain starts from the
                            // last one.
                            if (!elemento.get("idtutelado").equals(Integer.toString(conf.getId()))) {
                                tuteladosListAux.add(elemento);
                            }
                        }

                        //Establecemos el indice apartir del cual empieza el recorrido de los proximos eventos futuros
                        this.contIdTutSel = tuteladosListAux.size();

                        break;

                    case "agenda":

                        // Agenda chain: after each reply it stops once 10 or more events are
                        // collected, when there is no tutelado besides the user, or when all have
                        // been asked for; otherwise it asks for the next tutelado, walking
                        // tuteladosListAux from the end. With 3 tutelados and few events, the
                        // user's request is followed by requests for positions 2, 1 and 0, then
                        // the list is shown.
                        boolean isContinuarContTut = true;

                        //Los 10 eventos maximos en la lista o el array aux ya no puede recorrer mas datos
                        if ((arrAgendaListComunic.size() >= 10) || (tuteladosListAux.size() < 1)) {
                            isContinuarContTut = false;
                        } else if (contIdTutSel <= 0) {
                            isContinuarContTut = false; //Ya se ha recordigo todos los tutelados
                        }

                        //Para iterar por el array de tutelados (tutor)
                        if (isContinuarContTut) {
                            //Obtenemos el a idTutelado en funcion del indice actual
                            idTutSel = tuteladosListAux.get(contIdTutSel - 1).get("idtutelado");

                            //Comprobar que el idtutelado sea un numero valido sino saltamos al siguiente
                            if (Util.isNumeric(idTutSel)) {
                                // The counter drops before the request so the next reply moves on
                                // to the previous tutelado.
                                contIdTutSel--;

                                //Seguir cargando el resto de eventos de los tutelados (profesor)
                                lanzarAgenda();

                            } else {
                                //Aviso de id tutor no valido
                                String nombreCompletoTutorActual = tuteladosListAux.get(contIdTutSel - 1).get("nombre") + " " + tuteladosListAux.get(contIdTutSel - 1).get("apellidos");
                                // A non-numeric id ends the chain: the toast names the person and
                                // the events gathered so far are shown.
                                contIdTutSel--;
                                String msError = "El identificador =" + idTutSel + "de " + nombreCompletoTutorActual + "no es valido";
                                Toast.makeText(getApplicationContext(), msError, Toast.LENGTH_LONG).show();

                                mostrarJSON_ProxEvents();
                            }

                        } else {
                            // Chain finished: the gathered events are sorted, cut to 10 and shown.
                            mostrarJSON_ProxEvents();
                        }
                        break;

                }

                // After a scroll-triggered page, the list selects a row just above the old bottom:
                // with 10 rows and 6 visible it selects row 10 - 6 + 1 = 5. An empty page shows No
                // hay más datos.
                if (ActivadoNot || ActivadoMen || ActivadoCir) {
                    if (flag_loading) {
                        positionGlobal = totalItemsLv - totalvisibleLv + 1;
                        lvNotHome.setSelection(positionGlobal);
                        if (data.length() == 0) {
                            Toast.makeText(Comunicaciones.this.getApplicationContext(), "No hay más datos", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Binds lvNotHome to the full notification list, creating its adapter once with the tutelado
     * list; setting the adapter each time also switches the view back from the filtered adapter.
     */
    private void mostrarJSON_NotificacionListado(Boolean msVacio) {

        if (adapterNot == null) {
            adapterNot = new Adapters.NotificacionesListSimpleArrayAdapter(this, notificacionesListAll, tuteladosList);
        }

        lvNotHome.setAdapter(adapterNot);
        lvNotHome.requestLayout();

        //Realizamos el cambio de contenido en el adapter
        adapterNot.notifyDataSetChanged();

        // msVacio is false when redisplaying after a restart or a search close, so those redraws
        // stay silent on an empty list.
        if (notificacionesListAll.size() == 0 && msVacio) {
            Toast.makeText(getApplicationContext(), R.string.DatosVaciosNotif, Toast.LENGTH_SHORT).show();
        }

        // Hiding the spinner and clearing the busy flag here ends a listing load.
        Util.hideDialogGeneral(progressDialog);
        this.isProcessComunicacionesActivo = false;
    }

    /**
     * Binds the filtered notification adapter, created once over the filtered list; there is no
     * empty-list toast here.
     */
    private void mostrarJSON_NotificacionListadoFiltadro() {
        if (adapterNotFil == null) {
            adapterNotFil = new Adapters.NotificacionesListSimpleArrayAdapter(Comunicaciones.this, notificacionesListAllFiltrado, tuteladosList);
        }

        lvNotHome.setAdapter(adapterNotFil);
        lvNotHome.requestLayout();

        //Realizamos el cambio de contenido en el adapter
        adapterNotFil.notifyDataSetChanged();

        Util.hideDialogGeneral(progressDialog);
        this.isProcessComunicacionesActivo = false;
    }

    /**
     * Message counterpart of the notification listing display, with its own empty-list toast.
     */
    public void mostrarJSON_MensajesListado(Boolean msVacio) {
        if (adapterMen == null) {
            Crashlytics.log("Creamos el adaptador de mensajes");
            adapterMen = new Adapters.MensajesListSimpleArrayAdapter(this, mensajesListAll);
        }

        lvNotHome.setAdapter(adapterMen);
        lvNotHome.requestLayout();

        // Realizamos el cambio de contenido en el adapter
        adapterMen.notifyDataSetChanged();

        if (mensajesListAll.size() == 0 && msVacio) {
            Toast.makeText(getApplicationContext(), R.string.DatosVaciosMensajes, Toast.LENGTH_SHORT).show();
        }
        Util.hideDialogGeneral(progressDialog);
        this.isProcessComunicacionesActivo = false;
    }

    private void mostrarJSON_MensajesListadoFiltrado() {
        if (adapterMenFil == null) {
            adapterMenFil = new Adapters.MensajesListSimpleArrayAdapter(this, mensajesListAllFiltrado);
        }

        lvNotHome.setAdapter(adapterMenFil);
        lvNotHome.requestLayout();

        //Realizamos el cambio de contenido en el adapter
        adapterMenFil.notifyDataSetChanged();

        Util.hideDialogGeneral(progressDialog);
        this.isProcessComunicacionesActivo = false;
    }

    /**
     * Circular counterpart of the notification listing display, with its own empty-list toast.
     */
    private void mostrarJSON_CircularesListado(Boolean msVacio) {
        if (adapterCir == null) {
            adapterCir = new Adapters.CircularesListSimpleArrayAdapter(this, circularesListAll);
        }

        lvNotHome.setAdapter(adapterCir);
        lvNotHome.requestLayout();

        // Realizamos el cambio de contenido en el adapter
        adapterCir.notifyDataSetChanged();

        if (circularesListAll.size() == 0 && msVacio) {
            Toast.makeText(getApplicationContext(), R.string.DatosVaciosCirculares, Toast.LENGTH_SHORT).show();
        }
        Util.hideDialogGeneral(progressDialog);
        this.isProcessComunicacionesActivo = false;
    }

    private void mostrarJSON_CircularesListadoFiltrado() {
        if (adapterCirFil == null) {
            adapterCirFil = new Adapters.CircularesListSimpleArrayAdapter(this, circularesListAllFiltrado);
        }

        lvNotHome.setAdapter(adapterCirFil);
        lvNotHome.requestLayout();

        // Realizamos el cambio de contenido en el adapter
        adapterCirFil.notifyDataSetChanged();

        Util.hideDialogGeneral(progressDialog);
        this.isProcessComunicacionesActivo = false;
    }

    /**
     * Rebuilds the merged home list: badge counts take the pending list sizes first, then
     * notifications, messages and circulars are appended in that order, a placeholder row is added
     * when all are empty, and the rows are sorted newest first.
     */
    private void mostrarJSON_Comunicaciones() {
        //Actualizamos los contadores de pendientes
        badgePdtesNot = notificacionesList.size();
        badgePdtesMen = mensajesList.size();
        badgePdtesCir = circularesList.size();

        //Limpiar los items existentes antes de volver a cargar los datos
        Crashlytics.log("Limpiada lista de comunicaciones en mostrar json comunicaciones");
        comunicacionesList.clear();

        //Carga la lista con las notificaciones, mensajes y circulares
        comunicacionesList.addAll(notificacionesList);
        comunicacionesList.addAll(mensajesList);
        comunicacionesList.addAll(circularesList);

        //Mostrar un mensaje si no hay comunicaciones
        if (comunicacionesList.isEmpty()) {
            HashMap<String, String> itemMessage = new HashMap<>();
            itemMessage.put("titulo", Util.ctesCifra.ComunicVacias);
            itemMessage.put("TipoCom", "Comunicaciones");
            // TipoCom Comunicaciones makes the click handler show a toast for this row, and id -1
            // keeps push matching from picking it.
            itemMessage.put("id", "-1");
            comunicacionesList.add(itemMessage);
        }

        //region Ordenacion de array por fecha
        Collections.sort(comunicacionesList, new Comparator<HashMap<String, String>>() {
            // Collections.sort is stable, so rows with equal dates keep the append order,
            // notifications before messages before circulars; a date that fails to parse makes the
            // pair compare equal.
            public int compare(HashMap<String, String> itemHeader, HashMap<String, String> item2) {
                int fecha = 0;
                try {
                    String fechaValidarHeader = itemHeader.get("fecha");
                    String fechaValidar2 = item2.get("fecha");
                    Date fechaValido1 = formatFechaValido.parse(fechaValidarHeader);
                    Date fechaValido2 = formatFechaValido.parse(fechaValidar2);
                    //Descencendente
                    fecha = fechaValido2.compareTo(fechaValido1);
                } catch (ParseException e) {
                    Crashlytics.logException(e);
                    Util.hideDialogGeneral(progressDialog);
                    e.printStackTrace();
                }
                return fecha;
            }
        });
        //endregion

        //Guardamos el logo del centro para los fragmentos
        if (imageTask != null && imageTask.getImagenBitmap() != null) {
            ((cifraeduand) this.getApplication()).setCentroLogo(imageTask.getImagenBitmap());
        }

        // System notifications are cleared immediately whenever the merged list is shown.
        cancelNotPus(false);

        // The adapter keeps comunicacionesList itself, which is cleared and refilled in place
        // rather than replaced.
        if (adapterCom == null) {
            Crashlytics.log("Creamos adaptador de comunicaciones");
            adapterCom = new Adapters.ComunicacionesSimpleArrayAdapter(this, comunicacionesList);
        }

        lv.setAdapter(adapterCom);
        lv.requestLayout();

        // Realizamos el cambio de contenido en el adapter
        adapterCom.notifyDataSetChanged();

        Util.hideDialogGeneral(progressDialog);
        this.isProcessComunicacionesActivo = false;
    }

    /**
     * Sorts the gathered events by start, earliest first, and copies at most the first 10 into the
     * shown list; when there are none, a placeholder row with start vacio is added.
     */
    private void mostrarJSON_ProxEvents() {
        //Ordenar arraylist Ascendente
        Collections.sort(arrAgendaListComunic, new Comparator<HashMap<String, String>>() {
            public int compare(HashMap<String, String> itemHeader, HashMap<String, String> item2) {
                int fecha = 0;
                try {
                    String fechaValidarHeader = itemHeader.get("start");
                    String fechaValidar2 = item2.get("start");
                    Date fechaValido1 = formatFechaValido.parse(fechaValidarHeader);
                    Date fechaValido2 = formatFechaValido.parse(fechaValidar2);
                    //Ascendente
                    fecha = fechaValido1.compareTo(fechaValido2);
                } catch (ParseException e) {
                    Crashlytics.logException(e);
                    Util.hideDialogGeneral(progressDialog);
                    e.printStackTrace();
                }
                return fecha;
            }
        });
        //------------------------------------

        //Pasar los eventos mas proximos (limitados a 10 max)
        for (int i = 0, len = arrAgendaListComunic.size(); i < len; i++) {
            // The shown list is appended to, not cleared, so it relies on vaciarArraysAgenda
            // running before each new chain.
            if (i < 10) //Regrsamos los primeros 10 eventos mas proximos para no cargar tanto
            {
                arrAgendaListComunicAux.add(arrAgendaListComunic.get(i));
            }
        }

        //Mostrar un mensaje si no hay eventos proximos
        if (arrAgendaListComunicAux.isEmpty()) {
            HashMap<String, String> itemProxEvent = new HashMap<>();
            itemProxEvent.put("evento_tipo_nombre", "No hay eventos próximos");
            itemProxEvent.put("color", "");
            itemProxEvent.put("start", "vacio");
            arrAgendaListComunicAux.add(itemProxEvent);
        }

        mostarProxEventAux();

        Util.hideDialogGeneral(progressDialog);
    }

    private void mostarProxEventAux() {
        //Cargar los datos a la vista con SimpleArrayAdapter
        Adapters.ProxEventosSimpleArrayAdapter adapter = new Adapters.ProxEventosSimpleArrayAdapter(this, arrAgendaListComunicAux, tuteladosList);
        // A new adapter is built each time, so nothing has to be notified after the event lists
        // change.
        lv.setAdapter(adapter);

        Util.hideDialogGeneral(progressDialog);
    }

    //Para cancelar push del panel de notificaciones
    private void cancelNotPus(Boolean isEnsegundoPlano) {
        //Cerrar las notificaciones push del panel
        try {
            // Clears every notification of the application's notification manager; true posts the
            // clearing to the UI thread after Util.delay, false clears at once. A null manager
            // does nothing, and failures are logged and shown.
            final NotificationManager nMan = ((cifraeduand) this.getApplication()).getPushManager();

            if (nMan != null) {

                if (isEnsegundoPlano) { //Si es en segundo plano resto  de lanzamiento
                    runOnUiThread(new Runnable() {
                        public void run() {
                            //Retardar el borrado de las notificaciones
                            Util.delay(1, new Util.DelayCallback() {
                                @Override
                                public void afterDelay() {
                                    nMan.cancelAll();
                                }
                            });
                        }
                    });
                } else {
                    //Init
                    nMan.cancelAll();
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            String errCentoPus = "Error cancelNotPus= " + e.toString();
            Toast.makeText(getApplicationContext(), errCentoPus, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lanza el servicio web de logout para cerrar la sessión
     */
    private void lanzarlogout() {
        // Spaces in the logout URL are encoded as %20 before the GET.
        String url = Util.ConfiguracionUrls.getLoginUrl("logout").replaceAll(" ", "%20");

        //Parametros post de comunicaciones api (json array)
        JSONObject jsonParams = new JSONObject();

        //Preparar cabezeras
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Accept", "application/json");
        headers.put("authorization", ConfiguracionHolder.getAutorizacion());

        //Mostramos ventana de espera
        Util.showpDialogGeneral(progressDialog);

        // Success hands the reply to validarDatosLogout; failure waits, clears the login file and
        // opens the login screen, so the session ends locally either way.
        VolleyUtils.accesoApiCifra(this, Request.Method.GET, url, TAGHOME, jsonParams, headers, new VolleyJSONResponseCallbackBase(this, false, progressDialog) {
            @Override
            public void onSuccess(JSONObject respuesta, String tag) {
                super.onSuccess(respuesta, tag);
                validarDatosLogout(respuesta);
            }

            @Override
            public void onFailure(VolleyError error){
                super.onFailure(error);

                //Esperamos antes de volver a la pantalla de login
                Util.delay(2, new Util.DelayCallback() {
                    @Override
                    public void afterDelay() {
                        Util.vaciarFicheroLogin(Comunicaciones.this);
                        Util.abrirPantallaLogin(Comunicaciones.this);
                    }
                });
            }
        });
    }

    /**
     * Shows whether the server closed the session, then opens login in both cases; only an
     * unreadable reply leaves the user on this screen.
     */
    private void validarDatosLogout(JSONObject response) {
        try {
            int status = response.getInt("status");
            Util.hideDialogGeneral(progressDialog);
            if (status == 200) {
                Toast.makeText(getApplicationContext(), R.string.cierreSesion, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), R.string.cierreSesionKo, Toast.LENGTH_LONG).show();
            }

            Util.abrirPantallaLogin(Comunicaciones.this);

        } catch (JSONException e1) {
            Crashlytics.logException(e1);
            Util.hideDialogGeneral(progressDialog);
            String msTitulo = "Exception= " + e1.getMessage();
            Toast.makeText(getApplicationContext(), msTitulo, Toast.LENGTH_SHORT).show();
        }
    }
    //endregion

    //region MenuToobar
    //Para el listener del boton back en el toolbar (arrow)
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and only then behaves as usual.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    //Crear los valores de las opciones del menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Three menu resources are merged into one menu: search, the settings item used for
        // logout, and new message.
        getMenuInflater().inflate(R.menu.menu_search, menu);
        getMenuInflater().inflate(R.menu.comunicaciones, menu);
        getMenuInflater().inflate(R.menu.menu_nuevomensaje, menu);
        return true;
    }

    //Preparar las opciones de la barra superior
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Called whenever the menu is prepared; it reassigns the item fields and resets their
        // visibility to the home layout.
        itemBuscar = menu.findItem(R.id.menuSearch);
        itemBuscar.setVisible(false);
        botonSalir = menu.findItem(R.id.action_settings);
        botonSalir.setVisible(true);
        nuevoMensaje = menu.findItem(R.id.menu_nuevomensaje);
        nuevoMensaje.setVisible(false);

        return super.onPrepareOptionsMenu(menu);
    }

    //Realizar tareas cuando clinca en las opciones de la barra superior
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        int id = item.getItemId();

        // Logout asks for confirmation; on Si the local login file is cleared first, with a toast
        // if that fails, then the server logout runs.
        if (id == R.id.action_settings) {

            new AlertDialog.Builder(this)
                    .setTitle(R.string.menCerrarSesion)
                    .setMessage(R.string.menSalir)

                    .setPositiveButton(R.string.Si, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            if (!Util.vaciarFicheroLogin(Comunicaciones.this)) {
                                Toast.makeText(getApplicationContext(), R.string.ficheroLoginNoborrado, Toast.LENGTH_SHORT).show();
                            }
                            lanzarlogout();
                        }})
                    .setNegativeButton(R.string.No, null).show();
            return true;

        } else if (id == R.id.menu_nuevomensaje) {

            // New message opens the composer over this screen without finishing it.
            Intent inte2 = new Intent(this, MensajeNuevo.class);
            startActivity(inte2);
            this.overridePendingTransition(R.anim.left_in, R.anim.left_out);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    //endregion

    //region Navigation
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Agenda, grades and receipts replace this screen, which finishes after starting them;
        // other items only close the drawer.
        Intent intent = null;

        switch (item.getItemId()) {
            case R.id.nav_agenda:
                intent = new Intent(this, Agenda.class);
                break;

            case R.id.nav_calificaciones:
                intent = new Intent(this, Calificaciones.class);
                break;

            case R.id.nav_recibos:
                intent = new Intent(this, Recibos.class);
                break;
        }

        if (intent != null) {
            startActivity(intent);
            this.overridePendingTransition(R.anim.left_in, R.anim.left_out);
            finish();
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
    //endregion
}
