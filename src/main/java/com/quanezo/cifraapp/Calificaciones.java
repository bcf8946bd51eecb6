/*
 * Shows the grades of one student for each evaluation and lets the user download that evaluation's
 * report as a PDF. On creation it reads the application's student list and picks a student id.
 * With more than two entries, or with two entries where neither matches the login id, it opens the
 * Tutelados picker and gets the choice back in onActivityResult. Once an id is known it shows the
 * photo and name, then sends a GET request. validarDatos checks the body status, and
 * procesarCalificaciones flattens the JSON into three lists of string maps. These are evaluations,
 * subjects and child subjects, linked by evaluacion_id and asignatura_id. mostrarDatos passes the
 * lists to a pager adapter. The flag mostrarAvisoPulsarUser records whether grades are on screen,
 * and onRestart uses it to decide between reloading and prompting.
 */
package com.quanezo.cifraapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.androidpagecontrol.PageControl;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.quanezo.cifraapp.models.Configuracion;
import com.quanezo.cifraapp.models.Fichero;
import com.crashlytics.android.Crashlytics;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the navigation listener so that clicks in the side menu arrive in
 * onNavigationItemSelected.
 */
public class Calificaciones extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private ProgressDialog progressDialog;
    private Configuracion conf;
    /**
     * Log tag, used only when a JSON parsing error is logged in procesarCalificaciones.
     */
    private String TAGCALIFICACION = Calificaciones.class.getSimpleName();
    ActionBarDrawerToggle toggle;
    Toolbar toolbar;
    ConnectivityManager connectivityManager;
    PageControl pageControl;
    ViewPager viewPager;
    private ListView lvAsig;
    private TextView etiquetaAsig, etiquetaNotas;
    /**
     * Connectivity is checked with this before each grades request; without a connection no
     * request is sent.
     */
    checkInternet chkInt = new checkInternet();
    ImageView userCalificacionesImageView,iconInfoCalificaciones;
    /**
     * Replaced in onCreate by the application's list. Each map is read for idtutelado, nombre,
     * apellidos, foto and foto_url, and this screen writes a "marcado" entry into it.
     */
    ArrayList<HashMap<String, String>> arrTutelados = new ArrayList<HashMap<String, String>>();
    TextView nombreTut;
    /**
     * Selected student id as text. It stays empty until a student is picked or derived, and both
     * the request URL and the report URL are built from it.
     */
    String idTutSel = "";
    /**
     * One map per evaluation, in response order. The pager page index is used as an index into
     * this list.
     */
    ArrayList<HashMap<String, String>> arrListCalificacionesEval = new ArrayList<HashMap<String, String>>();
    /**
     * One map per subject, tagged with its evaluacion_id. The child list further down also carries
     * asignatura_id_padre, which points back to an entry here.
     */
    ArrayList<HashMap<String, String>> arrListCalificacionesAsig = new ArrayList<HashMap<String, String>>();
    ArrayList<HashMap<String, String>> arrListCalificacionesHijas = new ArrayList<HashMap<String, String>>();
    /**
     * Request code passed when the student picker is opened with startActivityForResult.
     */
    static final int PICK_CONTACT_REQUEST = 1;  // The request code
    /**
     * Starts true. Only mostrarDatos and a successful pick clear it; a cancelled pick, a non-200
     * status, empty data or a parse error set it again.
     */
    Boolean mostrarAvisoPulsarUser = true;
    /**
     * Shown only after procesarCalificaciones has stored at least one evaluation; each new load
     * hides it first.
     */
    Button botonDescargarBoletin;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calificaciones);

        // Registers this activity with the application object. A failure is only logged, and setup
        // continues.
        try
        {
            ((cifraeduand) this.getApplication()).setObj(Calificaciones.this);
        }
        catch ( Exception e )
        {
            Crashlytics.logException( e );
            e.printStackTrace();
        }

        //VARIABLES GLOBALES
        connectivityManager = (ConnectivityManager) this.getSystemService(this.CONNECTIVITY_SERVICE);
        lvAsig = findViewById(R.id.listAsigCalificaciones);
        etiquetaAsig = findViewById(R.id.asigCalificaciones);
        etiquetaNotas = findViewById(R.id.notaCalificaciones);
        userCalificacionesImageView = findViewById(R.id.userTutCalificaciones);
        iconInfoCalificaciones = findViewById(R.id.infoCalificaciones);
        nombreTut = findViewById(R.id.nombreTuteladoCalificaciones);
        viewPager = findViewById(R.id.pagerCalificaciones);
        pageControl = findViewById(R.id.page_controlCalificaciones);
        progressDialog = Util.createDialogSpinner(this, getString(R.string.spinnerActCalificaciones));
        // Student list held by the application. The branches below use its size.
        arrTutelados = ((cifraeduand) this.getApplication()).getTutelados();

        //PARA LOS MENU
        toolbar = findViewById(R.id.toolbarCalificaciones);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout_calificaciones);
        // The toggle ties the toolbar's menu icon to the drawer; syncState puts the icon in the
        // drawer's current state.
        toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        //PARA EL SIDE-NAVIGATION-MENU
        conf = ConfiguracionHolder.getConfiguracion();
        // The side menu is built according to the configured user type.
        NavigationSidebarManager.inicializarNavigationSidebar(this, conf.getTipo());

        // Every entry is marked unselected before a student is chosen.
        inicializarMarcadoArrayTutelados();

        int numHijos = arrTutelados.size();

        // With more than two entries the user must choose. The photo becomes a button that reopens
        // the picker, and the picker opens at once.
        if(numHijos > 2)
        {
            //VARIOS TUTELADOS: EL USUARIO ELIGE
            gestionarTutelados();
        }
        else
        {
            Boolean sinSeleccion = false;
            // Two entries where one is the logged-in user: the other one is the student. For
            // example, ids "7" and "12" with login id 7 select "12". If neither matches, the
            // picker opens.
            if(numHijos == 2)
            {
                //SOLO UN HIJO + LOGIN, CONSIGUE EL ID
                if(arrTutelados.get(0).get("idtutelado").equals(Integer.toString(conf.getId()))){
                    idTutSel = arrTutelados.get(1).get("idtutelado");
                }
                else if(arrTutelados.get(1).get("idtutelado").equals(Integer.toString(conf.getId()))){
                    idTutSel = arrTutelados.get(0).get("idtutelado");
                }
                else{
                    sinSeleccion = true;
                    gestionarTutelados();
                }
            }
            else if(numHijos > 0){
                //SE REGISTRA EL HIJO O EL PROFE
                if(!arrTutelados.get(0).get("idtutelado").equals(Integer.toString(conf.getId()))){
                    // With a single entry both branches pick that entry, whether or not it matches
                    // the login id. The only student is therefore always selected.
                    idTutSel = arrTutelados.get(0).get("idtutelado");
                }
                else if(arrTutelados.size() == 1){
                    idTutSel = arrTutelados.get(0).get("idtutelado");
                }
            }
            else{
                // Empty list: the grade views are hidden, a toast says no students are linked, and
                // no request is sent.
                ocultarAll();
                //SIN HIJOS DE NINGUN TIPO
                sinSeleccion = true;
                Toast.makeText(getApplicationContext(), R.string.SinHijosAsociados, Toast.LENGTH_SHORT).show();
            }

            if(!sinSeleccion){
                // Photo and name are set before the request. mostrarDatos later appends the course
                // line to the name text set here.
                obtenerImagenTutelados();
                actualizarArrayTutelados();

                //LANZAR CALIFICACIONES
                Boolean lanzar = false;
                // Only a numeric id above zero triggers a request. Otherwise the name stays
                // visible, the grade views are hidden and the "no subjects" toast appears.
                if(Util.isNumeric(idTutSel) && !idTutSel.isEmpty() && Integer.parseInt(idTutSel) > 0)
                {
                    lanzarCalificaciones();
                    lanzar = true;
                }

                if(!lanzar){
                    ocultarInfoAsig(true);
                }
            }
        }

        // Muestra el glosario de abreviaturas de las notas
        iconInfoCalificaciones.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Legend for the abbreviations that procesarCalificaciones puts into grades: NE,
                // RC, MH and the "*" marking a recovered grade.
                String Mensaje = "GLOSARIO" + "\n\n" + "MH: Mención honorífica" + "\n" + "NE:  No presentado" + "\n" + "RC:  Renuncia convocatoria" +"\n"+"*: Recuperación" +"\n";
                Toast.makeText(getApplicationContext(), Mensaje, Toast.LENGTH_LONG).show();
            }
        });

        //INICIALIZAR BOTON DESCARGAR
        botonDescargarBoletin = findViewById(R.id.botonDescargarBoletin);
        // Kept hidden until a loaded response contains evaluations.
        botonDescargarBoletin.setVisibility(View.GONE);
        botonDescargarBoletin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if(TextUtils.isEmpty(idTutSel))
                {
                    // Esto no debería suceder nunca porque el botón sólo es visible si se ha escogido un tutelado.
                    Crashlytics.log("Se intentó descargar un boletín sin id de alumno");
                    return;
                }
                // Obtenemos la evaluación actual
                ViewPager viewPager = Calificaciones.this.findViewById(R.id.pagerCalificaciones);
                // The pager's current index selects the evaluation, because the adapter is built
                // from arrListCalificacionesEval in the same order. For example, with three
                // evaluations and the second page showing, index 1 gives the second evaluation's
                // id.
                int posActual = viewPager.getCurrentItem();

                String evalId = arrListCalificacionesEval.get( posActual ).get("evaluacion_id");

                // The report path is built from the student id and the evaluation id, and it is
                // downloaded as boletin.pdf with the stored authorization.
                Fichero efectoTmp = new Fichero("/api/v1/boletines/" + idTutSel + "/descargar?evaluacion_id=" + evalId,
                        "application/pdf", new Long(-1), "boletin.pdf");
                Util.descargarFicheroPermisos( Calificaciones.this , efectoTmp, ConfiguracionHolder.getAutorizacion(), true);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Registers this activity with the application object again each time it comes back to the
        // foreground.
        try
        {
            ((cifraeduand) this.getApplication()).setObj(Calificaciones.this);
        }
        catch ( Exception e )
        {
            Crashlytics.logException( e );
            e.printStackTrace();
        }
        // The flag is true when no grades are currently shown, after a cancelled pick, a non-200
        // status, empty data or a parse error. A single student, whose photo opens no picker, gets
        // his grades requested again; otherwise the screen is reset to prompt the user to tap the
        // photo.
        if(mostrarAvisoPulsarUser && !userCalificacionesImageView.hasOnClickListeners() && Util.isNumeric(idTutSel) && Integer.parseInt(idTutSel) > 0){
            lanzarCalificaciones();
        }
        else if(mostrarAvisoPulsarUser){
            userCalificacionesImageView.setImageResource(R.drawable.user);
            Toast.makeText(getApplicationContext(), R.string.PulsarUsuario, Toast.LENGTH_SHORT).show();
            nombreTut.setVisibility(View.INVISIBLE);
            etiquetaNotas.setVisibility(View.INVISIBLE);
            etiquetaAsig.setVisibility(View.INVISIBLE);
            viewPager.setVisibility(View.INVISIBLE);
            pageControl.setVisibility(View.INVISIBLE);
            iconInfoCalificaciones.setVisibility(View.INVISIBLE);
            botonDescargarBoletin.setVisibility(View.GONE);
        }
    }

    /**
     * Having a click listener on the photo is what onRestart uses to tell the multi-student case
     * apart from the single-student one.
     */
    private void gestionarTutelados()
    {
        userCalificacionesImageView.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view)
           {
             lanzarTutelado();
           }
        });

        lanzarTutelado();
    }

    /**
     * Hides the grade views and the list, but leaves the name and photo as they are.
     */
    private void ocultarAll()
    {
        etiquetaNotas.setVisibility(View.INVISIBLE);
        etiquetaAsig.setVisibility(View.INVISIBLE);
        viewPager.setVisibility(View.INVISIBLE);
        pageControl.setVisibility(View.INVISIBLE);
        lvAsig.setVisibility(View.INVISIBLE);
        iconInfoCalificaciones.setVisibility(View.INVISIBLE);
    }

    /**
     * With completo true it hides every grade view, including the list, and shows the "no
     * subjects" toast. With false it shows labels, pager, page control and the info icon, and
     * keeps the list hidden. The name is made visible in both cases.
     */
    private void ocultarInfoAsig(boolean completo)
    {
        int tipoVis = View.INVISIBLE;
        if(!completo){
            tipoVis = View.VISIBLE;
        }
        nombreTut.setVisibility(View.VISIBLE);
        etiquetaNotas.setVisibility(tipoVis);
        etiquetaAsig.setVisibility(tipoVis);
        viewPager.setVisibility(tipoVis);
        pageControl.setVisibility(tipoVis);
        iconInfoCalificaciones.setVisibility(tipoVis);

        if(completo){
            lvAsig.setVisibility(tipoVis);
            Toast.makeText(getApplicationContext(), R.string.NoAsignaturas, Toast.LENGTH_SHORT).show();
        }
        else{
            lvAsig.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Clears the grade views, then after Util.delay opens the Tutelados picker. It passes the
     * login id as text under "idLogin"; the choice comes back in onActivityResult.
     */
    private void lanzarTutelado()
    {
        ocultarAll();
        //PONER EL DELAY
        Util.delay(0.2, new Util.DelayCallback() {
            @Override
            public void afterDelay() {
                Intent nextIntent = new Intent(Calificaciones.this, Tutelados.class);
                nextIntent.putExtra("idLogin",Integer.toString(conf.getId()));
                startActivityForResult(nextIntent,PICK_CONTACT_REQUEST);
                overridePendingTransition(R.anim.zoom_back_in,R.anim.zoom_back_out);
            }
        });
    }

    private void lanzarCalificaciones(){
        // The student id is appended to the report path, so idTutSel must already be set.
        String apiUrl = Util.ConfiguracionUrls.getApiUrl("informes/calificaciones/alumno/" + idTutSel);
        JSONObject params = new JSONObject();
        Map<String, String> headers = VolleyUtils.defaultHeaders(
                ConfiguracionHolder.getAutorizacion());
        // Without a connection only a toast appears. The current views and mostrarAvisoPulsarUser
        // are left unchanged.
        if(chkInt.isInternetDisponible(connectivityManager)) {
            Util.showpDialogGeneral(progressDialog);
            // The spinner is shown first and passed to the base callback along with this activity.
            // A transport failure hides the grade views with the "no subjects" toast.
            VolleyUtils.accesoApiCifra( this, Request.Method.GET, apiUrl, "tipoCalTut", params, headers,
                    new VolleyJSONResponseCallbackBase(Calificaciones.this, false, progressDialog)
                    {
                        @Override
                        public void onSuccess(JSONObject data, String message)
                        {
                            super.onSuccess(data, message);
                            validarDatos(data);
                        }

                        @Override
                        public void onFailure(VolleyError volleyError)
                        {
                            super.onFailure(volleyError);
                            ocultarInfoAsig(true);
                        }
                    });
        }
        else {Toast.makeText(getApplicationContext(), R.string.noInternet, Toast.LENGTH_SHORT).show();}
    }

    /**
     * Reads "status" from the JSON body, not from the HTTP response. Anything but 200 sets the
     * prompt flag and hides the grades. A body with no status raises JSONException, so only a
     * toast appears and the views stay as they were.
     */
    private void validarDatos(JSONObject jsonObj){
        try
        {
            //COMPROBAR QUE HA IDO BIEN
            int status = jsonObj.getInt("status");
            if(status == 200)
            {
                 procesarCalificaciones(jsonObj);
            }
            else
            {
                mostrarAvisoPulsarUser = true;
                ocultarInfoAsig(true);
            }
        }
        catch (JSONException e)
        {
            Crashlytics.logException( e );
            mostrarAvisoPulsarUser = true;
            Toast.makeText(getApplicationContext(), R.string.noDatosProcesadoCalif, Toast.LENGTH_SHORT).show();
        }
    }

    private void procesarCalificaciones(JSONObject jsonObj){
        try
        {
            //PROCESAR TIPOS
            arrListCalificacionesEval.clear();

            //OCULTO BOTON
            botonDescargarBoletin.setVisibility(View.GONE);
            //LIMPIO LISTAS
            arrListCalificacionesAsig.clear();
            arrListCalificacionesHijas.clear();

            // Expects "data" to be an array of evaluations. Each holds evaluacion_id,
            // evaluacion_nombre, curso, grupo, nivel and a "calificaciones" array of subjects.
            JSONArray calif = jsonObj.getJSONArray("data");

            // An empty array, or a null first element, counts as no grades.
            if(calif.length()>0 && !calif.isNull(0))
            {
                int tam = calif.length();

                for (int i=0; i<tam;i++)
                {
                    // PROCESAMOS EVALUACIONES
                    HashMap<String,String> map = new HashMap<String, String>();
                    JSONObject unaCalif = calif.getJSONObject(i);
                    // Any missing required key throws JSONException. The lists are then left
                    // partly filled, the download button stays hidden and the catch shows a toast.
                    final Integer evaluacionId = unaCalif.getInt("evaluacion_id");
                    String nombreEvaluacion = unaCalif.getString("evaluacion_nombre");
                    String curso = unaCalif.getString("curso");
                    String grupo = unaCalif.getString("grupo");
                    String nivel = unaCalif.getString("nivel");

                    map.put("evaluacion_id", evaluacionId.toString());
                    map.put("evaluacion_nombre", nombreEvaluacion);
                    map.put("curso",curso);
                    map.put("grupo",grupo);
                    map.put("nivel",nivel);
                    arrListCalificacionesEval.add(map);

                    // PROCESAMOS ASIGNACION
                    JSONArray listAsig = unaCalif.getJSONArray("calificaciones");
                    int tamTmp = listAsig.length();
                    for(int j=0;j<tamTmp;j++)
                    {
                        HashMap<String,String> mapAsig = new HashMap<String, String>();
                        JSONObject asig = listAsig.getJSONObject(j);
                        final Integer asignacionId = asig.getInt("asignatura_id");
                        String nombreAsignacion = asig.getString("asignatura");
                        String notaAsig = asig.getString("nota");
                        // A null recovered grade becomes empty text, so only a real value
                        // overrides the grade below.
                        String notaRecuperada = asig.isNull("nota_recuperada") ? "" : asig.getString("nota_recuperada");

                        // The score type replaces or decorates the raw grade. For example,
                        // "no_presentado" gives "NE" whatever the nota is, and
                        // "mencion_honorifica" with nota "9" gives "9 MH". Unknown types keep nota
                        // unchanged.
                        if (!asig.isNull( "tipo_puntuacion" ))
                        {
                            mapAsig.put("tipo_puntuacion", asig.getString( "tipo_puntuacion" ));
                            switch (asig.getString( "tipo_puntuacion" ))
                            {
                                case "no_presentado":
                                    mapAsig.put( "nota", "NE" );
                                    break;
                                case "renuncia_convocatoria":
                                    mapAsig.put( "nota", "RC" );
                                    break;
                                case "mencion_honorifica":
                                    mapAsig.put("nota", notaAsig + " MH");
                                    break;
                                default:
                                    mapAsig.put("nota", notaAsig);
                                    break;
                            }
                        }
                        else
                        {
                            mapAsig.put( "nota", notaAsig );
                        }

                        // A recovered grade overrides everything above. For example, nota "4" with
                        // nota_recuperada "6" is stored as "6 *", even when the type had produced
                        // NE or RC.
                        if (!TextUtils.isEmpty( notaRecuperada ))
                        {
                            mapAsig.put( "nota", notaRecuperada + " *" );
                        }

                        // Both ids are stored so that the adapter can group subjects by evaluation
                        // and child subjects can refer to their parent.
                        mapAsig.put("evaluacion_id",evaluacionId.toString());
                        mapAsig.put("asignatura_id",asignacionId.toString());
                        mapAsig.put("asignatura",nombreAsignacion);
                        arrListCalificacionesAsig.add(mapAsig);

                        // PROCESAMOS HIJAS
                        if(!asig.isNull("hijas"))
                        {
                            JSONArray listHijas = asig.getJSONArray("hijas");
                            int tamTmp2 = listHijas.length();
                            for(int k=0;k<tamTmp2;k++)
                            {
                                HashMap<String,String> mapHija = new HashMap<String, String>();
                                JSONObject hija = listHijas.getJSONObject(k);
                                final Integer asignacionIdHija = hija.getInt("asignatura_id");
                                String nombreAsignacionHija = hija.getString("asignatura");
                                String notaAsigHija = hija.getString("nota");

                                if (!hija.isNull( "tipo_puntuacion" ))
                                {
                                    mapHija.put("tipo_puntuacionHij",hija.getString( "tipo_puntuacion" ));
                                    switch (hija.getString( "tipo_puntuacion" ))
                                    {
                                        case "no_presentado":
                                            mapHija.put( "nota", "NE" );
                                            break;
                                        case "renuncia_convocatoria":
                                            mapHija.put( "nota", "RC" );
                                            break;
                                        case "mencion_honorifica":
                                            mapHija.put("nota", notaAsigHija + " MH");
                                            break;
                                        default:
                                            mapHija.put("nota", notaAsigHija);
                                            break;
                                    }
                                }
                                else
                                {
                                    mapHija.put( "nota", notaAsigHija );
                                }

                                mapHija.put("asignatura_id_padre",asignacionId.toString());
                                mapHija.put("asignatura_id",asignacionIdHija.toString());
                                mapHija.put("evaluacion_id",evaluacionId.toString());
                                mapHija.put("asignatura",nombreAsignacionHija);
                                arrListCalificacionesHijas.add(mapHija);
                            }
                        }

                    }
                }

                //VISUALIZAMOS DATOS
                mostrarDatos();
            }
            else
            {
                // Empty data, or a null first element, is handled like a non-200 status.
                mostrarAvisoPulsarUser = true;
                ocultarInfoAsig(true);

                //NECESARIO PARA EL ESCENARIO TRAS HABER ACCEDIDO CON DATOS Y SALIR AL LOGIN Y DE NUEVO ENTRAR A CALIFICACIONES
                ViewPager adapViewPager = findViewById(R.id.pagerCalificaciones);
                adapViewPager.setAdapter(null);
            }

            // Checked after both branches. In the empty branch the list was cleared above, so the
            // button stays hidden.
            if(arrListCalificacionesEval.size() > 0) {
                botonDescargarBoletin.setVisibility(View.VISIBLE);
            }
        }
        catch (JSONException e)
        {
            // Any other exception from parsing or from displaying is also caught here. The flag is
            // set so that onRestart prompts for a student again.
            Crashlytics.logException( e );
            mostrarAvisoPulsarUser = true;
            Log.e(TAGCALIFICACION, "Json parsing error: " + e.getMessage());
            Toast.makeText(getApplicationContext(), R.string.noDatosProcesadoCalif, Toast.LENGTH_SHORT).show();
        }
        catch( Exception e )
        {
            Crashlytics.logException( e );
            mostrarAvisoPulsarUser = true;
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.noDatosProcesadoCalif, Toast.LENGTH_SHORT).show();
        }
    }

    private void mostrarDatos(){
        // Clearing the flag tells onRestart that grades are on screen and need neither a reload
        // nor a prompt.
        mostrarAvisoPulsarUser = false;
        String curso, grupo, nivel = "";
        // Course, group and level are taken only from the first evaluation and added as a second
        // line under the current name. For example, curso "2", grupo "B" and nivel "ESO" add "2 -
        // B ESO".
        curso = arrListCalificacionesEval.get(0).get("curso");
        grupo = arrListCalificacionesEval.get(0).get("grupo");
        nivel = arrListCalificacionesEval.get(0).get("nivel");
        String nombreTutNew = nombreTut.getText().toString() + "\n" + curso + " - " + grupo + " " + nivel;
        nombreTut.setText(nombreTutNew);

        ocultarInfoAsig(false);

        // The adapter receives all three lists and the subject list view. Pages follow the order
        // of arrListCalificacionesEval.
        Adapters.SamplePagerAdapter pagerAdapter = new Adapters.SamplePagerAdapter(this,arrListCalificacionesEval,arrListCalificacionesAsig,arrListCalificacionesHijas,lvAsig);
        ViewPager viewPager = findViewById(R.id.pagerCalificaciones);
        viewPager.setAdapter(pagerAdapter);
        PageControl pageControl = findViewById(R.id.page_controlCalificaciones);
        // Finds the same pager and page-control views held in the fields and links them, so the
        // dots follow paging.
        pageControl.setViewPager(viewPager);
        pageControl.setEnabled(true);
        pageControl.setClickable(true);

        // Starts at the last evaluation. For three evaluations that is position 2.
        pageControl.setPosition(arrListCalificacionesEval.size()-1);
    }

    private void inicializarMarcadoArrayTutelados()
    {
        int i = 0;
        // Writes "marcado" = "false" into every map. set(i) puts the same map back at the same
        // index.
        for (HashMap<String, String> tutelado : arrTutelados)
        {
            tutelado.put("marcado","false");
            arrTutelados.set(i,tutelado);
            i++;
        }
    }

    /**
     * Actualiza el campo de cada tutelado para saber cual es el seleccionado.
     */
    private void actualizarArrayTutelados()
    {
        int i = 0;
        String nombCompleto = "";
        // The entry whose idtutelado equals idTutSel is marked "true" and gives the name and
        // surname shown. If none matches, the name view is set to empty text.
        for (HashMap<String, String> tutelado : arrTutelados)
        {
            if(tutelado.get("idtutelado").equals(idTutSel)){
                nombCompleto = tutelado.get("nombre") + " " + tutelado.get("apellidos");
                tutelado.put("marcado","true");
            }
            else{
                tutelado.put("marcado","false");
            }
            arrTutelados.set(i,tutelado);
            i++;
        }
        nombreTut.setText(nombCompleto);
    }

    /**
     * Obtiene la imagen del tutelado seleccionado.
     */
    private void obtenerImagenTutelados()
    {
        // For the selected student, inline "foto" data is used first, then foto_url loaded after
        // the base URL with a circular crop and placeholder, and finally the default icon. The
        // literal text "null" counts as absent. If no entry matches idTutSel the image is left
        // unchanged.
        if( arrTutelados.size() > 0 )
        {
            String idTutelado;
            for (HashMap<String, String> tutelado : arrTutelados)
            {
                idTutelado = tutelado.get( "idtutelado" );
                if ( ( idTutelado != null ) && ( idTutelado.equals( idTutSel ) ) )
                {
                    String imagenTutelado = tutelado.get( "foto" );
                    if( imagenTutelado != null && !imagenTutelado.equals( "null" ) )
                    {
                        RoundedBitmapDrawable image = Util.obtenerImagen( imagenTutelado, this );
                        userCalificacionesImageView.setImageDrawable( image );
                    }
                    else
                    {
                        String urlBase = Util.ConfiguracionUrls.getBaseUrl();
                        String imagenUrlTutelado = tutelado.get("foto_url");
                        if (imagenUrlTutelado != null && !imagenUrlTutelado.equals("null"))
                        {
                            String urlCompleta = urlBase + imagenUrlTutelado;
                            RequestOptions opciones = RequestOptions.circleCropTransform();
                            Glide.with( this ).load(urlCompleta)
                                    .placeholder( R.drawable.user )
                                    .apply( opciones )
                                    .into( userCalificacionesImageView );
                        }
                        else
                        {
                            userCalificacionesImageView.setImageResource(R.drawable.user);
                        }
                    }
                }
            }
        }
        else
            {
            userCalificacionesImageView.setImageResource( R.drawable.user);
            }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult( requestCode, resultCode, data );
        // Any non-OK result, such as the user leaving the picker without choosing, sets the prompt
        // flag so that onRestart shows the tap-the-photo message.
        if (resultCode == RESULT_OK)
        {
            if(data.getExtras() != null)
            {
               // The picker returns the chosen id under "idSel". Photo and name are updated before
               // the new request so that mostrarDatos can append to the new name.
               idTutSel = data.getExtras().getString("idSel");

                obtenerImagenTutelados();
                actualizarArrayTutelados();

                if (Util.isNumeric(idTutSel) && !idTutSel.isEmpty() && Integer.parseInt(idTutSel) > 0)
                {
                    // Cleared here so that onRestart does not reset the screen while the new
                    // student's grades load.
                    mostrarAvisoPulsarUser = false;
                    // Hidden until this student's evaluations arrive.
                    botonDescargarBoletin.setVisibility(View.GONE);
                    lanzarCalificaciones();
                }
            }
        }
        else
            mostrarAvisoPulsarUser = true;
    }

    /**
     * Implementa el comportamiento de la aplicación al pulsar el botón "back".
     */
    @Override
    public void onBackPressed()
    {
        // Si el menú lateral está abierto, se cierra
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout_calificaciones);
        // An open side menu is closed first, and that press goes no further.
        if ( drawerLayout.isDrawerOpen( GravityCompat.START ) )
        {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }

        // Regresará a la vista que se quedó la última vez...
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_opciones, menu);
        // Returning true shows the inflated options menu.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The header image is replaced with the centre logo only when the application holds one;
        // otherwise the layout's image stays.
        ImageView iw = findViewById( R.id.imageViewHeader);
        Bitmap imagenCentro = ((cifraeduand) this.getApplication()).getCentroLogo();
        if( imagenCentro != null )
        {
            iw.setImageBitmap(imagenCentro);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The home item opens Comunicaciones and finishes this activity, so back does not return
        // here.
        if(id == R.id.menu_homered)
        {
            Intent i = new Intent(this, Comunicaciones.class);
            startActivity(i);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        Intent intence = null;

        // Agenda and Recibos open with a slide animation and finish this activity. Any other item
        // only closes the drawer.
        if (id == R.id.nav_agenda) {
            intence = new Intent(this, Agenda.class);
        } else if (id == R.id.nav_recibos) {
            intence = new Intent(this, Recibos.class);
        }

        if (intence != null)
        {
            startActivity(intence);
            overridePendingTransition(R.anim.left_in,R.anim.left_out);
            finish();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout_calificaciones);
        drawer.closeDrawer(GravityCompat.START);

        // Returning false for the grades item leaves it unmarked as selected, because this screen
        // is already showing. Every other item returns true.
        if(id == R.id.nav_calificaciones) return false;
        else return true;
    }

}
