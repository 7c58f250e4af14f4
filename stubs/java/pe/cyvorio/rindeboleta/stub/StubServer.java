/*
 * An HTTP handler under /api/ takes the script name from the path, decodes the query and reads the
 * whole body, then dispatches to one handler per script while holding this object's lock, the same
 * lock reset takes; each handler reads and changes the in-memory JSON tables in db. A
 * RuntimeException raised while parsing or handling becomes a 400 answer with success false and
 * the exception's message. Most answers wrap their result as success, message and data, but the
 * document and report lists, the PIN check and the accreditation go out as bare JSON. Login stores
 * a random token per session in tokens, and only sync-expedientes.php reads it, from its Bearer
 * header.
 */
package pe.cyvorio.rindeboleta.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.text.PDFTextStripper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the app's backend (the api/*.php scripts under Config.BASE_URL), which can't be had
 * here. A small HTTP server on loopback, written from the app's callers (ApiService, its request
 * and response classes, and the PDF URLs of FirmaPinActivity), with only the endpoints the app
 * calls. It works on its own data: stubs/seed.json, loaded into memory (dates there are day offsets
 * from the server's today), changed by the requests and lost on stop. The PDF work is PDFBox's;
 * its OCR reads the text of PDF receipts and no images.
 *
 * Start: see README (settings stub.port, stub.seed and stub.now, the server's clock).
 */
public class StubServer {

    private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter TEXTO = DateTimeFormatter.ofPattern("d 'de' MMMM 'de' yyyy", new Locale("es", "ES"));

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final HttpServer http;
    private final Path seed;
    private final Path uploads;
    private final Map<String, Integer> tokens = new ConcurrentHashMap<>();
    private volatile Clock clock;
    private JsonObject db;

    public StubServer(int port, Path seed, Clock clock) throws IOException {
        this.seed = seed;
        this.clock = clock;
        this.uploads = Files.createTempDirectory("rindeboleta-uploads");
        reset();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/", this::atender);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(System.getProperty("stub.port", "8080"));
        Path seed = Paths.get(System.getProperty("stub.seed", "stubs/seed.json"));
        String now = System.getProperty("stub.now");
        StubServer server = new StubServer(port, seed, now == null ? Clock.systemDefaultZone()
                : Clock.fixed(LocalDateTime.parse(now).atZone(ZoneId.systemDefault()).toInstant(), ZoneId.systemDefault()));
        System.out.println("Stand-in backend on http://127.0.0.1:" + server.port() + "/ (seed " + seed + ")");
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public void setClock(Clock clock) {
        this.clock = clock;
    }

    /**
     * Reloads the seed, placing its day offsets on the server's today, and forgets every session.
     */
    public synchronized void reset() throws IOException {
        db = new JsonParser().parse(Files.readString(seed)).getAsJsonObject();
        tokens.clear();
        LocalDate hoy = hoy();
        for (String tabla : new String[]{"documentos", "expedientes", "items"}) {
            for (JsonElement e : db.getAsJsonArray(tabla)) {
                JsonObject o = e.getAsJsonObject();
                o.addProperty("fecha", hoy.plusDays(o.get("dias").getAsInt()).format(DMY));
            }
        }
        for (String tabla : new String[]{"pases_medicos", "cursos"}) {
            for (JsonElement e : db.getAsJsonArray(tabla)) {
                JsonObject o = e.getAsJsonObject();
                for (String k : new String[]{"evaluacion", "emision", "vencimiento"}) {
                    if (o.has(k)) o.addProperty("fecha_" + k, o.get(k).isJsonNull() ? null : hoy.plusDays(o.get(k).getAsInt()).toString());
                }
            }
        }
        for (JsonElement e : db.getAsJsonArray("usuarios")) {
            for (String k : new String[]{"vacaciones", "licencias"}) {
                for (JsonElement r : e.getAsJsonObject().getAsJsonArray(k)) {
                    JsonObject rango = r.getAsJsonObject();
                    rango.addProperty("inicio", hoy.plusDays(rango.get("desde").getAsInt()).toString());
                    rango.addProperty("fin", hoy.plusDays(rango.get("hasta").getAsInt()).toString());
                }
            }
        }
        db.add("asistencias", new JsonArray());
    }

    private LocalDate hoy() {
        return LocalDate.now(clock);
    }

    // ---------------------------------------------------------------- HTTP

    private static final class Respuesta {
        final int status;
        final String tipo;
        final byte[] cuerpo;
        final String disposicion;

        Respuesta(int status, String tipo, byte[] cuerpo, String disposicion) {
            this.status = status;
            this.tipo = tipo;
            this.cuerpo = cuerpo;
            this.disposicion = disposicion;
        }
    }

    private Respuesta json(int status, JsonElement cuerpo) {
        return new Respuesta(status, "application/json; charset=utf-8", gson.toJson(cuerpo).getBytes(StandardCharsets.UTF_8), null);
    }

    private Respuesta resultado(int status, boolean success, String message, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        o.addProperty("message", message);
        if (data != null) o.add("data", data);
        return json(status, o);
    }

    private void atender(HttpExchange ex) throws IOException {
        Respuesta r;
        try {
            String script = ex.getRequestURI().getPath().substring("/api/".length());
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                r = despachar(script, query, body, ex);
            }
        } catch (RuntimeException e) {
            r = resultado(400, false, "Solicitud inválida: " + e.getMessage(), null);
        }
        ex.getResponseHeaders().set("Content-Type", r.tipo);
        if (r.disposicion != null) ex.getResponseHeaders().set("Content-Disposition", r.disposicion);
        ex.sendResponseHeaders(r.status, r.cuerpo.length == 0 ? -1 : r.cuerpo.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(r.cuerpo);
        }
    }

    private Respuesta despachar(String script, Map<String, String> q, byte[] body, HttpExchange ex) throws IOException {
        switch (script) {
            case "login.php": return login(cuerpo(body));
            case "get_profile.php": return perfil(entero(q.get("userId")));
            case "change_password.php": return cambiarClave(cuerpo(body));
            case "tiene_pin.php": return tienePin(entero(q.get("userId")));
            case "cambiar_pin.php": return cambiarPin(cuerpo(body));
            case "documentos_pendientes.php": return documentos(entero(q.get("userId")), false);
            case "boletas_pendientes.php": return documentos(entero(q.get("userId")), true);
            case "firmar.php":
            case "firmar_boleta.php": return firmar(cuerpo(body));
            case "rechazar_boleta.php": return rechazar(cuerpo(body));
            case "ver_boleta.php":
            case "ver_documento.php": return verPdf(entero(q.get("documentoId")), entero(q.get("userId")), q.get("action"));
            case "dashboard_stats.php": return estadisticas(cuerpo(body).get("userId").getAsInt());
            case "acreditacion.php": return acreditacion(entero(q.get("userId")));
            case "get_sede.php": return sede(entero(q.get("userId")));
            case "marcar_asistencia.php": return marcar(cuerpo(body));
            case "expedientes.php": return expedientes(cuerpo(body).get("userId").getAsInt());
            case "create_expediente.php": return crearExpediente(cuerpo(body));
            case "sync-expedientes.php": return syncExpedientes(ex.getRequestHeaders().getFirst("Authorization"));
            case "get_expediente_items.php": return items(cuerpo(body).get("expedienteId").getAsInt());
            case "save-expense-item.php": return guardarItem(cuerpo(body));
            case "update-expense-item.php": return actualizarItem(cuerpo(body));
            case "delete-boleta.php": return eliminarItem(cuerpo(body).get("id").getAsInt());
            case "submit-expediente.php": return enviarExpediente(cuerpo(body).get("expedienteId").getAsInt());
            case "categories.php": return resultado(200, true, null, db.get("categorias"));
            case "search-ruc.php": return buscarRuc(texto(cuerpo(body), "ruc"));
            case "upload-image.php": return subir(body, ex.getRequestHeaders().getFirst("Content-Type"), false);
            case "upload-pdf-ocr.php": return subir(body, ex.getRequestHeaders().getFirst("Content-Type"), true);
            default: return resultado(404, false, "No existe " + script, null);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String par : raw.split("&")) {
            int i = par.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(par.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(par.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static JsonObject cuerpo(byte[] body) {
        return new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static int entero(String s) {
        return s == null ? 0 : Integer.parseInt(s);
    }

    private static String texto(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    private JsonObject buscar(String tabla, String campo, int valor) {
        for (JsonElement e : db.getAsJsonArray(tabla)) {
            if (e.getAsJsonObject().get(campo).getAsInt() == valor) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonArray filtrar(String tabla, String campo, int valor) {
        JsonArray a = new JsonArray();
        for (JsonElement e : db.getAsJsonArray(tabla)) {
            if (e.getAsJsonObject().get(campo).getAsInt() == valor) a.add(e);
        }
        return a;
    }

    private int siguienteId(String tabla) {
        int max = 0;
        for (JsonElement e : db.getAsJsonArray(tabla)) max = Math.max(max, e.getAsJsonObject().get("id").getAsInt());
        return max + 1;
    }

    // ---------------------------------------------------------------- session and profile

    private Respuesta login(JsonObject req) {
        String usuario = texto(req, "username");
        for (JsonElement e : db.getAsJsonArray("usuarios")) {
            JsonObject u = e.getAsJsonObject();
            if (u.get("username").getAsString().equalsIgnoreCase(usuario) && u.get("password").getAsString().equals(texto(req, "password"))) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, u.get("id").getAsInt());
                JsonObject data = new JsonObject();
                data.addProperty("token", token);
                data.addProperty("userId", u.get("id").getAsInt());
                data.addProperty("name", u.get("name").getAsString());
                return resultado(200, true, "Bienvenido(a)", data);
            }
        }
        return resultado(200, false, "Usuario o contraseña incorrectos", null);
    }

    private Respuesta perfil(int userId) {
        JsonObject u = buscar("usuarios", "id", userId);
        if (u == null) return resultado(404, false, "Usuario no encontrado", null);
        JsonObject data = new JsonObject();
        for (String k : new String[]{"name", "email", "dni", "company_name", "cargo", "celular", "area"}) data.add(k, u.get(k));
        return resultado(200, true, null, data);
    }

    private Respuesta cambiarClave(JsonObject req) {
        JsonObject u = buscar("usuarios", "id", req.get("userId").getAsInt());
        String nueva = texto(req, "newPassword");
        if (u == null) return resultado(200, false, "Usuario no encontrado", null);
        if (!u.get("password").getAsString().equals(texto(req, "currentPassword"))) {
            return resultado(200, false, "La contraseña actual es incorrecta", null);
        }
        if (nueva == null || nueva.length() < 6) return resultado(200, false, "La nueva contraseña debe tener al menos 6 caracteres", null);
        u.addProperty("password", nueva);
        return resultado(200, true, "Contraseña actualizada correctamente", null);
    }

    private Respuesta tienePin(int userId) {
        JsonObject u = buscar("usuarios", "id", userId);
        JsonObject o = new JsonObject();
        o.addProperty("hasPin", u != null && !u.get("pin").isJsonNull());
        return json(u == null ? 404 : 200, o);
    }

    /**
     * Sets a first PIN, or changes it only when currentPin matches; a refusal is an HTTP error.
     */
    private Respuesta cambiarPin(JsonObject req) {
        JsonObject u = buscar("usuarios", "id", req.get("userId").getAsInt());
        String nuevo = texto(req, "newPin");
        if (u == null) return resultado(404, false, "Usuario no encontrado", null);
        if (nuevo == null || !nuevo.matches("\\d{6}")) return resultado(400, false, "El PIN debe tener 6 dígitos", null);
        if (!u.get("pin").isJsonNull() && !u.get("pin").getAsString().equals(texto(req, "currentPin"))) {
            return resultado(403, false, "PIN actual incorrecto", null);
        }
        u.addProperty("pin", nuevo);
        return resultado(200, true, "PIN registrado", null);
    }

    // ---------------------------------------------------------------- documents and payslips

    private static boolean esBoleta(JsonObject doc) {
        return doc.get("tipo").getAsString().contains("Boleta");
    }

    private Respuesta documentos(int userId, boolean boletas) {
        JsonArray lista = new JsonArray();
        for (JsonElement e : filtrar("documentos", "userId", userId)) {
            JsonObject d = e.getAsJsonObject();
            if (esBoleta(d) != boletas) continue;
            JsonObject o = new JsonObject();
            o.addProperty("serverId", d.get("id").getAsString());
            for (String k : new String[]{"titulo", "tipo", "fecha", "estado", "monto", "periodo"}) o.add(k, d.get(k));
            o.addProperty("firmado", "firmado".equals(d.get("estado").getAsString()));
            lista.add(o);
        }
        return json(200, lista);
    }

    /**
     * Signs only with the document owner's PIN.
     */
    private Respuesta firmar(JsonObject req) {
        JsonObject doc = buscar("documentos", "id", req.get("documentoId").getAsInt());
        if (doc == null) return resultado(404, false, "Documento no encontrado", null);
        JsonElement pin = buscar("usuarios", "id", doc.get("userId").getAsInt()).get("pin");
        if (pin.isJsonNull() || !pin.getAsString().equals(texto(req, "pin"))) return resultado(403, false, "PIN incorrecto", null);
        doc.addProperty("estado", "firmado");
        doc.addProperty("fecha_firma", LocalDateTime.now(clock).toString());
        return resultado(200, true, "Documento firmado", null);
    }

    private Respuesta rechazar(JsonObject req) {
        JsonObject doc = buscar("documentos", "id", req.get("documentoId").getAsInt());
        String motivo = texto(req, "motivo");
        if (doc == null || doc.get("userId").getAsInt() != req.get("userId").getAsInt() || !esBoleta(doc)) {
            return resultado(404, false, "Boleta no encontrada", null);
        }
        if (motivo == null || motivo.trim().isEmpty()) return resultado(400, false, "El motivo es obligatorio", null);
        if ("firmado".equals(doc.get("estado").getAsString())) return resultado(409, false, "La boleta ya fue firmada", null);
        doc.addProperty("estado", "rechazada");
        doc.addProperty("motivo_rechazo", motivo.trim());
        return resultado(200, true, "Boleta rechazada", null);
    }

    /**
     * A PDF of the document made on request: its title, type, period, amount and state.
     */
    private Respuesta verPdf(int documentoId, int userId, String action) throws IOException {
        JsonObject doc = buscar("documentos", "id", documentoId);
        if (doc == null || doc.get("userId").getAsInt() != userId) return resultado(404, false, "Documento no encontrado", null);
        JsonObject u = buscar("usuarios", "id", userId);
        try (PDDocument pdf = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage();
            pdf.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(pdf, page)) {
                cs.beginText();
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), 16);
                cs.setLeading(22);
                cs.newLineAtOffset(60, 720);
                cs.showText(doc.get("titulo").getAsString());
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                for (String linea : new String[]{
                        u.get("company_name").getAsString(),
                        "Colaborador: " + u.get("name").getAsString() + " - DNI " + u.get("dni").getAsString(),
                        "Tipo: " + doc.get("tipo").getAsString(),
                        "Periodo: " + doc.get("periodo").getAsString(),
                        "Fecha: " + doc.get("fecha").getAsString(),
                        "Monto: " + doc.get("monto").getAsString(),
                        "Estado: " + doc.get("estado").getAsString()}) {
                    cs.newLine();
                    cs.showText(linea);
                }
                cs.endText();
            }
            pdf.save(out);
            String nombre = (esBoleta(doc) ? "boleta_" : "documento_") + documentoId + ".pdf";
            return new Respuesta(200, "application/pdf", out.toByteArray(),
                    ("download".equals(action) ? "attachment" : "inline") + "; filename=\"" + nombre + "\"");
        }
    }

    private Respuesta estadisticas(int userId) {
        int firmadas = 0, boletasPendientes = 0, documentosPendientes = 0;
        for (JsonElement e : filtrar("documentos", "userId", userId)) {
            JsonObject d = e.getAsJsonObject();
            String estado = d.get("estado").getAsString();
            if (esBoleta(d) && "firmado".equals(estado)) firmadas++;
            if ("pendiente".equals(estado)) {
                if (esBoleta(d)) boletasPendientes++;
                else documentosPendientes++;
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("expedientes_count", filtrar("expedientes", "userId", userId).size());
        data.addProperty("boletas_firmadas_count", firmadas);
        data.addProperty("documentos_count", documentosPendientes);
        data.addProperty("boletas_pendientes_count", boletasPendientes);
        return resultado(200, true, null, data);
    }

    // ---------------------------------------------------------------- accreditation

    private String textoFecha(JsonElement iso) {
        return iso == null || iso.isJsonNull() ? null : LocalDate.parse(iso.getAsString()).format(TEXTO);
    }

    private JsonObject pase(JsonObject p) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "tipo", "tipo_formateado", "resultado", "resultado_formateado", "clinica", "observaciones", "fecha_evaluacion", "fecha_vencimiento"}) {
            o.add(k, p.get(k));
        }
        long dias = ChronoUnit.DAYS.between(hoy(), LocalDate.parse(p.get("fecha_vencimiento").getAsString()));
        String resultado = p.get("resultado").getAsString();
        o.addProperty("dias_restantes", dias);
        o.addProperty("estado_vigencia", dias < 0 ? "vencido" : dias <= 30 ? "por vencer" : "vigente");
        o.addProperty("fecha_evaluacion_texto", textoFecha(p.get("fecha_evaluacion")));
        o.addProperty("fecha_vencimiento_texto", textoFecha(p.get("fecha_vencimiento")));
        // With restrictions or observations the physician sets the expiry; otherwise it is the annual control.
        o.addProperty("es_vencimiento_observacion", resultado.contains("restriccion") || resultado.contains("observado"));
        return o;
    }

    private Respuesta acreditacion(int userId) {
        JsonObject u = buscar("usuarios", "id", userId);
        if (u == null) return resultado(404, false, "Usuario no encontrado", null);
        JsonObject r = new JsonObject();
        r.addProperty("success", true);
        JsonObject empleado = new JsonObject();
        empleado.addProperty("id", userId);
        empleado.add("nombre", u.get("name"));
        empleado.add("documento", u.get("dni"));
        empleado.add("cargo", u.get("cargo"));
        r.add("empleado", empleado);

        // The latest evaluation is the current pass; the earlier ones are its history, newest first.
        JsonArray pases = filtrar("pases_medicos", "userId", userId);
        JsonObject actual = null;
        JsonArray historial = new JsonArray();
        java.util.List<JsonObject> ordenados = new java.util.ArrayList<>();
        for (JsonElement e : pases) ordenados.add(e.getAsJsonObject());
        ordenados.sort((a, b) -> b.get("fecha_evaluacion").getAsString().compareTo(a.get("fecha_evaluacion").getAsString()));
        for (JsonObject p : ordenados) {
            if (actual == null) actual = pase(p);
            else historial.add(pase(p));
        }
        r.add("pase_medico", actual == null ? JsonNull.INSTANCE : actual);
        r.add("historial_pases_medicos", historial);

        JsonArray cursos = new JsonArray();
        int vigentes = 0, porVencer = 0, vencidos = 0, pendientes = 0;
        boolean obligatoriosAlDia = true;
        for (JsonElement e : filtrar("cursos", "userId", userId)) {
            JsonObject c = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.add("id", c.get("id"));
            o.add("curso_id", c.get("curso_id"));
            o.add("nombre", c.get("nombre"));
            o.add("emisor", c.get("emisor"));
            o.add("fecha_emision", c.get("fecha_emision"));
            o.add("fecha_vencimiento", c.get("fecha_vencimiento"));
            o.addProperty("fecha_emision_texto", textoFecha(c.get("fecha_emision")));
            o.addProperty("fecha_vencimiento_texto", textoFecha(c.get("fecha_vencimiento")));
            String estado;
            if (c.get("fecha_vencimiento").isJsonNull()) {
                estado = "pendiente";
                pendientes++;
            } else {
                long dias = ChronoUnit.DAYS.between(hoy(), LocalDate.parse(c.get("fecha_vencimiento").getAsString()));
                o.addProperty("dias_restantes", dias);
                estado = dias < 0 ? "vencido" : dias <= 30 ? "por vencer" : "vigente";
                if (dias < 0) vencidos++;
                else if (dias <= 30) porVencer++;
                else vigentes++;
            }
            if (c.get("obligatorio").getAsBoolean() && (estado.equals("pendiente") || estado.equals("vencido"))) obligatoriosAlDia = false;
            o.addProperty("estado", estado);
            o.addProperty("tipo_origen", c.get("adicional").getAsBoolean() ? "adicional" : "perfil");
            o.add("es_adicional", c.get("adicional"));
            o.add("es_obligatorio", c.get("obligatorio"));
            cursos.add(o);
        }
        r.add("cursos", cursos);

        boolean paseVigente = actual != null && actual.get("dias_restantes").getAsLong() >= 0;
        boolean paseActivo = paseVigente && !actual.get("resultado").getAsString().contains("no_apto");
        JsonObject resumen = new JsonObject();
        resumen.addProperty("pase_medico_vigente", paseVigente);
        resumen.addProperty("pase_medico_activo", paseActivo);
        resumen.addProperty("acreditado_habilitado", paseActivo && obligatoriosAlDia);
        resumen.addProperty("total_cursos", cursos.size());
        resumen.addProperty("cursos_vigentes", vigentes);
        resumen.addProperty("cursos_por_vencer", porVencer);
        resumen.addProperty("cursos_vencidos", vencidos);
        resumen.addProperty("cursos_pendientes", pendientes);
        resumen.addProperty("mensaje_estado", paseActivo && obligatoriosAlDia ? "Acreditación vigente"
                : !paseActivo ? "Pase médico no vigente" : "Cursos obligatorios vencidos o pendientes");
        r.add("resumen", resumen);
        return json(200, r);
    }

    // ---------------------------------------------------------------- attendance

    private static boolean enRango(JsonArray rangos, LocalDate dia) {
        for (JsonElement e : rangos) {
            JsonObject r = e.getAsJsonObject();
            if (!dia.isBefore(LocalDate.parse(r.get("inicio").getAsString())) && !dia.isAfter(LocalDate.parse(r.get("fin").getAsString()))) return true;
        }
        return false;
    }

    private boolean esDescanso(JsonObject u, LocalDate dia) {
        for (JsonElement d : u.getAsJsonArray("dias_descanso")) {
            if (d.getAsInt() == dia.getDayOfWeek().getValue()) return true;
        }
        for (JsonElement f : db.getAsJsonArray("feriados")) {
            if (f.getAsString().equals(String.format("%02d-%02d", dia.getMonthValue(), dia.getDayOfMonth()))) return true;
        }
        return false;
    }

    private JsonObject marca(int userId, LocalDate dia, String tipo) {
        for (JsonElement e : db.getAsJsonArray("asistencias")) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("userId").getAsInt() == userId && a.get("fecha_jornada").getAsString().equals(dia.toString()) && a.get("tipo").getAsString().equals(tipo)) return a;
        }
        return null;
    }

    /**
     * [start, end] of a mark's window, from the shift hour and the minutes allowed before and after.
     */
    private static LocalTime[] ventana(JsonObject t, String tipo) {
        LocalTime hora = LocalTime.parse(t.get("hora_" + tipo).getAsString());
        return new LocalTime[]{hora.minusMinutes(t.get("minutos_antes_" + tipo).getAsInt()), hora.plusMinutes(t.get("minutos_despues_" + tipo).getAsInt())};
    }

    private String estadoMarca(JsonObject t, String tipo, JsonObject marcada, LocalTime ahora) {
        LocalTime[] v = ventana(t, tipo);
        if (marcada != null) return "registrado";
        if (ahora.isBefore(v[0])) return "anticipado";
        return ahora.isAfter(v[1]) ? "expirado" : "habilitado";
    }

    private String mensajeMarca(String estado, String tipo, LocalTime[] v, JsonObject marcada) {
        String nombre = tipo.equals("entrada") ? "ingreso" : "salida";
        switch (estado) {
            case "registrado": return "Marca de " + nombre + " registrada a las " + marcada.get("hora").getAsString() + ".";
            case "anticipado": return "La marcación de " + nombre + " se habilita a las " + v[0].format(HM) + ".";
            case "expirado": return "El horario de " + nombre + " finalizó a las " + v[1].format(HM) + ".";
            default: return "Ventana de " + nombre + " activa hasta las " + v[1].format(HM) + ".";
        }
    }

    private Respuesta sede(int userId) {
        JsonObject u = buscar("usuarios", "id", userId);
        if (u == null || u.get("sede").isJsonNull()) return resultado(200, false, "No tiene una sede asignada", null);
        JsonObject s = buscar("sedes", "id", u.get("sede").getAsInt());
        LocalDateTime ahora = LocalDateTime.now(clock);
        LocalDate dia = ahora.toLocalDate();
        JsonObject data = new JsonObject();
        for (String k : new String[]{"id", "nombre", "latitud", "longitud", "radio_tolerancia_metros"}) data.add(k, s.get(k));
        data.addProperty("es_descanso", esDescanso(u, dia));
        data.addProperty("es_vacaciones", enRango(u.getAsJsonArray("vacaciones"), dia));
        data.addProperty("es_licencia", enRango(u.getAsJsonArray("licencias"), dia));
        boolean bloqueado = data.get("es_descanso").getAsBoolean() || data.get("es_vacaciones").getAsBoolean() || data.get("es_licencia").getAsBoolean();

        JsonObject entrada = marca(userId, dia, "entrada");
        JsonObject salida = marca(userId, dia, "salida");
        if (!u.get("turno").isJsonNull()) {
            JsonObject t = buscar("turnos", "id", u.get("turno").getAsInt());
            JsonObject turno = new JsonObject();
            for (String k : new String[]{"id", "nombre", "hora_entrada", "hora_salida", "minutos_antes_entrada", "minutos_despues_entrada",
                    "minutos_antes_salida", "minutos_despues_salida"}) turno.add(k, t.get(k));
            for (String tipo : new String[]{"entrada", "salida"}) {
                LocalTime[] v = ventana(t, tipo);
                JsonObject marcada = tipo.equals("entrada") ? entrada : salida;
                String estado = estadoMarca(t, tipo, marcada, ahora.toLocalTime());
                turno.addProperty("ventana_" + tipo + "_inicio", v[0].format(HM));
                turno.addProperty("ventana_" + tipo + "_fin", v[1].format(HM));
                turno.addProperty("estado_" + tipo, estado);
                turno.addProperty("mensaje_" + tipo, mensajeMarca(estado, tipo, v, marcada));
                turno.addProperty("puede_marcar_" + tipo, !bloqueado && estado.equals("habilitado"));
            }
            turno.addProperty("cruce_dia", LocalTime.parse(t.get("hora_salida").getAsString()).isBefore(LocalTime.parse(t.get("hora_entrada").getAsString())));
            data.add("turno", turno);
        }
        JsonObject hoy = new JsonObject();
        hoy.addProperty("ya_marco_entrada", entrada != null);
        hoy.addProperty("ya_marco_salida", salida != null);
        hoy.add("hora_entrada", entrada == null ? JsonNull.INSTANCE : entrada.get("hora"));
        hoy.add("hora_salida", salida == null ? JsonNull.INSTANCE : salida.get("hora"));
        data.add("asistencia_hoy", hoy);
        return resultado(200, true, null, data);
    }

    /**
     * Records entry or exit with the server's time, once a day each, inside its window.
     */
    private Respuesta marcar(JsonObject req) {
        int userId = req.get("userId").getAsInt();
        String tipo = texto(req, "tipo");
        JsonObject u = buscar("usuarios", "id", userId);
        if (u == null || u.get("turno").isJsonNull() || !("entrada".equals(tipo) || "salida".equals(tipo))) {
            return resultado(200, false, "No tiene un turno asignado para marcar " + tipo, null);
        }
        LocalDateTime ahora = LocalDateTime.now(clock);
        LocalDate dia = ahora.toLocalDate();
        if (esDescanso(u, dia) || enRango(u.getAsJsonArray("vacaciones"), dia) || enRango(u.getAsJsonArray("licencias"), dia)) {
            return resultado(200, false, "Hoy no corresponde registrar asistencia (descanso, vacaciones o licencia).", null);
        }
        JsonObject t = buscar("turnos", "id", u.get("turno").getAsInt());
        JsonObject marcada = marca(userId, dia, tipo);
        String estado = estadoMarca(t, tipo, marcada, ahora.toLocalTime());
        if (!estado.equals("habilitado")) {
            return resultado(200, false, marcada != null ? "Ya registraste tu " + tipo + " hoy." : mensajeMarca(estado, tipo, ventana(t, tipo), null), null);
        }
        JsonObject a = new JsonObject();
        a.addProperty("id", db.getAsJsonArray("asistencias").size() + 1);
        a.addProperty("userId", userId);
        a.addProperty("tipo", tipo);
        a.addProperty("hora", ahora.toLocalTime().format(HM));
        a.addProperty("fecha_jornada", dia.toString());
        a.add("latitud", req.get("latitud"));
        a.add("longitud", req.get("longitud"));
        a.add("fuera_rango", req.get("fuera_rango"));
        db.getAsJsonArray("asistencias").add(a);
        JsonObject data = new JsonObject();
        for (String k : new String[]{"id", "tipo", "hora", "fecha_jornada"}) data.add(k, a.get(k));
        boolean fuera = req.has("fuera_rango") && req.get("fuera_rango").getAsBoolean();
        return resultado(200, true, "Marca de " + tipo + " registrada." + (fuera ? " Quedó observada por estar fuera del radio de la sede." : ""), data);
    }

    // ---------------------------------------------------------------- expense reports

    private String montoExpediente(int expedienteId) {
        double total = 0;
        for (JsonElement e : filtrar("items", "expedienteId", expedienteId)) {
            total += Double.parseDouble(e.getAsJsonObject().get("monto").getAsString());
        }
        return String.format(Locale.US, "%.2f", total);
    }

    private Respuesta expedientes(int userId) {
        JsonArray lista = new JsonArray();
        for (JsonElement e : filtrar("expedientes", "userId", userId)) {
            JsonObject x = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            for (String k : new String[]{"id", "titulo", "fecha", "estado", "codigo"}) o.add(k, x.get(k));
            o.addProperty("uuid", UUID.nameUUIDFromBytes(x.get("codigo").getAsString().getBytes(StandardCharsets.UTF_8)).toString());
            o.addProperty("monto", montoExpediente(x.get("id").getAsInt()));
            lista.add(o);
        }
        return resultado(200, true, null, lista);
    }

    private Respuesta crearExpediente(JsonObject req) {
        String titulo = texto(req, "titulo");
        if (buscar("usuarios", "id", req.get("userId").getAsInt()) == null) return resultado(404, false, "Usuario no encontrado", null);
        if (titulo == null || titulo.trim().isEmpty()) return resultado(400, false, "El título es obligatorio", null);
        int id = siguienteId("expedientes");
        JsonObject x = new JsonObject();
        x.addProperty("id", id);
        x.add("userId", req.get("userId"));
        x.addProperty("codigo", String.format("EXP-%04d", id));
        x.addProperty("titulo", titulo.trim());
        x.add("descripcion", req.get("descripcion"));
        x.add("tipo_viaje", req.get("tipo_viaje"));
        x.addProperty("fecha", hoy().format(DMY));
        x.addProperty("estado", "borrador");
        db.getAsJsonArray("expedientes").add(x);
        JsonObject data = new JsonObject();
        for (String k : new String[]{"id", "codigo", "titulo"}) data.add(k, x.get(k));
        return resultado(200, true, "Rendición " + x.get("codigo").getAsString() + " creada", data);
    }

    /**
     * The reports of the user that the bearer token identifies, as a bare list of Expediente.
     */
    private Respuesta syncExpedientes(String authorization) {
        Integer userId = authorization != null && authorization.startsWith("Bearer ") ? tokens.get(authorization.substring(7)) : null;
        if (userId == null) return resultado(401, false, "Sesión no válida", null);
        JsonArray lista = new JsonArray();
        for (JsonElement e : filtrar("expedientes", "userId", userId)) {
            JsonObject x = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("serverId", x.get("id").getAsString());
            o.add("titulo", x.get("titulo"));
            o.add("codigo", x.get("codigo"));
            o.add("fechaCreacion", x.get("fecha"));
            o.add("estado", x.get("estado"));
            o.addProperty("monto", montoExpediente(x.get("id").getAsInt()));
            o.addProperty("sincronizado", true);
            lista.add(o);
        }
        return json(200, lista);
    }

    private Respuesta items(int expedienteId) {
        if (buscar("expedientes", "id", expedienteId) == null) return resultado(404, false, "Rendición no encontrada", null);
        JsonArray lista = new JsonArray();
        for (JsonElement e : filtrar("items", "expedienteId", expedienteId)) {
            JsonObject i = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            for (String k : new String[]{"id", "categoria_id", "serie", "numero", "ruc", "razon_social", "fecha", "concepto", "monto", "moneda"}) o.add(k, i.get(k));
            o.addProperty("estado", "registrado");
            lista.add(o);
        }
        return resultado(200, true, null, lista);
    }

    private static final String[] CAMPOS_ITEM = {"categoria_id", "serie", "numero", "ruc", "razon_social", "fecha", "concepto", "monto", "moneda", "archivo_path"};

    /**
     * A receipt of a report that can still be changed; its amount must be a number.
     */
    private String validarItem(JsonObject boleta) {
        JsonObject x = buscar("expedientes", "id", boleta.get("expedienteId").getAsInt());
        if (x == null) return "Rendición no encontrada";
        String estado = x.get("estado").getAsString();
        if (!estado.equals("borrador") && !estado.equals("observado")) return "La rendición ya fue enviada";
        String ruc = texto(boleta, "ruc");
        if (ruc == null || !ruc.matches("\\d{11}")) return "RUC inválido";
        try {
            Double.parseDouble(texto(boleta, "monto"));
        } catch (RuntimeException e) {
            return "Monto inválido";
        }
        return null;
    }

    private Respuesta guardarItem(JsonObject boleta) {
        String error = validarItem(boleta);
        if (error != null) return resultado(400, false, error, null);
        JsonObject i = new JsonObject();
        i.addProperty("id", siguienteId("items"));
        i.add("expedienteId", boleta.get("expedienteId"));
        for (String k : CAMPOS_ITEM) i.add(k, boleta.get(k));
        db.getAsJsonArray("items").add(i);
        return resultado(200, true, "Comprobante registrado", null);
    }

    private Respuesta actualizarItem(JsonObject boleta) {
        JsonObject i = buscar("items", "id", boleta.get("id").getAsInt());
        if (i == null) return resultado(404, false, "Comprobante no encontrado", null);
        String error = validarItem(boleta);
        if (error != null) return resultado(400, false, error, null);
        for (String k : CAMPOS_ITEM) {
            if (boleta.has(k) && !boleta.get(k).isJsonNull()) i.add(k, boleta.get(k));
        }
        return resultado(200, true, "Comprobante actualizado", null);
    }

    private Respuesta eliminarItem(int id) {
        JsonObject i = buscar("items", "id", id);
        if (i == null) return resultado(200, false, "Comprobante no encontrado", null);
        String estado = buscar("expedientes", "id", i.get("expedienteId").getAsInt()).get("estado").getAsString();
        if (!estado.equals("borrador") && !estado.equals("observado")) return resultado(200, false, "La rendición ya fue enviada", null);
        db.getAsJsonArray("items").remove(i);
        return resultado(200, true, "Comprobante eliminado", null);
    }

    private Respuesta enviarExpediente(int expedienteId) {
        JsonObject x = buscar("expedientes", "id", expedienteId);
        if (x == null) return resultado(404, false, "Rendición no encontrada", null);
        if (filtrar("items", "expedienteId", expedienteId).size() == 0) return resultado(400, false, "La rendición no tiene comprobantes", null);
        String estado = x.get("estado").getAsString();
        if (!estado.equals("borrador") && !estado.equals("observado")) return resultado(409, false, "La rendición ya fue enviada", null);
        x.addProperty("estado", "enviado");
        return resultado(200, true, "Rendición enviada", null);
    }

    private Respuesta buscarRuc(String ruc) {
        for (JsonElement e : db.getAsJsonArray("rucs")) {
            JsonObject r = e.getAsJsonObject();
            if (r.get("ruc").getAsString().equals(ruc)) {
                JsonObject data = new JsonObject();
                data.add("razon_social", r.get("razon_social"));
                data.add("estado", r.get("estado"));
                return resultado(200, true, null, data);
            }
        }
        return resultado(200, false, "RUC " + ruc + " no encontrado en el padrón", null);
    }

    // ---------------------------------------------------------------- uploads and OCR

    /**
     * Stores the multipart "file" and answers its temp_path. From a PDF it also reads the fields its
     * text carries. This stand-in reads no images: a photo gets only its temp_path.
     */
    private Respuesta subir(byte[] body, String contentType, boolean pdf) throws IOException {
        byte[] archivo = parteArchivo(body, contentType);
        if (archivo == null) return resultado(400, false, "Falta el archivo", null);
        String nombre = "uploads/" + UUID.randomUUID() + (pdf ? ".pdf" : ".jpg");
        Files.write(uploads.resolve(nombre.substring("uploads/".length())), archivo);
        JsonObject data = new JsonObject();
        data.addProperty("temp_path", nombre);
        if (pdf) {
            String texto;
            try (PDDocument doc = Loader.loadPDF(archivo)) {
                texto = new PDFTextStripper().getText(doc);
            } catch (IOException e) {
                return resultado(400, false, "El archivo no es un PDF legible", null);
            }
            leerCampos(texto, data);
        }
        return resultado(200, true, "Archivo recibido", data);
    }

    private void leerCampos(String texto, JsonObject data) {
        Matcher m = Pattern.compile("\\b((?:10|15|17|20)\\d{9})\\b").matcher(texto);
        if (m.find()) {
            data.addProperty("ruc", m.group(1));
            for (JsonElement e : db.getAsJsonArray("rucs")) {
                if (e.getAsJsonObject().get("ruc").getAsString().equals(m.group(1))) data.add("razon_social", e.getAsJsonObject().get("razon_social"));
            }
        }
        m = Pattern.compile("\\b([FBE][A-Z0-9]{3})\\s*-\\s*(\\d{1,8})\\b").matcher(texto);
        if (m.find()) {
            data.addProperty("serie", m.group(1));
            data.addProperty("numero", m.group(2));
        }
        m = Pattern.compile("\\b(\\d{2}/\\d{2}/\\d{4})\\b").matcher(texto);
        if (m.find()) data.addProperty("fecha", m.group(1));
        m = Pattern.compile("TOTAL[^0-9\\n]*([0-9][0-9,]*\\.\\d{2})", Pattern.CASE_INSENSITIVE).matcher(texto);
        String monto = null;
        while (m.find()) monto = m.group(1).replace(",", "");
        if (monto != null) data.addProperty("monto", monto);
        String mayus = texto.toUpperCase(Locale.ROOT);
        if (mayus.contains("US$") || mayus.contains("USD") || mayus.contains("DÓLARES")) data.addProperty("moneda", "USD");
        else if (mayus.contains("S/") || mayus.contains("SOLES")) data.addProperty("moneda", "PEN");
    }

    /**
     * The bytes of the part named "file" of a multipart/form-data body.
     */
    private static byte[] parteArchivo(byte[] body, String contentType) {
        if (contentType == null || !contentType.contains("boundary=")) return null;
        byte[] limite = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        String crudo = new String(body, StandardCharsets.ISO_8859_1);
        String sep = new String(limite, StandardCharsets.ISO_8859_1);
        int desde = 0;
        while ((desde = crudo.indexOf(sep, desde)) >= 0) {
            int cabeceras = desde + sep.length() + 2;
            int inicio = crudo.indexOf("\r\n\r\n", cabeceras);
            int fin = crudo.indexOf("\r\n" + sep, inicio);
            if (inicio < 0 || fin < 0) return null;
            if (crudo.substring(cabeceras, inicio).contains("name=\"file\"")) {
                return crudo.substring(inicio + 4, fin).getBytes(StandardCharsets.ISO_8859_1);
            }
            desde = fin + 2;
        }
        return null;
    }
}
