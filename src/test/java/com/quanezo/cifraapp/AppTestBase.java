package com.quanezo.cifraapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.android.volley.RequestQueue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import schoolserver.SchoolServer;

/**
 * Shared set-up of the app's tests: a fresh stand-in school server in-process for each test, the
 * app pointed at it, and helpers to wait for the app and follow it from screen to screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected SchoolServer servidor;

    @Before
    public void arrancarServidor() throws Exception {
        servidor = new SchoolServer(Paths.get("stubs/school-server/data.json"));
        int puerto = servidor.start(0);
        System.setProperty("cifra.server.url", "http://127.0.0.1:" + puerto);
        // Static state outlives a test in Robolectric's sandbox: each test starts as a new process.
        limpiarEstatico(VolleyUtils.class, "requestQueue");
        limpiarEstatico(ConfiguracionHolder.class, "configuracion");
        limpiarEstatico(ConfiguracionHolder.class, "autorizacion");
    }

    @After
    public void pararServidor() throws Exception {
        // As at a process's end, requests still in flight are dropped: no answer reaches a later test.
        Field campo = VolleyUtils.class.getDeclaredField("requestQueue");
        campo.setAccessible(true);
        RequestQueue cola = (RequestQueue) campo.get(null);
        if (cola != null) {
            cola.cancelAll(peticion -> true);
            cola.stop();
        }
        servidor.stop();
    }

    private static void limpiarEstatico(Class<?> clase, String campo) throws Exception {
        Field f = clase.getDeclaredField(campo);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** A string of the app's resources. */
    protected static String texto(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Runs the main looper (and its clock) until the condition holds, for up to 15 s. */
    protected static void esperar(BooleanSupplier condicion) {
        long fin = System.currentTimeMillis() + 15000;
        while (!condicion.getAsBoolean()) {
            if (System.currentTimeMillis() > fin) {
                throw new AssertionError("La condición no se cumplió a tiempo");
            }
            pasar(100);
        }
    }

    /** Lets the given time pass on the main looper. */
    protected static void pasar(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The app's start: the launcher activity. */
    protected static MainActivity arrancarApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        pasar(100);
        return main;
    }

    /** Types the user and password on the login form and taps the button. */
    protected static void escribirLogin(MainActivity main, String usuario, String password) {
        ((EditText) main.findViewById(R.id.usuarioLogin)).setText(usuario);
        ((EditText) main.findViewById(R.id.passwordLogin)).setText(password);
        main.findViewById(R.id.accesoapli).performClick();
    }

    /** Waits for the next intent the app starts an activity with, without starting it. */
    protected static Intent siguienteIntent() {
        Intent[] intent = new Intent[1];
        esperar(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return intent[0];
    }

    /** Waits for the app to open the saved PDF in a viewer, and returns the file's text. */
    protected static String pdfAbierto(File pdf) throws IOException {
        Intent abrir = siguienteIntent();
        assertEquals(Intent.ACTION_VIEW, abrir.getAction());
        assertEquals("application/pdf", abrir.getType());
        assertEquals(pdf.getAbsolutePath(), abrir.getData().getPath());
        String texto = new String(Files.readAllBytes(pdf.toPath()), Charset.forName("windows-1252"));
        assertTrue(texto.startsWith("%PDF-"));
        return texto;
    }

    /** Waits for the activity that the app starts next, and starts it as the system would. */
    protected static <T extends Activity> T siguiente(Class<T> clase) {
        Intent intent = siguienteIntent();
        assertNotNull(intent);
        if (!clase.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("Se abrió " + intent.getComponent().getClassName() + " en lugar de " + clase.getName());
        }
        return Robolectric.buildActivity(clase, intent).setup().get();
    }

    /** Logs in from the app's start and returns the home screen it opens, once loaded. */
    protected Comunicaciones entrar(String usuario, String password) {
        escribirLogin(arrancarApp(), usuario, password);
        Comunicaciones home = siguiente(Comunicaciones.class);
        pasar(500);
        return home;
    }
}
