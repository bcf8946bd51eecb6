// Stand-in for the school's server: notification detail and the answers to notifications
// (notificaciones/detalle, autorizar, justificar, alumno_informacion). Answers are kept in memory,
// so the next detail shows them.
package schoolserver;

import com.google.gson.JsonObject;

import static schoolserver.SchoolServer.*;

class DetalleApi {

    static void registrar(SchoolServer s) {
        s.ruta("GET", "notificaciones/detalle/{id}", DetalleApi::detalle);
        s.ruta("POST", "notificaciones/autorizar/{id}", DetalleApi::autorizar);
        s.ruta("POST", "notificaciones/justificar/{id}", DetalleApi::justificar);
        s.ruta("POST", "notificaciones/alumno_informacion/{solicitud_id}", DetalleApi::informacionAlumno);
    }

    private static Respuesta detalle(Peticion p) {
        JsonObject n = p.servidor.buscarPara("notificaciones", p.paramInt("id"), p.usuarioId());
        if (n == null) {
            return conEstado(404, json("Notificación no encontrada"));
        }
        JsonObject data = HomeApi.notificacion(p.servidor, n, p.usuarioId());
        data.addProperty("descripcion_limpia", limpiar(texto(n, "descripcion")));
        data.add("ficheros", FicherosApi.ficheros(p.servidor, n.getAsJsonArray("ficheros")));
        data.add("justificacion", campo(n, "justificacion"));
        if (n.has("alumno_competencia")) {
            data.add("alumno_competencia", campo(n, "alumno_competencia"));
        }
        if (n.has("solicitud_informacion")) {
            JsonObject solicitud = n.getAsJsonObject("solicitud_informacion");
            data.add("solicitud_informacion", obj(
                    "id", solicitud.get("id").getAsInt(),
                    "asignatura_id", solicitud.get("asignatura_id").getAsInt(),
                    "campos", campo(solicitud, "campos")));
        }
        return ok(data);
    }

    /** Body {"tipo", "respuesta": {"tipo": "boolean", "valor": bool}}. */
    private static Respuesta autorizar(Peticion p) {
        JsonObject n = p.servidor.buscarPara("notificaciones", p.paramInt("id"), p.usuarioId());
        if (n == null) {
            return conEstado(404, json("Notificación no encontrada"));
        }
        boolean valor = p.json().getAsJsonObject("respuesta").get("valor").getAsBoolean();
        n.addProperty("autorizacion", valor);
        return ok(json(valor ? "Ha dado su consentimiento" : "No ha dado su consentimiento"));
    }

    /** Body {"tipo", "respuesta": {"tipo": "string", "valor": text}}; a second one gets status 400. */
    private static Respuesta justificar(Peticion p) {
        JsonObject n = p.servidor.buscarPara("notificaciones", p.paramInt("id"), p.usuarioId());
        if (n == null) {
            return conEstado(404, json("Notificación no encontrada"));
        }
        if (n.has("justificacion") && !n.get("justificacion").isJsonNull()) {
            // DetalleEnviar shows error.message of a status 400.
            JsonObject r = obj("status", 400, "error", obj("message", "La falta ya estaba justificada"));
            return Respuesta.json(200, r);
        }
        String valor = texto(p.json().getAsJsonObject("respuesta"), "valor");
        n.add("justificacion", obj(
                "tutor", nombreCompleto(p.usuario),
                "sesion", texto(n, "sesion"),
                "observaciones", valor));
        return ok(json("Justificación enviada correctamente"));
    }

    /** Body {"asignatura_id", "respuesta": {tareas, trabajos, actitud, cuaderno, estudio, impresion_de_la_evaluacion, observaciones}}. */
    private static Respuesta informacionAlumno(Peticion p) {
        int solicitudId = p.paramInt("solicitud_id");
        for (JsonObject n : p.servidor.seccion("notificaciones")) {
            JsonObject solicitud = n.getAsJsonObject("solicitud_informacion");
            if (solicitud != null && solicitud.get("id").getAsInt() == solicitudId && esPara(n, p.usuarioId())) {
                solicitud.add("campos", p.json().getAsJsonObject("respuesta"));
                return ok(json("Los datos se han almacenado correctamente."));
            }
        }
        return conEstado(404, json("Solicitud no encontrada"));
    }

    /** The description without HTML, as "descripcion_limpia". */
    static String limpiar(String html) {
        return html.replaceAll("(?i)<br\\s*/?>|</p>|</li>", "\n")
                .replaceAll("<[^>]+>", "")
                .replace("&nbsp;", " ").replace("&amp;", "&")
                .replaceAll("\n+", "\n").trim();
    }
}
