/*
 * Drives the notification detail screens against the in-test school server. Each test logs in,
 * taps a notification row by its id and checks the fields the detail activity fills in. Some tests
 * then act on the screen (answer an authorisation, send a justification, fill a student report)
 * and reopen the same notification to see the stored answer. Read state is checked on the server
 * through SchoolServer.leido, not in the UI.
 */
package com.quanezo.cifraapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;

/** Notification detail screens, opened by tapping the notification on home or in the notifications tab. */
public class DetalleNotificacionTest extends AppTestBase {

    /** Waits for the row of the notification with this id in the list, and taps it. */
    private static void tocar(ListView lista, int id) {
        // A one-element array lets the lambda record the position it found, since a lambda may
        // only capture effectively final locals; -1 means not found yet.
        int[] posicion = {-1};
        esperar(() -> (posicion[0] = posicion(lista, id)) >= 0);
        // getView builds a fresh row view to pass to the click, so the row need not already be
        // laid out; the position is passed both as position and as id.
        lista.performItemClick(lista.getAdapter().getView(posicion[0], null, lista), posicion[0], posicion[0]);
    }

    private static int posicion(ListView lista, int id) {
        // Rows are HashMaps whose "id" is text, so the int id is compared as its decimal string;
        // with no adapter yet the loop does not run and -1 comes back, so the wait in tocar keeps
        // polling.
        for (int i = 0; lista.getAdapter() != null && i < lista.getAdapter().getCount(); i++) {
            if (String.valueOf(id).equals(((HashMap<?, ?>) lista.getAdapter().getItem(i)).get("id"))) {
                return i;
            }
        }
        return -1;
    }

    private static void tocarEnInicio(Comunicaciones home, int id) {
        tocar(home.findViewById(R.id.listHomeComunic), id);
    }

    private static String texto(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** "dd/MM/yyyy HH:mm" of that many days from today at that time. */
    private static String fecha(int dias, String hora) {
        // The server dates its data relative to today, so expected texts are built from today's
        // date; fecha(-1, "10:15") is yesterday's dd/MM/yyyy followed by " 10:15".
        return LocalDate.now().plusDays(dias).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) + " " + hora;
    }

    private boolean leida(int id, int usuario) {
        // Looks up the stored notification on the server and asks whether that user id has read
        // it.
        return SchoolServer.leido(servidor.buscar("notificaciones", id), usuario);
    }

    @Test
    public void detalleGeneralMuestraLaIncidenciaYLaMarcaLeida() {
        Comunicaciones home = entrar("padre", "padre123");
        tocarEnInicio(home, 1001);
        DetalleGeneral detalle = siguiente(DetalleGeneral.class);
        // The title is filled once the detail has loaded, so waiting for it means the fields below
        // can be read.
        esperar(() -> !texto(detalle, R.id.tituloDetalleGeneral).isEmpty());

        assertEquals("Incidencia en clase", texto(detalle, R.id.tituloDetalleGeneral));
        assertEquals(fecha(-1, "10:15"), texto(detalle, R.id.fechaDetalleGeneral));
        // The colour strip's background must be a ColorDrawable for this cast to work.
        assertEquals(0xffff9800, ((ColorDrawable) detalle.findViewById(R.id.colorNotDetalleGeneral).getBackground()).getColor());
        assertEquals("Pablo Martín López no ha traído el material de Educación Física.", texto(detalle, R.id.descrip1DetalleGeneral));
        assertEquals(View.INVISIBLE, detalle.findViewById(R.id.descrip2DetalleGeneral).getVisibility());
        // Marking as read is not done by the time the screen shows, so this polls instead of
        // asserting once.
        esperar(() -> leida(1001, 101));
    }

    @Test
    public void detalleGeneralDeRemesaMuestraElHtmlEnElWebView() {
        Comunicaciones home = entrar("padre", "padre123");
        tocarEnInicio(home, 1013);
        DetalleGeneral detalle = siguiente(DetalleGeneral.class);
        WebView web = detalle.findViewById(R.id.id_webview_DetalleGeneral);
        // The web view is made visible for this notification; its HTML is read back from
        // Robolectric's record of the last loadDataWithBaseURL call.
        esperar(() -> web.getVisibility() == View.VISIBLE);

        assertEquals("<p>Se ha enviado al banco la remesa del recibo <b>A-0031</b> por <b>42,00 €</b>.</p>",
                shadowOf(web).getLastLoadDataWithBaseURL().data);
        // With the HTML shown in the web view, the plain description view stays hidden.
        assertEquals(View.INVISIBLE, detalle.findViewById(R.id.descrip1DetalleGeneral).getVisibility());
    }

    @Test
    public void detalleAutorizarMuestraElAdjuntoYGuardaLaRespuesta() {
        Comunicaciones home = entrar("padre", "padre123");
        tocarEnInicio(home, 1007);
        DetalleAutorizar detalle = siguiente(DetalleAutorizar.class);
        // Waiting for the send button to show means the detail has loaded and the notification can
        // still be answered.
        esperar(() -> detalle.findViewById(R.id.enviarDetalleAutorizar).getVisibility() == View.VISIBLE);
        assertEquals("Necesitamos su autorización para que Pablo Martín López asista a la excursión.",
                texto(detalle, R.id.id_webview_DetalleAutorizar).trim());

        // The attachment: preview, then download with the storage permission.
        LinearLayout adjuntos = detalle.findViewById(R.id.listaAdjuntos);
        assertEquals(1, adjuntos.getChildCount());
        View caja = adjuntos.getChildAt(0);
        assertEquals("autorizacion_excursion.pdf", ((TextView) caja.findViewById(R.id.textViewNombreAdjunto)).getText().toString());
        caja.findViewById(R.id.verAdjuntoButton).performClick();
        PreviewActivity preview = siguiente(PreviewActivity.class);
        assertTrue(shadowOf((WebView) preview.findViewById(R.id.previewWebView)).getLastLoadedUrl().endsWith("/api/v1/ficheros/1"));
        // The preview opens before any permission is granted; the download then needs the storage
        // permission and writes into the public Downloads folder, which the wait polls for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        caja.findViewById(R.id.descargarAdjuntoButton).performClick();
        File descargado = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "autorizacion_excursion.pdf");
        esperar(descargado::exists);

        // Choosing "no" and sending shows the refusal toast and finishes the activity.
        detalle.findViewById(R.id.radioButtonNoAutorizar).performClick();
        detalle.findViewById(R.id.enviarDetalleAutorizar).performClick();
        esperar(() -> "No ha dado su consentimiento".equals(ShadowToast.getTextOfLatestToast()));
        esperar(detalle::isFinishing);

        // Opened again from the notifications tab.
        home.findViewById(R.id.menutab_notificaciones).performClick();
        // After switching tab the rows live in listadoNotComunic, where the same id 1007 is looked
        // up.
        tocar(home.findViewById(R.id.listadoNotComunic), 1007);
        DetalleAutorizar otra = siguiente(DetalleAutorizar.class);
        // Opened from this tab, the action bar title is "Notificaciones".
        assertEquals("Notificaciones", otra.getSupportActionBar().getTitle());
        esperar(() -> otra.findViewById(R.id.labelDescripDetalleAutorizar).getVisibility() == View.VISIBLE);
        // Once answered, the screen shows the stored answer as text and hides the send button.
        assertEquals(otra.getString(R.string.NoDadoConsentimiento), texto(otra, R.id.labelDescripDetalleAutorizar));
        assertEquals(View.INVISIBLE, otra.findViewById(R.id.enviarDetalleAutorizar).getVisibility());
    }

    @Test
    public void detalleEnviarGuardaLaJustificacionYLaSiguienteVezAbreDetalleGeneral() {
        Comunicaciones home = entrar("padre", "padre123");
        tocarEnInicio(home, 1002);
        DetalleEnviar detalle = siguiente(DetalleEnviar.class);
        // From home the screen shows the row it was given: the type as title and the HTML text.
        assertEquals("Ausencia", texto(detalle, R.id.tituloDetalleEnviar));
        assertEquals("<p>Pablo Martín López no ha asistido a la sesión de <b>Ciencias Naturales</b>.</p>",
                shadowOf((WebView) detalle.findViewById(R.id.id_webview_DetalleEnviar)).getLastLoadDataWithBaseURL().data);
        esperar(() -> leida(1002, 101));

        // The first send has an empty justification and is refused with the CampoVacio toast.
        detalle.findViewById(R.id.enviarDetalleEnviar).performClick();
        assertEquals(detalle.getString(R.string.CampoVacio), ShadowToast.getTextOfLatestToast());
        ((EditText) detalle.findViewById(R.id.editJustificar)).setText("Visita al dentista");
        detalle.findViewById(R.id.enviarDetalleEnviar).performClick();
        esperar(() -> "Justificación enviada correctamente".equals(ShadowToast.getTextOfLatestToast()));
        esperar(detalle::isFinishing);

        // Once justified, the same row opens DetalleGeneral instead of DetalleEnviar, showing the
        // tutor, the session and the reasons.
        tocarEnInicio(home, 1002);
        DetalleGeneral general = siguiente(DetalleGeneral.class);
        // Waiting on the last description field being filled means the request has answered before
        // descrip2 and descrip3 are read.
        esperar(() -> !texto(general, R.id.descrip4DetalleGeneral).isEmpty());
        assertEquals("Tutor que justifica: Laura Martín Gómez", texto(general, R.id.descrip2DetalleGeneral));
        assertEquals("Sesión que justifica: 1ª hora (09:00 - 10:00) Ciencias Naturales", texto(general, R.id.descrip3DetalleGeneral));
        assertEquals("Motivos: Visita al dentista", texto(general, R.id.descrip4DetalleGeneral));
    }

    @Test
    public void solicitudInfoAlumnoEnviaLasRespuestasYLasMuestraAlVolver() {
        // The information request is addressed to the teacher, so this test logs in as profesor.
        Comunicaciones home = entrar("profesor", "profesor123");
        tocarEnInicio(home, 1030);
        SolicitudInfoAlumno solicitud = siguiente(SolicitudInfoAlumno.class);
        esperar(() -> !texto(solicitud, R.id.tituloSolicitudInfoAlumno).isEmpty());
        assertEquals("Laura Martín Gómez", texto(solicitud, R.id.remitenteSolicitudInfoAlumno));

        // Nothing filled in: nothing is sent.
        solicitud.findViewById(R.id.enviarSolicitudInfoAlumno).performClick();
        assertEquals("Almenos un campo ha de tener datos", ShadowToast.getTextOfLatestToast());
        // Lets pending work run before checking that the server still has no campos, so the empty
        // form reached nothing.
        pasar(500);
        assertNull(servidor.buscar("notificaciones", 1030).getAsJsonObject("solicitud_informacion").get("campos"));

        solicitud.findViewById(R.id.radioButtonTareasPoco).performClick();
        solicitud.findViewById(R.id.radioButtonActitudPasiva).performClick();
        ((EditText) solicitud.findViewById(R.id.editEstudio)).setText("Estudia poco");
        ((EditText) solicitud.findViewById(R.id.editObservs)).setText("Habla en clase");
        solicitud.findViewById(R.id.enviarSolicitudInfoAlumno).performClick();
        esperar(() -> "Los datos se han almacenado correctamente.".equals(ShadowToast.getTextOfLatestToast()));
        esperar(solicitud::isFinishing);

        tocarEnInicio(home, 1030);
        SolicitudInfoAlumno otra = siguiente(SolicitudInfoAlumno.class);
        // Reopened, the form is filled from the stored answers: the chosen radio buttons are
        // checked, an untouched one is not, and the untouched editImprEval stays empty.
        esperar(() -> !texto(otra, R.id.editEstudio).isEmpty());
        assertTrue(((RadioButton) otra.findViewById(R.id.radioButtonTareasPoco)).isChecked());
        assertTrue(((RadioButton) otra.findViewById(R.id.radioButtonActitudPasiva)).isChecked());
        assertFalse(((RadioButton) otra.findViewById(R.id.radioButtonTrabajosBueno)).isChecked());
        assertEquals("Estudia poco", texto(otra, R.id.editEstudio));
        assertEquals("", texto(otra, R.id.editImprEval));
        assertEquals("Habla en clase", texto(otra, R.id.editObservs));
    }

    @Test
    public void detalleCalificacionMuestraLaNotaYLaFotoDelHijo() {
        Comunicaciones home = entrar("padre", "padre123");
        tocarEnInicio(home, 1009);
        DetalleCalificacion detalle = siguiente(DetalleCalificacion.class);
        // Waiting on the grade text being filled means the detail request has answered.
        esperar(() -> !texto(detalle, R.id.notaCalificacion).isEmpty());

        assertEquals(fecha(-1, "18:30"), texto(detalle, R.id.fechaDetalleCalificacion));
        assertEquals("Matemáticas", texto(detalle, R.id.asignaturaCalificacion));
        assertEquals("2ª Evaluación", texto(detalle, R.id.evalCalificacion));
        assertEquals("Examen tema 3", texto(detalle, R.id.examenCalificacion));
        assertEquals("7.5", texto(detalle, R.id.notaCalificacion));
        assertEquals("Calificación de 0 a 10", texto(detalle, R.id.rangoCalificacion));
        // The child's photo is checked by drawable type only: it must be shown as a
        // RoundedBitmapDrawable.
        assertTrue(((ImageView) detalle.findViewById(R.id.userCalificacion)).getDrawable() instanceof RoundedBitmapDrawable);
        esperar(() -> leida(1009, 101));
    }
}
