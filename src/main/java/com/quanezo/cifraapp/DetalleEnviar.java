/*
 * Shows one notification taken from a list passed in the Intent and lets the user send a written
 * justification for it. onCreate reads the extras, fills the title, colour bar, date and HTML
 * description from the list entry whose "id" matches, and reports the notification as read if that
 * entry's "leido" is "false". The button checks the text, shows the spinner and POSTs it to
 * notificaciones/justificar/<id>. A 200 or 400 reply shows the server's message and closes the
 * screen after a short delay, while any other status only shows a toast.
 */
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DetalleEnviar extends AppCompatActivity
{
    /**
     * Authorization is sent unchanged as the "authorization" header; idNotif is matched against
     * each entry's "id", appended to the URL and parsed as an int when marking read; tipoNotif
     * goes into the request body.
     */
    String idNotif, tipoNotif, Authorization;
    WebView descripcionWebView;
    /**
     * Each map is one notification with the keys id, leido, titulo, color, fecha and descripcion.
     * Starting empty means the loops below do nothing when there are no extras.
     */
    ArrayList<HashMap<String, String>> notificacionesDeListAll = new ArrayList<>();
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalle_enviar);

        // Hands this activity to the application object's setObj; any failure is only printed.
        try {
            ((cifraeduand)getApplication()).setObj(this);
        }catch (Exception e){e.printStackTrace();}

        descripcionWebView = findViewById(R.id.id_webview_DetalleEnviar);
        descripcionWebView.setBackgroundColor(Color.TRANSPARENT);

        // One spinner for the whole screen, shown by enviarJustificacion and passed to the
        // response callback.
        progressDialog = Util.createDialogSpinner(this, getString(R.string.spinnerActDatos));

        Bundle extras = getIntent().getExtras();
        if(extras!=null)
        {
            Authorization= (String) extras.get("datosusuariologin");
            idNotif = (String) extras.get("idnotif");
            tipoNotif = (String) extras.get("tipo");
            notificacionesDeListAll = (ArrayList) getIntent().getSerializableExtra("arrNotif");
            Log.d("id",idNotif);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Notificaciones");
        }

        Button enviarDetalleEnviar = findViewById(R.id.enviarDetalleEnviar);
        enviarDetalleEnviar.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                enviarDetalleEnviar();
            }
        });

        // Must run after the extras are read, because it looks up idNotif in the list.
        mostrarDatos();

        // leido stays "" when no entry matches, so no read event is sent; if several entries share
        // the id, the last one wins.
        String leido = "";
        for (Map<String,String> map : notificacionesDeListAll) {

            if (map.get("id").equals(idNotif)) { //Localiza la notificación que estamos tratando en el objeto
                leido = map.get("leido");
            }
        }
        if(leido.equals("false")){//Si es una notificación no leida previamente, se envía el evento al servidor para que la  marque como leida
            // idNotif must be numeric here, otherwise parseInt throws NumberFormatException.
            Util.marcarComunicLeida("Notificacion", Integer.parseInt(idNotif), Authorization, this);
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
     * Only an empty string is rejected with the CampoVacio toast; text of spaces alone is sent.
     */
    private void enviarDetalleEnviar() {
        EditText editText = findViewById(R.id.editJustificar);
        String textoJustificar = editText.getText().toString();

        if (textoJustificar.isEmpty()) { //prueba que el editText no está vacío
            Toast.makeText(getApplicationContext(), R.string.CampoVacio, Toast.LENGTH_SHORT).show();
        } else {
            enviarJustificacion(textoJustificar);
        }
    }

    /**
     * Builds the body; for example tipoNotif "ausencia" and text "Cita" give
     * {"tipo":"ausencia","respuesta":{"tipo":"string","valor":"Cita"}}. A JSONException is only
     * printed and the request is still sent.
     */
    private void enviarJustificacion(String textoJustificar) {
        Util.showpDialogGeneral(progressDialog);
        String url = Util.ConfiguracionUrls.getApiUrl("notificaciones/justificar/"+idNotif);
        String tag_json_obj = "envioJson";
        JSONObject jsonBody = new JSONObject();
        JSONObject respuesta = new JSONObject();
        try {
            respuesta.put("tipo", "string");
            respuesta.put("valor", textoJustificar);
            jsonBody.put("tipo", tipoNotif);
            jsonBody.put("respuesta", respuesta);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Accept", "application/json");
        headers.put("authorization", Authorization);

        // super.onSuccess runs before the status check, so the base class's success handling
        // happens for every status.
        VolleyUtils.accesoApiCifra(this, Request.Method.POST, url, tag_json_obj, jsonBody, headers,
                new VolleyJSONResponseCallbackBase(this, true, progressDialog) {
                    @Override
                    public void onSuccess(JSONObject response, String tag_json_obj) {
                        super.onSuccess(response, tag_json_obj);
                        validarEnviarJSONDetEnviar(response);
                    }
                });
    }

    /**
     * Reads "status" from the reply; a missing or non-numeric field lands in the catch and shows
     * the exception text.
     */
    private void validarEnviarJSONDetEnviar(JSONObject response) {

        String msg;
        try {
            Integer status = response.getInt("status");
            if (status == 200) {
                msg = response.getString("data");
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                Util.delay(2, new Util.DelayCallback()
                {
                    @Override
                    public void afterDelay()
                    {
                        finish();
                        overridePendingTransition(R.anim.right_out, R.anim.right_in);
                    }
                });
            } else if (status == 400) {
                // A 400 reply must carry error.message; without it the catch shows the exception
                // and the screen stays open.
                msg = response.getJSONObject("error").getString("message");
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                Util.delay(2, new Util.DelayCallback()
                {
                    @Override
                    public void afterDelay()
                    {
                        finish();
                        overridePendingTransition(R.anim.right_out, R.anim.right_in);
                    }
                });
            } else {
                // Any other status leaves the activity open so the user can retry.
                Toast.makeText(getApplicationContext(),"Api status= " + status, Toast.LENGTH_SHORT).show();
            }

        } catch (JSONException e) {
            Toast.makeText(getApplicationContext(),"Exception= " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * The list must not be empty, because the title is first taken from entry 0 and only replaced
     * when an entry matches idNotif.
     */
    private void mostrarDatos() {
        final TextView tituloTextView = findViewById(R.id.tituloDetalleEnviar);
        final ImageView colorNotImageView = findViewById(R.id.colorNotDetalleEnviar);
        final TextView fechaTextView  = findViewById(R.id.remitenteDetalleEnviar);

        tituloTextView.setText(notificacionesDeListAll.get(0).get("titulo"));

        // getLayout returns null until the views are laid out, so the bar resize waits 0.2 via
        // Util.delay. For example, a 60 px title and 40 px date make the bar 110 px; if either
        // layout is still null, nothing changes.
        Util.delay(0.2, new Util.DelayCallback()
        {
            @Override
            public void afterDelay()
            {
                Layout layoutTitulo= tituloTextView.getLayout();
                Layout layoutFecha= fechaTextView.getLayout();
                if(layoutTitulo!= null && layoutFecha!= null){
                    int lineas=layoutTitulo.getHeight()+layoutFecha.getHeight();
                    ViewGroup.LayoutParams parametros= colorNotImageView.getLayoutParams();
                    parametros.height=lineas+10;
                    colorNotImageView.setLayoutParams(parametros);
                }
            }
        });

        for (int i = 0; i < notificacionesDeListAll.size(); i++) {
            if (notificacionesDeListAll.get(i).get("id").equals(idNotif)) {
                tituloTextView.setText(notificacionesDeListAll.get(i).get("titulo"));
                // Color.parseColor throws IllegalArgumentException if the entry's color string is
                // not a valid colour.
                colorNotImageView.setBackgroundColor(Color.parseColor(notificacionesDeListAll.get(i).get("color")));
                fechaTextView.setText(notificacionesDeListAll.get(i).get("fecha"));
                descripcionWebView.loadDataWithBaseURL(null, notificacionesDeListAll.get(i).get("descripcion"), "text/html", "utf-8", null);
            }
        }
    }
}
