/*
 * Shows the detail of a grade notification: title, date, colour bar, subject, evaluation, assessed
 * item, grade, grade range and the photo of the matching student. onCreate hides the grade views,
 * reads the intent extras including the serialized student list "arrTut", shows a spinner and
 * requests notificaciones/detalle/{id}. On status 200 validarDatos hides the spinner and hands the
 * reply to procesarDescripCalificacion. That method marks the notification read if needed, formats
 * the date and copies the values from "alumno_competencia" into the
 * notificacionesDetalleCalificacion map, then calls mostrarDatos, which reveals and fills the
 * views from that map. arrTutelados has to be set before the reply arrives, because mostrarDatos
 * loops over it.
 */
package com.quanezo.cifraapp;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Layout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DetalleCalificacion extends AppCompatActivity {
    private ProgressDialog progressDialog; //ProgressDialog usado para la espera
    private String TAGDESCCALIF = SolicitudInfoAlumno.class.getSimpleName();
    //Datos de la llamada
    String Authorization;
    String idNotif;
    String tipoNotif;
    String cadVolver;
    /**
     * Every value is stored as a string; "nota_maxima" and "nota_minima" hold "0" when the grade
     * type gives no range.
     */
    HashMap<String, String> notificacionesDetalleCalificacion = new HashMap<>();
    TextView tituloTextView,fechaTextView, asignaturaTextView, evalTextView, examenTextView, notaTextView, rangoCalificacion;
    ImageView colorNotImageView;
    ImageView userImageView;
    //Para obtener datos del alumno
    ArrayList<HashMap<String, String>> arrTutelados;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalle_calificacion);
        //Obtenemos los controles de la interface

        tituloTextView = findViewById(R.id.tituloDetalleCalificacion);
        fechaTextView = findViewById(R.id.fechaDetalleCalificacion);
        colorNotImageView = findViewById(R.id.colorNotDetalleCalificacion);
        asignaturaTextView = findViewById(R.id.asignaturaCalificacion);
        evalTextView = findViewById(R.id.evalCalificacion);
        examenTextView = findViewById(R.id.examenCalificacion);
        notaTextView = findViewById(R.id.notaCalificacion);
        userImageView = findViewById(R.id.userCalificacion);
        rangoCalificacion = findViewById(R.id.rangoCalificacion);
        // All nine grade views stay hidden until a reply has been processed; gestionarInterface is
        // the only place that toggles them as a group.
        gestionarInterface(View.INVISIBLE);

        // Registers this screen with the application object; any exception, including a failed
        // cast, is only printed.
        try {
            ((cifraeduand) getApplication()).setObj(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //Crea el spinner para la espera de datos
        progressDialog = Util.createDialogSpinner(this, getString(R.string.spinnerActNotaCalif));
        //Recogemos los datos de la llamada
        Bundle bundle =getIntent().getExtras();
        if (bundle != null) {
            Authorization = (String) bundle.get("datosusuariologin");
            idNotif = (String) bundle.get("idnotif");
            tipoNotif = (String) bundle.get("tipo");
            cadVolver = (String) bundle.get("cadvolver");
            Log.d("id",idNotif);
            // Unchecked cast of the serialized extra. Each entry is read in mostrarDatos through
            // the keys "nombre", "apellidos" and "foto". If the extra is missing this stays null,
            // and the loop in mostrarDatos then throws, which the generic catch in
            // procesarDescripCalificacion reports as a toast.
            arrTutelados = (ArrayList<HashMap<String, String>>) getIntent().getSerializableExtra("arrTut");
        }
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(cadVolver);
        //Cargar el progressDialog
        Util.showpDialogGeneral(progressDialog);
        //Carga el detalle de la comunicación
        cargarDetalleCalificacion();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
    }

    /**
     * Applies one visibility value to all nine grade views, so showing and hiding always cover the
     * same set.
     */
    private void gestionarInterface (int visibilidad) {
        tituloTextView.setVisibility(visibilidad);
        fechaTextView.setVisibility(visibilidad);
        colorNotImageView.setVisibility(visibilidad);
        asignaturaTextView.setVisibility(visibilidad);
        evalTextView.setVisibility(visibilidad);
        examenTextView.setVisibility(visibilidad);
        notaTextView.setVisibility(visibilidad);
        rangoCalificacion.setVisibility(visibilidad);
        userImageView.setVisibility(visibilidad);
    }

    /**
     * Requests the notification detail with an empty JSON body, using the type as the request tag.
     */
    private void cargarDetalleCalificacion() {
        String cadServicio = "notificaciones/detalle/"+idNotif;
        String url = Util.ConfiguracionUrls.getApiUrl(cadServicio);
        String tag_json_obj = tipoNotif;
        JSONObject jParam = new JSONObject();

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Accept", "application/json");
        headers.put("authorization",Authorization);

        VolleyUtils.accesoApiCifra(this, Request.Method.GET, url, tag_json_obj, jParam, headers,new VolleyJSONResponseCallbackBase(this, true, progressDialog) {
            @Override
            public void onSuccess(JSONObject resultadoJSON, String mensajeError) {
                super.onSuccess(resultadoJSON,mensajeError);
                validarDatos(resultadoJSON);
            }
        });
    }

    /**
     * On 200 the spinner is hidden here, before parsing, so it is already gone if parsing later
     * fails.
     */
    private void validarDatos(JSONObject resultadoJSON) {
        try {
            int status = resultadoJSON.getInt("status");
            if(status==200) {
                Util.hideDialogGeneral(progressDialog);
                procesarDescripCalificacion(resultadoJSON);
            }
            else
                Toast.makeText(getApplicationContext(), "Api status= "+status, Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            Toast.makeText(getApplicationContext(), "Exception= "+e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears the map first, then reports the notification as read when "leido" is false. A
     * non-numeric id throws NumberFormatException, which the generic catch below reports.
     */
    private void procesarDescripCalificacion(JSONObject j) {
        try {
            notificacionesDetalleCalificacion.clear();
            JSONObject jData = j.getJSONObject("data");
            Boolean leido = jData.getBoolean("leido");
            if (!leido) {
                String tipo = "Notificacion";
                int notificacionId = Integer.parseInt(idNotif);
                Util.marcarComunicLeida(tipo,notificacionId,Authorization,this);
            }
            String titulo_json = jData.getString("titulo");
            // The description comes from "descripcion_limpia"; mostrarDatos searches this text for
            // student names.
            String descripcion_json = jData.getString("descripcion_limpia");
            String fecha_json = jData.getString("created_at");
            // The creation time must be ISO form with milliseconds and a literal Z, read as UTC.
            // The output formatter has no zone set, so it shows the device's default zone.
            SimpleDateFormat pattern1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            pattern1.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date newDate = pattern1.parse(fecha_json);
            SimpleDateFormat pattern2 = new SimpleDateFormat("dd/MM/yyyy HH:mm", new Locale("es", "Es"));
            fecha_json = pattern2.format(newDate);
            notificacionesDetalleCalificacion.put("fecha", fecha_json);
            String color = jData.getString("color");

            notificacionesDetalleCalificacion.put("titulo",titulo_json);
            notificacionesDetalleCalificacion.put("descripcion",descripcion_json);
            notificacionesDetalleCalificacion.put("color", color);

            JSONObject jAlumComp = jData.getJSONObject("alumno_competencia");
            JSONObject jAsignaturas = jAlumComp.getJSONObject("asignatura");
            String asignatura = jAsignaturas.getString("nombre");

            JSONObject jEvaluacion = jAlumComp.getJSONObject("evaluacion");
            String evaluacion = jEvaluacion.getString("nombre");

            JSONObject jItemCuaderno = jAlumComp.getJSONObject("item_cuaderno");
            String examen =  jItemCuaderno.getString("nombre");
            JSONObject jTipoNota = jAlumComp.getJSONObject("tipo_nota");
            // The range is kept only when both bounds are non-null, otherwise both stay 0. getInt
            // drops any fraction, so a maximum of 9.5 is stored as 9.
            int notaMaxima = 0, notaMinima = 0;
            if (!jTipoNota.isNull("nota_maxima") && !jTipoNota.isNull("nota_minima")) {
                notaMaxima = jTipoNota.getInt("nota_maxima");
                notaMinima = jTipoNota.getInt("nota_minima");
            }
            // The grade is read as a raw value so that a number or a string is shown as received;
            // for example 7.5 becomes "7.5", and a JSON null becomes "null".
            Object nota =  jAlumComp.get("valor_nota");

            notificacionesDetalleCalificacion.put("asignatura",asignatura);
            notificacionesDetalleCalificacion.put("evaluacion",evaluacion);
            notificacionesDetalleCalificacion.put("item_cuaderno",examen);
            notificacionesDetalleCalificacion.put("valor_nota",nota.toString());
            notificacionesDetalleCalificacion.put("nota_maxima",Integer.toString(notaMaxima));
            notificacionesDetalleCalificacion.put("nota_minima",Integer.toString(notaMinima));

            mostrarDatos();

        } catch (JSONException e) {
            Log.e(TAGDESCCALIF, "Json parsing error: " + e.getMessage());
            Toast.makeText(getApplicationContext(), "Exception= "+e.getMessage(), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Exception= "+e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * Reveals the views, fills them from the map, sizes the colour bar and picks the student
     * photo.
     */
    private void mostrarDatos() {
        gestionarInterface(View.VISIBLE);
        tituloTextView.setText(notificacionesDetalleCalificacion.get("titulo"));
        // getLayout returns null before the text views have been laid out, and then the colour bar
        // keeps its layout height. When both exist, a 60 px title and a 40 px date give a bar of
        // 60 + 40 + 20 = 120 px.
        Layout layoutTitulo = tituloTextView.getLayout();
        Layout layoutFecha = fechaTextView.getLayout();
        if (layoutTitulo != null && layoutFecha != null) {
            int alturaTitulo = layoutTitulo.getHeight();
            int alturaFecha = layoutFecha.getHeight();

            int alturaImagenColor = alturaTitulo + alturaFecha + 20;
            ViewGroup.LayoutParams params = colorNotImageView.getLayoutParams();
            params.height = alturaImagenColor;
            colorNotImageView.setLayoutParams(params);
        }
        fechaTextView.setText(notificacionesDetalleCalificacion.get("fecha"));
        // Color.parseColor throws on an unrecognised colour string. The catch in
        // procesarDescripCalificacion takes it with a message, and the remaining fields are never
        // filled.
        colorNotImageView.setBackgroundColor(Color.parseColor(notificacionesDetalleCalificacion.get("color")));

        asignaturaTextView.setText(notificacionesDetalleCalificacion.get("asignatura"));
        evalTextView.setText(notificacionesDetalleCalificacion.get("evaluacion"));
        examenTextView.setText(notificacionesDetalleCalificacion.get("item_cuaderno"));
        notaTextView.setText(notificacionesDetalleCalificacion.get("valor_nota"));

        // The range line is shown only when the stored maximum is not "0"; a minimum of 0 and a
        // maximum of 10 give "Calificación de 0 a 10". A grade type whose real maximum is 0 also
        // hides the line.
        if (!notificacionesDetalleCalificacion.get("nota_maxima").equals("0")) {
            String rango = "Calificaci\u00f3n de "+ notificacionesDetalleCalificacion.get("nota_minima")+ " a "+notificacionesDetalleCalificacion.get("nota_maxima");
            rangoCalificacion.setText(rango);
        } else {
            rangoCalificacion.setVisibility(View.INVISIBLE);
        }
        //Obtenemos la foto del alumno.
        String foto = "";
        String nom, apell;
        String descripcion = notificacionesDetalleCalificacion.get("descripcion");

        // A student matches when both their name and surname appear in the description. There is
        // no break, so the last match wins.
        for (int i = 0; i<arrTutelados.size(); i++) {
            HashMap<String, String> alumno = arrTutelados.get(i);
            nom = alumno.get("nombre");
            apell = alumno.get("apellidos");
            if (descripcion.contains(nom) && descripcion.contains(apell)) {
                foto = alumno.get("foto");
                // The literal text "null" counts as no photo, the same as an empty path.
                if (foto.equals("null"))
                    foto = "";
            }
        }

        // A non-empty path is turned into a drawable by Util.obtenerImagen; every other case shows
        // the default user image.
        if (!TextUtils.isEmpty(foto)) {
            userImageView.setImageDrawable(Util.obtenerImagen(foto,this));
        } else {
            userImageView.setImageResource(R.drawable.user);
        }

    }
}
