// Stand-in for the school's server: session and user data (login, password_request, logout,
// usuarios/tutelados, usuarios/permisos).
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Base64;
import java.util.Map;

import static schoolserver.SchoolServer.*;

class SesionApi {

    static void registrar(SchoolServer s) {
        s.rutaPublica("POST", "login", SesionApi::login);
        // Form user: the mail goes to a known user; the app shows its notice on any answer.
        s.rutaPublica("POST", "password_request", p -> p.servidor.usuarioPorLogin(p.form().get("user")) == null
                ? conEstado(404, new JsonPrimitive("Usuario no encontrado"))
                : ok(new JsonPrimitive("Le hemos enviado un correo para restablecer la contraseña")));
        s.ruta("GET", "logout", p -> {
            p.servidor.cerrarSesion(p.token);
            return ok(new JsonPrimitive("Sesión cerrada"));
        });
        s.ruta("GET", "usuarios/tutelados", SesionApi::tutelados);
        s.ruta("GET", "usuarios/permisos", p -> ok(obj("permisos", campo(p.usuario, "permisos"))));
    }

    /** Form user, password, uuid, platform, notification_token -> Configuracion + new token. */
    private static Respuesta login(Peticion p) {
        Map<String, String> form = p.form();
        JsonObject u = p.servidor.usuarioPorLogin(form.get("user"));
        if (u == null || !texto(u, "password").equals(form.get("password"))) {
            // The app looks for "404" in the body (after a "status" of 200).
            return conEstado(404, new JsonPrimitive("Usuario o contraseña incorrectos"));
        }
        p.servidor.guardarTokenPush(form.get("user"), form.get("notification_token"));
        int id = u.get("id").getAsInt();
        JsonObject permisos = u.has("permisos") ? u.getAsJsonObject("permisos") : new JsonObject();
        JsonObject conf = obj(
                "id", id,
                "nombre", texto(u, "nombre"),
                "apellidos", texto(u, "apellidos"),
                "foto", u.has("foto_color") ? fotoBase64(texto(u, "foto_color")) : "",
                "tipo", campo(u, "tipo"),
                "permisos", permisos.deepCopy(),
                "centro", campo(p.servidor.datos(), "centro"),
                "token", p.servidor.abrirSesion(id),
                // The drawer items follow the permissions the user has.
                "puede_ver_calificaciones", permisos.has("calificaciones"),
                "puede_ver_agenda", permisos.has("agenda"),
                "puede_ver_facturas", permisos.has("facturas"));
        return ok(conf);
    }

    /** The user's children (a student gets himself): id, nombre, apellidos, foto (base64|null), foto_url. */
    private static Respuesta tutelados(Peticion p) {
        JsonArray data = new JsonArray();
        JsonArray ids = p.usuario.getAsJsonArray("tutelados");
        if (ids != null) {
            for (JsonElement id : ids) {
                JsonObject t = p.servidor.usuario(id.getAsInt());
                data.add(obj(
                        "id", id.getAsInt(),
                        "nombre", texto(t, "nombre"),
                        "apellidos", texto(t, "apellidos"),
                        "foto", t.has("foto_color") ? fotoBase64(texto(t, "foto_color")) : null,
                        "foto_url", texto(t, "foto_url")));
            }
        }
        return ok(data);
    }

    /** A small PNG of that colour, base64 (the "foto" the app decodes). */
    static String fotoBase64(String color) {
        return Base64.getEncoder().encodeToString(Documentos.png(48, color));
    }
}
