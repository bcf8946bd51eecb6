// Stand-in for the school's server: sending a new message (mensajes/enviar) and the recipient
// picker (seleccion_destinatarios/*, estructuras, usuarios/gdcs, roles).
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static schoolserver.SchoolServer.*;

class SeleccionApi {

    static void registrar(SchoolServer s) {
        s.ruta("POST", "mensajes/enviar", SeleccionApi::enviar);
        s.ruta("GET", "seleccion_destinatarios/tipos_busqueda", p -> ok(p.servidor.datos().getAsJsonArray("tipos_busqueda").deepCopy()));
        s.ruta("POST", "seleccion_destinatarios/buscar_destinatarios", SeleccionApi::buscar);
        s.ruta("POST", "seleccion_destinatarios/tipos_destinatarios", SeleccionApi::tiposDestinatarios);
        s.ruta("POST", "seleccion_destinatarios/destinatarios_reales", SeleccionApi::destinatariosReales);
        // The app reads "annos_lectivos" at the top level, not inside "data"
        s.ruta("GET", "estructuras", p -> {
            JsonObject r = new JsonObject();
            r.addProperty("status", 200);
            r.add("annos_lectivos", p.servidor.datos().getAsJsonObject("estructuras").get("annos_lectivos").deepCopy());
            return Respuesta.json(200, r);
        });
        s.ruta("GET", "usuarios/gdcs", p -> {
            JsonArray data = new JsonArray();
            for (JsonObject g : p.servidor.seccion("grupos_contacto")) {
                if (g.get("propietario").getAsInt() == p.usuarioId()) {
                    data.add(obj("id", g.get("id").getAsInt(), "nombre", texto(g, "nombre")));
                }
            }
            return ok(data);
        });
        s.ruta("GET", "roles", p -> ok(sinCampo(p.servidor.datos().getAsJsonArray("roles"), "usuarios")));
    }

    /** Body {asunto, texto, usuario_ids}: the message goes to each recipient's tray and the sender's sent tray. */
    private static Respuesta enviar(Peticion p) {
        JsonObject cuerpo = p.json();
        List<Integer> para = new ArrayList<>();
        cuerpo.getAsJsonArray("usuario_ids").forEach(id -> para.add(id.getAsInt()));
        JsonObject m = MensajesApi.guardarMensaje(p.servidor, p.usuarioId(), para,
                texto(cuerpo, "asunto"), texto(cuerpo, "texto"), null, null);
        return ok(obj("id", m.get("id").getAsInt()));
    }

    /**
     * Body {tipo, ...}: "destinatarios" -> the people the caller may write to (the centre, and the
     * teachers and tutors of the caller's children or own group); "alumno" / "profesor" /
     * "asignatura" -> filtro_estructura {anno_lectivo_id, ensennanza_id, curso_id, grupo_id,
     * modalidad_id} and filtro_nombre; "gdc" -> the members of filtro_gdc_id; "otro" -> the members
     * of filtro_rol_id (all people when none) whose name contains filtro_nombre.
     */
    private static Respuesta buscar(Peticion p) {
        SchoolServer s = p.servidor;
        JsonObject cuerpo = p.json();
        String tipo = texto(cuerpo, "tipo");
        String nombre = texto(cuerpo, "filtro_nombre");
        JsonObject filtro = cuerpo.has("filtro_estructura") ? cuerpo.getAsJsonObject("filtro_estructura") : new JsonObject();
        Set<Integer> ids = new LinkedHashSet<>();
        switch (tipo) {
            case "destinatarios":
                for (JsonObject u : s.seccion("usuarios")) {
                    if (esTipo(u, "administracion")) ids.add(u.get("id").getAsInt());
                }
                JsonArray tutelados = p.usuario.getAsJsonArray("tutelados");
                for (JsonObject hijo : idsAUsuarios(s, tutelados)) {
                    ids.addAll(profesoresDe(s, hijo));
                }
                break;
            case "alumno":
                for (JsonObject u : s.seccion("usuarios")) {
                    if (esTipo(u, "alumno") && u.has("grupo_id") && casa(s, filtro, u.get("grupo_id").getAsInt(), u)) {
                        ids.add(u.get("id").getAsInt());
                    }
                }
                break;
            case "profesor":
                for (JsonObject a : s.seccion("asignaturas")) {
                    if (casaCurso(s, filtro, a.get("curso_id").getAsInt())) ids.add(a.get("profesor").getAsInt());
                }
                break;
            case "asignatura":
                JsonArray asignaturas = new JsonArray();
                for (JsonObject a : s.seccion("asignaturas")) {
                    int curso = a.get("curso_id").getAsInt();
                    if (casaCurso(s, filtro, curso) && contieneNombre(texto(a, "nombre"), nombre)) {
                        asignaturas.add(obj("id", a.get("id").getAsInt(), "nombre", texto(a, "nombre"),
                                "cursoYEnsennanza", nombreCurso(s, curso)));
                    }
                }
                return ok(asignaturas);
            case "gdc":
                for (JsonObject g : s.seccion("grupos_contacto")) {
                    if (contiene(cuerpo.getAsJsonArray("filtro_gdc_id"), g.get("id").getAsInt())) {
                        g.getAsJsonArray("miembros").forEach(id -> ids.add(id.getAsInt()));
                    }
                }
                break;
            case "otro":
                JsonArray roles = cuerpo.getAsJsonArray("filtro_rol_id");
                for (JsonObject r : s.seccion("roles")) {
                    if (contiene(roles, r.get("id").getAsInt())) r.getAsJsonArray("usuarios").forEach(id -> ids.add(id.getAsInt()));
                }
                if (roles == null || roles.size() == 0) {
                    for (JsonObject u : s.seccion("usuarios")) ids.add(u.get("id").getAsInt());
                }
                break;
            default:
                return conEstado(400, json("Tipo de búsqueda desconocido"));
        }
        ids.remove(p.usuarioId());
        List<JsonObject> encontrados = new ArrayList<>();
        for (JsonObject u : idsAUsuarios(s, ids)) {
            if (contieneNombre(nombreCompleto(u), nombre)) encontrados.add(u);
        }
        return ok(usuarios(encontrados));
    }

    /** Body {tipo}: the kinds of recipient the search type offers, {tipo, descripcion}. */
    private static Respuesta tiposDestinatarios(Peticion p) {
        String tipo = texto(p.json(), "tipo");
        JsonArray data = new JsonArray();
        for (JsonObject t : p.servidor.seccion("tipos_destinatario")) {
            if (t.getAsJsonArray("busquedas").contains(json(tipo))) {
                data.add(obj("tipo", texto(t, "tipo"), "descripcion", texto(t, "descripcion")));
            }
        }
        return ok(data);
    }

    /**
     * Body {tipo, seleccionado_id, tipo_destinatario}: the people of each chosen kind for the chosen
     * students (tipo alumno), teachers (profesor) or subjects (asignatura: its teacher, and the
     * students of its course with their parents and tutors).
     */
    private static Respuesta destinatariosReales(Peticion p) {
        SchoolServer s = p.servidor;
        JsonObject cuerpo = p.json();
        String tipo = texto(cuerpo, "tipo");
        JsonArray kinds = cuerpo.getAsJsonArray("tipo_destinatario");
        List<JsonObject> alumnos = new ArrayList<>();
        Set<Integer> ids = new LinkedHashSet<>();
        for (JsonElement e : cuerpo.getAsJsonArray("seleccionado_id")) {
            int id = e.getAsInt();
            if (tipo.equals("asignatura")) {
                JsonObject a = s.buscar("asignaturas", id);
                if (a == null) continue;
                if (kinds.contains(json("profesor"))) ids.add(a.get("profesor").getAsInt());
                for (JsonObject u : s.seccion("usuarios")) {
                    if (u.has("grupo_id") && cursoDeGrupo(s, u.get("grupo_id").getAsInt()) == a.get("curso_id").getAsInt()) {
                        alumnos.add(u);
                    }
                }
            } else if (tipo.equals("profesor")) {
                if (kinds.contains(json("profesor"))) ids.add(id);
            } else if (s.usuario(id) != null) {
                alumnos.add(s.usuario(id));
            }
        }
        for (JsonObject alumno : alumnos) {
            int id = alumno.get("id").getAsInt();
            if (kinds.contains(json("alumno"))) ids.add(id);
            if (kinds.contains(json("tutor_legal")) && alumno.has("tutor_legal")) ids.add(alumno.get("tutor_legal").getAsInt());
            for (JsonObject u : s.seccion("usuarios")) {
                if (kinds.contains(json("padres")) && esTipo(u, "padre") && contiene(u.getAsJsonArray("tutelados"), id)) {
                    ids.add(u.get("id").getAsInt());
                }
                if (kinds.contains(json("tutor_academico")) && u.has("tutor_de")
                        && u.get("tutor_de").getAsInt() == alumno.get("grupo_id").getAsInt()) {
                    ids.add(u.get("id").getAsInt());
                }
            }
            if (kinds.contains(json("profesor")) && !tipo.equals("asignatura")) ids.addAll(profesoresDe(s, alumno));
        }
        ids.remove(p.usuarioId());
        return ok(usuarios(idsAUsuarios(s, ids)));
    }

    // region Helpers

    /** The people as the app's Usuario (usuarioApp), sorted by full name. */
    private static JsonArray usuarios(List<JsonObject> lista) {
        lista.sort(Comparator.comparing(SchoolServer::nombreCompleto));
        JsonArray data = new JsonArray();
        lista.forEach(u -> data.add(usuarioApp(u)));
        return data;
    }

    private static List<JsonObject> idsAUsuarios(SchoolServer s, Iterable<?> ids) {
        List<JsonObject> l = new ArrayList<>();
        for (Object id : ids) {
            JsonObject u = s.usuario(id instanceof JsonElement ? ((JsonElement) id).getAsInt() : (Integer) id);
            if (u != null) l.add(u);
        }
        return l;
    }

    private static boolean esTipo(JsonObject u, String tipo) {
        return u.getAsJsonArray("tipo").contains(json(tipo));
    }

    /** The teachers of the subjects of a student's course and the tutor of his group. */
    private static Set<Integer> profesoresDe(SchoolServer s, JsonObject alumno) {
        Set<Integer> ids = new LinkedHashSet<>();
        if (!alumno.has("grupo_id")) return ids;
        int grupo = alumno.get("grupo_id").getAsInt();
        for (JsonObject a : s.seccion("asignaturas")) {
            if (a.get("curso_id").getAsInt() == cursoDeGrupo(s, grupo)) ids.add(a.get("profesor").getAsInt());
        }
        for (JsonObject u : s.seccion("usuarios")) {
            if (u.has("tutor_de") && u.get("tutor_de").getAsInt() == grupo) ids.add(u.get("id").getAsInt());
        }
        return ids;
    }

    /** Path year/teaching/level/course/group of a group or course id: {anno, ensennanza, nivel, curso, grupo}, or null. */
    private static JsonObject[] ruta(SchoolServer s, int grupoOCurso) {
        JsonObject estructuras = s.datos().getAsJsonObject("estructuras");
        for (JsonObject anno : lista(estructuras.getAsJsonArray("annos_lectivos"))) {
            for (JsonObject ens : lista(anno.getAsJsonArray("ensennanzas"))) {
                for (JsonObject nivel : lista(ens.getAsJsonArray("niveles"))) {
                    for (JsonObject curso : lista(nivel.getAsJsonArray("cursos"))) {
                        if (curso.get("id").getAsInt() == grupoOCurso) return new JsonObject[]{anno, ens, nivel, curso, null};
                        for (JsonObject grupo : lista(curso.getAsJsonArray("grupos"))) {
                            if (grupo.get("id").getAsInt() == grupoOCurso) return new JsonObject[]{anno, ens, nivel, curso, grupo};
                        }
                    }
                }
            }
        }
        return null;
    }

    private static int cursoDeGrupo(SchoolServer s, int grupo) {
        return ruta(s, grupo)[3].get("id").getAsInt();
    }

    /** "1º ESO": level and course name. */
    private static String nombreCurso(SchoolServer s, int curso) {
        JsonObject[] r = ruta(s, curso);
        return texto(r[2], "abbr") + " " + texto(r[3], "nombre");
    }

    /** Whether a student's group (and modality) is within filtro_estructura. */
    private static boolean casa(SchoolServer s, JsonObject filtro, int grupo, JsonObject alumno) {
        JsonObject[] r = ruta(s, grupo);
        return r != null && igual(filtro, "anno_lectivo_id", r[0]) && igual(filtro, "ensennanza_id", r[1])
                && igual(filtro, "curso_id", r[3]) && igual(filtro, "grupo_id", r[4])
                && (!filtro.has("modalidad_id") || filtro.get("modalidad_id").equals(alumno.get("modalidad_id")));
    }

    /** Whether a course is within filtro_estructura (a group or modality filter narrows to its course). */
    private static boolean casaCurso(SchoolServer s, JsonObject filtro, int curso) {
        JsonObject[] r = ruta(s, curso);
        boolean grupo = !filtro.has("grupo_id") || (ruta(s, filtro.get("grupo_id").getAsInt()) != null
                && ruta(s, filtro.get("grupo_id").getAsInt())[3] == r[3]);
        boolean modalidad = !filtro.has("modalidad_id") || contieneId(r[3].getAsJsonArray("modalidades"), filtro.get("modalidad_id").getAsInt());
        return igual(filtro, "anno_lectivo_id", r[0]) && igual(filtro, "ensennanza_id", r[1])
                && igual(filtro, "curso_id", r[3]) && grupo && modalidad;
    }

    private static boolean igual(JsonObject filtro, String campo, JsonObject item) {
        return !filtro.has(campo) || (item != null && filtro.get(campo).getAsInt() == item.get("id").getAsInt());
    }

    private static boolean contieneId(JsonArray items, int id) {
        for (JsonObject o : lista(items)) {
            if (o.get("id").getAsInt() == id) return true;
        }
        return false;
    }

    /** Case- and accent-insensitive "contains"; an empty or absent filter matches all. */
    private static boolean contieneNombre(String nombre, String filtro) {
        return filtro == null || filtro.trim().isEmpty() || normalizar(nombre).contains(normalizar(filtro.trim()));
    }

    private static String normalizar(String t) {
        return Normalizer.normalize(t, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }

    /** The items of an array section as {..} without one field. */
    private static JsonArray sinCampo(JsonArray items, String campo) {
        JsonArray res = new JsonArray();
        for (JsonObject o : lista(items)) {
            JsonObject copia = o.deepCopy();
            copia.remove(campo);
            res.add(copia);
        }
        return res;
    }

    // endregion
}
