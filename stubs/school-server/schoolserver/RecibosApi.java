// Stand-in for the school's server: the user's receipts (recibos) and each receipt's PDF
// (recibos/{id}/descargar, its download_url).
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static schoolserver.SchoolServer.*;

class RecibosApi {

    static void registrar(SchoolServer s) {
        s.ruta("GET", "recibos", RecibosApi::recibos);
        s.ruta("GET", "recibos/{id}/descargar", RecibosApi::descargar);
    }

    /**
     * Receipts of the caller: id, fecha "dd/MM/yyyy", serie_numero, importe (sum of the lines),
     * estado ("cobrado" | "pendiente"), download_url, lineas_facturas [id, total_con_iva,
     * descuento, servicio {nombre}|null, alumno {id,nombre,apellidos}|null, usuario {...}|null].
     */
    private static Respuesta recibos(Peticion p) {
        JsonArray data = new JsonArray();
        for (JsonObject r : p.servidor.seccion("recibos")) {
            if (r.get("usuario").getAsInt() != p.usuarioId()) continue;
            JsonArray lineas = new JsonArray();
            for (JsonObject l : lista(r.getAsJsonArray("lineas"))) {
                lineas.add(obj(
                        "id", l.get("id").getAsInt(),
                        "total_con_iva", importe(l.get("total_con_iva").getAsDouble()),
                        "descuento", l.get("descuento").getAsBoolean(),
                        "servicio", l.has("servicio") ? obj("nombre", texto(l, "servicio")) : null,
                        "alumno", persona(p.servidor, l.get("alumno")),
                        "usuario", persona(p.servidor, l.get("usuario"))));
            }
            int id = r.get("id").getAsInt();
            data.add(obj(
                    "id", id,
                    "fecha", dia(r).format(FORMATO_DIA),
                    "serie_numero", texto(r, "serie_numero"),
                    "importe", importe(total(r)),
                    "estado", texto(r, "estado"),
                    "download_url", API + "recibos/" + id + "/descargar",
                    "lineas_facturas", lineas));
        }
        return ok(data);
    }

    private static JsonElement persona(SchoolServer s, JsonElement id) {
        if (id == null) return json(null);
        JsonObject u = s.usuario(id.getAsInt());
        return obj("id", id.getAsInt(), "nombre", texto(u, "nombre"), "apellidos", texto(u, "apellidos"));
    }

    private static double total(JsonObject recibo) {
        double total = 0;
        for (JsonObject l : lista(recibo.getAsJsonArray("lineas"))) {
            total += l.get("total_con_iva").getAsDouble();
        }
        return total;
    }

    private static String importe(double valor) {
        return String.format(Locale.ROOT, "%.2f", valor);
    }

    private static Respuesta descargar(Peticion p) {
        JsonObject r = p.servidor.buscar("recibos", p.paramInt("id"));
        if (r == null || r.get("usuario").getAsInt() != p.usuarioId()) {
            return noEncontrado("Recibo");
        }
        List<String> lineas = new ArrayList<>();
        lineas.add("Fecha: " + dia(r).format(FORMATO_DIA));
        lineas.add("Titular: " + nombreCompleto(p.usuario));
        lineas.add("Estado: " + texto(r, "estado"));
        lineas.add("");
        for (JsonObject l : lista(r.getAsJsonArray("lineas"))) {
            String servicio = l.has("servicio") ? texto(l, "servicio") : "Varios";
            String alumno = l.has("alumno") ? " - " + nombreCompleto(p.servidor.usuario(l.get("alumno").getAsInt())) : "";
            lineas.add(servicio + alumno + ": " + importe(l.get("total_con_iva").getAsDouble()) + " €");
        }
        lineas.add("");
        lineas.add("Total: " + importe(total(r)) + " €");
        return Respuesta.fichero("application/pdf", Documentos.pdf("Factura " + texto(r, "serie_numero"), lineas));
    }
}
