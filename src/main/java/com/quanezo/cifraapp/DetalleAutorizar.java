/*
 * Shows the detail of an authorization notification fetched from the API and lets the user send a
 * yes or no answer to it. onCreate reads the login header, notification id, type and back label
 * from the intent extras, hides the answer controls, shows a spinner and starts a GET to
 * notificaciones/detalle/{id}. The reply passes through validarDatos and procesarDetAutorizar into
 * the notificacionesDetalleAutorizar map and the adjuntos list, which mostrarDatosDetAutorizar
 * then reads to fill and reveal the views. The radio buttons set respuestaAut, and the send button
 * posts that value to notificaciones/autorizar/{id}; a 200 reply shows the server message and
 * closes the screen after a delay. The map must be filled before mostrarDatosDetAutorizar runs,
 * since it reads the "autorizacion", "ficheros" and "descripcion" keys without null checks.
 */
package com.quanezo.cifraapp;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.quanezo.cifraapp.models.Fichero;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetalleAutorizar extends AppCompatActivity {
    RadioGroup radioGroupDa;
    Button buttonDa;
    TextView tituloTextView, fechaTextView, descView, descTextView, labelRespTextView;
    private ProgressDialog progressDialog; //ProgressDialog usado para la espera
    private String TAGDETAUTORIZAR = DetalleAutorizar.class.getSimpleName();
    /**
     * Sent unchanged as the "authorization" header on both the detail GET and the answer POST; it
     * comes from the "datosusuariologin" extra.
     */
    String authorization;
    /**
     * Kept as a string so it can be appended to both service paths, and parsed to int only when
     * the notification is marked as read.
     */
    String idNotif;
    /**
     * Goes into the POST body as "tipo" and is also used as the request tag for the detail GET.
     */
    String tipoNotif;
    String cadVolver;
    LinearLayout listaAdjuntos;
    private static final Gson GSON = new Gson();

    /**
     * Holds every displayed value as a string, including two marker keys: "autorizacion" is
     * "true", "false", or "" when not yet answered, and "ficheros" is "datos" when the reply had
     * an attachment array, or "" otherwise.
     */
    HashMap<String, String> notificacionesDetalleAutorizar = new HashMap<>();
    /**
     * Starts as true, so pressing send without touching either radio button sends an
     * authorization.
     */
    Boolean respuestaAut = true;
    List<Fichero> adjuntos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalle_autorizar);

        // Registers this screen with the application object; any exception, including a failed
        // cast, is only printed and setup carries on.
        try {
            ((cifraeduand) getApplication()).setObj(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        radioGroupDa = findViewById(R.id.radioRespuestaDetalleAutorizar);
        buttonDa = findViewById(R.id.enviarDetalleAutorizar);
        tituloTextView = findViewById(R.id.tituloDetalleAutorizar);
        fechaTextView = findViewById(R.id.fechaDetalleAutorizar);
        descView = findViewById(R.id.id_webview_DetalleAutorizar);
        descView.setBackgroundColor(Color.TRANSPARENT);
        descTextView = findViewById(R.id.labelDescripDetalleAutorizar);
        labelRespTextView = findViewById(R.id.labelRespuestaDetalleAutorizar);
        listaAdjuntos = findViewById(R.id.listaAdjuntos);

        //Ocultamos las opciones de respuesta mientras que no tenga el detalle de la comunicación
        radioGroupDa.setVisibility(View.INVISIBLE);
        buttonDa.setVisibility(View.INVISIBLE);
        tituloTextView.setVisibility(View.INVISIBLE);
        fechaTextView.setVisibility(View.INVISIBLE);
        descTextView.setVisibility(View.INVISIBLE);
        labelRespTextView.setVisibility(View.INVISIBLE);

        //Crea el spinner para la espera de datos
        progressDialog = Util.createDialogSpinner(this, getString(R.string.spinnerActAutorizacion));

        // All four extras are read with unchecked casts. If there are no extras they stay null,
        // and string concatenation then makes the service paths end in "null".
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            authorization = (String) bundle.get("datosusuariologin");
            idNotif = (String) bundle.get("idnotif");
            tipoNotif = (String) bundle.get("tipo");
            cadVolver = (String) bundle.get("cadvolver");
            Log.d("id",idNotif);

        }
        // The back label is used as the title only when an action bar exists.
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(cadVolver);
        // The click sends whatever respuestaAut holds at that moment; the radio handler below is
        // the only place that changes it.
        buttonDa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enviarDetalleAutorizar();
            }
        });
        //Cargar el progressDialog
        Util.showpDialogGeneral(progressDialog);
        //Carga el detalle de la comunicación
        cargarDetalleAutorizar();
    }

    /**
     * Reacts only when the clicked button ends up checked: the authorize button turns the send
     * button green and sets true, the other turns it red and sets false, and any other id is
     * ignored. The same two colours mark the stored answer in mostrarDatosDetAutorizar.
     */
    public void onRadioButtonClickedDetAut(View view) {
        boolean marcado = ((RadioButton) view).isChecked();
        switch(view.getId()) {
            case R.id.radioButtonAutorizar:
                if (marcado) {
                    buttonDa.setBackgroundColor(Color.parseColor("#23C87D"));
                    respuestaAut = true;
                }
                break;
            case R.id.radioButtonNoAutorizar:
                if (marcado) {
                    buttonDa.setBackgroundColor(Color.parseColor("#FE1D12"));
                    respuestaAut = false;
                }
                break;
        }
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
     * Builds the body {"tipo": tipoNotif, "respuesta": {"tipo": "boolean", "valor": respuestaAut}}
     * and posts it. For example, idNotif "57" and the red button give the path
     * notificaciones/autorizar/57 with "valor": false.
     */
    private void enviarDetalleAutorizar() {
        Util.showpDialogGeneral(progressDialog);

        String cadServicio = "notificaciones/autorizar/"+idNotif;
        String url = Util.ConfiguracionUrls.getApiUrl(cadServicio);
        String tag_json_obj = "envioJson";
        JSONObject jParam = new JSONObject();
        JSONObject jRespuesta = new JSONObject();

        try {
            jRespuesta.put("tipo", "boolean");
            jRespuesta.put("valor", respuestaAut);
            jParam.put("tipo", tipoNotif);
            jParam.put("respuesta", jRespuesta);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Accept", "application/json");
        headers.put("authorization",authorization);

        // The override calls the base onSuccess first and only then checks the reply.
        VolleyUtils.accesoApiCifra(this, Request.Method.POST, url, tag_json_obj, jParam, headers,new VolleyJSONResponseCallbackBase(this,true, progressDialog) {
            @Override
            public void onSuccess(JSONObject resultadoJSON, String mensajeError) {
                super.onSuccess(resultadoJSON,mensajeError);
                validarEnviarJSONDetAut(resultadoJSON);
            }
        });
    }

    /**
     * Only status 200 closes the screen: the "data" string is shown as a toast, then after
     * Util.delay with 2 the activity finishes with a slide animation. Any other status or a
     * missing key shows a toast and keeps the screen open, so the answer can be sent again.
     */
    private void validarEnviarJSONDetAut(JSONObject resultadoJSON) {
        try {
            Integer status = resultadoJSON.getInt("status");


            if(status==200) {
                String respuesta =resultadoJSON.getString("data");
                Toast.makeText(getApplicationContext(), respuesta, Toast.LENGTH_SHORT).show();
                Util.delay(2, new Util.DelayCallback() {
                    @Override
                    public void afterDelay() {
                        finish();
                        overridePendingTransition(R.anim.right_out, R.anim.right_in);
                    }
                });

            }
            else{
                Toast.makeText(getApplicationContext(), "Api status= "+status, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            Toast.makeText(getApplicationContext(), "Exception= "+e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requests the notification detail with an empty JSON body. The spinner it relies on was
     * already shown in onCreate before this call.
     */
    private void cargarDetalleAutorizar() {
        String cadServicio = "notificaciones/detalle/"+idNotif;
        String url = Util.ConfiguracionUrls.getApiUrl(cadServicio);
        String tag_json_obj = tipoNotif;
        JSONObject jParam = new JSONObject();

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Accept", "application/json");
        headers.put("authorization",authorization);

        VolleyUtils.accesoApiCifra(this, Request.Method.GET, url, tag_json_obj, jParam, headers,new VolleyJSONResponseCallbackBase(this, false, progressDialog) {
            @Override
            public void onSuccess(JSONObject resultadoJSON, String mensajeError) {
                super.onSuccess(resultadoJSON,mensajeError);
                validarDatos(resultadoJSON);

            }
        });
  }

    /**
     * Only a 200 status reaches the parser; otherwise the status code or the JSON error is shown
     * and the answer controls stay hidden.
     */
    private void validarDatos(JSONObject resultadoJSON) {
        try {
            Integer status = resultadoJSON.getInt("status");
            if(status==200) {
                procesarDetAutorizar(resultadoJSON);
            }
            else
                Toast.makeText(getApplicationContext(), "Api status= "+status, Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            Toast.makeText(getApplicationContext(), "Exception= "+e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both collections are cleared first so that a repeated reply does not duplicate attachments
     * or leave stale keys. When "leido" is false the notification is reported as read before any
     * display work.
     */
    private void procesarDetAutorizar(JSONObject j) {
        try {
            notificacionesDetalleAutorizar.clear();
            adjuntos.clear();

            JSONObject jData = j.getJSONObject("data");
            Boolean leido = jData.getBoolean("leido");
            if (!leido) {

                String tipo = "Notificacion";
                // A non-numeric idNotif throws NumberFormatException here. The generic catch below
                // takes it, and only the error is shown.
                int notificacionId = Integer.parseInt(idNotif);
                Util.marcarComunicLeida(tipo,notificacionId,authorization,this);
            }
            String titulo_json = jData.getString("titulo");
            String descripcion_json = jData.getString("descripcion");
            String fecha_json = jData.getString("created_at");
            // The creation time must match ISO form with milliseconds and a literal Z, read as
            // UTC; any other shape throws ParseException, which the generic catch below reports.
            SimpleDateFormat pattern1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            pattern1.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date newDate = pattern1.parse(fecha_json);
            // No time zone is set on this formatter, so the UTC time is shown in the device's
            // default zone as day/month/year and 24-hour time.
            SimpleDateFormat pattern2 = new SimpleDateFormat("dd/MM/yyyy HH:mm", new Locale("es", "Es"));
            fecha_json = pattern2.format(newDate);
            notificacionesDetalleAutorizar.put("fecha",fecha_json);
            JSONObject jUsuRemitente = jData.getJSONObject("usuario_remitente");
            String nomRem = jUsuRemitente.getString("nombre");
            Integer idRem = jUsuRemitente.getInt("id");
            String color = jData.getString("color");
            // isNull is true both for a missing key and for a JSON null; either case stores "",
            // which later shows the answer controls instead of a result.
            if (!jData.isNull("autorizacion")) {
                Boolean autorizacion = jData.getBoolean("autorizacion");
                notificacionesDetalleAutorizar.put("autorizacion", autorizacion.toString());
            } else
                notificacionesDetalleAutorizar.put("autorizacion", "");
            // Each array element is taken as its JSON text and parsed by Gson into a Fichero. An
            // empty array still stores the "datos" marker but adds nothing to adjuntos.
            if (!jData.isNull("ficheros")) {
                JSONArray ficherosObject = jData.getJSONArray("ficheros");
                for (int i = 0; i < ficherosObject.length(); i++) {
                    HashMap<String, String> ficherosDetalle = new HashMap<String, String>();
                    String ficherosjsondetalle = ficherosObject.getString(i);
                    Fichero responseCommon = GSON.fromJson(ficherosjsondetalle, Fichero.class);
                    adjuntos.add(responseCommon);
                }
                notificacionesDetalleAutorizar.put("ficheros", "datos");
            } else {
                notificacionesDetalleAutorizar.put("ficheros", "");
            }
            notificacionesDetalleAutorizar.put("titulo", titulo_json);
            notificacionesDetalleAutorizar.put("descripcion", descripcion_json);
            notificacionesDetalleAutorizar.put("nombreremitente", nomRem); //Nombre del remitente
            notificacionesDetalleAutorizar.put("idremitente", idRem.toString()); //Id del remitente
            notificacionesDetalleAutorizar.put("color", color);
            // Display runs only after every key is stored, so any exception above leaves all
            // detail views hidden.
            mostrarDatosDetAutorizar();
        } catch (JSONException e) {
            Log.e(TAGDETAUTORIZAR, "Json parsing error: " + e.getMessage());
            Toast.makeText(getApplicationContext(), "Exception= "+e.getMessage(), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Exception= "+e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Renders the description as HTML in descView, then chooses between the answer controls and a
     * fixed result line.
     */
    private void mostrarDatosDetAutorizar() {
        //Se muestran todos los datos
        tituloTextView.setVisibility(View.VISIBLE);
        fechaTextView.setVisibility(View.VISIBLE);
        descView.setText(android.text.Html.fromHtml(notificacionesDetalleAutorizar.get("descripcion")));

        // An empty value means no answer yet, so the label, radio group and send button appear.
        // Otherwise only the result text is shown, green for "true" and red for anything else, and
        // the send controls stay hidden.
        if (notificacionesDetalleAutorizar.get("autorizacion").isEmpty()){
            //Consentimiento aún sin responder
            labelRespTextView.setVisibility(View.VISIBLE);
            radioGroupDa.setVisibility(View.VISIBLE);
            buttonDa.setVisibility(View.VISIBLE);
        } else {
            descTextView.setVisibility(View.VISIBLE);

            if (notificacionesDetalleAutorizar.get("autorizacion").equals("true")) {
                descTextView.setText(R.string.DadoConsentimiento);
                descTextView.setTextColor(Color.parseColor("#23C87D"));
            } else {
                descTextView.setText(R.string.NoDadoConsentimiento);
                descTextView.setTextColor(Color.parseColor("#FE1D12"));
            }
        }

        // Adds one CajaAdjuntoView per parsed attachment, each given the authorization header.
        // listaAdjuntos is not cleared here, so a second call would append further boxes.
        if (!notificacionesDetalleAutorizar.get("ficheros").isEmpty()) {
            if (!CollectionUtils.isEmpty(adjuntos)) {
                for(Fichero adjunto: adjuntos) {
                    CajaAdjuntoView cajaAdjunto = new CajaAdjuntoView(this, adjunto, authorization);
                    listaAdjuntos.addView(cajaAdjunto);
                }
            }
        }
        // Title and date are filled last; their views were made visible at the start of this
        // method.
        tituloTextView.setText(notificacionesDetalleAutorizar.get("titulo"));
        fechaTextView.setText(notificacionesDetalleAutorizar.get("fecha"));
    }

}
