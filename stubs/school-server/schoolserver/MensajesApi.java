// Stand-in for the school's server: the message trays (mensajes/recibidos, mensajes/enviados), a
// conversation (mensajes/conversacion/{id}), replies (mensajes/reply/{id}) and the contacts
// (usuarios/contactos). New messages are kept in memory (guardarMensaje, also used by new message).
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

import static schoolserver.SchoolServer.*;

class MensajesApi {

    static void registrar(SchoolServer s) {
        s.ruta("GET", "mensajes/recibidos", p -> bandeja(p, m -> esPara(m, p.usuarioId()), false));
        s.ruta("GET", "mensajes/enviados", p -> bandeja(p, m -> m.get("de").getAsInt() == p.usuarioId(), true));
        s.ruta("GET", "mensajes/conversacion/{id}", MensajesApi::conversacion);
        s.ruta("POST", "mensajes/reply/{id}", MensajesApi::responder);
        s.ruta("GET", "usuarios/contactos", MensajesApi::contactos);
    }

    /**
     * A tray, newest first. Query: page (from 1), length (page size), content (optional: only the
     * messages whose subject or text contains it, ignoring case). Sent rows add destinatarios.
     */
    private static Respuesta bandeja(Peticion p, Predicate<JsonObject> enBandeja, boolean enviados) {
        String contenido = p.query.get("content");
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject m : p.servidor.seccion("mensajes")) {
            if (enBandeja.test(m) && (contenido == null || contiene(m, contenido))) {
                items.add(m);
            }
        }
        int longitud = Integer.parseInt(p.query.getOrDefault("length", "30"));
        int numero = Integer.parseInt(p.query.getOrDefault("page", "1"));
        JsonArray data = new JsonArray();
        for (JsonObject m : pagina(items, longitud, numero)) {
            JsonObject fila = HomeApi.mensaje(p.servidor, m, p.usuarioId());
            if (enviados) {
                fila.add("destinatarios", usuarios(p.servidor, m.getAsJsonArray("para")));
            }
            data.add(fila);
        }
        return ok(data);
    }

    private static boolean contiene(JsonObject m, String contenido) {
        String buscado = contenido.toLowerCase();
        return texto(m, "asunto").toLowerCase().contains(buscado) || texto(m, "texto").toLowerCase().contains(buscado);
    }

    /**
     * The conversation of a message: the first message of its thread and every reply, oldest first,
     * only those the caller sent or received: data[] {mensaje{id, asunto, texto, remitente, sent_at},
     * destinatarios[], ficheros[]}. A message not the caller's: status 404.
     */
    private static Respuesta conversacion(Peticion p) {
        JsonObject m = p.servidor.buscar("mensajes", p.paramInt("id"));
        if (m == null || !esDelUsuario(m, p.usuarioId())) {
            return conEstado(404, json("Mensaje no encontrado"));
        }
        int raiz = raiz(p.servidor, m);
        List<JsonObject> hilo = new ArrayList<>();
        for (JsonObject otro : p.servidor.seccion("mensajes")) {
            if (raiz(p.servidor, otro) == raiz && esDelUsuario(otro, p.usuarioId())) {
                hilo.add(otro);
            }
        }
        hilo.sort(Comparator.comparing(SchoolServer::momento));
        JsonArray data = new JsonArray();
        for (JsonObject otro : hilo) {
            data.add(obj(
                    "mensaje", obj(
                            "id", otro.get("id").getAsInt(),
                            "asunto", texto(otro, "asunto"),
                            "texto", texto(otro, "texto"),
                            "remitente", usuarioApp(p.servidor.usuario(otro.get("de").getAsInt())),
                            "sent_at", fechaApi(momento(otro))),
                    "destinatarios", usuarios(p.servidor, otro.getAsJsonArray("para")),
                    "ficheros", FicherosApi.ficheros(p.servidor, otro.getAsJsonArray("ficheros"))));
        }
        return ok(data);
    }

    /**
     * Body {"method": "reply" | "reply_all", "body": text}. reply goes to the sender of the message;
     * reply_all also to its other recipients.
     */
    private static Respuesta responder(Peticion p) {
        JsonObject m = p.servidor.buscar("mensajes", p.paramInt("id"));
        if (m == null || !esDelUsuario(m, p.usuarioId())) {
            return conEstado(404, json("Mensaje no encontrado"));
        }
        JsonObject cuerpo = p.json();
        Set<Integer> para = new LinkedHashSet<>();
        para.add(m.get("de").getAsInt());
        if ("reply_all".equals(texto(cuerpo, "method"))) {
            m.getAsJsonArray("para").forEach(id -> para.add(id.getAsInt()));
        }
        para.remove(p.usuarioId());
        String asunto = texto(m, "asunto");
        guardarMensaje(p.servidor, p.usuarioId(), new ArrayList<>(para),
                asunto.startsWith("Re: ") ? asunto : "Re: " + asunto, texto(cuerpo, "body"), null, m.get("id").getAsInt());
        return ok(json("Respuesta enviada correctamente"));
    }

    /**
     * Stores a new message sent now by "de" to "para" (user ids), read by its sender; ficheros =
     * ids of files (or null), respuestaA = id of the message it answers (or null). Returns it.
     */
    static JsonObject guardarMensaje(SchoolServer s, int de, List<Integer> para, String asunto, String texto,
                                     JsonArray ficheros, Integer respuestaA) {
        int id = 0;
        for (JsonObject m : s.seccion("mensajes")) id = Math.max(id, m.get("id").getAsInt());
        JsonArray idsPara = new JsonArray();
        para.forEach(idsPara::add);
        JsonArray leidoPor = new JsonArray();
        leidoPor.add(de);
        JsonObject nuevo = obj(
                "id", id + 1,
                "de", de,
                "para", idsPara,
                "asunto", asunto,
                "texto", texto,
                "dias", 0,
                "hora", LocalTime.now().withNano(0).toString(),
                "ficheros", ficheros == null ? new JsonArray() : ficheros,
                "leido_por", leidoPor);
        if (respuestaA != null) nuevo.addProperty("respuesta_a", respuestaA);
        s.datos().getAsJsonArray("mensajes").add(nuevo);
        return nuevo;
    }

    /** The people the caller can write to, grouped by kind: {group: [{id, nombre, apellidos, tipo}]}. */
    private static Respuesta contactos(Peticion p) {
        TreeMap<String, JsonArray> grupos = new TreeMap<>();
        for (JsonObject u : p.servidor.seccion("usuarios")) {
            if (u.get("id").getAsInt() == p.usuarioId()) continue;
            String tipo = u.getAsJsonArray("tipo").get(0).getAsString();
            String grupo = tipo.equals("profesor") ? "Profesores" : tipo.equals("padre") ? "Familias"
                    : tipo.equals("alumno") ? "Alumnos" : "Centro";
            grupos.computeIfAbsent(grupo, g -> new JsonArray()).add(obj(
                    "id", u.get("id").getAsInt(),
                    "nombre", texto(u, "nombre"),
                    "apellidos", texto(u, "apellidos"),
                    "tipo", tipo));
        }
        JsonObject data = new JsonObject();
        grupos.forEach(data::add);
        return ok(data);
    }

    /** The people with those ids as the app's Usuario. */
    private static JsonArray usuarios(SchoolServer s, JsonArray ids) {
        JsonArray res = new JsonArray();
        ids.forEach(id -> res.add(usuarioApp(s.usuario(id.getAsInt()))));
        return res;
    }

    /** Whether the user sent or received the message. */
    private static boolean esDelUsuario(JsonObject m, int usuarioId) {
        return m.get("de").getAsInt() == usuarioId || esPara(m, usuarioId);
    }

    /** Id of the first message of the thread ("respuesta_a" followed back). */
    private static int raiz(SchoolServer s, JsonObject m) {
        while (m.has("respuesta_a")) {
            m = s.buscar("mensajes", m.get("respuesta_a").getAsInt());
        }
        return m.get("id").getAsInt();
    }
}
