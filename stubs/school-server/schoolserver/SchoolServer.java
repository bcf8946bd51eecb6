// Stand-in for the school's server (the real one can't be had here): a small working replacement
// that answers the app's API from a JSON data file. JDK HttpServer + Gson only.
package schoolserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in school server. HTTP plumbing, routing, the authorization check, JSON and date helpers
 * and the data; each API area registers its routes from its own class (see the constructor).
 */
public class SchoolServer {

    /** Prefix of the API paths; route patterns without a leading "/" are relative to it. */
    public static final String API = "/api/v1/";
    /** Message the app signs with its token (Util.ConfiguracionUrls.getDataFirma). */
    public static final String DATA_FIRMA = "cifraapp";

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final DateTimeFormatter FORMATO_API = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    static final DateTimeFormatter FORMATO_DIA = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    /** Handles one request; returns the response to send. */
    public interface Manejador {
        Respuesta atender(Peticion p) throws Exception;
    }

    private static class Ruta {
        final String metodo;
        final String[] partes;
        final boolean publica;
        final Manejador manejador;

        Ruta(String metodo, String patron, boolean publica, Manejador manejador) {
            this.metodo = metodo;
            this.partes = patron.split("/");
            this.publica = publica;
            this.manejador = manejador;
        }

        /** Path parameters ({name} segments) if the path matches, else null. */
        Map<String, String> casar(String[] ruta) {
            if (ruta.length != partes.length) return null;
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < partes.length; i++) {
                if (partes[i].startsWith("{") && partes[i].endsWith("}")) {
                    params.put(partes[i].substring(1, partes[i].length() - 1), ruta[i]);
                } else if (!partes[i].equals(ruta[i])) {
                    return null;
                }
            }
            return params;
        }
    }

    private final JsonObject datos;
    private final List<Ruta> rutas = new ArrayList<>();
    /** token -> user id */
    private final Map<String, Integer> sesiones = new ConcurrentHashMap<>();
    /** login name -> last notification_token sent at login */
    private final Map<String, String> tokensPush = new ConcurrentHashMap<>();
    private HttpServer servidor;

    public SchoolServer(Path dataFile) throws IOException {
        datos = JsonParser.parseString(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).getAsJsonObject();

        // API areas, each registering its routes.
        SesionApi.registrar(this);
        HomeApi.registrar(this);
        DetalleApi.registrar(this);
        AgendaApi.registrar(this);
        InformesApi.registrar(this);
        RecibosApi.registrar(this);
        FicherosApi.registrar(this);
        MensajesApi.registrar(this);
        SeleccionApi.registrar(this);
    }

    /** Starts listening (0 = a free port) and returns the port. */
    public int start(int port) throws IOException {
        servidor = HttpServer.create(new InetSocketAddress(port), 0);
        servidor.createContext("/", this::atender);
        servidor.start();
        return servidor.getAddress().getPort();
    }

    public void stop() {
        if (servidor != null) {
            servidor.stop(0);
            servidor = null;
        }
    }

    /** Last notification_token the user sent at login (null if none). */
    public String tokenPush(String user) {
        return tokensPush.get(user);
    }

    /** Adds an item to an array section of the running server's data (a new item a push announces). */
    public void anadir(String seccion, JsonObject item) {
        datos.getAsJsonArray(seccion).add(item);
    }

    // region Routes and sessions (used by the API classes)

    /** A route that needs a valid authorization header. */
    public void ruta(String metodo, String patron, Manejador manejador) {
        rutas.add(new Ruta(metodo, rutaCompleta(patron), false, manejador));
    }

    /** A route without authorization (login, password_request, images). */
    public void rutaPublica(String metodo, String patron, Manejador manejador) {
        rutas.add(new Ruta(metodo, rutaCompleta(patron), true, manejador));
    }

    private static String rutaCompleta(String patron) {
        return patron.startsWith("/") ? patron : API + patron;
    }

    /** Opens a session for the user and returns its new token. */
    String abrirSesion(int usuarioId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sesiones.put(token, usuarioId);
        return token;
    }

    void cerrarSesion(String token) {
        sesiones.remove(token);
    }

    void guardarTokenPush(String user, String token) {
        if (token != null) tokensPush.put(user, token);
    }

    /** HmacSHA256(key = token, msg = "cifraapp") as 64 lower-case hex digits. */
    static String firma(String token) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(token.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(DATA_FIRMA.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // endregion

    // region HTTP plumbing

    private void atender(HttpExchange ex) throws IOException {
        Respuesta r;
        try {
            r = despachar(ex);
        } catch (Exception e) {
            e.printStackTrace();
            r = Respuesta.json(500, estado(500, new JsonPrimitive("Error del servidor: " + e)));
        }
        if (r.tipo != null) ex.getResponseHeaders().set("Content-Type", r.tipo);
        // Each connection serves one exchange, so no client reuses a socket the server has dropped.
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(r.http, r.cuerpo.length == 0 ? -1 : r.cuerpo.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.cuerpo);
        }
    }

    private Respuesta despachar(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getRawPath();
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        String[] segmentos = path.split("/");
        for (int i = 0; i < segmentos.length; i++) {
            segmentos[i] = URLDecoder.decode(segmentos[i], "UTF-8");
        }
        for (Ruta ruta : rutas) {
            Map<String, String> params = ruta.casar(segmentos);
            if (params == null || !ruta.metodo.equals(ex.getRequestMethod())) continue;

            Peticion p = new Peticion(this, ex, params);
            if (!ruta.publica) {
                Integer id = usuarioDeCabecera(ex.getRequestHeaders().getFirst("authorization"), p);
                if (id == null) {
                    return Respuesta.json(401, estado(401, new JsonPrimitive("No autorizado")));
                }
                p.usuario = usuario(id);
            }
            return ruta.manejador.atender(p);
        }
        return Respuesta.json(404, estado(404, new JsonPrimitive("No existe " + ex.getRequestMethod() + " " + path)));
    }

    /** User id of a valid "Token token=<token>:<signature>" header, else null. */
    private Integer usuarioDeCabecera(String cabecera, Peticion p) {
        String prefijo = "Token token=";
        if (cabecera == null || !cabecera.startsWith(prefijo)) return null;
        String resto = cabecera.substring(prefijo.length());
        int dosPuntos = resto.lastIndexOf(':');
        if (dosPuntos < 0) return null;
        String token = resto.substring(0, dosPuntos);
        Integer id = sesiones.get(token);
        if (id == null || !firma(token).equals(resto.substring(dosPuntos + 1))) return null;
        p.token = token;
        return id;
    }

    // endregion

    // region Requests and responses

    /** One request: path parameters, query, body, and the caller (null on public routes). */
    public static class Peticion {
        public final SchoolServer servidor;
        public final Map<String, String> params;
        public final Map<String, String> query;
        public final String cuerpo;
        public JsonObject usuario;
        public String token;

        Peticion(SchoolServer servidor, HttpExchange ex, Map<String, String> params) throws IOException {
            this.servidor = servidor;
            this.params = params;
            // The request line is read as ISO-8859-1: unencoded UTF-8 bytes (the app's search text) are read back as UTF-8.
            String query = ex.getRequestURI().getRawQuery();
            this.query = formulario(query == null ? null : new String(query.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            try (InputStream in = ex.getRequestBody()) {
                this.cuerpo = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }

        public int usuarioId() {
            return usuario.get("id").getAsInt();
        }

        public String param(String nombre) {
            return params.get(nombre);
        }

        public int paramInt(String nombre) {
            return Integer.parseInt(params.get(nombre));
        }

        /** The JSON body ({} when empty). */
        public JsonObject json() {
            return cuerpo.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(cuerpo).getAsJsonObject();
        }

        /** The form-urlencoded body. */
        public Map<String, String> form() {
            return formulario(cuerpo);
        }
    }

    static Map<String, String> formulario(String texto) {
        Map<String, String> mapa = new HashMap<>();
        if (texto == null || texto.isEmpty()) return mapa;
        for (String par : texto.split("&")) {
            int igual = par.indexOf('=');
            String k = igual < 0 ? par : par.substring(0, igual);
            String v = igual < 0 ? "" : par.substring(igual + 1);
            mapa.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return mapa;
    }

    /** What is sent back: HTTP code, content type and bytes. */
    public static class Respuesta {
        public final int http;
        public final String tipo;
        public final byte[] cuerpo;

        public Respuesta(int http, String tipo, byte[] cuerpo) {
            this.http = http;
            this.tipo = tipo;
            this.cuerpo = cuerpo;
        }

        public static Respuesta json(int http, JsonElement json) {
            return new Respuesta(http, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
        }

        public static Respuesta fichero(String tipo, byte[] bytes) {
            return new Respuesta(200, tipo, bytes);
        }
    }

    /** HTTP 200 {"status":200,"data":data}. */
    public static Respuesta ok(JsonElement data) {
        return Respuesta.json(200, estado(200, data));
    }

    /** HTTP 200 {"status":status,"data":data} (the app reads the status from the body). */
    public static Respuesta conEstado(int status, JsonElement data) {
        return Respuesta.json(200, estado(status, data));
    }

    /** HTTP 404 for a missing file or image. */
    public static Respuesta noEncontrado(String que) {
        return Respuesta.json(404, estado(404, new JsonPrimitive(que + " no encontrado")));
    }

    public static JsonObject estado(int status, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.add("data", data);
        return o;
    }

    // endregion

    // region JSON helpers

    /** Builds an object from key/value pairs; values may be String, Number, Boolean, JsonElement or null. */
    public static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.add((String) kv[i], json(kv[i + 1]));
        }
        return o;
    }

    public static JsonElement json(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof String) return new JsonPrimitive((String) v);
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        throw new IllegalArgumentException("No JSON: " + v);
    }

    /** A string field, or null when absent or null. */
    public static String texto(JsonObject o, String campo) {
        JsonElement e = o.get(campo);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** The field, or JSON null when absent. */
    public static JsonElement campo(JsonObject o, String campo) {
        JsonElement e = o.get(campo);
        return e == null ? JsonNull.INSTANCE : e.deepCopy();
    }

    public static List<JsonObject> lista(JsonArray array) {
        List<JsonObject> l = new ArrayList<>();
        if (array != null) {
            for (JsonElement e : array) l.add(e.getAsJsonObject());
        }
        return l;
    }

    public static boolean contiene(JsonArray array, int id) {
        if (array == null) return false;
        for (JsonElement e : array) {
            if (e.getAsInt() == id) return true;
        }
        return false;
    }

    // endregion

    // region Data

    /** The whole data (sections: centro, usuarios, horarios, agenda, ficheros, notificaciones,
     *  mensajes, circulares, calificaciones, recibos, estructuras, asignaturas, roles,
     *  grupos_contacto, tipos_busqueda, tipos_destinatario). */
    public JsonObject datos() {
        return datos;
    }

    /** The items of an array section. */
    public List<JsonObject> seccion(String nombre) {
        return lista(datos.getAsJsonArray(nombre));
    }

    /** The item with that id in an array section, or null. */
    public JsonObject buscar(String seccion, int id) {
        for (JsonObject o : seccion(seccion)) {
            if (o.get("id").getAsInt() == id) return o;
        }
        return null;
    }

    /** The item with that id in an array section if it is addressed to the user ("para"), or null. */
    public JsonObject buscarPara(String seccion, int id, int usuarioId) {
        JsonObject item = buscar(seccion, id);
        return item != null && esPara(item, usuarioId) ? item : null;
    }

    public JsonObject usuario(int id) {
        return buscar("usuarios", id);
    }

    /** Whether the user may see that person's data: himself or one of his tutelados. */
    public static boolean puedeVer(JsonObject usuario, int personaId) {
        return usuario.get("id").getAsInt() == personaId || contiene(usuario.getAsJsonArray("tutelados"), personaId);
    }

    /** The user with that login name, or null. */
    public JsonObject usuarioPorLogin(String user) {
        for (JsonObject u : seccion("usuarios")) {
            if (user != null && user.equals(texto(u, "user"))) return u;
        }
        return null;
    }

    public static String nombreCompleto(JsonObject usuario) {
        String apellidos = texto(usuario, "apellidos");
        return (texto(usuario, "nombre") + " " + (apellidos == null ? "" : apellidos)).trim();
    }

    /** A person as the app's models.Usuario: {id, nombre, nombreCompleto, foto_url, grupo{etiqueta}|null}. */
    public static JsonObject usuarioApp(JsonObject u) {
        String grupo = texto(u, "grupo");
        return obj("id", u.get("id").getAsInt(), "nombre", texto(u, "nombre"), "nombreCompleto", nombreCompleto(u),
                "foto_url", texto(u, "foto_url"), "grupo", grupo == null ? null : obj("etiqueta", grupo));
    }

    /** {"id","nombre" (full name)} of a user, or JSON null. */
    public JsonElement persona(Integer id) {
        JsonObject u = id == null ? null : usuario(id);
        return u == null ? JsonNull.INSTANCE : obj("id", id, "nombre", nombreCompleto(u));
    }

    /** Whether the item (notification, message, circular) is addressed to the user ("para"). */
    public static boolean esPara(JsonObject item, int usuarioId) {
        return contiene(item.getAsJsonArray("para"), usuarioId);
    }

    /** Whether the user has read the item ("leido_por"). */
    public static boolean leido(JsonObject item, int usuarioId) {
        return contiene(item.getAsJsonArray("leido_por"), usuarioId);
    }

    public static void marcarLeido(JsonObject item, int usuarioId) {
        if (!item.has("leido_por")) item.add("leido_por", new JsonArray());
        if (!leido(item, usuarioId)) item.getAsJsonArray("leido_por").add(usuarioId);
    }

    /** The items newest first, and of them the page (from 1) of that length. */
    public static List<JsonObject> pagina(List<JsonObject> items, int longitud, int pagina) {
        items.sort(Comparator.comparing(SchoolServer::momento).reversed());
        int desde = Math.min(items.size(), (pagina - 1) * longitud);
        return items.subList(desde, Math.min(items.size(), desde + longitud));
    }

    // endregion

    // region Dates (relative to today, see data.json "_comentario")

    public static LocalDate hoy() {
        return LocalDate.now();
    }

    /** The day of an item: "dias" = days from today, or "dia_habil" = n-th weekday from today
     *  (0 = today, or the next weekday at a weekend; negative = back). */
    public static LocalDate dia(JsonObject item) {
        if (item.has("dia_habil")) {
            int n = item.get("dia_habil").getAsInt();
            int paso = n < 0 ? -1 : 1;
            LocalDate d = hoy();
            while (finDeSemana(d)) d = d.plusDays(paso);
            for (int i = 0; i < Math.abs(n); i++) {
                d = d.plusDays(paso);
                while (finDeSemana(d)) d = d.plusDays(paso);
            }
            return d;
        }
        return hoy().plusDays(item.has("dias") ? item.get("dias").getAsInt() : 0);
    }

    private static boolean finDeSemana(LocalDate d) {
        return d.getDayOfWeek() == DayOfWeek.SATURDAY || d.getDayOfWeek() == DayOfWeek.SUNDAY;
    }

    /** Day and local time ("hora" HH:mm, default 09:00) of an item. */
    public static LocalDateTime momento(JsonObject item) {
        String hora = texto(item, "hora");
        return LocalDateTime.of(dia(item), LocalTime.parse(hora == null ? "09:00" : hora));
    }

    /** "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" in UTC, as the app parses created_at / sent_at. */
    public static String fechaApi(LocalDateTime local) {
        return local.atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC).format(FORMATO_API);
    }

    // endregion

    /** Runs the server by itself. Args: [port (8080)] [data file (stubs/school-server/data.json)]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/school-server/data.json");
        int real = new SchoolServer(data).start(port);
        System.out.println("Stand-in school server on http://127.0.0.1:" + real + " (data " + data + ")");
    }
}
