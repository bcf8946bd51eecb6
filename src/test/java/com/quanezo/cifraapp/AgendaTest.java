/*
 * Robolectric tests of the Agenda screen, reached as a user would: log in, pick the agenda item in
 * the home drawer, then build Agenda from the intent the app started. Expected days are counted
 * from today through SchoolServer.dia, so they move with the current date. Helpers find a day's
 * calendar cell or a week-view event by computing its position after drawing the view, and they
 * read a timeline by binding every adapter row. Server data can be edited before the agenda opens,
 * or the server stopped and restarted to make loads fail, on top of the fresh server AppTestBase
 * gives each test.
 */
package com.quanezo.cifraapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.recyclerview.widget.RecyclerView;

import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Field;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;

public class AgendaTest extends AppTestBase {

    /**
     * Spanish locale for the expected month and day names; Locale upper-cases the country, so this
     * is the same as es-ES.
     */
    private static final Locale ES = new Locale("es", "Es");

    /** The day the server gives to "dia_habil": n (the n-th weekday from today). */
    private static LocalDate diaHabil(int n) {
        // A one-field item shaped like the server's data, so the expected date comes from
        // SchoolServer.dia itself rather than from a copy of its rule.
        JsonObject item = new JsonObject();
        item.addProperty("dia_habil", n);
        return SchoolServer.dia(item);
    }

    private static Date fecha(LocalDate dia) {
        // Noon keeps the instant inside that local day, so a clock shift of an hour either way
        // still names the same date.
        return Date.from(dia.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant());
    }

    /** Logs in, opens the agenda from the home drawer and waits for its events and dots. */
    private ActivityController<Agenda> abrirAgenda(String usuario, String password) {
        Comunicaciones home = entrar(usuario, password);
        MenuItem opcion = ((NavigationView) home.findViewById(R.id.navigation_sidebar)).getMenu().findItem(R.id.nav_agenda);
        assertTrue(opcion.isVisible());
        // The handler is called directly with the menu item, not through a tap on the drawer.
        home.onNavigationItemSelected(opcion);
        Intent intent = siguienteIntent();
        assertEquals(Agenda.class.getName(), intent.getComponent().getClassName());
        // The Agenda is built from the captured intent, so it receives the same extras the app
        // sent.
        ActivityController<Agenda> control = Robolectric.buildActivity(Agenda.class, intent).setup();
        // After the event list fills, 300 ms more of looper time lets the work queued behind it
        // run.
        esperar(() -> !control.get().arrAgendaList.isEmpty());
        pasar(300);
        return control;
    }

    private static CompactCalendarView calendario(Activity agenda) {
        return agenda.findViewById(R.id.calendarViewAgenda);
    }

    private static boolean tienePunto(Activity agenda, LocalDate dia) {
        return !calendario(agenda).getEvents(fecha(dia)).isEmpty();
    }

    private static String texto(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void tocar(View vista, float x, float y) {
        // A down and an up at one point, 50 ms apart, with no meta state, form a single tap.
        long t = SystemClock.uptimeMillis();
        vista.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        vista.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Scrolls the calendar to the day's month and taps the day's cell (weeks start on Monday). */
    private static void tocarDia(Activity agenda, LocalDate dia) {
        CompactCalendarView cal = calendario(agenda);
        // Starts from the month the calendar shows now.
        YearMonth mes = YearMonth.from(cal.getFirstDayOfCurrentMonth().toInstant().atZone(ZoneId.systemDefault()));
        // One scroll per month: a day two months after the shown month needs two scrollRight
        // calls, and the second loop handles earlier months.
        for (; mes.isBefore(YearMonth.from(dia)); mes = mes.plusMonths(1)) {
            cal.scrollRight();
        }
        for (; mes.isAfter(YearMonth.from(dia)); mes = mes.minusMonths(1)) {
            cal.scrollLeft();
        }
        // Drawn once, as on screen, so that the view knows its cells
        cal.draw(new Canvas(Bitmap.createBitmap(cal.getWidth(), cal.getHeight(), Bitmap.Config.ARGB_8888)));
        // Cell index with weeks starting on Monday. A month starting on Wednesday (value 3) puts
        // day 10 at 2 + 9 = 11, which is column 11 % 7 = 4 and week 11 / 7 = 1.
        int celda = dia.withDayOfMonth(1).getDayOfWeek().getValue() - 1 + dia.getDayOfMonth() - 1;
        float ancho = cal.getWidth() / 7f;
        float alto = cal.getHeightPerDay();
        // A tap sooner than a double tap after the last one would be taken as its second tap
        pasar(ViewConfiguration.getDoubleTapTimeout());
        // The + 1 skips one row above the first week. With cells 100 px wide and 80 px tall, cell
        // 11 is tapped at x 450 and y 200.
        tocar(cal, (celda % 7) * ancho + ancho / 2, (celda / 7 + 1) * alto + alto / 2);
    }

    /** Each row of the day's timeline as "time text | message". */
    private static List<String> filas(Timeline timeline) {
        RecyclerView lista = timeline.findViewById(R.id.recyclerViewtimeline);
        // The unchecked cast lets the test create and bind holders through the adapter's own
        // generic methods.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) lista.getAdapter();
        List<String> filas = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder is created and bound for each position, so rows off screen are read
            // as well as visible ones.
            RecyclerView.ViewHolder fila = adapter.createViewHolder(lista, adapter.getItemViewType(i));
            adapter.bindViewHolder(fila, i);
            filas.add(((TextView) fila.itemView.findViewById(R.id.text_timeline_date)).getText() + " | "
                    + ((TextView) fila.itemView.findViewById(R.id.text_timeline_title)).getText().toString().trim());
        }
        return filas;
    }

    private static Timeline abrirDia(Activity agenda, LocalDate dia) {
        tocarDia(agenda, dia);
        Timeline timeline = siguiente(Timeline.class);
        // The Timeline title must be the tapped day's full Spanish date, so a tap on the wrong
        // cell fails here before the rows are checked.
        assertEquals(new SimpleDateFormat("EEEE, d MMMM yyyy", ES).format(fecha(dia)), timeline.getTitle().toString());
        return timeline;
    }

    /** The first-hour class of Pablo's group (1º ESO A) on that day. */
    private static String primeraClase(LocalDate dia) {
        // For the first child's group, Tuesday and Thursday give Ciencias Naturales and every
        // other day gives Matemáticas.
        boolean laboratorio = dia.getDayOfWeek() == DayOfWeek.TUESDAY || dia.getDayOfWeek() == DayOfWeek.THURSDAY;
        return laboratorio ? "Ciencias Naturales" : "Matemáticas";
    }

    @Test
    public void calendarioDelMesConNombreFotoYPuntosDeLosDiasConEventos() {
        Agenda agenda = abrirAgenda("padre", "padre123").get();

        assertEquals("Pablo Martín López", texto(agenda, R.id.nombreTuteladoAgenda));
        assertTrue(((ImageView) agenda.findViewById(R.id.userTutAgenda)).getDrawable() instanceof RoundedBitmapDrawable);
        SimpleDateFormat mes = new SimpleDateFormat("MMMM yyyy", ES);
        LocalDate hoy = LocalDate.now();
        assertEquals(mes.format(fecha(hoy)), texto(agenda, R.id.toolbar_title));
        // Deberes, examen and excursión have a dot; a day with classes only has none
        assertTrue(tienePunto(agenda, diaHabil(1)));
        assertTrue(tienePunto(agenda, diaHabil(2)));
        assertTrue(tienePunto(agenda, diaHabil(5)));
        assertFalse(tienePunto(agenda, diaHabil(3)));

        calendario(agenda).scrollRight();
        // One scrollRight moves the toolbar title to next month.
        assertEquals(mes.format(fecha(hoy.plusMonths(1).withDayOfMonth(1))), texto(agenda, R.id.toolbar_title));
    }

    @Test
    public void unDiaAbreSuLineaDeTiempoConExamenesYDeberesDentroDeSuClase() {
        Agenda agenda = abrirAgenda("padre", "padre123").get();

        // The first Saturday of the month has nothing, so the tap shows the empty-data toast and
        // starts no activity.
        tocarDia(agenda, LocalDate.now().with(TemporalAdjusters.firstInMonth(DayOfWeek.SATURDAY)));
        assertEquals(agenda.getString(R.string.DatosVaciosAgenda), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // On the first child's exam day there are three rows, with the exam listed inside the
        // first-hour class, which depends on the weekday.
        LocalDate examen = diaHabil(2);
        List<String> filas = filas(abrirDia(agenda, examen));
        assertEquals(3, filas.size());
        // Only the start time and the duration part of the time text are checked; the rest of it
        // is left free.
        assertTrue(filas.get(0), filas.get(0).startsWith("09:00") && filas.get(0).contains(", 1 hr | " + primeraClase(examen)
                + "\nEXAMEN: Examen del tema 4\n"));
        assertTrue(filas.get(1), filas.get(1).startsWith("10:00") && filas.get(1).endsWith(", 1 hr | Lengua Castellana\nAula 12"));
        assertTrue(filas.get(2), filas.get(2).startsWith("11:30") && filas.get(2).endsWith(", 1 hr | Inglés\nAula 14"));

        filas = filas(abrirDia(agenda, diaHabil(1)));
        // Homework sits inside its class row, between the subject and the room.
        assertTrue(filas.get(1), filas.get(1).endsWith("| Lengua Castellana\nDEBERES: Ejercicios 1 a 10 de la página 54\nAula 12"));

        // The excursion day adds a fourth row: the excursion itself, from 08:30 for 5 hr 30 min,
        // with its title and description run together.
        filas = filas(abrirDia(agenda, diaHabil(5)));
        assertEquals(4, filas.size());
        assertTrue(filas.get(0), filas.get(0).startsWith("08:30") && filas.get(0).endsWith(
                ", 5 hr, 30 min | EXCURSIÓN\nExcursión al Museo de CienciasSalida a las 8:30 desde el patio"));
    }

    @Test
    public void unDiaDeOtroMesCargaEseMesYAbreSuLineaDeTiempo() {
        Agenda agenda = abrirAgenda("padre", "padre123").get();

        // 25 weekdays ahead is always in a later month than today
        LocalDate jornada = diaHabil(25);
        // Opening the day scrolls the calendar forward month by month; the toolbar and the dot
        // checked below show that the later month was loaded.
        List<String> filas = filas(abrirDia(agenda, jornada));
        assertEquals(new SimpleDateFormat("MMMM yyyy", ES).format(fecha(jornada)), texto(agenda, R.id.toolbar_title));
        assertTrue(filas.toString(), filas.get(1).startsWith("09:00") && filas.get(1).endsWith(
                ", 4 hr | DEPORTE\nJornada deportivaTraer ropa de deporte"));
        assertTrue(tienePunto(agenda, jornada));
    }

    @Test
    public void losDiasDeEneroYDiciembreCarganSuVentanaDeOtroAnio() {
        Agenda agenda = abrirAgenda("padre", "padre123").get();

        // A window that starts in December of the year before, then one that ends in January of the next
        LocalDate enero = LocalDate.now().plusYears(1).withDayOfYear(1).with(TemporalAdjusters.firstInMonth(DayOfWeek.WEDNESDAY));
        // diciembre is the first Wednesday of December in the same year as enero, the first
        // Wednesday of next January; a Wednesday opens with Matemáticas.
        LocalDate diciembre = enero.withMonth(12).with(TemporalAdjusters.firstInMonth(DayOfWeek.WEDNESDAY));
        for (LocalDate dia : new LocalDate[] {enero, diciembre}) {
            List<String> filas = filas(abrirDia(agenda, dia));
            assertTrue(filas.toString(), filas.get(0).startsWith("09:00") && filas.get(0).endsWith("| Matemáticas\nAula 12 - Carlos Pérez"));
        }
    }

    @Test
    public void alElegirOtroHijoSeRecargaElCalendarioConSusEventos() {
        Agenda agenda = abrirAgenda("padre", "padre123").get();
        ImageView foto = agenda.findViewById(R.id.userTutAgenda);
        Drawable fotoPablo = foto.getDrawable();

        foto.performClick();
        Tutelados tutelados = siguiente(Tutelados.class);
        ListView lista = tutelados.findViewById(R.id.listTutelados);
        // Both children and the user herself
        assertEquals(3, lista.getAdapter().getCount());
        // Position 1 is the second child, whose name the wait further on checks.
        lista.performItemClick(null, 1, 1);
        assertTrue(tutelados.isFinishing());
        // Delivers the picker's result code and intent to the agenda, as the system would on
        // return.
        shadowOf(agenda).receiveResult(tutelados.getIntent(), shadowOf(tutelados).getResultCode(), shadowOf(tutelados).getResultIntent());
        esperar(() -> "Lucía Martín López".equals(texto(agenda, R.id.nombreTuteladoAgenda)));
        pasar(300);

        // Lucía's exam (3rd weekday) has a dot, Pablo's exam day has none
        assertTrue(tienePunto(agenda, diaHabil(3)));
        assertFalse(tienePunto(agenda, diaHabil(2)));
        // A different drawable replaces the first child's photo, and it is not a rounded bitmap.
        assertNotSame(fotoPablo, foto.getDrawable());
        assertFalse(foto.getDrawable() instanceof RoundedBitmapDrawable);
    }

    /** Taps the photo, picks the entry at that position of the picker and hands the pick back to the agenda. */
    private static void elegirTutelado(Agenda agenda, int posicion) {
        agenda.findViewById(R.id.userTutAgenda).performClick();
        Tutelados tutelados = siguiente(Tutelados.class);
        ((ListView) tutelados.findViewById(R.id.listTutelados)).performItemClick(null, posicion, posicion);
        shadowOf(agenda).receiveResult(tutelados.getIntent(), shadowOf(tutelados).getResultCode(), shadowOf(tutelados).getResultIntent());
    }

    private static void esperarErrorDeConexion() {
        esperar(() -> texto(R.string.util_error_conexion).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void siFallaLaCargaDeOtroHijoSigueElAnteriorConSusEventos() {
        Agenda agenda = abrirAgenda("padre", "padre123").get();
        // With the server stopped, the second child's load fails and the agenda must keep the
        // first child's data.
        servidor.stop();

        elegirTutelado(agenda, 1);
        esperarErrorDeConexion();
        assertEquals("Pablo Martín López", texto(agenda, R.id.nombreTuteladoAgenda));
        // A Monday of the loaded month still opens Pablo's classes
        LocalDate lunes = LocalDate.now().with(TemporalAdjusters.firstInMonth(DayOfWeek.MONDAY));
        assertTrue(filas(abrirDia(agenda, lunes)).toString().contains("Aula 12 - Carlos Pérez"));
    }

    @Test
    public void trasElegirOtroHijoUnMesQueFallaNoDevuelveAlAnterior() throws Exception {
        Agenda agenda = abrirAgenda("padre", "padre123").get();
        elegirTutelado(agenda, 1);
        esperar(() -> "Lucía Martín López".equals(texto(agenda, R.id.nombreTuteladoAgenda)));
        pasar(300);

        servidor.stop();
        // A day three months ahead makes the calendar load another month, which fails while the
        // server is down.
        tocarDia(agenda, LocalDate.now().plusMonths(3));
        esperarErrorDeConexion();
        // Restarted on the port taken from cifra.server.url, so the address the app already uses
        // reaches it again.
        servidor.start(URI.create(System.getProperty("cifra.server.url")).getPort());

        // The next month loaded is still Lucía's: her exam on the 3rd weekday
        List<String> filas = filas(abrirDia(agenda, diaHabil(3)));
        // The name and the second child's exam show that the failed month did not switch back to
        // the first child.
        assertEquals("Lucía Martín López", texto(agenda, R.id.nombreTuteladoAgenda));
        assertTrue(filas.toString(), filas.toString().contains("EXAMEN: Tablas de multiplicar"));
    }

    @Test
    public void alElegirUnHijoSinEventosNoQuedanLosPuntosNiLaSemanaDelAnterior() {
        // Lucía with no timetable and no events
        servidor.usuario(202).remove("horario");
        // User 202 is also removed from every agenda event's personas list before the agenda
        // opens.
        for (JsonObject evento : servidor.seccion("agenda")) {
            evento.getAsJsonArray("personas").remove(new JsonPrimitive(202));
        }
        Agenda agenda = abrirAgenda("padre", "padre123").get();

        elegirTutelado(agenda, 1);
        esperar(() -> "Lucía Martín López".equals(texto(agenda, R.id.nombreTuteladoAgenda)));
        pasar(300);

        assertFalse(tienePunto(agenda, diaHabil(1)));
        assertFalse(tienePunto(agenda, diaHabil(2)));
        LocalDate hoy = LocalDate.now();
        // onMonthChange feeds the week view for a month; an empty result means no week events of
        // the first child are left.
        assertTrue(agenda.onMonthChange(hoy.getYear(), hoy.getMonthValue()).isEmpty());
    }

    @Test
    public void enApaisadoSeVeLaSemanaYCadaEventoMuestraSuTexto() throws Exception {
        ActivityController<Agenda> control = abrirAgenda("padre", "padre123");
        Agenda agenda = control.get();

        // In landscape the week view shows in place of the month calendar.
        RuntimeEnvironment.setQualifiers("+land");
        control.configurationChange();
        pasar(300);
        WeekView semana = agenda.findViewById(R.id.weekViewAgenda);
        assertEquals(View.VISIBLE, semana.getVisibility());
        // The month calendar is INVISIBLE, not GONE, so it keeps its place in the layout.
        assertEquals(View.INVISIBLE, calendario(agenda).getVisibility());

        // The event text joins its title, description and time range with blank lines.
        tocar(semana, "Examen\n\nExamen del tema 4\n\nDe 09:00 a 10:00");
        pasar(500);
        // Tapping an event shows its full text in a toast.
        assertEquals("Examen\n\nExamen del tema 4\n\nDe 09:00 a 10:00", ShadowToast.getTextOfLatestToast());

        RuntimeEnvironment.setQualifiers("+port");
        control.configurationChange();
        // Back in portrait, the two views swap visibility again.
        assertEquals(View.INVISIBLE, semana.getVisibility());
        assertEquals(View.VISIBLE, calendario(agenda).getVisibility());
    }

    /** Draws the week view as on screen and taps the middle of the event with that text. */
    private static void tocar(WeekView semana, String evento) throws Exception {
        Bitmap pantalla = Bitmap.createBitmap(semana.getWidth(), semana.getHeight(), Bitmap.Config.ARGB_8888);
        // The first drawing places the view at 08:00 of today, the second one places the events
        semana.draw(new Canvas(pantalla));
        semana.draw(new Canvas(pantalla));
        // WeekView keeps the drawn event rectangles in a private list, read here by reflection;
        // entries with a null rectF are skipped.
        Field dibujados = WeekView.class.getDeclaredField("mEventRects");
        dibujados.setAccessible(true);
        for (Object dibujado : (List<?>) dibujados.get(semana)) {
            Field campoEvento = dibujado.getClass().getDeclaredField("event");
            Field campoRect = dibujado.getClass().getDeclaredField("rectF");
            campoEvento.setAccessible(true);
            campoRect.setAccessible(true);
            RectF rect = (RectF) campoRect.get(dibujado);
            if (rect != null && evento.equals(((WeekViewEvent) campoEvento.get(dibujado)).getName())) {
                tocar(semana, rect.centerX(), rect.centerY());
                return;
            }
        }
        throw new AssertionError("No se ve el evento " + evento);
    }
}
