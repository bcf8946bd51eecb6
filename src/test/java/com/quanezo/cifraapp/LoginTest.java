/*
 * Covers the login screen of MainActivity: good credentials save the session and open
 * Comunicaciones, a wrong password or no network shows the matching toast and saves nothing, a
 * saved session skips the form, and password recovery needs a user name before its confirmation
 * dialog sends the request.
 */
package com.quanezo.cifraapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

    @Test
    public void conUsuarioYPasswordBuenosGuardaLaSesionYAbreInicio() {
        MainActivity main = arrancarApp();
        escribirLogin(main, "padre", "padre123");
        siguiente(Comunicaciones.class);
        // The saved configuration is read back from storage, not from the screen, to prove the
        // login stored it.
        assertEquals("Laura", ConfiguracionHolder.cargarConfiguracion(RuntimeEnvironment.getApplication()).getNombre());
    }

    @Test
    public void passwordMalaMuestraUsrpwdNovalido() {
        escribirLogin(arrancarApp(), "padre", "otra");
        esperar(() -> texto(R.string.usrpwdNovalido).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ConfiguracionHolder.cargarConfiguracion(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void sinConexionMuestraNoInternet() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection; the toast is read at once, with
        // no wait.
        shadowOf(cm).setActiveNetworkInfo(null);
        escribirLogin(arrancarApp(), "padre", "padre123");
        assertEquals(texto(R.string.noInternet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void conSesionGuardadaSeSaltaElFormulario() {
        escribirLogin(arrancarApp(), "padre", "padre123");
        siguiente(Comunicaciones.class);

        // The second launch finds the saved session, hides the user field and goes on to
        // Comunicaciones.
        MainActivity main = arrancarApp();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.usuarioLogin).getVisibility());
        assertNotNull(siguiente(Comunicaciones.class));
    }

    @Test
    public void recuperarPasswordEnviaLaPeticion() {
        MainActivity main = arrancarApp();
        // With no user name, recovery stops at the UsuarioNoValido toast; once a name is typed,
        // even with an empty password, the confirmation dialog opens.
        main.onClickRecoveryPasswd(null);
        assertEquals(texto(R.string.UsuarioNoValido), ShadowToast.getTextOfLatestToast());

        escribirLogin(main, "padre", "");
        main.onClickRecoveryPasswd(null);
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperar(() -> texto(R.string.recuperar_password_enviada).equals(ShadowToast.getTextOfLatestToast()));
    }
}
