/*
 * Shows a message thread and lets the user reply to it. The static listaConversacion must be
 * filled before the activity starts; onCreate reads the intent extras, then builds one card view
 * per conversation, marking each message as read. The action bar menu toggles a reply form.
 * Sending posts the trimmed text to the reply endpoint for idMensaje, and a 200 status in the JSON
 * body shows the server's text and closes the screen. onPrepareOptionsMenu stores the menu items
 * that the show/hide helpers later change, so those helpers depend on the menu having been
 * prepared.
 */
package com.quanezo.cifraapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.quanezo.cifraapp.models.Conversacion;
import com.quanezo.cifraapp.models.Fichero;
import com.quanezo.cifraapp.models.ListaConversacion;
import com.quanezo.cifraapp.models.MensajeConversacion;
import com.quanezo.cifraapp.views.ScrollViewSinBloqueoDeEventosHijos;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.util.CollectionUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConversacionActivity extends AppCompatActivity {

    //Estas variables reemplazan al uso de un bundle para pasar el objeto completo
    public static ListaConversacion listaConversacion;
    /**
     * Header value taken from the "datosusuariologin" extra and sent with read marks, attachment
     * boxes and replies.
     */
    String authorization;
    LinearLayout listaMensajes;
    private ProgressDialog progressDialog;
    /**
     * Id of the message being answered; it forms the reply URL and picks the conversation whose
     * sender the form names.
     */
    int idMensaje;
    String tipoNotificacion;
    String cadVolver;
    boolean isRolProfesor = false;
    private String tipoMensajeRecibido;


    private static final SimpleDateFormat format1Men = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    /**
     * Formats send dates as day/month/year and 24-hour time.
     */
    private static final SimpleDateFormat format2Men = new SimpleDateFormat("dd/MM/yyyy HH:mm", new Locale("es","Es"));

    private String TAGMENEDITAR = ConversacionActivity.class.getSimpleName();
    ScrollViewSinBloqueoDeEventosHijos conversacionesScrollView;
    TextView responderATextView;
    View respuestaLayout;
    EditText respuestaEditText;
    /**
     * Set once in onCreate from Util.isPermisosMensajes; when false, both show helpers force every
     * reply control hidden.
     */
    boolean puedeResponder = false;
    /**
     * Chooses between "reply_all" and "reply" in the request body and the form's label.
     */
    boolean responderTodos = false;
    MenuItem itemResponder;
    MenuItem itemResponderTodos;
    MenuItem itemEnviar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversacion);
        try{
            // The cast throws if the application object is another class; the catch lets the
            // screen still open, just without being registered.
            cifraeduand vGlobalApp = (cifraeduand) getApplication();
            vGlobalApp.setObj(this);
        }catch (Exception e){
                e.printStackTrace();
            }

        conversacionesScrollView = findViewById(R.id.conversacionesScrollView);
        listaMensajes = findViewById(R.id.listaMensajes);
        // Hidden while the conversation cards are added and made visible again at the end of
        // onCreate.
        listaMensajes.setVisibility(View.INVISIBLE); // oculto mientras se cargan los mensajes
        responderATextView = findViewById(R.id.responderATextView);
        respuestaLayout = findViewById(R.id.respuestaLayout);
        respuestaEditText = findViewById(R.id.respuestaEditText);

        progressDialog = Util.createDialogSpinner(this, getString(R.string.spinnerActDatos));

        // With no extras, the string fields stay null and idMensaje stays 0.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            authorization = (String) bundle.get("datosusuariologin");
            idMensaje = bundle.getInt("idmen");
            tipoNotificacion = (String) bundle.get("tipo");
            cadVolver = (String) bundle.get("cadvolver");
            isRolProfesor = bundle.getBoolean("isRolProfesor");
            tipoMensajeRecibido = bundle.getString("tipoMensajeRecibido");
        }

        //inicializamos variables
        puedeResponder = Util.isPermisosMensajes(this);


        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(cadVolver);
        }

        cargarConversaciones();
        listaMensajes.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_conversacion, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The items are fetched here because the show/hide helpers call setVisible on them; the
        // form is hidden each time the menu is prepared.
        itemResponder = menu.findItem(R.id.menuResponder);
        itemResponderTodos = menu.findItem(R.id.menuResponderTodos);
        itemEnviar = menu.findItem(R.id.menuEnviar);
        if (!puedeResponder) {
            mostrarBotonResponder(false);
        }
        mostrarFormularioResponder(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menuResponder || id == R.id.menuResponderTodos) {
            // Both reply items open the same form; only this flag tells them apart.
            responderTodos = (id == R.id.menuResponderTodos) ? true : false;
            mostrarFormularioResponder(true);
            return true;
        } else if (id == R.id.menuEnviar) {
            String mensajeRespuesta = respuestaEditText.getText().toString().trim();
            // The text is trimmed first, so a reply of only spaces is rejected.
            if (mensajeRespuesta.isEmpty() == true){
                Util.mostrarMensaje(this ,  R.string.MensajeNoVacio );       //solo se avisa si el mensaje queda vacio tras quitar los espacios de los extremos
            } else {
                enviarRespuesta();
            }
        }
        else if(itemEnviar.isVisible()){
            mostrarFormularioResponder(false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }


    /**
     * Any exception while building the cards hides the spinner and reports the error; cards
     * already added stay on screen.
     */
    private void cargarConversaciones() {
        ArrayList<HashMap<String, String>> listaMensajesParaOrdenar = new ArrayList<HashMap<String, String>>(); //El mensaje original y las respuestas

        try {

       for (Conversacion conversacion : listaConversacion.getData()){
           cargarVistasMensaje(conversacion);
        }
    } catch(Exception e){
        Util.hideDialogGeneral(progressDialog);
        Util.mostrarExcepcion(this, e);
    }
}

    /**
     * Inflates one card for a conversation and appends it to listaMensajes. Each card also
     * triggers a read mark for its message as it is built, so opening the screen marks the whole
     * thread as read.
     */
    private void cargarVistasMensaje(Conversacion conversacion){
        MensajeConversacion mensaje = conversacion.getMensaje();
        Util.marcarComunicLeida("Mensaje", mensaje.getId(), authorization, this); //marcamos como leido el mensaje al visualizarlo
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View mainLayout = inflater.inflate(R.layout.contenido_mensaje_conversacion, listaMensajes,false);

        //Recogemos los View
        TextView asuntoTextView = mainLayout.findViewById(R.id.id_asunto_MensajeConversaciones);
        TextView deTextView = mainLayout.findViewById(R.id.id_de_MensajeConversaciones);
        final TextView paraTextView = mainLayout.findViewById(R.id.id_para_MensajeConversaciones);
        TextView fechaTextView = mainLayout.findViewById(R.id.id_fecha_MensajeConversaciones);
        WebView webView = mainLayout.findViewById(R.id.id_webview_MensajeConversaciones);
        setupWebview(mensaje.getTexto(),webView );

        LinearLayout adjuntosLayout = mainLayout.findViewById(R.id.listaAdjuntos);

        String asunto = "Asunto: " + mensaje.getAsunto();
        String de = "De: " + mensaje.getRemitente().getNombreCompleto();
        asuntoTextView.setText(asunto);
        deTextView.setText(de);

        // Only teachers see the recipient line. Names are joined with "  /  ", so recipients A, B
        // and C give "Para:  A  /  B  /  C", while a single recipient gives just its name.
        if(isRolProfesor){
            String para = "";
            for(int i = 0; i<conversacion.getDestinatarios().size(); i++){
                if(conversacion.getDestinatarios().size()==1){
                    para += conversacion.getDestinatarios().get(i).getNombreCompleto();
                } else if (i<conversacion.getDestinatarios().size()-1){
                    para += conversacion.getDestinatarios().get(i).getNombreCompleto() + "  /  ";
                } else{
                    para += conversacion.getDestinatarios().get(i).getNombreCompleto();
                }

            }
            paraTextView.setSingleLine(true);
            paraTextView.setEllipsize(TextUtils.TruncateAt.END);
            paraTextView.setText("Para:  " + para);
            // The line starts as one ellipsized row. The first tap calls setSingleLine(false) to
            // expand it, and the next tap collapses it again.
            paraTextView.setOnClickListener(new View.OnClickListener() {
                boolean activado = false;

                @Override
                public void onClick(View v) {
                    paraTextView.setSingleLine(activado);
                    activado = !activado;
                }
            });
        } else {
            paraTextView.setVisibility(View.GONE);
        }

        // A missing send date leaves the bare "Fecha: " label.
        if (mensaje.getSent_at() != null) {
            fechaTextView.setText(format2Men.format(mensaje.getSent_at()));
        } else {
            fechaTextView.setText("Fecha: ");
        }

        // One CajaAdjuntoView per file, each given the authorization value.
        if (!CollectionUtils.isEmpty(conversacion.getFicheros())) {
            for (Fichero fichero : conversacion.getFicheros()) {
                adjuntosLayout.addView(new CajaAdjuntoView(this, fichero, authorization));
            }
        }
        listaMensajes.addView(mainLayout);
    }

    private void setupWebview(String texto, WebView mWebview ){
        // Wraps the message HTML in a page whose style limits images to the view's width and
        // breaks long words, so the card does not scroll sideways.
        String formatedTextoBody = "<html><head><style>img{display: inline;height: auto;max-width: 100%;} body{overflow-wrap: break-word;}</style></head><body>"+texto+"</body></html>";
        mWebview.loadDataWithBaseURL(null, formatedTextoBody, "text/html", "UTF-8", null);
        // JavaScript is turned off, so scripts in the message body do not run; zoom works by
        // gesture, with the on-screen controls hidden.
        mWebview.getSettings().setJavaScriptEnabled(false);
        mWebview.getSettings().setBuiltInZoomControls(true);
        mWebview.getSettings().setDisplayZoomControls(false);
        mWebview.setHorizontalScrollBarEnabled(false);
        mWebview.setVerticalScrollBarEnabled(false);
    }

    /**
     * Checks puedeResponder again before sending. The request goes to "mensajes/reply/<idMensaje>"
     * with a JSON body holding "method" and "body". The success handler receives the parsed
     * response and passes it to validarRespuestaEnvio.
     */
    private void enviarRespuesta() {
        if (!puedeResponder){
            Util.mostrarMensaje(this ,  R.string.NoPermitidoResponder );
            return;
        }
        Util.showpDialogGeneral(progressDialog);
        String mensajeRespuesta = respuestaEditText.getText().toString().trim();
        String url = Util.ConfiguracionUrls.getApiUrl("mensajes/reply/" + idMensaje);
        String method = responderTodos ? "reply_all" : "reply";

        JSONObject data = new JSONObject();
        try {
            data.put("method", method);
            data.put("body", mensajeRespuesta);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Headers come from VolleyUtils.defaultHeaders(authorization).
        Map<String, String> headers = VolleyUtils.defaultHeaders(authorization);


            VolleyUtils.accesoApiCifra(
                    this,
                    Request.Method.POST,
                    url,
                    "envioJson",
                    data,
                    headers,
                    new VolleyJSONResponseCallbackBase(this, false, progressDialog) {
                        @Override
                        public void onSuccess(JSONObject data, String message) {
                            super.onSuccess(data, message);
                            validarRespuestaEnvio(data);
                        }

                    }
            );

    }

    /**
     * The API's own "status" field, not the HTTP code, decides success; any value other than 200
     * only shows that value in a toast. A missing field goes to the JSONException handler.
     */
    private void validarRespuestaEnvio(JSONObject response) {

        try {
            int status = response.getInt("status");
            if (status == 200) {
                String mensajeOK = response.getString("data");
                Toast.makeText(getApplicationContext(), mensajeOK, Toast.LENGTH_SHORT).show();
                // Closing is scheduled with Util.delay, while the form-hiding call below runs
                // right away.
                Util.delay(0.200, new Util.DelayCallback() {
                    @Override
                    public void afterDelay() {
                        finish(); // volvemos atras
                        overridePendingTransition(R.anim.right_out, R.anim.right_in);
                    }
                });
                mostrarFormularioResponder(false);
            } else {
                Toast.makeText(getApplicationContext(), "Api status= " + status, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            Util.mostrarExcepcion(this, e);
        }
    }

    /**
     * The reply button is shown exactly when the form is hidden, so the two swap places. Without
     * permission the form is forced closed. Opening scrolls to the top, focuses the text box and
     * asks for the keyboard. Closing clears the text, so a draft is lost.
     */
    private void mostrarFormularioResponder(boolean mostrar) {
        if (!puedeResponder) {
            mostrar = false;
        }
        mostrarBotonResponder(!mostrar);
        if (mostrar) {
            if (responderTodos) {
                responderATextView.setText(R.string.ResponderTodos);
            } else {
                // The label names the sender of the conversation whose message id equals
                // idMensaje.
                responderATextView.setText("Responder a " + getMensajeOrigen().getMensaje().getRemitente().getNombreCompleto());
            }
            responderATextView.setVisibility(View.VISIBLE);
            respuestaLayout.setVisibility(View.VISIBLE);
            conversacionesScrollView.fullScroll(ScrollView.FOCUS_UP);
            respuestaEditText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(respuestaEditText, InputMethodManager.SHOW_IMPLICIT);
        } else {
            Util.ocultarTeclado(this);
            responderATextView.setVisibility(View.GONE);
            respuestaLayout.setVisibility(View.GONE);
            respuestaEditText.setText("");
        }
        itemEnviar.setVisible(mostrar);
        itemEnviar.setEnabled(mostrar);
    }



    /**
     * On the "Enviados" tab both reply items are hidden whatever is passed in. Elsewhere, without
     * permission, both stay hidden. Reply-to-all also needs puedeResponderTodos.
     */
    private void mostrarBotonResponder(boolean mostrar) {
        // Si el mensaje pertenece a la pestaña enviados no se puede responder
        if(!tipoMensajeRecibido.equals("Enviados")){
            if (!puedeResponder) {
                mostrar = false;
            }
            itemResponder.setVisible(mostrar);
            itemResponder.setEnabled(mostrar);
            if (puedeResponderTodos()) {
                itemResponderTodos.setVisible(mostrar);
                itemResponderTodos.setVisible(mostrar);
            } else {
                itemResponderTodos.setVisible(false);
            }
        }else{
            itemResponderTodos.setVisible(false);
            itemResponder.setVisible(false);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code PERMISO_ESCRITURA is handled. A cancelled request yields empty arrays
        // and counts as denied.
        if(requestCode == Util.PERMISO_ESCRITURA){
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                Util.mostrarMensaje(this ,  R.string.permisos_asignados_descargar );
            } else {
                Util.mostrarMensaje(this ,  R.string.permisos_no_asignados_descargar );
                Crashlytics.log("No se han dado los permisos de escritura en el disco");
            }
        }
    }


    /**
     * Reply-to-all is offered only to the teacher role.
     */
    private boolean puedeResponderTodos(){
        if(!isRolProfesor){
            return false;
        }
            return true;
    }

    /**
     * Linear search by message id; it returns null when no conversation matches.
     */
    private Conversacion getMensajeOrigen() {
        for (Conversacion conversacion : listaConversacion.getData()){
            if(conversacion.getMensaje().getId() == idMensaje)
                return conversacion;

        }
        return null;
    }

} // fin de la clase
