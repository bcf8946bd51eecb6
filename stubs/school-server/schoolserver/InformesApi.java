// Stand-in for the school's server: grades (informes/calificaciones/alumno/{id}) and the report card
// PDF (boletines/{id}/descargar?evaluacion_id=..).
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static schoolserver.SchoolServer.*;

class InformesApi {

    static void registrar(SchoolServer s) {
        s.ruta("GET", "informes/calificaciones/alumno/{id}", p ->
                ok(puedeVer(p.usuario, p.paramInt("id")) ? evaluaciones(p.servidor, p.param("id")) : new JsonArray()));
        s.ruta("GET", "boletines/{id}/descargar", InformesApi::boletin);
    }

    /**
     * The child's evaluations as in the data: evaluacion_id, evaluacion_nombre, curso, grupo,
     * nivel, calificaciones [asignatura_id, asignatura, nota, nota_recuperada?, tipo_puntuacion?,
     * hijas?]. Keys without a value are left out, not sent as null.
     * Only the caller's own or his tutelados' grades are given ([] otherwise).
     */
    private static JsonArray evaluaciones(SchoolServer s, String alumnoId) {
        JsonArray evaluaciones = s.datos().getAsJsonObject("calificaciones").getAsJsonArray(alumnoId);
        return evaluaciones == null ? new JsonArray() : evaluaciones.deepCopy();
    }

    private static Respuesta boletin(Peticion p) {
        JsonObject alumno = puedeVer(p.usuario, p.paramInt("id")) ? p.servidor.usuario(p.paramInt("id")) : null;
        String evaluacionId = p.query.get("evaluacion_id");
        for (JsonObject ev : lista(evaluaciones(p.servidor, p.param("id")))) {
            if (alumno != null && ev.get("evaluacion_id").getAsString().equals(evaluacionId)) {
                List<String> lineas = new ArrayList<>();
                lineas.add("Alumno: " + nombreCompleto(alumno));
                lineas.add("Evaluación: " + texto(ev, "evaluacion_nombre"));
                lineas.add("Curso: " + texto(ev, "curso") + " " + texto(ev, "grupo") + " (" + texto(ev, "nivel") + ")");
                lineas.add("");
                for (JsonObject c : lista(ev.getAsJsonArray("calificaciones"))) {
                    lineas.add(texto(c, "asignatura") + ": " + nota(c));
                    for (JsonObject h : lista(c.getAsJsonArray("hijas"))) {
                        lineas.add("    " + texto(h, "asignatura") + ": " + nota(h));
                    }
                }
                return Respuesta.fichero("application/pdf",
                        Documentos.pdf("Boletín de calificaciones - " + p.servidor.datos().getAsJsonObject("centro").get("nombre").getAsString(), lineas));
            }
        }
        return noEncontrado("Boletín");
    }

    /** The grade as the app shows it (NE, RC, MH, recovered with "*"). */
    private static String nota(JsonObject c) {
        String recuperada = texto(c, "nota_recuperada");
        if (recuperada != null) return recuperada + " *";
        String tipo = texto(c, "tipo_puntuacion");
        if ("no_presentado".equals(tipo)) return "NE";
        if ("renuncia_convocatoria".equals(tipo)) return "RC";
        if ("mencion_honorifica".equals(tipo)) return texto(c, "nota") + " MH";
        return texto(c, "nota");
    }
}
