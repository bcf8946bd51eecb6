// Stand-in for the school's server: the home and listing calls (notificaciones/listado,
// mensajes/listado, circulares/listado, circulares/detalle/{id}) and the mark-read calls.
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import static schoolserver.SchoolServer.*;

class HomeApi {

    static void registrar(SchoolServer s) {
        s.ruta("POST", "notificaciones/listado", p ->
                listado(p, "notificaciones", n -> notificacion(p.servidor, n, p.usuarioId())));
        s.ruta("POST", "mensajes/listado", p -> listado(p, "mensajes", m -> mensaje(p.servidor, m, p.usuarioId())));
        s.ruta("POST", "circulares/listado", p -> listado(p, "circulares", c -> circular(p.servidor, c, p.usuarioId())));
        s.ruta("GET", "circulares/detalle/{id}", HomeApi::detalleCircular);
        for (String seccion : new String[]{"notificaciones", "mensajes", "circulares"}) {
            s.ruta("POST", seccion + "/leido/{id}", p -> marcarLeido(p, seccion));
        }
    }

    /**
     * The items of the section addressed to the caller, newest first. Body: "filter_by": false ->
     * only the unread ones (home and badge); "length" -> page size (none: all); "page" -> page
     * number from 1 (a string or a number; none: 1).
     */
    private static Respuesta listado(Peticion p, String seccion, Function<JsonObject, JsonObject> aJson) {
        JsonObject cuerpo = p.json();
        boolean soloNoLeidos = cuerpo.has("filter_by") && !cuerpo.get("filter_by").getAsBoolean();
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject item : p.servidor.seccion(seccion)) {
            if (esPara(item, p.usuarioId()) && !(soloNoLeidos && leido(item, p.usuarioId()))) {
                items.add(item);
            }
        }
        int longitud = cuerpo.has("length") ? cuerpo.get("length").getAsInt() : items.size();
        int numero = cuerpo.has("page") ? cuerpo.get("page").getAsInt() : 1;
        JsonArray data = new JsonArray();
        for (JsonObject item : pagina(items, longitud, numero)) {
            data.add(aJson.apply(item));
        }
        return ok(data);
    }

    /** A notification as the listings give it (the detail adds more, see DetalleApi). */
    static JsonObject notificacion(SchoolServer s, JsonObject n, int usuarioId) {
        JsonArray ficheros = n.getAsJsonArray("ficheros");
        Integer objeto = n.has("objeto") ? n.get("objeto").getAsInt() : null;
        return obj(
                "id", n.get("id").getAsInt(),
                "tipo", texto(n, "tipo"),
                "titulo", texto(n, "titulo"),
                "color", texto(n, "color"),
                "created_at", fechaApi(momento(n)),
                "leido", leido(n, usuarioId),
                "descripcion", texto(n, "descripcion"),
                "tiene_adjuntos", ficheros != null && ficheros.size() > 0,
                "usuario_remitente", s.persona(n.get("de").getAsInt()),
                "usuario_objeto", s.persona(objeto),
                "autorizacion", campo(n, "autorizacion"));
    }

    /** A received message as mensajes/listado gives it. */
    static JsonObject mensaje(SchoolServer s, JsonObject m, int usuarioId) {
        JsonArray ficheros = m.getAsJsonArray("ficheros");
        return obj(
                "id", m.get("id").getAsInt(),
                "asunto", texto(m, "asunto"),
                "remitente", nombreCompleto(s.usuario(m.get("de").getAsInt())),
                "sent_at", fechaApi(momento(m)),
                "leido", leido(m, usuarioId),
                "tiene_adjuntos", ficheros != null && ficheros.size() > 0);
    }

    /** A circular as circulares/listado gives it ("leida", not "leido"). */
    static JsonObject circular(SchoolServer s, JsonObject c, int usuarioId) {
        return obj(
                "id", c.get("id").getAsInt(),
                "asunto", texto(c, "asunto"),
                "remitente", nombreCompleto(s.usuario(c.get("de").getAsInt())),
                "created_at", fechaApi(momento(c)),
                "leida", leido(c, usuarioId),
                "tiene_adjuntos", c.getAsJsonArray("ficheros").size() > 0);
    }

    private static Respuesta detalleCircular(Peticion p) {
        JsonObject c = p.servidor.buscarPara("circulares", p.paramInt("id"), p.usuarioId());
        if (c == null) {
            return conEstado(404, json("Circular no encontrada"));
        }
        JsonObject data = circular(p.servidor, c, p.usuarioId());
        data.add("ficheros", FicherosApi.ficheros(p.servidor, c.getAsJsonArray("ficheros")));
        return ok(data);
    }

    /** POST {seccion}/leido/{id} with body {}: the caller has read the item (one addressed to him). */
    private static Respuesta marcarLeido(Peticion p, String seccion) {
        JsonObject item = p.servidor.buscarPara(seccion, p.paramInt("id"), p.usuarioId());
        if (item == null) {
            return conEstado(404, json("No encontrado"));
        }
        SchoolServer.marcarLeido(item, p.usuarioId());
        return ok(json(true));
    }
}
