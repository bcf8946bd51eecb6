/*
 * Shows the agenda of a selected child ("tutelado") as a month calendar with one dot per event day
 * in portrait, and as a WeekView time grid in landscape. onCreate builds the child list, sets up
 * the calendar, then after a delay calls lanzarAgenda, which calls sendRequests to POST a
 * three-month date range around mesSel to the API. The response passes through validarJSON to
 * procesarAgenda, which fills and sorts arrAgendaList, copies it into arrAgendaListRejilla for the
 * grid and redraws the calendar dots. Tapping a day in the loaded month opens Timeline with that
 * day's events, while tapping a day in another month first reloads with tipo "lanzarTut" and opens
 * Timeline once the data arrives. Picking another child in Tutelados sets activadoResult and
 * idTutSel before a reload, and roolbackTut restores the previous id if that request fails.
 */
package com.quanezo.cifraapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.alamkanak.weekview.DateTimeInterpreter;
import com.alamkanak.weekview.MonthLoader;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.quanezo.cifraapp.models.Configuracion;
import com.crashlytics.android.Crashlytics;
import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.github.sundeepk.compactcalendarview.domain.Event;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for the side drawer, for taps on grid events and for the grid's per-month
 * event loading, so all three callbacks read the shared lists held below.
 */
public class Agenda extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, WeekView.EventClickListener, MonthLoader.MonthChangeListener {

    Toolbar toolbar;
    /**
     * Request code passed to startActivityForResult when opening the Tutelados picker;
     * onActivityResult reacts to any RESULT_OK that carries extras, whatever the request code.
     */
    static final int PICK_CONTACT_REQUEST = 1;  // The request code
    private CompactCalendarView compactCalendarView;
    private TextView mTitleCompactCalendar;
    private  SimpleDateFormat formatTitCompactCalendar;

    ConnectivityManager connectivityManager;
    checkInternet chkInt = new checkInternet();

    /**
     * Format used for the "start" and "end" values stored in every event map, so string prefix
     * matching on "yyyy-MM-dd" and the comparator both depend on it.
     */
    final SimpleDateFormat formatFechaAge = new SimpleDateFormat("yyyy-MM-dd HH:mm", new Locale("es", "Es"));
    /**
     * Parses the first 16 characters of the server timestamps, which keep the literal 'T' between
     * date and time.
     */
    final SimpleDateFormat formatFechaWeb = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm",new Locale("es", "Es"));

    /**
     * mesSel is the "yyyy-MM" month whose range was last requested, empty until the first request.
     * fechaSel is the "yyyy-MM-dd" of the last tapped day.
     */
    String mesSel ="";
    String fechaSel="";
    ImageView userAgendaImageView;
    TextView nombreTut;
    /**
     * Only serves as a first-run flag in sendRequests: while empty, the first child of
     * arrTutelados becomes the selected one.
     */
    String nombreTuteladoAnterior = "";
    String nombreTuteladoSel = "";
    public static final String EXTRA_ORIENTATION = "EXTRA_ORIENTATION";

    /**
     * arrAgendaList holds one map per event, sorted by start, with keys id, descripcion,
     * evento_tipo_nombre, evento_tipo_id, title, color, start and end. arrAgendaListRejilla is the
     * copy read by onMonthChange for the grid.
     */
    ArrayList<HashMap<String, String>> arrAgendaList;
    ArrayList<HashMap<String, String>> arrAgendaListRejilla;
    /**
     * Taken from the application object. The added default entry and the "marcado" flags are
     * written to the list returned by getTutelados.
     */
    ArrayList<HashMap<String, String>> arrTutelados;

    private ProgressDialog progressDialog;
    private Configuracion conf;
    private final String TAGAGENDA = Agenda.class.getSimpleName();
    WeekView mWeekView;
    /**
     * idTutSel is the id string of the child whose agenda is shown. idTutSelSave holds the
     * previous id so roolbackTut can restore it.
     */
    String idTutSel = "";
    String idTutSelSave = "";
    /**
     * True from a successful pick in onActivityResult until procesarAgenda or roolbackTut handles
     * that request.
     */
    Boolean activadoResult= false;
    /**
     * Midnight of the last tapped day; when set, the landscape grid scrolls to it.
     */
    Calendar dateSelRejilla = null;
    AppBarLayout barAgenda;
    ActionBarDrawerToggle toggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_agenda);

        // Recupera la configuración desde la clase Singleton (ConfiguracionHolder)
        conf = ConfiguracionHolder.getConfiguracion();
        // Registra esta actividad en Application
        try {
            ((cifraeduand) this.getApplication()).setObj(this);
        } catch (Exception error) {
            Crashlytics.logException(error);
            error.printStackTrace();
        }

        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        compactCalendarView = findViewById(R.id.calendarViewAgenda);
        userAgendaImageView = findViewById(R.id.userTutAgenda);
        nombreTut = findViewById(R.id.nombreTuteladoAgenda);
        mWeekView = findViewById(R.id.weekViewAgenda);
        barAgenda = findViewById(R.id.appBarLayoutAgenda);

        //valores iniciales
        mWeekView.setVisibility(View.INVISIBLE);
        // Tablets show fourteen days with smaller event text in the grid; phones show five days.
        if (Util.isTablet(this)) {
            mWeekView.setNumberOfVisibleDays(14);
            mWeekView.setEventTextSize(8);


        } else {
            mWeekView.setNumberOfVisibleDays(5);
        }
    //FinValores iniciales

        //Iniciamos Arrays
        arrAgendaList = new ArrayList<HashMap<String, String>>();
        arrAgendaListRejilla = new ArrayList<HashMap<String, String>>();

        progressDialog = Util.createDialogSpinner(this, getString(R.string.spinnerActAgenda));

        try {
            // Any exception in this block, including a missing or null idtutelado, ends in the
            // catch at the bottom, which logs and shows the relogin prompt.
            arrTutelados = ((cifraeduand) getApplication()).getTutelados();

            // Verifica si en el arreglo 'arrTutelados' está el usuario que se validó para entrar en Android,
            boolean existeUser = false;
            for (HashMap<String, String> tut : arrTutelados) {
                String idtutelado = tut.get("idtutelado");
                if (idtutelado.equals(Integer.toString(conf.getId()))) {
                    existeUser = true;
                }
            }
            // Si no existe en 'arrTutelados' el usuario que se registró en Android se agrega
            if (!existeUser && (conf.getId() != null)) {
                HashMap<String, String> tutDefecto = new HashMap<>();
                tutDefecto.put("idtutelado", Integer.toString(conf.getId()));
                tutDefecto.put("apellidos", conf.getApellidos());
                tutDefecto.put("nombre", conf.getNombre());
                tutDefecto.put("foto", conf.getFoto());
                tutDefecto.put("marcado", "false");
                arrTutelados.add(tutDefecto);
            }

            // The picker is reachable only with two or more children; with a single entry the
            // picture ignores taps.
            if (arrTutelados.size() > 1) {
                userAgendaImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent myIntent = new Intent(Agenda.this, Tutelados.class);
                        myIntent.putExtra("arrTut", arrTutelados);
                        startActivityForResult(myIntent, PICK_CONTACT_REQUEST);
                        overridePendingTransition(R.anim.zoom_back_in, R.anim.zoom_back_out);
                    }
                });
            }


            toolbar = findViewById(R.id.toolbarAgenda);
            setSupportActionBar(toolbar);

            final DrawerLayout drawer = findViewById(R.id.drawer_layout_agenda);
            toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                    R.string.navigation_drawer_open,
                    R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            toggle.syncState();

            NavigationSidebarManager.inicializarNavigationSidebar(this, conf.getTipo());


            // Forces Spanish as default locale and updates the application resources, so month and
            // weekday names below come out in Spanish.
            Locale spanish = new Locale("es", "Es");
            Locale.setDefault(spanish);
            Configuration config = new Configuration();
            config.locale = spanish;
            getApplicationContext().getResources().updateConfiguration(config, null);

            mTitleCompactCalendar = toolbar.findViewById(R.id.toolbar_title);
            TimeZone tz = TimeZone.getDefault();
            compactCalendarView.setLocale(tz, new Locale("es", "Es"));
            compactCalendarView.setUseThreeLetterAbbreviation(true);
            // Weeks start on Monday.
            compactCalendarView.setFirstDayOfWeek(Calendar.MONDAY);

            //set initial title
            Date mes = compactCalendarView.getFirstDayOfCurrentMonth();
            formatTitCompactCalendar =  new SimpleDateFormat("MMMM yyyy", new Locale("es", "Es"));
            String mesFormateado= formatTitCompactCalendar.format(mes);
            mTitleCompactCalendar.setText(mesFormateado);



            compactCalendarView.setCurrentSelectedDayBackgroundColor(Color.parseColor("#FE1D12"));
            compactCalendarView.setListener(new CompactCalendarView.CompactCalendarViewListener() {
                @Override
                public void onDayClick(Date dateClicked) {
                    // After the first tap the selected-day highlight switches to a different color
                    // for every later selection.
                    compactCalendarView.setCurrentSelectedDayBackgroundColor(Color.parseColor("#E6E6E6"));

                    TimeZone tz = TimeZone.getDefault();
                    Calendar cal = Calendar.getInstance(tz, new Locale("es", "Es")); //Ponemos la zona horaria y el idioma

                    cal.setTime(dateClicked);
                    int mMonth = cal.get(Calendar.MONTH);
                    int mDay = cal.get(Calendar.DAY_OF_MONTH);
                    int mYear = cal.get(Calendar.YEAR);

                    // Día y mes con números iguales o mayores a 10
                    String diaSel = "", mesString = "";
                    // Calendar months are zero-based, so one is added before padding; day 5 of the
                    // third month becomes "05" and "03", giving fechaSel "yyyy-03-05".
                    mMonth += 1; //porque el mes empieza desde 0
                    if (mDay < 10) {
                        diaSel = "0" + Integer.toString(mDay);
                    } else {
                        diaSel = Integer.toString(mDay);
                    }
                    if (mMonth < 10) {
                        mesString = "0" + Integer.toString(mMonth);
                    } else {
                        mesString = Integer.toString(mMonth);
                    }
                    fechaSel = Integer.toString(mYear) + "-" + mesString + "-" + diaSel;


                    // Rebuilt from the parsed "yyyy-MM-dd" string so the grid position is midnight
                    // of that day; on a parse failure it keeps the current time.
                    dateSelRejilla = Calendar.getInstance(tz, new Locale("es", "Es"));
                    SimpleDateFormat formatoDeFecha3 = new SimpleDateFormat("yyyy-MM-dd", new Locale("es", "Es"));
                    Date fechaDiaSel = null;
                    try {
                        fechaDiaSel = formatoDeFecha3.parse(fechaSel);
                    } catch (ParseException e) {
                        Crashlytics.logException(e);
                        e.printStackTrace();
                    }

                    if (fechaDiaSel != null) {
                        dateSelRejilla.setTime(fechaDiaSel);

                    }



                    // A tap before any month was stored adopts the tapped month, so the check
                    // below then opens the timeline from the data already held.
                    if (mesSel.isEmpty()) {
                        mesSel = Integer.toString(mYear) + "-" + mesString;
                    }

                    // Because fechaSel starts with mesSel when the day belongs to the loaded
                    // month, those taps open Timeline from arrAgendaList without a request. A day
                    // in another month changes mesSel and reloads with tipo "lanzarTut", and
                    // procesarAgenda then opens Timeline for fechaSel.
                    if (fechaSel.contains(mesSel)) {
                        iniciarTimeline(fechaSel);

                    } else {

                        mesSel = Integer.toString(mYear) + "-" + mesString;
                        lanzarAgenda(true);
                    }

                }

                @Override
                public void onMonthScroll(Date firstDayOfNewMonth) {
                    // Scrolling only retitles the toolbar; no data is requested until a day in the
                    // new month is tapped.
                    String mesFormateado= formatTitCompactCalendar.format(firstDayOfNewMonth);

                    mTitleCompactCalendar.setText(mesFormateado);
                }
            });

            // Lanza la llamada al API de la agenda tras un breve retardo, una vez cargada la vista
            Util.delay(0.2, new Util.DelayCallback() {
                @Override
                public void afterDelay() {
                    lanzarAgenda(false);

                }
            });
        }  catch (Exception e) {
            Crashlytics.log("Error al cargar la información del usuario en la Agenda.");
            Crashlytics.log("El error es:" + e.toString());
            Util.mostrarRelogin(this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The grid's click listener, month loader and date interpreter are attached only here, on
        // each configuration change, so the grid has no events before the first rotation.
        eventosRejilla();
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The portrait branch clears the grid list, so each return to landscape refills it
            // from arrAgendaList before the grid is redrawn.
            if (arrAgendaListRejilla.size()==0) {
                arrAgendaListRejilla.addAll(arrAgendaList);
            }
            barAgenda.setVisibility(View.INVISIBLE);
            compactCalendarView.setVisibility(View.INVISIBLE);
            userAgendaImageView.setVisibility(View.INVISIBLE);
            nombreTut.setVisibility(View.INVISIBLE);

            // With a tapped day the grid appears after a delay, scrolled to eight o'clock and then
            // to that date. Without one it appears at once at eight o'clock on its current dates.
            if (dateSelRejilla!=null){
                Util.delay(0.2, new Util.DelayCallback() {
                    @Override
                    public void afterDelay() {
                        mWeekView.setVisibility(View.VISIBLE);
                        mWeekView.notifyDatasetChanged();
                        mWeekView.goToHour(8);
                        mWeekView.goToDate(dateSelRejilla);
                    }
                });
            } else {
                mWeekView.setVisibility(View.VISIBLE);
                mWeekView.notifyDatasetChanged();
                mWeekView.goToHour(8);
            }


           } else  if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                arrAgendaListRejilla.clear();
                mWeekView.setVisibility(View.INVISIBLE);
                barAgenda.setVisibility(View.VISIBLE);
                compactCalendarView.setVisibility(View.VISIBLE);
                userAgendaImageView.setVisibility(View.VISIBLE);
                nombreTut.setVisibility(View.VISIBLE);
            }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == Activity.RESULT_OK) {
            // The previous id is saved only when one is set, so a failed first pick restores
            // whatever idTutSelSave already held. The reload keeps mesSel, so the same month is
            // requested for the new child.
            if (intent.getExtras() != null) {
                activadoResult =true;
                if (!idTutSel.isEmpty()) {
                    idTutSelSave=idTutSel;
                }
                idTutSel = intent.getExtras().getString("idSel");
                lanzarAgenda(false);

            }
        }
    }


    private void eventosRejilla() {

        // Eventos de la rejilla
        mWeekView.setOnEventClickListener(this);

        // The week view has infinite scrolling horizontally. We have to provide the events of a
        // month every time the month changes on the week view.
        mWeekView.setMonthChangeListener(this);

        // Set up a date time interpreter to interpret how the date and time will be formatted in
        // the week view. This is optional.
        setupDateTimeInterpreter();
    }

    /**
     * Restores the id saved in onActivityResult and drops the pending marking, so a failed request
     * leaves the previous child selected. A failed reload with no pick pending keeps the current
     * child.
     */
    private void roolbackTut(){
        if (activadoResult) {
            idTutSel= idTutSelSave;
        }
        activadoResult = false;
    }


    private void iniciarTimeline(String fecha) {
        // Collects the events whose "start" contains the "yyyy-MM-dd" string; since starts are
        // "yyyy-MM-dd HH:mm", this selects exactly that day, in start order from the sorted list.
        ArrayList auxArr = new ArrayList<>();
        String fechaLocal = "";

        for (HashMap<String, String> elem :arrAgendaList) {

            fechaLocal = elem.get("start");
            if (fechaLocal.contains(fecha)) {
                auxArr.add(elem);

            }


        }

        // The matching maps travel to Timeline as an intent extra; with no match only a toast
        // appears.
        if (auxArr.size() > 0) {
            Intent myIntent = new Intent(Agenda.this, Timeline.class);
            myIntent.putExtra("arrAge", auxArr);
            startActivity(myIntent);
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
        } else {
            Toast.makeText(getApplicationContext(), R.string.DatosVaciosAgenda, Toast.LENGTH_SHORT).show();
        }




    }

    /**
     * conTut only picks the tipo tag; the tag comes back to procesarAgenda with the response,
     * where "lanzarTut" opens the timeline after loading.
     */
    private void lanzarAgenda(Boolean conTut) {
        String tipo = "";

        tipo = "agenda";
        if (conTut) {
            tipo = "lanzarTut";

        }

        sendRequests(Util.ConfiguracionUrls.getApiUrl("usuarios/agenda"), tipo);

    }





    /**** Este método es para consultar el web service. ****/
    private void sendRequests(String url, final String tipo) {
        // Builds a range from the first day of the month before mesSel to the 28th of the month
        // after it. For mesSel Y-06 the range is Y-05-01 to Y-07-28; for Y-01 it is (Y-1)-12-01 to
        // Y-02-28; for Y-12 it is Y-11-01 to (Y+1)-01-28.
        int anioSel = 0, mesInt=0, mesIntAux=0;
        String anioString="";
        SimpleDateFormat formatAnio, formatMes, formatAnioMes;
        Date fechaFormat;

        if (mesSel.isEmpty()) {
            formatAnioMes = new SimpleDateFormat("yyyy-MM", new Locale("es", "Es"));
            formatAnio = new SimpleDateFormat("yyyy", new Locale("es", "Es"));
            formatMes = new SimpleDateFormat("MM", new Locale("es", "Es"));

            // With no month stored yet the current month is stored in mesSel, so later day taps
            // are compared against it.
            mesSel = formatAnioMes.format(new Date());
            anioSel = Integer.parseInt(formatAnio.format(new Date()));
            mesInt = Integer.parseInt(formatMes.format(new Date()));
            anioString = Integer.toString(anioSel);


        } else {
            formatAnioMes = new SimpleDateFormat("yyyy-MM", new Locale("es", "Es"));
            formatAnio = new SimpleDateFormat("yyyy", new Locale("es", "Es"));
            formatMes = new SimpleDateFormat("MM", new Locale("es", "Es"));

            fechaFormat=null;
            try {
                fechaFormat = formatAnioMes.parse(mesSel);
            } catch (ParseException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }

            anioSel = Integer.parseInt(formatAnio.format(fechaFormat));
            mesInt = Integer.parseInt(formatMes.format(fechaFormat));
            anioString = Integer.toString(anioSel);
        }

        String mesString="", mesStringAux="";
        // mesIntAux is the previous month number, with zero wrapping to 12; that value of 12 also
        // marks the start as belonging to the previous year.
        mesIntAux = mesInt-1;
        if (mesIntAux == 0) {
            mesIntAux = 12;
        }
        if (mesIntAux<10) {
            mesStringAux = "0"+ Integer.toString(mesIntAux);
            Log.d("","");
        } else {
            mesStringAux = Integer.toString(mesIntAux);
        }
        // From here on mesInt is the next month number, where 13 means January of the following
        // year.
        mesInt = mesInt+1;


        String fechStart="", fechaEnd="";
        if (mesIntAux == 12) {

            fechStart = Integer.toString(anioSel-1)+"-12-01";

        } else {
            fechStart = anioString+"-"+mesStringAux+"-01";
        }

        if (mesInt == 13) {
            anioSel+=1;
            fechaEnd = Integer.toString(anioSel) +"-01-28";
        } else {

            if (mesInt<10) {
                mesString = "0"+ Integer.toString(mesInt);
            } else {
                mesString = Integer.toString(mesInt);
            }
            fechaEnd = anioString+"-"+mesString+"-28";
        }

        // Primera vez en mostrar al tutelado principal
        if (arrTutelados.size() > 0 && nombreTuteladoAnterior.isEmpty() ) {
            idTutSel = arrTutelados.get(0).get("idtutelado");
            nombreTuteladoSel = nombreTuteladoAnterior = arrTutelados.get(0).get("nombre") + " " + arrTutelados.get(0).get("apellidos");
        }
        nombreTut.setText(nombreTuteladoSel);


        // Array que contiene el fechaInicio, fechaFin, idTutelado(opcional) que se pasarán por el método post
        JSONObject data = new JSONObject();
        try {
            data.put("start", fechStart);
            data.put("end", fechaEnd);

            // Si se selecciona otro tutelado diferente pasamos su id
            if (!idTutSel.isEmpty() ) {
                if (Integer.parseInt(idTutSel) != conf.getId()) {
                    data.put("id", Integer.parseInt(idTutSel));
                }
            }

        } catch (Exception error) {
            Crashlytics.logException(error);
            error.printStackTrace();
        }

        // Se generan los headers de la petición
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Accept", "application/json");
        // The authorization value comes from ConfiguracionHolder on every request, not from the
        // stored configuration object.
        headers.put("authorization", ConfiguracionHolder.getAutorizacion());


        // Offline, only a toast is shown: no dialog, no rollback, so a pending pick keeps
        // activadoResult true and its new idTutSel until a later successful response applies it.
        if (chkInt.isInternetDisponible(connectivityManager)) {
            Util.showpDialogGeneral(progressDialog);

            VolleyUtils.accesoApiCifra(
                    this,
                    Request.Method.POST,
                    url,
                    tipo,
                    data,
                    headers,
                    new VolleyJSONResponseCallbackBase(this, false, progressDialog) {
                        @Override
                        public void onSuccess(JSONObject jsonObject, String tipo) {
                            // After the base callback runs, success goes to validarJSON with the
                            // tipo tag of this request; failure restores the previous child.
                            super.onSuccess(jsonObject, tipo);
                            validarJSON(jsonObject, tipo);
                        }

                        @Override
                        public void onFailure(VolleyError volleyError) {
                            super.onFailure(volleyError);
                            roolbackTut();
                        }
                    }
            );
        } else {
            Toast.makeText(getApplicationContext(), R.string.noInternet, Toast.LENGTH_SHORT).show();
        }

    }
// fin sendRequest

    private void validarJSON(JSONObject jsonObject, String tipo) {
        // Only a "status" of 200 reaches procesarAgenda. Any other status, or a missing field that
        // makes getInt throw, hides the dialog, rolls back the pick and shows a toast.
        Integer estatus = null;

        try {
            estatus = jsonObject.getInt("status");
            if (estatus == 200) {     //Si el mensaje viene con estatus 200 significa que la respuesta fue correcta
                procesarAgenda(jsonObject, tipo);

            } else {

                Util.hideDialogGeneral(progressDialog);
                roolbackTut();

                Toast.makeText(getApplicationContext(),
                        "Api status= " + estatus,
                        Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            Crashlytics.logException(e);
            Util.hideDialogGeneral(progressDialog);
            roolbackTut();
            Toast.makeText(getApplicationContext(),
                    "Exception= " + e.getMessage(),
                    Toast.LENGTH_SHORT).show();
        }
    }
// fin del validarJSON

    private void procesarAgenda(JSONObject response, String tipo) {
        try {

            // A pending pick is applied only once its response arrives: the chosen child gets
            // marcado "true", all others "false", and the shown name is replaced.
            if (activadoResult) {

                    int tutAct=0;
                    for (HashMap<String, String> tutelado : arrTutelados) {

                        if (tutelado.get("idtutelado").equals(idTutSel)) {
                            nombreTuteladoSel = tutelado.get("nombre") + " " + tutelado.get("apellidos");
                            tutelado.put("marcado","true");

                        } else {
                            tutelado.put("marcado","false");
                        }
                        arrTutelados.set(tutAct,tutelado);
                        tutAct++;
                    }

                nombreTut.setText(nombreTuteladoSel);
                // Cleared so that events of the previous child are not shown for the new one.
                arrAgendaList.clear();


                // Cleared so later reloads of the same child do not redo the marking or clear the
                // list.
                activadoResult=false;
            }


            // A missing "data" array throws JSONException, handled below by hiding the dialog and
            // showing a toast.
            JSONArray arrDetMsje = response.getJSONArray("data");
            // The list is cleared only when data is non-empty. An empty response keeps the
            // previously loaded events on screen. The grid list is always rebuilt from it below.
            arrAgendaListRejilla.clear();
            if (arrDetMsje.length() >0) {
                arrAgendaList.clear();
            }
            // Each entry must carry id, descripcion, title, backgroundColor, start and end, or
            // getString throws and processing stops; the two evento_tipo fields become "" when
            // null.
            for (int i = 0; i < arrDetMsje.length(); i++) {
                HashMap<String, String> datoMsje = new HashMap<>();
                JSONObject data = arrDetMsje.getJSONObject(i);

                //Strings que vienen directos del JSON
                String id = data.getString("id");
                String descripcion = data.getString("descripcion");
                String evento_tipo_nombre="";
                if (!data.isNull("evento_tipo_nombre")) {
                    evento_tipo_nombre = data.getString("evento_tipo_nombre");
                }
                String evento_tipo_id="";
                if (!data.isNull("evento_tipo_id")) {
                    evento_tipo_id = data.getString("evento_tipo_id");
                }
                String  title = data.getString("title");
                String backgroundColor = data.getString("backgroundColor");
                // crea un objeto temporal del evento y lo agrega a la lista de la agenda


                datoMsje.put("id", id);
                datoMsje.put("descripcion", descripcion);
                datoMsje.put("evento_tipo_nombre", evento_tipo_nombre);
                datoMsje.put("evento_tipo_id", evento_tipo_id);
                datoMsje.put("title", title);
                datoMsje.put("color", backgroundColor);


                Date fechaStart = null;
                // Keeps only "yyyy-MM-ddTHH:mm", dropping seconds and any zone part, and stores it
                // with a space instead of 'T'. A shorter value or a parse failure falls to the
                // generic catch and its date-error toast.
                String fechaStartString = data.getString("start").substring(0,16);
                fechaStart = formatFechaWeb.parse(fechaStartString);
                datoMsje.put("start", formatFechaAge.format(fechaStart));

                Date fechaEnd = null;
                String fechaEndString = data.getString("end").substring(0,16);
                fechaEnd = formatFechaWeb.parse(fechaEndString);
                datoMsje.put("end", formatFechaAge.format(fechaEnd));


                // Añadir elemento al ArrayList
                arrAgendaList.add(datoMsje);
            } // Fin ciclo For

            Log.d("","");

            // Ordena el array de menor a mayor por fecha start
            Collections.sort(arrAgendaList, new Comparator<HashMap<String, String>>() {
                public int compare(HashMap<String, String> one, HashMap<String, String> other) {
                    Integer comparison = 0;
                    String fechaTemp1 = "";

                    try {
                        fechaTemp1 = one.get("start");
                        String fechaTemp2 = other.get("start");

                        comparison = formatFechaAge.parse(fechaTemp1).compareTo(formatFechaAge.parse(fechaTemp2));
                    } catch (ParseException dateStartError) {
                        Crashlytics.logException(dateStartError);
                        dateStartError.printStackTrace();
                        Toast.makeText(getApplicationContext(), "Agenda sin ordenar = "+dateStartError, Toast.LENGTH_SHORT).show();
                    }

                    return comparison;
                }
            });

            // The grid list is rebuilt from the sorted list every time, even when the response had
            // no events.
            arrAgendaListRejilla.addAll(arrAgendaList);

            // Refreshes the picture for idTutSel, which may have changed with this response.
            pintarImagenUsuarioSeleccionado();

            Util.hideDialogGeneral(progressDialog);
            // Timeline opens only after the dialog is hidden, for the day tapped before the
            // reload.
            if (tipo.equals("lanzarTut")) {

                iniciarTimeline(fechaSel);
            }

            if (arrAgendaList.size() > 0) {

                // The dots are drawn after a short delay, and only when there are events. With
                // none, the dots of a previous child are cleared.
                Util.delay(0.2, new Util.DelayCallback() {
                    @Override
                    public void afterDelay() {
                        actualizarPuntosEventosCalendario();
                    }
                });

            } else {
                compactCalendarView.removeAllEvents();
            }

        } catch (JSONException e) {
            Crashlytics.logException(e);
            Util.hideDialogGeneral(progressDialog);
            Log.e(TAGAGENDA, "Json parsing error: " + e.getMessage());
            Toast.makeText(getApplicationContext(),
                    "Json parsing error = "+e,
                    Toast.LENGTH_SHORT).show();
        } catch (Exception error) {
            Crashlytics.logException(error);
            Util.hideDialogGeneral(progressDialog);
            error.printStackTrace();
            Toast.makeText(getApplicationContext(),
                    "Error al gestionar las fechas = "+error,
                    Toast.LENGTH_SHORT).show();
        }
    }

    // Mostrar puntos en eventos del calendario (Cuando se descarga la Agenda con VolleyController request) (Cag = calendario agenda)
    public void actualizarPuntosEventosCalendario() {
        // Draws at most one dot per calendar day. idsCagYaRegistrados collects the "yyyy-MM-dd"
        // days already seen; entries whose id contains "horario" are skipped entirely.
        List idsCagYaRegistrados = new ArrayList();
        String fecha =  "";
        String fechaAux= "";
        String [] fechaHoraSplit;
        String fechaTitle = "";
        // Existing dots are removed first so a reload for another child or month does not keep
        // stale dots.
        compactCalendarView.removeAllEvents();
        for (HashMap<String, String> elem : arrAgendaList) {
            String idAux = elem.get("id");
            if (!idAux.contains("horario")) {


                fecha = elem.get("start");


                fechaHoraSplit = fecha.split(" ");
                fechaAux = fechaHoraSplit[0];

                Set<String> aux = new HashSet<String>(idsCagYaRegistrados);
                // Because the list is sorted by start, the dot of a day takes the title of that
                // day's earliest event; a second event on the same day adds nothing.
                boolean existeIdEnArray = aux.contains(fechaAux);

                if (!existeIdEnArray) {
                    fechaTitle = elem.get("title");
                    Date fechaEvento = null;
                    try {
                        fechaEvento = formatFechaAge.parse(fecha);
                    } catch (ParseException e) {
                        Crashlytics.logException(e);
                        e.printStackTrace();
                    }





                    Event ev1 = null;
                    if (fechaEvento != null) {
                        ev1 = new Event(Color.parseColor("#FE1D12"), fechaEvento.getTime(), fechaTitle);
                    }
                    compactCalendarView.addEvent(ev1);

                }
                // The day is recorded whether or not it was already present, so duplicates collect
                // in the list but do not change the check.
                idsCagYaRegistrados.add(fechaAux);
            }


        }
    }
    // Fin - Mostrar puntos en eventos del calendario



    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout_agenda);
        // Back first closes an open drawer and leaves the activity only when the drawer is closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_opciones, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        ImageView img2 = findViewById(R.id.imageViewHeader);

        // The centre logo from the application object replaces the header image only when one is
        // held; otherwise the layout's image stays.
        Bitmap logoAux= ((cifraeduand) getApplication()).getCentroLogo();
        if (logoAux != null)
            img2.setImageBitmap(logoAux);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Si el Menu_item con el id de casita fue seleccionado, lleva a la actividad con el
        // envio de mensajes.
        if (item.getItemId() == R.id.menu_homered) {
            // The home item opens Comunicaciones and finishes this activity, so back will not
            // return here.
            Intent myIntent = new Intent(this, Comunicaciones.class);
            startActivity(myIntent);
            this.finish();
            return true;
        } else {
            // si no, se delega en la implementación por defecto
            return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Variable para identificar el item que se seleccionó
        int id = item.getItemId();

        // De acuerdo con el item seleccionado se llenará la variable 'destino' con la nueva actividad
        // que se llamará para iniciarla y mostrarla
        Intent destino = null;

        // Only these two items start another activity, finishing this one; any other item just
        // closes the drawer.
        if (id == R.id.nav_calificaciones) {
            destino = new Intent(this, Calificaciones.class);
        } else if (id == R.id.nav_recibos) {
            destino = new Intent(this, Recibos.class);
        }

        // Se inicia la nueva actividad con una pequeña animación
        if (destino != null) {
            startActivity(destino);
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
            finish();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout_agenda);
        drawer.closeDrawer(GravityCompat.START);

        // Returning false for the agenda item leaves it unmarked as selected in the drawer, while
        // every other item is marked.
        if (id != R.id.nav_agenda) {
            return true;
        } else {
            return false;
        }
    }

    //Fin SideBarMenu

    private void setupDateTimeInterpreter() {
        mWeekView.setDateTimeInterpreter(new DateTimeInterpreter() {
            @Override
            public String interpretDate(Calendar date) {
                // Produces the uppercased Spanish weekday abbreviation followed by " d/M", so day
                // 5 of month 3 ends in " 5/3".
                String weekday = new SimpleDateFormat("EEE", new Locale("es", "Es")).format(date.getTime());
                SimpleDateFormat format = new SimpleDateFormat(" d/M",new Locale("es", "Es"));

                return weekday.toUpperCase() + format.format(date.getTime());
            }

            @Override
            public String interpretTime(int hour) {
                // Converts the 24-hour grid label to a 12-hour one: 0 gives "12 AM", 9 gives "9
                // AM", 12 gives "12 PM" and 15 gives "3 PM".
                return hour > 11 ? (hour == 12 ? 12 : hour - 12) + " PM" : (hour == 0 ? "12 AM" : hour + " AM");
            }
        });
    }

    @Override
    public List<? extends WeekViewEvent> onMonthChange(int newYear, int newMonth) {
        int idOrden = 1;
        List<WeekViewEvent> events = new ArrayList<WeekViewEvent>();

        Calendar startTime, endTime;
        Date fechaInicio = null, fechaFin = null;

        for (HashMap<String, String> elem :arrAgendaListRejilla) {

            TimeZone tz = TimeZone.getDefault();
            Calendar cal = Calendar.getInstance(tz, new Locale("es", "Es"));
            startTime = (Calendar) cal.clone();
            endTime = (Calendar) cal.clone();
            String start = elem.get("start");
            String end = elem.get("end");
            String tituloTemp = elem.get("title");
            String descripcion = elem.get("descripcion");
            String color = elem.get("color");


            // Two specific background colors are replaced by other shades before drawing; any
            // other color is used as sent.
            if (color.toLowerCase().equals("#f5f5f5")) {
                color="#BDBDBD";
            }

            if (color.toLowerCase().equals("#e3e3e3")) {
                color="#888888";
            }

            // The description is appended only when it is neither empty nor the literal text
            // "null".
            if (!descripcion.isEmpty() && !Objects.equals(descripcion, "null")) {
                tituloTemp = tituloTemp+"\n\n"+descripcion;
            }

            SimpleDateFormat formatoDeFecha = new SimpleDateFormat("yyyy-MM-dd HH:mm", new Locale("es", "Es"));
            fechaInicio = null;
            fechaFin = null;
            try {
                fechaInicio = formatoDeFecha.parse(start);
            } catch (ParseException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }

            try {
                fechaFin = formatoDeFecha.parse(end);
            } catch (ParseException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }




            SimpleDateFormat formatHora = new SimpleDateFormat("HH:mm", new Locale("es", "Es"));


            String horaInicio = formatHora.format(fechaInicio);
            String horaFin = formatHora.format(fechaFin);

            // The name shown in the grid ends with the times, for example "De 09:00 a 10:30".
            tituloTemp += "\n\nDe "+horaInicio+" a "+horaFin;

            startTime.setTime(fechaInicio);
            // Mes del evento tomado de objeto Calendario
            int iMesSel = startTime.get(Calendar.MONTH)+1;
            // Si el mes que recibe el método onMonthChange es el mismo que el mes del elemente del arrayList se dibuja

            if (iMesSel == newMonth) {
                endTime.setTime(fechaFin);
                // Event ids count 1, 2, 3 in list order within each call, so they restart for
                // every month loaded.
                WeekViewEvent eventAge = new WeekViewEvent(idOrden, tituloTemp, startTime, endTime);
                idOrden +=1;
                eventAge.setColor(Color.parseColor(color));
                events.add(eventAge);
            }

        }


        return events;
    }

    @Override
    public void onEventClick(WeekViewEvent event, RectF eventRect) {
        // A tap shows the whole event name, including the description and the time line built in
        // onMonthChange.
        Toast.makeText(this, event.getName(), Toast.LENGTH_SHORT).show();
    }


    private void pintarImagenUsuarioSeleccionado() {

        // Only the entry whose idtutelado equals idTutSel changes the picture. A base64 "foto" is
        // decoded by Util.obtenerImagen. Otherwise a "foto_url" path, prefixed with the base URL,
        // is loaded by Glide with a circular crop. Failing both, the default user image is used.
        // If no entry matches, the picture stays as it was.
        if (arrTutelados.size() > 0) {

                    // Se recorre todo el array para identificar cuál es el item seleccionado
                    for (HashMap<String, String> tut : arrTutelados) {

                        // Si el idtutelado del item coincide con el que está seleccionado se toma la información de ese item
                        String uid = tut.get("idtutelado");
                        if (uid != null) {
                            if (uid.equals(idTutSel)) {

                                String urlFotoB64 = tut.get("foto");
                                if ((urlFotoB64 != null) && (!urlFotoB64.equals("null"))) {
                                    // Se obtiene la imagen del contacto actual
                                    RoundedBitmapDrawable tutDrawable = Util.obtenerImagen(urlFotoB64, this);
                                    // Se coloca la imagen como imagen principal
                                    userAgendaImageView.setImageDrawable(tutDrawable);
                                } else {
                                    String API_URL_BASE = Util.ConfiguracionUrls.getBaseUrl();
                                    String uriImagen = tut.get("foto_url");
                                    if (uriImagen != null && !uriImagen.equals("null")) {
                                        uriImagen = API_URL_BASE + uriImagen;
                                        Glide.with(this)
                                                .load(uriImagen)
                                                .placeholder(R.drawable.user)
                                                .apply(RequestOptions.circleCropTransform())
                                                .into(userAgendaImageView);
                                    } else {
                                        userAgendaImageView.setImageResource(R.drawable.user);
                                    }
                                }


                            }
                        }

                    }

        } else {
            userAgendaImageView.setImageResource(R.drawable.user);
        }
    }

}
