// Stand-in for the school's server: the agenda (usuarios/agenda): timetable and events of the user,
// or of the child whose id is sent, in the asked window.
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static schoolserver.SchoolServer.*;

class AgendaApi {

    private static final DateTimeFormatter FORMATO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final DateTimeFormatter FORMATO_ID = DateTimeFormatter.ofPattern("yyyyMMdd-HHmm");

    static void registrar(SchoolServer s) {
        s.ruta("POST", "usuarios/agenda", AgendaApi::agenda);
    }

    /**
     * Body {"start":"yyyy-MM-dd","end":"yyyy-MM-dd","id":int?}. Each event: id (string; timetable
     * entries "horario-..."), title, descripcion, evento_tipo_nombre|null, evento_tipo_id|null,
     * backgroundColor, start/end "yyyy-MM-ddTHH:mm:ss" (local time), for the days start..end.
     * Another person than the caller or his tutelados gets none.
     */
    private static Respuesta agenda(Peticion p) {
        JsonObject cuerpo = p.json();
        LocalDate desde = LocalDate.parse(texto(cuerpo, "start"));
        LocalDate hasta = LocalDate.parse(texto(cuerpo, "end"));
        int persona = cuerpo.has("id") ? cuerpo.get("id").getAsInt() : p.usuarioId();

        List<JsonObject> eventos = new ArrayList<>();
        if (!puedeVer(p.usuario, persona)) return ok(new JsonArray());
        // Timetable: every weekday of the window, from the person's "horario".
        JsonObject usuario = p.servidor.usuario(persona);
        String horario = usuario == null ? null : texto(usuario, "horario");
        if (horario != null) {
            for (JsonObject clase : lista(p.servidor.datos().getAsJsonObject("horarios").getAsJsonArray(horario))) {
                for (LocalDate d = desde; !d.isAfter(hasta); d = d.plusDays(1)) {
                    if (contiene(clase.getAsJsonArray("dias_semana"), d.getDayOfWeek().getValue())) {
                        LocalDateTime inicio = LocalDateTime.of(d, LocalTime.parse(texto(clase, "inicio")));
                        eventos.add(evento("horario-" + persona + "-" + inicio.format(FORMATO_ID), clase,
                                inicio, LocalDateTime.of(d, LocalTime.parse(texto(clase, "fin")))));
                    }
                }
            }
        }
        // Other events of the person (exams, homework, trips, meetings...).
        for (JsonObject e : p.servidor.seccion("agenda")) {
            LocalDate d = dia(e);
            if (contiene(e.getAsJsonArray("personas"), persona) && !d.isBefore(desde) && !d.isAfter(hasta)) {
                eventos.add(evento(texto(e, "id"), e, LocalDateTime.of(d, LocalTime.parse(texto(e, "inicio"))),
                        LocalDateTime.of(d, LocalTime.parse(texto(e, "fin")))));
            }
        }
        eventos.sort(Comparator.comparing(e -> texto(e, "start")));
        JsonArray data = new JsonArray();
        eventos.forEach(data::add);
        return ok(data);
    }

    private static JsonObject evento(String id, JsonObject e, LocalDateTime inicio, LocalDateTime fin) {
        return obj(
                "id", id,
                "title", texto(e, "title"),
                "descripcion", texto(e, "descripcion"),
                "evento_tipo_nombre", campo(e, "evento_tipo_nombre"),
                "evento_tipo_id", campo(e, "evento_tipo_id"),
                // Light grey, which the app's week view turns darker.
                "backgroundColor", e.has("backgroundColor") ? texto(e, "backgroundColor") : "#f5f5f5",
                "start", inicio.format(FORMATO),
                "end", fin.format(FORMATO));
    }
}
