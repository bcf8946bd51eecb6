/*
 * Fetches one notification's details by id with a GET to notificaciones/detalle/<id> and shows its
 * title, date, colour bar and description. For attendance and discipline types it also shows the
 * justification's tutor, session and reasons. onCreate reads the extras, creates the WebView only
 * for six types, sets the action bar title and starts the request. validarDatos hides the spinner
 * and, on status 200, passes the reply to procesarDescripGeneral. That method rebuilds the shared
 * map, marks the notification read if needed, converts the date and calls mostrarDatos, which
 * renders only from that map.
 */
package com.quanezo.cifraapp;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DetalleGeneral extends AppCompatActivity {

    /**
     * cadVolver becomes the action bar title.
     */
    String idNotif, tipoNotif, cadVolver;
    /**
     * Cleared and refilled on each reply; the keys tutor, sesion and motivos are present only when
     * a justification was read.
     */
    HashMap<String, String> notificacionesDetalleGeneral = new HashMap<String, String>();
    /**
     * Stays null for every type except the six listed in onCreate; null means the plain-text
     * description is used.
     */
    WebView descripcionWebView = null;
    TextView desc2TextView, desc3TextView, desc4TextView;

    private ProgressDialog pDialogDescripGeneral;
    private String TAGDESCGENERAL = SolicitudInfoAlumno.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalle_general);

        try {
            ((cifraeduand)getApplication()).setObj(this);
        }catch (Exception e){e.printStackTrace();}

        desc2TextView = findViewById(R.id.descrip2DetalleGeneral);
        desc3TextView = findViewById(R.id.descrip3DetalleGeneral);
        desc4TextView = findViewById(R.id.descrip4DetalleGeneral);
        pDialogDescripGeneral = Util.createDialogSpinner(this, getString(R.string.spinnerActDatos));

        Bundle extras = getIntent().getExtras();
        if(extras!=null)
        {
            idNotif = (String) extras.get("idnotif");
            tipoNotif = (String) extras.get("tipo");
            cadVolver = (String) extras.get("cadvolver");
            Log.d("id",idNotif);
        }
        // tipoNotif comes from the "tipo" extra and must be non-null, because a switch on a null
        // String throws NullPointerException.
        switch (tipoNotif){
            case "usuario-evento-compartido":
            case "usuario-evento-eliminado":
            case "modificacion-datos-bancarios":
            case "remesa-enviada":
            case "importe-domiciliado":
            case "importe-recibido":
                descripcionWebView = findViewById(R.id.id_webview_DetalleGeneral);
                descripcionWebView.setBackgroundColor(Color.TRANSPARENT);
                // Kept invisible until mostrarDatos loads its content.
                descripcionWebView.setVisibility(View.INVISIBLE);
             break;
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(cadVolver);
        }
        // Shown before the request; validarDatos hides it on both the status and the exception
        // path.
        Util.showpDialogGeneral(pDialogDescripGeneral);
        cargarDetalleJustificacion();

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

    private void cargarDetalleJustificacion() {
        String url = Util.ConfiguracionUrls.getApiUrl("notificaciones/detalle/"+idNotif);
        // The notification type is passed as the request tag, and procesarDescripGeneral switches
        // on the tag it receives.
        String nomVolley = tipoNotif;
        JSONObject jsonBody = new JSONObject();

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Accept", "application/json");
        // The authorization value comes from ConfiguracionHolder, not from the Intent.
        headers.put("authorization",ConfiguracionHolder.getAutorizacion());

        VolleyUtils.accesoApiCifra(this, Request.Method.GET, url, nomVolley, jsonBody, headers,
                new VolleyJSONResponseCallbackBase(this, true, pDialogDescripGeneral) {
                    @Override
                    public void onSuccess(JSONObject response, String tag_json_obj) {
                        super.onSuccess(response, tag_json_obj);
                        validarDatos(response, tag_json_obj);
                    }
                });
    }

    private void validarDatos(JSONObject response, String tag_json_obj) {
        try {

            Integer status = response.getInt("status");
            Util.hideDialogGeneral(pDialogDescripGeneral);
            if (status == 200) { //OK
                procesarDescripGeneral(response, tag_json_obj);
            } else {
                Toast.makeText(getApplicationContext(),"Api status= " + status, Toast.LENGTH_SHORT).show();
            }

        } catch (JSONException e) {
            Util.hideDialogGeneral(pDialogDescripGeneral);
            Toast.makeText(getApplicationContext(),"Exception= " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void procesarDescripGeneral(JSONObject jsonObject, String tag_json_obj) {
        try {
            notificacionesDetalleGeneral.clear();
            JSONObject jsonData = jsonObject.getJSONObject("data");

            // A missing "leido" throws JSONException, which is logged, and nothing is displayed.
            if (!jsonData.getBoolean("leido")) {
                Util.marcarComunicLeida("Notificacion", Integer.parseInt(idNotif), ConfiguracionHolder.getAutorizacion(), this);
            }

            String  titulo = jsonData.getString("titulo");

            // WebView types get the HTML "descripcion", and the others get "descripcion_limpia"
            // for a TextView. Each "\r\n" pair is removed, so "Hola\r\nmundo" becomes "Holamundo".
            String descrip = descripcionWebView !=null?
                    jsonData.getString("descripcion").replaceAll("\r\n", ""):
                    jsonData.getString("descripcion_limpia").replaceAll("\r\n", "") ;

            String  fecha = jsonData.getString("created_at");
            // The stamp is parsed as UTC and formatted in the device's default time zone, since
            // sdf2 sets none; 14:07 UTC shows as 15:07 on a UTC+1 device. A ParseException goes to
            // the last catch and the screen stays empty.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = sdf.parse(fecha); // le pasamos en formato entendido
            SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy HH:mm", new Locale("es", "Es"));
            fecha = sdf2.format(date); //elegimos el formato que queremos

            notificacionesDetalleGeneral.put("fecha", fecha);

            JSONObject jsonRemitente = jsonData.getJSONObject("usuario_remitente");
            String remiNombre = jsonRemitente.getString("nombre");
            Integer remiId = jsonRemitente.getInt("id");
            String color = jsonData.getString("color");

            notificacionesDetalleGeneral.put("titulo",titulo);
            notificacionesDetalleGeneral.put("descripcion",descrip);
            notificacionesDetalleGeneral.put("nombreremitente",remiNombre);
            notificacionesDetalleGeneral.put("idremitente",remiId.toString());
            // An empty color becomes black so that Color.parseColor in mostrarDatos gets a
            // parseable value.
            String hexColor = color.isEmpty()? "#000000" : color;
            notificacionesDetalleGeneral.put("color",hexColor);

            switch (tag_json_obj){
                case "publicacion-nota":
                    desc2TextView.setVisibility(View.INVISIBLE);
                    desc3TextView.setVisibility(View.INVISIBLE);
                    desc4TextView.setVisibility(View.INVISIBLE);
                    break;

                case "ausencia-justificada":
                case "retraso-justificado":
                case "ausencia":
                case "retraso":
                case "retraso-expulsion":
                case "expulsion":
                case "privacion":
                    // A JSON null justificacion leaves the three keys absent, and because the map
                    // was cleared above no earlier values survive; mostrarDatos then hides those
                    // rows.
                    if (!jsonData.isNull("justificacion")) {
                        JSONObject jsonJustificacion = jsonData.getJSONObject("justificacion");
                        String  nombreTutor= jsonJustificacion.getString("tutor");
                        String  nombreSesion= jsonJustificacion.getString("sesion");
                        String  observaciones= jsonJustificacion.getString("observaciones");

                        notificacionesDetalleGeneral.put("tutor",nombreTutor);
                        notificacionesDetalleGeneral.put("sesion",nombreSesion);
                        notificacionesDetalleGeneral.put("motivos",observaciones);
                    }
                    break;

                case "incidencia":
                case "usuario-evento-compartido":
                case "usuario-evento-eliminado":
                case "modificacion-datos-bancarios":
                case "remesa-enviada":
                case "importe-domiciliado":
                case "importe-recibido":
                    // These types have no justification fields, so the three extra rows are
                    // hidden.
                    desc2TextView.setVisibility(View.INVISIBLE);
                    desc3TextView.setVisibility(View.INVISIBLE);
                    desc4TextView.setVisibility(View.INVISIBLE);

                    break;

            }
                // Runs only when all parsing succeeded; any exception skips rendering.
                mostrarDatos();
            } catch (JSONException e)
            {
                // JSON errors are logged under TAGDESCGENERAL, and other exceptions such as parse
                // or number errors are only printed.
                Log.e(TAGDESCGENERAL, "Json parsing error: " + e.getMessage());
            }catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void mostrarDatos() {

        final TextView tituloTextView = findViewById(R.id.tituloDetalleGeneral);
        final TextView fechaTextView  = findViewById(R.id.fechaDetalleGeneral);
        final ImageView colorImageView = findViewById(R.id.colorNotDetalleGeneral);
        TextView descrip1TextView   = findViewById(R.id.descrip1DetalleGeneral);

        tituloTextView.setText(notificacionesDetalleGeneral.get("titulo"));

        // Measured right away and before the date text is set below, so the bar uses the date
        // view's previous height. If either layout is null, the bar keeps its height.
        Layout layoutTitulo= tituloTextView.getLayout();
        Layout layoutFecha= fechaTextView.getLayout();
        if(layoutTitulo!= null && layoutFecha!= null){
             int lineas=layoutTitulo.getHeight()+layoutFecha.getHeight();
            ViewGroup.LayoutParams parametros= colorImageView.getLayoutParams();
            parametros.height=lineas+10;
            colorImageView.setLayoutParams(parametros);
        }

        fechaTextView.setText(notificacionesDetalleGeneral.get("fecha"));
        colorImageView.setBackgroundColor(Color.parseColor(notificacionesDetalleGeneral.get("color")));

        // In WebView mode the plain-text view is hidden and the WebView is made visible here.
        if (descripcionWebView !=null){
            descrip1TextView.setVisibility(View.INVISIBLE);
            descripcionWebView.setVisibility(View.VISIBLE);
            descripcionWebView.loadDataWithBaseURL(null, notificacionesDetalleGeneral.get("descripcion"), "text/html", "utf-8", null);
        }else {
            descrip1TextView.setText(notificacionesDetalleGeneral.get("descripcion"));
        }

        // get returns null for keys never put, which is the only signal that there is no
        // justification.
        String tutor = notificacionesDetalleGeneral.get("tutor");
        String sesion = notificacionesDetalleGeneral.get("sesion");
        String motivos = notificacionesDetalleGeneral.get("motivos");
        // con !=null tenemos suficiente al estar todos a null en caso de que no esté la justificación
        if (tutor != null) {
            // Html.fromHtml makes the label bold; the tutor value itself is also parsed as HTML.
            desc2TextView.setText(Html.fromHtml("<b>Tutor que justifica: </b>" +tutor));
        }else{
            desc2TextView.setVisibility(View.INVISIBLE);
        }
        if (sesion != null) {
            desc3TextView.setText(Html.fromHtml("<b>Sesión que justifica:  </b>" +sesion));
        }else{
            desc3TextView.setVisibility(View.INVISIBLE);
        }
        if (motivos != null) {
            desc4TextView.setText(Html.fromHtml("<b>Motivos: </b>" + motivos));
        }else{
            desc4TextView.setVisibility(View.INVISIBLE);
        }
    }

}
