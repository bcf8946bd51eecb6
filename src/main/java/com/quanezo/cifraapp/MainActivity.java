/*
 * Runs the login screen. On creation it registers itself with the application object and records
 * whether it was opened from a push notification. It then either goes straight to Comunicaciones
 * when a saved Configuracion exists, or prepares a form login: it stores the device id and push
 * token on the application object, builds a Volley queue, and wires a button that checks
 * connectivity before posting the credentials. A response whose status is 200 has its "data" saved
 * as the Configuracion before the home screen opens; other outcomes show toasts. A recovery dialog
 * posts the user name through the same queue. The queue's requests are cancelled in onStop and the
 * queue is stopped in onDestroy.
 */
package com.quanezo.cifraapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.quanezo.cifraapp.models.Configuracion;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Actividad principal (Login)
 * Es la actividad de entrada. recoge los datos del usuario y contraseña para autenticarlo
 * si ambos son correctos :
 *      -lanza la pantalla de comunicaciones (Comunicaciones)
 * si no:
 *      -Muestra un mensage de error
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Name of the class, passed as the tag to the queue's cancelAll.
     */
    private String TAG = MainActivity.class.getSimpleName();

    Drawable iconEyeOpen;
    Drawable iconEyeClose;

    /**
     * Propiedades
     *
     * @var usuario         Usuario elegido por el usuario para autenticarse
     * @var passwd          Contraseña
     * @var pDialogMain     El dialogo de progreso
     */
    private EditText usuario, passwd;
    private Button acceder;
    private ProgressDialog pDialogMain;
    private ImageView logoInicio;

    RequestQueue requestQueue;
    /**
     * Checked before each login attempt so that the request is not sent without a connection.
     */
    checkInternet chkInt = new checkInternet();
    /**
     * Filled from Util.id only on the login branch, and sent as the "uuid" parameter.
     */
    String uuid = "";

    Boolean isCloseEye  = true;

    @Override
    protected void onStop() {
        super.onStop();

        if (requestQueue != null) {
            requestQueue.cancelAll(TAG);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (requestQueue != null) {
            // Stopping the queue ends its dispatcher threads along with the activity.
            requestQueue.stop();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        try {
            // A failed cast is caught and logged to Crashlytics, so the screen still loads.
            cifraeduand global = (cifraeduand) getApplication();
            global.setObj(this);

        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        // Also called from onRestart, so the application's push flag follows the current intent's
        // extras.
        verificarSiPuladoPush();

        Fabric.with(this, new Crashlytics.Builder().core(new CrashlyticsCore.Builder().disabled(false).build()).build());

        usuario = findViewById(R.id.usuarioLogin);
        passwd = findViewById(R.id.passwordLogin);
        acceder = findViewById(R.id.accesoapli);
        logoInicio = findViewById(R.id.logoCifraLogin);

        inicializacionProcesoLogin();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        verificarSiPuladoPush();
    }

    private void verificarSiPuladoPush() {
        try {
            Boolean isPulsadaPush = false;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // If the extras lack "pulsado", the value is null and is stored as is; a
                // non-Boolean value throws a ClassCastException that is caught below.
                isPulsadaPush = (Boolean)extras.get("pulsado");
            }
            cifraeduand global = (cifraeduand) getApplication();
            global.setIsPulsadaPush(isPulsadaPush);
        } catch (Exception e){
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    void registrarPush(){
        // Asynchronous: the token reaches the application object only when the callback fires.
        // iniciarLogin reads it while building the request, so a login sent earlier carries
        // whatever token was stored before.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(MainActivity.this, new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String token = instanceIdResult.getToken();
                        cifraeduand global = (cifraeduand) getApplication();
                        global.setCadenaPush(token);
                    }
                });
    }

    private void inicializacionProcesoLogin() {
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // A non-null result means a Configuracion was saved, for example by procesarLogin, so the
        // form is skipped and a session spinner is used instead.
        if ( ConfiguracionHolder.cargarConfiguracion(getApplicationContext()) != null ) {
            pDialogMain = Util.createDialogSpinner(this, getString(R.string.spinnerIniSession));
            irHomeSinLogin();
        } else {
            pDialogMain = Util.createDialogSpinner(this, getString(R.string.spinnerLogin));

            uuid = Util.id(this);
            cifraeduand global = (cifraeduand) getApplication();
            global.setUUIDPush(uuid);

            registrarPush();

            // The queue is made once, and kept for the retry after a failed login; onDestroy
            // stops it.
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(this);
            }
            /**
             * Se anula los campos de usuario y contraseña cuando se entra en la aplicación
             */
            usuario.setText("");
            passwd.setText("");

            logoInicio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the logo toggles the soft keyboard, for example to bring it back
                    // after it was dismissed.
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }
            });

            acceder.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The spinner shows before the check; each failure path hides it, and success
                    // hides it in lanzarPantallaHome.
                    Util.showpDialogGeneral(pDialogMain);
                    if (chkInt.isInternetDisponible(connectivityManager)) {
                        iniciarLogin();
                    }
                    else
                    {
                        Util.hideDialogGeneral(pDialogMain);
                        Toast.makeText(getApplicationContext(), R.string.noInternet, Toast.LENGTH_SHORT).show();
                    }
                }
            } );
        }
    }

    private void iniciarLogin() {
        // Request a string response from the provided URL.
        String loginUrl = Util.ConfiguracionUrls.getLoginUrl("login");
        // Encodes spaces only; for example "a b" becomes "a%20b".
        loginUrl = loginUrl.replaceAll(" ", "%20");

        final String token;
        cifraeduand global = (cifraeduand) getApplication();
        token = global.getCadenaPush();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, loginUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Cancels queued requests tagged with TAG before the response is handled, as
                // onStop does, without stopping the activity itself.
                requestQueue.cancelAll(TAG);
                Log.d("Response", response);
                // Success and failure are read from the body text, not the HTTP status. A body
                // whose "status" is 200 goes to procesarLogin. Otherwise "404" means a bad user or
                // password, and anything else is reported as the server not responding.
                if(response.matches("(?s).*\"status\"\\s*:\\s*200\\b.*")) {
                    procesarLogin(response);
                } else if (response.contains("404")) {
                    Util.hideDialogGeneral(pDialogMain);

                    Toast.makeText(getApplicationContext(), R.string.usrpwdNovalido,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Util.hideDialogGeneral(pDialogMain);

                    Toast.makeText(getApplicationContext(), R.string.loginCifraNoResponde,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley names the error class in toString, so
                // "com.android.volley.AuthFailureError" lowercased matches and is reported as a
                // bad user or password; any other error reads as the server not responding.
                if ( error.toString().toLowerCase().contains("authfailureerror") == true) {
                    Toast.makeText(getApplicationContext(), R.string.usrpwdNovalido,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.loginCifraNoResponde,
                            Toast.LENGTH_SHORT).show();
                }

                Util.hideDialogGeneral(pDialogMain);
                Log.d("Error.Response", error.toString());
            }
        }
        ) {
            /**
             * @overrride getParams
             * envia los parametros al servidor
             * user=value; password=value; uuid=value; platform=value; notification_token=value
             */
            @Override
            protected Map<String, String> getParams() {
                // Sent form-encoded, matching the Content-Type header below.
                Map<String, String> params = new HashMap<String, String>();
                params.put("user", usuario.getText().toString());
                params.put("password", passwd.getText().toString());
                params.put("uuid", uuid);
                params.put("platform", "Android");
                params.put("notification_token", token);

                return params;
            }

            /**
             * @override getHeaders
             * Cabeceras
             */
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("Accept", "application/json");
                return headers;
            }
        };

        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);
    }

    private void procesarLogin(String response) {
        try {
            // Expects a body such as {"status":200,"data":{...}}; a missing "data" object or a
            // mapping failure throws into the catch below.
            JSONObject json = new JSONObject(response);
            JSONObject jsonDatos = json.getJSONObject("data");
            ConfiguracionHolder.setConfiguracion(Util.GSON.fromJson(
                    jsonDatos.toString(), Configuracion.class), getApplicationContext());
            lanzarPantallaHome();
        } catch (Exception e) {
            Crashlytics.logException(e);
            Util.hideDialogGeneral(pDialogMain);

            Toast.makeText(getApplicationContext(),
                    "Error al hacer el login: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            // Reruns the setup after the delay; that setup checks the saved configuration again to
            // choose its branch, and it reuses the existing queue.
            Util.delay(2, () -> {
                inicializacionProcesoLogin();
            });
        }
    }

    private void irHomeSinLogin() {
        Util.showpDialogGeneral(pDialogMain);
        // Hides the login controls so that only the spinner shows during the short wait before
        // home opens.
        logoInicio.setVisibility(View.INVISIBLE);
        usuario.setVisibility(View.INVISIBLE);
        passwd.setVisibility(View.INVISIBLE);
        acceder.setVisibility(View.INVISIBLE);
        Util.delay(0.20, () -> lanzarPantallaHome());
    }

    private void lanzarPantallaHome() {
        Intent intPantallaHome = new Intent(MainActivity.this, Comunicaciones.class);
        startActivity(intPantallaHome);
        overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
        // finish removes the login screen, so Back from home does not return to it; its spinner
        // goes first.
        Util.hideDialogGeneral(pDialogMain);
        finish();
    }

    /**
     * Solicitar envío de contraseña
     */
    public void onClickRecoveryPasswd (View view) {
        // An empty user name gives a toast instead of the dialog; the leading space separates the
        // name from the message text.
        if (!usuario.getText().toString().isEmpty() ) {
            String user = " " + usuario.getText().toString();
            String message = getString(R.string.SendMailRecPasswd) + user;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.ResetPasswd)
                    .setMessage(message)
                    .setPositiveButton(R.string.Aceptar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            recuperarPassword();
                        }
                    })
                    .setNegativeButton(R.string.Cancelar, null)
                    .show();
        } else {
            Toast.makeText(getApplicationContext(), R.string.UsuarioNoValido, Toast.LENGTH_SHORT).show();
        }
    }

    public void recuperarPassword() {
        // Preparamos la llamada al WS que nos manda el e-mail de recuperación.
        String url = Util.ConfiguracionUrls.getLoginUrl("password_request");
        url = url.replaceAll(" ", "%20");

        final String token;
        cifraeduand global = (cifraeduand) getApplication();
        token = global.getCadenaPush();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Any response body counts as success; the body itself is not read.
                Util.mostrarMensaje(getApplicationContext(), R.string.recuperar_password_enviada);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Util.mostrarErrorVolley(getApplicationContext(), error);
            }
        }
        ) {
            /**
             * @overrride getParams
             * envia los parametros al servidor
             * user=value
             */
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Only the user name is sent for recovery.
                params.put("user", usuario.getText().toString());

                return params;
            }

            /**
             * @override getHeaders
             * Cabeceras
             */
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("Accept", "application/json");
                return headers;
            }
        };

        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);
    }

}
