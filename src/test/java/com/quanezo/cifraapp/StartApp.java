/*
 * Screenshots the running app without a device. It launches the login activity under Robolectric
 * and saves its window as a PNG. When a user property is set, it fills both login fields, clicks
 * the access button, then polls the shadow application for the intent that login fired. It builds
 * Comunicaciones from that intent and saves a second PNG. Each screenshot follows an esperar call,
 * which moves the main looper forward so posted work and responses are drawn first.
 */
package com.quanezo.cifraapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command, not a test: Robolectric plays the host and launches the manifest's launcher
 * activity against the running school server (-Dcifra.server.url), saving what the screen shows.
 * With -Dcifra.user and -Dcifra.password it also logs in and saves the home screen.
 * Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent lanzador = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // visible() attaches the window, so the decor view gets a real size; without it guardar
        // would try to make a zero-sized bitmap.
        Activity login = Robolectric.buildActivity(MainActivity.class, lanzador).setup().visible().get();
        esperar(1000);
        guardar(login, "login");
        String usuario = System.getProperty("cifra.user");
        if (usuario == null) {
            return;
        }
        ((EditText) login.findViewById(R.id.usuarioLogin)).setText(usuario);
        ((EditText) login.findViewById(R.id.passwordLogin)).setText(System.getProperty("cifra.password", ""));
        login.findViewById(R.id.accesoapli).performClick();
        Intent home = null;
        // This waits for at most 100 polls of 100 simulated ms, which is 10 s of looper time and
        // about 4 s of real sleep.
        for (int i = 0; i < 100 && home == null; i++) {
            esperar(100);
            home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (home == null) {
            throw new IllegalStateException("El inicio de sesión no abrió la pantalla de inicio");
        }
        Activity inicio = Robolectric.buildActivity(Comunicaciones.class, home).setup().visible().get();
        esperar(3000);
        guardar(inicio, "home");
    }

    private static void esperar(long ms) throws InterruptedException {
        // Time goes in 50 ms steps and rounds up. For example, 120 ms gives three steps, which is
        // 150 ms of looper time and 60 ms of real sleep.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The real sleep gives other threads, such as server calls, time to finish and post to
            // the looper that the next step runs.
            Thread.sleep(20);
        }
    }

    private static void guardar(Activity actividad, String nombre) throws Exception {
        View raiz = actividad.getWindow().getDecorView();
        Bitmap imagen = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(imagen));
        // The path is relative to the working directory, which is the module root under Maven.
        File salida = new File("target/start/" + nombre + ".png");
        salida.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(salida)) {
            imagen.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("Pantalla guardada en " + salida.getAbsolutePath());
    }
}
