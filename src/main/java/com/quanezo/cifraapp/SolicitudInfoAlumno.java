package com.quanezo.cifraapp;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Layout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SolicitudInfoAlumno extends AppCompatActivity {

    /**
     * Log tag used only for the JSON parsing error in procesarJSONSolInfAlm.
     */
    private String TAGSOLINFALM = SolicitudInfoAlumno.class.getSimpleName();
    private ProgressDialog progressDialog;
    /**
     * Value sent as the authorization header on both the detail GET and the answer POST, and
     * passed on when marking the notification as read; it stays null if the intent has no extras.
     */
    String Authorization;
    /**
     * Notification id taken from the "idnotif" extra: it goes into the detail URL and is parsed as
     * an int when marking the notification read.
     */
    String idNotif;
    String tipoNotif;
    /**
     * True once any rating is chosen, either by a tap or preloaded from the server. It is reset to
     * false only in onRadioButtonClickedSolInfAlm, when all three ratings are empty again.
     */
    boolean checkRadioButton = false;

    EditText editCuaderno;
    EditText editEstudio;
    EditText editImprEval;
    EditText editObservs;

    /**
     * Current rating of each group: one of the constants below, or "" when nothing is picked.
     * These strings are posted exactly as held, and each click compares against them to decide
     * whether to toggle off.
     */
    String checkTareas = "";
    String checkTrabajos = "";
    String checkActitud = "";

    /**
     * Texts of a previous answer read from "campos". They are copied into the EditTexts only when
     * non-empty and are not read back when sending, since the POST takes the EditTexts' current
     * text.
     */
    String cadCuaderno = "";
    String cadEstudio = "";
    String cadImprEval = "";
    String cadObsercs = "";
    /**
     * Title for the action bar, from the "cadvolver" extra.
     */
    String cadVolver;

    /**
     * Rating values shared by the click handler and the preload switches; "normal" is used by all
     * three groups, "bueno" by two. mostrarJSON_SolInfAlm lowercases the server value before
     * matching, so it must equal one of these after lowercasing to check a button.
     */
    public static final String muybuena = "muy buena";
    public static final String buena = "buena";
    public static final String normal = "normal";
    public static final String pasiva = "pasiva";
    public static final String negativa = "negativa";

    public static final String bueno = "bueno";
    public static final String poco = "poco";
    public static final String malo = "malo";


    //Nuevo HashMap para sacar los elementos del detalle de la notificacion
    HashMap<String, String> notificacionesDetalle = new HashMap<>();

    /**
     * Views are bound and the spinner created before the detail request starts, because the
     * response callback writes into the EditTexts and receives progressDialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solicitud_info_alumno);

        //Registramos la actividad en la aplicacion
        try {
            // Registers this activity with the application object; if the cast or the call throws,
            // the trace is printed and the screen carries on loading.
            cifraeduand global = (cifraeduand) getApplication();
            global.setObj(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        editCuaderno = findViewById(R.id.editCuaderno);
        editEstudio = findViewById(R.id.editEstudio);
        editImprEval = findViewById(R.id.editImprEval);
        editObservs = findViewById(R.id.editObservs);

        WebView wv = findViewById(R.id.id_webview_SolicitudInfoAlumno);
        //Quitamos el color blanco del fondo del WebView
        wv.setBackgroundColor(Color.TRANSPARENT);

        // Without extras, Authorization, idNotif and cadVolver all stay null, and the detail URL
        // is then built with "null" as its id.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Authorization = (String) extras.get("datosusuariologin");

            //Detectamos que id de la notificacion se ha pulsado
            idNotif = (String) extras.get("idnotif");
            tipoNotif = (String) extras.get("tipo");
            cadVolver = (String) extras.get("cadvolver");

            Log.d("id", idNotif);
        }

        // The title is the cadVolver extra, which may be null when no extras were given.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(cadVolver);
        }


        // The button only runs the check in enviarSolicitudInfoAlumno; the request itself is built
        // in enviarJSONSolictInfoAlum.
        Button btn = findViewById(R.id.enviarSolicitudInfoAlumno);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                enviarSolicitudInfoAlumno();
            }
        });

        //Spinner de carga
        progressDialog = Util.createDialogSpinner(SolicitudInfoAlumno.this, getString(R.string.spinnerActDatos));
        // In this class the spinner is hidden only when the detail answer carries status 200, in
        // validarJSONSolInfAlm.
        Util.showpDialogGeneral(progressDialog);

        //Cargamos el detalle de la notificacion
        cargarSolictInfoAlum();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
    }

    /**
     * Click handler for every rating button: it makes them act as toggles, so tapping the button
     * whose value is already stored for its group clears the group. Each case has three branches:
     * the button reads unchecked after the tap, so the group is cleared and the button forced on;
     * it reads checked and matches the stored value, so it is unchecked and the value emptied;
     * otherwise the new value is stored. Each branch that stores a value also sets
     * checkRadioButton. Only the view's id picks the case, so an id not listed changes nothing but
     * the final empty check.
     */
    public void onRadioButtonClickedSolInfAlm(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // The groups are used only to clear a group before forcing a button on in the unchecked
        // branch.
        RadioGroup rgp1tareas = this.findViewById(R.id.radioTareas);
        RadioGroup rgp1trabajos = this.findViewById(R.id.radioTrabajos);
        RadioGroup rgp1actitud = this.findViewById(R.id.radioActitud);
        RadioButton cbx;

        cbx = (RadioButton) view;

        // Check which radio button was clicked
        // Si ya estaba marcado con el mismo valor se desmarca
        switch (view.getId()) {

            case R.id.radioButtonTareasBueno:
                // Unchecked after the tap means the click did not leave it on, so the group is
                // cleared and this button checked, making it the single choice in the group.
                if (!checked) {
                    rgp1tareas.clearCheck();
                    cbx.setChecked(true);
                    checkTareas = bueno;
                    checkRadioButton = true;
                } else if (checkTareas.equals(bueno)) {
                    cbx.setChecked(false);
                    checkTareas = "";
                } else {
                    checkTareas = bueno;

                    //Habilitamos el boton almacenar
                    checkRadioButton = true;
                }
                break;
            case R.id.radioButtonTareasNormal:
                if (!checked) {
                    rgp1tareas.clearCheck();
                    cbx.setChecked(true);
                    checkTareas = normal;
                    checkRadioButton = true;
                } else if (checkTareas.equals(normal)) {
                    cbx.setChecked(false);
                    checkTareas = "";
                } else {
                    checkTareas = normal;

                    //Habilitamos el boton almacenar
                    checkRadioButton = true;
                }

                break;
            case R.id.radioButtonTareasPoco:
                if (!checked) {
                    rgp1tareas.clearCheck();
                    cbx.setChecked(true);
                    checkTareas = poco;
                    checkRadioButton = true;
                } else if (checkTareas.equals(poco)) {
                    cbx.setChecked(false);
                    checkTareas = "";
                } else {
                    checkTareas = poco;

                    //Habilitamos el boton almacenar
                    checkRadioButton = true;
                }

                break;

            // The assignment cases repeat the homework pattern on radioTrabajos and checkTrabajos,
            // with "malo" in place of "poco".
            case R.id.radioButtonTrabajosBueno:
                if (!checked) {
                    rgp1trabajos.clearCheck();
                    cbx.setChecked(true);
                    checkTrabajos = bueno;
                    checkRadioButton = true;
                } else if (checkTrabajos.equals(bueno)) {
                    cbx.setChecked(false);
                    checkTrabajos = "";
                } else {
                    checkTrabajos = bueno;

                    //Habilitamos el boton almacenar
                    checkRadioButton = true;
                }

                break;
            case R.id.radioButtonTrabajosNormal:
                if (!checked) {
                    rgp1trabajos.clearCheck();
                    cbx.setChecked(true);
                    checkTrabajos = normal;
                    checkRadioButton = true;
                } else if (checkTrabajos.equals(normal)) {
                    cbx.setChecked(false);
                    checkTrabajos = "";
                } else {
                    checkTrabajos = normal;

                    //Habilitamos el boton almacenar
                    checkRadioButton = true;
                }

                break;
            case R.id.radioButtonTrabajosMalo:
                if (!checked) {
                    rgp1trabajos.clearCheck();
                    cbx.setChecked(true);
                    checkTrabajos = malo;
                    checkRadioButton = true;
                } else if (checkTrabajos.equals(malo)) {
                    cbx.setChecked(false);
                    checkTrabajos = "";
                } else {
                    checkTrabajos = malo;

                    //Habilitamos el boton almacenar
                    checkRadioButton = true;
                }

                break;
            // The attitude cases repeat the same pattern on radioActitud and checkActitud, with
            // five values instead of three.
            case R.id.radioButtonActitudMuyBuena:
                if (!checked) {
                    rgp1actitud.clearCheck();
                    cbx.setChecked(true);
                    checkActitud = muybuena;
                    checkRadioButton = true;
                } else if (checkActitud.equals(muybuena)) {
                    cbx.setChecked(false);
                    checkActitud = "";
                } else {
                    checkActitud = muybuena;

                    //Habilitamos el boton almacenar
                    checkRadioButton = true;
                }


                break;
            case R.id.radioButtonActitudBuena:
                if (!checked) {
                    rgp1actitud.clearCheck();
                    cbx.setChecked(true);
                    checkActitud = buena;
                    checkRadioButton = true;
                } else if (checkActitud.equals(buena)) {
                    cbx.setChecked(false);
                    checkActitud = "";
                } else {
                    checkActitud = buena;

                    //Habilitamos el boton almacenar
                    checkRadioButton = true;
                }

                break;
            case R.id.radioButtonActitudNormal:
                if (!checked) {
                    rgp1actitud.clearCheck();
                    cbx.setChecked(true);
                    checkActitud = normal;
                    checkRadioButton = true;
                } else if (checkActitud.equals(normal)) {
                    cbx.setChecked(false);
                    checkActitud = "";
                } else {
                    checkActitud = normal;

                    //Habilitamos el boton almacenar
                    checkRadioButton = true;
                }

                break;
            case R.id.radioButtonActitudPasiva:
                if (!checked) {
                    rgp1actitud.clearCheck();
                    cbx.setChecked(true);
                    checkActitud = pasiva;
                    checkRadioButton = true;
                } else if (checkActitud.equals(pasiva)) {
                    cbx.setChecked(false);
                    checkActitud = "";
                } else {
                    checkActitud = pasiva;

                    //Habilitamos el boton almacenar
                    checkRadioButton = true;
                }

                break;
            case R.id.radioButtonActitudNegativa:
                if (!checked) {
                    rgp1actitud.clearCheck();
                    cbx.setChecked(true);
                    checkActitud = negativa;
                    checkRadioButton = true;
                } else if (checkActitud.equals(negativa)) {
                    cbx.setChecked(false);
                    checkActitud = "";
                } else {
                    checkActitud = negativa;

                    //Habilitamos el boton almacenar
                    checkRadioButton = true;
                }

                break;

        }

        // Clearing the last remaining rating turns the flag off, so the send check in
        // enviarSolicitudInfoAlumno needs text again.
        if (checkTareas.isEmpty() && checkTrabajos.isEmpty() && checkActitud.isEmpty()) {
            checkRadioButton = false;
        }

    }

    /**
     * Sends only if at least one of the four text fields is non-empty or checkRadioButton is set;
     * otherwise a toast is shown and nothing is sent. Text is not trimmed, so a field holding only
     * spaces counts as data. Example: all fields empty but a rating preloaded from the server sets
     * the flag, so the answer is sent again.
     */
    public void enviarSolicitudInfoAlumno() {
        String editCuadernoX = editCuaderno.getText().toString();
        String editEstudioX = editEstudio.getText().toString();
        String editImprEvalX = editImprEval.getText().toString();
        String editObservsX = editObservs.getText().toString();

        // The flag is also true after a preload, so a previous answer with at least one rating can
        // be resent without any change.
        boolean radioButtonPulsado = checkRadioButton;

        //Obliga a que haya info en al menos uno de los campos para enviar
        if(!editCuadernoX.isEmpty() || !editEstudioX.isEmpty() || !editImprEvalX.isEmpty()
                || !editObservsX.isEmpty() || radioButtonPulsado){
            enviarJSONSolictInfoAlum();
        }
        else {
            Toast.makeText(getApplicationContext(), "Almenos un campo ha de tener datos", Toast.LENGTH_SHORT).show();
        }
    }

    //Funcion que envia a la API la respuesta de la solicitud de informacion del alumno
    public void enviarJSONSolictInfoAlum() {
        // The same dialog used for loading is shown again for the POST.
        Util.showpDialogGeneral(progressDialog);

        // The path ends in the solicitud_id stored by procesarJSONSolInfAlm; before the detail has
        // loaded, the map has no such key and the path ends in "null".
        String urlRespuesta = Util.ConfiguracionUrls.getApiUrl("notificaciones/alumno_informacion/" + notificacionesDetalle.get("solicitud_id"));

        // The body has the shape {"asignatura_id": ..., "respuesta": {...}}; ratings not picked go
        // out as "", and asignatura_id is sent as the string stored in the map, not as a number.
        JSONObject cuerpo = new JSONObject();
        JSONObject datos = new JSONObject();

        try {
            datos.put("tareas", checkTareas);
            datos.put("trabajos", checkTrabajos);
            datos.put("actitud", checkActitud);

            // The texts are read again from the EditTexts here instead of being passed in from
            // enviarSolicitudInfoAlumno, so both read the fields' current values.
            datos.put("cuaderno", editCuaderno.getText().toString());
            datos.put("estudio", editEstudio.getText().toString());
            datos.put("impresion_de_la_evaluacion", editImprEval.getText().toString());
            datos.put("observaciones", editObservs.getText().toString());

            cuerpo.put("asignatura_id", notificacionesDetalle.get("asignatura_id"));
            cuerpo.put("respuesta", datos);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Same three headers as the detail GET in cargarDetalleNotif.
        Map<String, String> headersx = new HashMap<>();
        headersx.put("Content-Type", "application/json; charset=utf-8");
        headersx.put("Accept", "application/json");
        headersx.put("authorization", Authorization);

        // Only onSuccess is overridden here, and it hands the body to validarEnviarJSONSolInfAlm;
        // other outcomes are left to VolleyJSONResponseCallbackBase.
        VolleyUtils.accesoApiCifra(SolicitudInfoAlumno.this, Request.Method.POST, urlRespuesta, "envioJson", cuerpo, headersx,
                new VolleyJSONResponseCallbackBase(SolicitudInfoAlumno.this, false, progressDialog) {
                    @Override
                    public void onSuccess(JSONObject response, String tag) {
                        super.onSuccess(response, tag);
                        validarEnviarJSONSolInfAlm(response);
                    }
                });

    }

    /**
     * The tag "notifdetalle" is the only value the switches in procesarJSONSolInfAlm act on, so
     * renaming it here needs the same change there.
     */
    public void cargarSolictInfoAlum(){

        String urlApiNotifSol = Util.ConfiguracionUrls.getApiUrl("notificaciones/detalle/" + idNotif);
        cargarDetalleNotif(urlApiNotifSol, "notifdetalle");
    }

    /**
     * GET with an empty JSON body; the tag passed in here is what onSuccess forwards to
     * validarJSONSolInfAlm and then procesarJSONSolInfAlm.
     */
    private void cargarDetalleNotif(String url, String tipo){

        JSONObject cuerpo = new JSONObject();

        Map<String, String> headersx = new HashMap<>();
        headersx.put("Content-Type", "application/json; charset=utf-8");
        headersx.put("Accept", "application/json");
        headersx.put("authorization", Authorization);

        VolleyUtils.accesoApiCifra(SolicitudInfoAlumno.this, Request.Method.GET, url, tipo, cuerpo, headersx,
                new VolleyJSONResponseCallbackBase(SolicitudInfoAlumno.this, false, progressDialog) {
                    @Override
                    public void onSuccess(JSONObject response, String tag) {
                        super.onSuccess(response, tag);
                        validarJSONSolInfAlm(response, tag);
                    }
                });
    }

    //Funcion que comprueba el estado de la respuesta del detalle y la procesa si es correcta
    private void validarJSONSolInfAlm(JSONObject response, String tag) {

        try {

            //Almacenamos el estatus de la respuesta enviada por la APIREST
            Integer estatusrespuesta = response.getInt("status");

            // The status is read from the JSON body. Only 200 hides the spinner and parses the
            // detail; any other value shows a toast with the code, and a body without "status"
            // goes to the JSONException toast.
            if(estatusrespuesta == 200){
                //Ocultamos el spinner de carga
                Util.hideDialogGeneral(progressDialog);
                procesarJSONSolInfAlm(response, tag);

            } else{
                Toast.makeText(getApplicationContext(),
                        "Api status= " + estatusrespuesta
                        , Toast.LENGTH_SHORT).show();
            }

        } catch (JSONException e) {
            Toast.makeText(getApplicationContext(), "Exception= " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    //Funcion que comprueba el estado de la respuesta al envio y cierra la actividad si es correcta
    private void validarEnviarJSONSolInfAlm(JSONObject response) {

        try{

            //Almacenamos el estatus de la respuesta enviada por la APIREST
            Integer estatusrespuesta = response.getInt("status");

            // On 200 the activity closes two seconds after the toast; any other status keeps the
            // screen and its input open, so the user can press send again.
            if(estatusrespuesta == 200){
                Toast.makeText(getApplicationContext(),"Los datos se han almacenado correctamente.",Toast.LENGTH_SHORT).show();
                //Cerramos la actividad despues de los 2 segundos

                Util.delay(2, () -> {
                    // finish comes first so that the slide animation applies to leaving this
                    // activity.
                    finish();
                    overridePendingTransition(R.anim.right_out, R.anim.right_in);
                });

            } else{
                Toast.makeText(getApplicationContext(),
                        "Api status= " + estatusrespuesta
                        , Toast.LENGTH_SHORT).show();
            }

        } catch (JSONException e) {
            Toast.makeText(getApplicationContext(), "Exception= " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }


    //Funcion que obtiene el elemento data del Json y almacena los valores clave = valor asi como los valores del elemento campos
    private void procesarJSONSolInfAlm(JSONObject response, String tag) {

        try {

            // Cleared first so that keys from an earlier load do not survive; the seven "campos"
            // keys are put back only when the server sends campos.
            notificacionesDetalle.clear();

            //Detectamos el elemento data del json
            JSONObject layout = response.getJSONObject("data");

            // "leido" is required: if it is missing, getBoolean throws, and the JSONException
            // catch shows a toast, so nothing is displayed.
            boolean leido = layout.getBoolean("leido");

            // Marking as read happens before anything is displayed. A non-numeric idNotif makes
            // parseInt throw, and the catch below then skips the whole display.
            if(!leido){
                //Marcamos la notificacion como leida
                Util.marcarComunicLeida("Notificacion", Integer.parseInt(idNotif), Authorization, SolicitudInfoAlumno.this);
            }

            // Two switches on the tag: this one stores values and the second one displays them.
            // Any tag other than "notifdetalle" leaves the map empty and the views untouched.
            switch (tag) {
                case "notifdetalle":

                    //Almacenamos las variables obtenidas
                    String nombreTitulo = layout.getString("titulo");
                    String descripcion = layout.getString("descripcion");

                    // The sender object and "solicitud_informacion" with its "asignatura_id" and
                    // "id" are required; any missing key throws JSONException before anything is
                    // displayed.
                    JSONObject usuarioRemitente = layout.getJSONObject("usuario_remitente");
                    String nombre = usuarioRemitente.getString("nombre");
                    Integer idRemite = usuarioRemitente.getInt("id");

                    JSONObject solicitudInfoAlumno = layout.getJSONObject("solicitud_informacion");
                    Integer asignatura_id = solicitudInfoAlumno.getInt("asignatura_id");

                    // Both ids are stored as decimal strings, and the send path later uses them in
                    // the POST URL and body.
                    Integer solicitud_id = solicitudInfoAlumno.getInt("id");

                    // The color text must be a format Color.parseColor accepts, such as "#RRGGBB";
                    // if it is not, the IllegalArgumentException is caught by the generic catch
                    // below.
                    String colorNotificacion = layout.getString("color");

                    //Set property value
                    notificacionesDetalle.put("titulo",nombreTitulo);
                    notificacionesDetalle.put("descripcion",descripcion);
                    notificacionesDetalle.put("nombreremitente",nombre);
                    notificacionesDetalle.put("idremitente",idRemite.toString());
                    notificacionesDetalle.put("asignatura_id",asignatura_id.toString());
                    notificacionesDetalle.put("solicitud_id",solicitud_id.toString());
                    notificacionesDetalle.put("color",colorNotificacion);


                    // isNull is true both when "campos" is absent and when it is JSON null,
                    // meaning there is no previous answer; check* and cad* then keep their current
                    // values.
                    if (!solicitudInfoAlumno.isNull("campos")){

                        JSONObject campos = solicitudInfoAlumno.getJSONObject("campos");
                        // All seven keys must be present once campos exists; a missing one throws
                        // JSONException, and the ratings read before it have already been
                        // overwritten.
                        checkTareas = campos.getString("tareas");
                        checkTrabajos = campos.getString("trabajos");
                        checkActitud = campos.getString("actitud");

                        cadCuaderno = campos.getString("cuaderno");
                        cadEstudio = campos.getString("estudio");
                        cadImprEval = campos.getString("impresion_de_la_evaluacion");
                        cadObsercs = campos.getString("observaciones");

                        notificacionesDetalle.put("tareas",checkTareas);
                        notificacionesDetalle.put("trabajos",checkTrabajos);
                        notificacionesDetalle.put("actitud",checkActitud);
                        notificacionesDetalle.put("cuaderno",cadCuaderno);
                        notificacionesDetalle.put("estudio",cadEstudio);
                        notificacionesDetalle.put("impresion_de_la_evaluacion",cadImprEval);
                        notificacionesDetalle.put("observaciones",cadObsercs);

                    }


            }

            switch (tag) {
                case "notifdetalle":

                    //Cargamos los datos del Json en TextView
                    mostrarJSON_SolInfAlm();
                    break;
            }



        } catch (JSONException e) {
            // JSON error
            Log.e(TAGSOLINFALM, "Json parsing error: " + e.getMessage());
            Toast.makeText(getApplicationContext(), "Exception= " + e.getMessage(), Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Exception= " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Reads notificacionesDetalle and the ratings and texts of a previous answer. Any exception
     * thrown here is caught in procesarJSONSolInfAlm, which shows it, and stops the remaining steps.
     */
    private void mostrarJSON_SolInfAlm(){

        //Cargamos los datos del Json en TextView

        TextView tituloSolicInf = this.findViewById(R.id.tituloSolicitudInfoAlumno);
        // These views, the WebView and the rating buttons are looked up again on each call rather
        // than kept as fields.
        TextView remitenteSolicInf = this.findViewById(R.id.remitenteSolicitudInfoAlumno);
        ImageView colorSolicInf = this.findViewById(R.id.colorNotSolicitudInfoAlumno);

        WebView wv = this.findViewById(R.id.id_webview_SolicitudInfoAlumno);

        tituloSolicInf.setText(notificacionesDetalle.get("titulo"));

        //Forzar a que el colorNotificacion se alinie a la altura del titulo y el remitente
        Layout layoutTit = tituloSolicInf.getLayout();
        Layout layoutRem = remitenteSolicInf.getLayout();

        // getLayout returns null before the TextView's first layout pass; the marker then keeps
        // its layout height. Otherwise its height is both text heights plus 10 px, for example 60
        // + 40 + 10 = 110 px.
        if (layoutTit != null && layoutRem != null) {
            int imgaltura = layoutTit.getHeight() + layoutRem.getHeight() + 10;
            ViewGroup.LayoutParams colorParams = colorSolicInf.getLayoutParams();
            colorParams.height = imgaltura;
            colorSolicInf.setLayoutParams(colorParams);
        }

        remitenteSolicInf.setText(notificacionesDetalle.get("nombreremitente"));
        // parseColor throws on an unknown format, and the catch in procesarJSONSolInfAlm turns
        // that into a toast.
        colorSolicInf.setBackgroundColor(Color.parseColor(notificacionesDetalle.get("color")));

        //Visualizamos la descripcion en el WebView
        wv.loadDataWithBaseURL(null,notificacionesDetalle.get("descripcion"), "text/html", "utf-8", null);

        //Cargamos en los RadioButtons y poder marcarlos

        //Obtenemos los datos de App
        String tareas = checkTareas.toLowerCase();
        // Lowercasing only affects which button is checked below; the stored check* strings keep
        // the server's case and are posted that way unless changed by a tap.
        String trabajos = checkTrabajos.toLowerCase();
        String actitud = checkActitud.toLowerCase();

        //Tareas
        RadioButton rbtBueno  = findViewById(R.id.radioButtonTareasBueno);
        RadioButton rbtNormal  = findViewById(R.id.radioButtonTareasNormal);
        RadioButton rbtPoco  = findViewById(R.id.radioButtonTareasPoco);

        // A value matching no case, including "", leaves the group unchecked and the flag
        // unchanged. setChecked does not fire the click handler, so checkTareas keeps the server
        // value, and a later tap on the same button clears it.
        switch (tareas) {
            case bueno:
                rbtBueno.setChecked(true);
                checkRadioButton = true;
                break;
            case normal:
                rbtNormal.setChecked(true);
                checkRadioButton = true;
                break;
            case poco:
                rbtPoco.setChecked(true);
                checkRadioButton = true;
                break;
        }

        //Trabajos
        RadioButton rbtBuenoTrab  = findViewById(R.id.radioButtonTrabajosBueno);
        RadioButton rbtNormalTrab  = findViewById(R.id.radioButtonTrabajosNormal);
        RadioButton rbtMaloTrab  = findViewById(R.id.radioButtonTrabajosMalo);

        // Same matching for assignments, where "malo" replaces "poco".
        switch (trabajos) {
            case bueno:
                rbtBuenoTrab.setChecked(true);
                checkRadioButton = true;
                break;
            case normal:
                rbtNormalTrab.setChecked(true);
                checkRadioButton = true;
                break;
            case malo:
                rbtMaloTrab.setChecked(true);
                checkRadioButton = true;
                break;
        }

        //Actitud
        RadioButton rbtMuyBuenoAct  = findViewById(R.id.radioButtonActitudMuyBuena);
        RadioButton rbtBuenoAct  = findViewById(R.id.radioButtonActitudBuena);
        RadioButton rbtNormalAct  = findViewById(R.id.radioButtonActitudNormal);
        RadioButton rbtPasivaAct  = findViewById(R.id.radioButtonActitudPasiva);
        RadioButton rbtNegativaAct  = findViewById(R.id.radioButtonActitudNegativa);

        // Same matching for attitude across its five values.
        switch (actitud) {
            case muybuena:
                rbtMuyBuenoAct.setChecked(true);
                checkRadioButton = true;
                break;
            case buena:
                rbtBuenoAct.setChecked(true);
                checkRadioButton = true;
                break;
            case normal:
                rbtNormalAct.setChecked(true);
                checkRadioButton = true;
                break;
            case pasiva:
                rbtPasivaAct.setChecked(true);
                checkRadioButton = true;
                break;
            case negativa:
                rbtNegativaAct.setChecked(true);
                checkRadioButton = true;
                break;
        }

        //Rellenamos los EditText con los valores recibidos

        if (!cadCuaderno.isEmpty()){
            editCuaderno.setText(cadCuaderno);
        }

        if (!cadEstudio.isEmpty()){
            editEstudio.setText(cadEstudio);
        }

        if (!cadImprEval.isEmpty()){
            editImprEval.setText(cadImprEval);
        }

        if (!cadObsercs.isEmpty()){
            editObservs.setText(cadObsercs);
        }


    }

}
