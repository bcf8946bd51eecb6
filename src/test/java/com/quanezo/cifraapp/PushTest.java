/*
 * Robolectric tests of how the app handles push messages. A token reported to the listener service
 * must reach the server at the next login. Data pushes must post a panel notification. With the
 * home screen in front, the push reloads the visible list and the unread badge. Once the process
 * is marked cached, a tap on the notification goes through MainActivity to the matching detail,
 * conversation or preview screen. Each push test logs in, waits for the home list, adds the
 * matching server row when needed, pushes, then checks.
 */
package com.quanezo.cifraapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioButton;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.quanezo.cifraapp.models.Fichero;
import com.quanezo.cifraapp.push.NotificacionsListenerService;

import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import schoolserver.SchoolServer;

/** Push notifications: the token, a push with the home screen open, a push that opens the app. */
public class PushTest extends AppTestBase {

    /**
     * Built and created once per test object through Robolectric's service controller, so its
     * onCreate has run before any token or push reaches it; every helper and test uses this same
     * instance.
     */
    private final NotificacionsListenerService servicio =
            Robolectric.buildService(NotificacionsListenerService.class).create().get();

    /** Hands the service a data push on a worker thread, as the host does. */
    private void recibirPush(String tipo, int id, String titulo, String mensaje) throws Exception {
        // The message carries only data entries, no notification payload, and the id is sent as
        // text because data values are strings.
        RemoteMessage push = new RemoteMessage.Builder("cifra@fcm.googleapis.com")
                .addData("title", titulo).addData("type", tipo)
                .addData("message", mensaje).addData("id", String.valueOf(id)).build();
        // join blocks until onMessageReceived returns on its own thread, so the service's own work
        // has ended before the test looks at the panel or starts waiting on the list.
        Thread hilo = new Thread(() -> servicio.onMessageReceived(push));
        hilo.start();
        hilo.join();
    }

    /** The notification the app shows on the panel. */
    private static Notification aviso() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Every test reads the notification posted under id 1, so a second push in the same test
        // is expected to take that same id, as the message-then-circular test relies on.
        return shadowOf(nm).getNotification(1);
    }

    /** A new unread notification for padre on the server, as the one a push announces. */
    private void nuevaNotificacion() {
        // The recipient array holds padre's id, 101, the user that inicioCargado logs in as.
        JsonArray para = new JsonArray();
        para.add(101);
        // Id 1050 is the id the tests then push, so the reload the push triggers can find this
        // row; adding one more unread item is what moves the badge from 7 to 8.
        servidor.anadir("notificaciones", SchoolServer.obj("id", 1050, "tipo", "incidencia",
                "titulo", "Incidencia en el recreo", "color", "#ff9800", "de", 302, "para", para, "objeto", 202,
                "dias", 0, "hora", "00:00", "descripcion", "<p>Lucía se ha caído en el recreo.</p>"));
    }

    /** Whether the list shows the item with that id (a list being reloaded has no adapter). */
    private static boolean enLista(ListView lista, int id) {
        // The adapter is checked for null on every pass, so a list whose adapter is dropped
        // mid-loop ends the loop with false instead of failing, and the caller's wait tries again.
        for (int i = 0; lista.getAdapter() != null && i < lista.getAdapter().getCount(); i++) {
            // Rows are maps whose id is stored as text, so the int is turned into a string first;
            // for example 1016 matches the entry "1016".
            if (String.valueOf(id).equals(((HashMap<?, ?>) lista.getAdapter().getItem(i)).get("id"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Logs in as padre and returns home only once its communications list shows item 1016, so each
     * test starts from a loaded list and the badge holds its starting count.
     */
    private Comunicaciones inicioCargado() {
        Comunicaciones home = entrar("padre", "padre123");
        esperar(() -> enLista(home.findViewById(R.id.listHomeComunic), 1016));
        return home;
    }

    /** The user leaves the app: its process is no longer in the foreground. */
    private static void aSegundoPlano() {
        // Robolectric's ActivityManager shadow then reports just this one entry, for the app's own
        // package, with importance IMPORTANCE_CACHED, so any check of foreground state sees the
        // app as not in front.
        ActivityManager.RunningAppProcessInfo proceso = new ActivityManager.RunningAppProcessInfo(
                RuntimeEnvironment.getApplication().getPackageName(), 1, null);
        proceso.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(proceso));
    }

    /** Taps the notification: its PendingIntent starts MainActivity, which opens home. */
    private static void pulsarAviso() {
        // The PendingIntent is not sent; its saved Intent is read through the shadow, checked to
        // target MainActivity with pulsado set to true, and used to start MainActivity with full
        // setup.
        Intent intent = shadowOf(aviso().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("pulsado", false));
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        // After MainActivity handles the tapped intent, the next started activity must be
        // Comunicaciones; callers then expect the screen that opens from there.
        siguiente(Comunicaciones.class);
    }

    @Test
    public void elTokenNuevoSeEnviaEnElSiguienteLogin() {
        MainActivity main = arrancarApp();
        // The token arrives while the login screen is shown and before any login, so the server
        // can only get it through the login that follows.
        servicio.onNewToken("token-push-nuevo");
        escribirLogin(main, "padre", "padre123");
        siguiente(Comunicaciones.class);
        assertEquals("token-push-nuevo", servidor.tokenPush("padre"));
    }

    @Test
    public void pushConInicioAbiertoAvisaYRefrescaLaLista() throws Exception {
        Comunicaciones home = inicioCargado();
        // Seven is asserted before the push so that the later 8 proves exactly one new item was
        // counted.
        assertEquals(7, home.qBadgeNot.getBadgeNumber());

        nuevaNotificacion();
        recibirPush("incidencia", 1050, "Incidencia", "Incidencia en el recreo");

        // In the foreground the title joins the pushed title and message with a colon; in the
        // background test they show as separate title and text.
        assertEquals("Incidencia: Incidencia en el recreo", shadowOf(aviso()).getContentTitle().toString());
        esperar(() -> enLista(home.findViewById(R.id.listHomeComunic), 1050));
        esperar(() -> home.qBadgeNot.getBadgeNumber() == 8);
    }

    @Test
    public void pushConLosEventosAbiertosVuelveALasPendientes() throws Exception {
        Comunicaciones home = inicioCargado();
        // Switches home to its second segment and waits for its data, so the push arrives while
        // the pending list is not the one shown.
        home.findViewById(R.id.seg2HomeComunic).performClick();
        esperar(() -> !home.arrAgendaListComunicAux.isEmpty());

        nuevaNotificacion();
        recibirPush("incidencia", 1050, "Incidencia", "Incidencia en el recreo");

        esperar(() -> enLista(home.findViewById(R.id.listHomeComunic), 1050));
        // The push both reloads the list with item 1050 and checks the first segment again.
        assertTrue(((RadioButton) home.findViewById(R.id.seg1HomeComunic)).isChecked());
    }

    @Test
    public void pushConElListadoDeNotificacionesAbiertoLoRecarga() throws Exception {
        Comunicaciones home = inicioCargado();
        ((BottomNavigationView) home.findViewById(R.id.navigation)).setSelectedItemId(R.id.menutab_notificaciones);
        esperar(() -> enLista(home.findViewById(R.id.listadoNotComunic), 1016));

        nuevaNotificacion();
        recibirPush("incidencia", 1050, "Incidencia", "Incidencia en el recreo");

        esperar(() -> enLista(home.findViewById(R.id.listadoNotComunic), 1050));
        esperar(() -> home.qBadgeNot.getBadgeNumber() == 8);
    }

    @Test
    public void pushEnSegundoPlanoAlPulsarloAbreLaNotificacion() throws Exception {
        inicioCargado();
        // Marking the process cached before the push is what makes the notification show separate
        // title and text and makes a tap route to the item's detail.
        aSegundoPlano();

        recibirPush("incidencia", 1001, "Incidencia", "Incidencia en clase");

        assertEquals("Incidencia", shadowOf(aviso()).getContentTitle().toString());
        assertEquals("Incidencia en clase", shadowOf(aviso()).getContentText().toString());
        pulsarAviso();
        DetalleGeneral detalle = siguiente(DetalleGeneral.class);
        // The detail receives the pushed id as a string extra named idnotif.
        assertEquals("1001", detalle.getIntent().getStringExtra("idnotif"));
    }

    @Test
    public void pushEnSegundoPlanoDeMensajeOCircularLoAbre() throws Exception {
        inicioCargado();
        aSegundoPlano();

        recibirPush("mensaje", 2001, "Mensaje", "Reunión trimestral");
        pulsarAviso();
        // A message push opens the conversation with the id as an int extra; the circular push
        // that follows opens the preview of its file, whose original name must match the server's
        // attachment.
        assertEquals(2001, siguiente(ConversacionActivity.class).getIntent().getIntExtra("idmen", 0));

        recibirPush("circular", 3001, "Circular", "Menú del comedor");
        pulsarAviso();
        Fichero fichero = (Fichero) siguiente(PreviewActivity.class).getIntent().getSerializableExtra(PreviewActivity.EXTRA_FICHERO);
        assertEquals("menu_comedor.pdf", fichero.getOriginal_name());
    }
}
