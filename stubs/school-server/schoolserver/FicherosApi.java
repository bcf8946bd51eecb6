// Stand-in for the school's server: attached files (/api/v1/ficheros/{id}) and the images named by
// path in the data (user photos, centre logo: /imagenes/{nombre}).
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import static schoolserver.SchoolServer.*;

class FicherosApi {

    static void registrar(SchoolServer s) {
        s.ruta("GET", "ficheros/{id}", p -> {
            JsonObject f = p.servidor.buscar("ficheros", p.paramInt("id"));
            return f == null ? noEncontrado("Fichero") : Respuesta.fichero(texto(f, "content_type"), bytes(f));
        });
        // Glide and the logo download send no authorization header.
        s.rutaPublica("GET", "/imagenes/{nombre}", p ->
                Respuesta.fichero("image/png", Documentos.pngDeNombre(64, p.param("nombre"))));
    }

    /** The files with those ids as the app's Fichero: url, content_type, size, original_name. */
    static JsonArray ficheros(SchoolServer s, JsonArray ids) {
        JsonArray res = new JsonArray();
        if (ids != null) {
            for (JsonElement id : ids) {
                JsonObject f = s.buscar("ficheros", id.getAsInt());
                res.add(obj(
                        "url", API + "ficheros/" + id.getAsInt(),
                        "content_type", texto(f, "content_type"),
                        "size", bytes(f).length,
                        "original_name", texto(f, "original_name")));
            }
        }
        return res;
    }

    /** The file's bytes, made from its data: a PDF or text of its "texto", or a PNG of its "color". */
    static byte[] bytes(JsonObject f) {
        String tipo = texto(f, "content_type");
        String texto = texto(f, "texto");
        if (tipo.startsWith("image/")) {
            return Documentos.png(64, texto(f, "color"));
        }
        if (tipo.equals("application/pdf")) {
            return Documentos.pdf(texto(f, "original_name"), Collections.singletonList(texto));
        }
        return texto.getBytes(StandardCharsets.UTF_8);
    }
}
