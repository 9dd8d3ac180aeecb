/*
 * Stand-in for the remote document service that the app calls (see res/values/strings.xml).
 * Plain JDK: java stubs/server/DocumentServer.java [port] [dataDir]
 * port defaults to 8089, dataDir to the folder of this source file, which holds documenti.json
 * (documents by QR token), versione.json (check version data, or -Dversione=FILE) and rss.xml.
 * Endpoints: POST /registerDevice, POST /datiDocumento, POST /pdfDocumento, GET /checkVersion,
 * GET /rss. Service errors are JSON {"codiceErrore", "messaggioErrore"}: E01 session expired
 * (missing or invalid ICAuthorization JWT or session token), E02 unknown QR token, E03 missing
 * parameter.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.math.BigDecimal;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.zip.GZIPOutputStream;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;

public class DocumentServer {

    /** Key the app signs its ICAuthorization JWT with (HS256, see Utility.keyJwt). */
    static final byte[] JWT_KEY = System.getProperty("jwt.secret", "YOUR_JWT_SECRET").getBytes(UTF_8);
    static final Charset CP1252 = Charset.forName("windows-1252");
    static final List<String> POSTS = List.of("/registerDevice", "/datiDocumento", "/pdfDocumento");
    static final List<String> GETS = List.of("/checkVersion", "/rss");

    final Map<String, Map<String, Object>> documents = new LinkedHashMap<>();
    final Set<String> sessions = ConcurrentHashMap.newKeySet();
    final SecureRandom random = new SecureRandom();
    final Object version;
    final byte[] rss;

    @SuppressWarnings("unchecked")
    DocumentServer(Path dir) throws IOException {
        for (Object doc : (List<Object>) Json.parse(Files.readString(dir.resolve("documenti.json"))))
            documents.put((String) ((Map<String, Object>) doc).get("qrcodeToken"), (Map<String, Object>) doc);
        version = Json.parse(Files.readString(Path.of(System.getProperty("versione", dir.resolve("versione.json").toString()))));
        rss = Files.readAllBytes(dir.resolve("rss.xml"));
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path dir = args.length > 1 ? Path.of(args[1])
                : Path.of(DocumentServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        DocumentServer service = new DocumentServer(dir);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", service::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("listening on " + port);
        System.out.flush();
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            boolean post = "POST".equals(ex.getRequestMethod());
            if (!POSTS.contains(path) && !GETS.contains(path)) {
                send(ex, 404, "text/plain; charset=UTF-8", ("Risorsa non trovata: " + path).getBytes(UTF_8));
            } else if (post != POSTS.contains(path)) {
                ex.getResponseHeaders().set("Allow", post ? "GET" : "POST");
                send(ex, 405, "text/plain; charset=UTF-8", "Metodo non consentito".getBytes(UTF_8));
            } else if (path.equals("/checkVersion")) {
                json(ex, Map.of("data", version));
            } else if (path.equals("/rss")) {
                send(ex, 200, "application/rss+xml; charset=UTF-8", rss);
            } else if (path.equals("/registerDevice")) {
                registerDevice(ex, form(ex));
            } else {
                document(ex, form(ex), path.equals("/pdfDocumento"));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    /** Issues a fresh session token for a non-empty requestToken and remembers it as valid. */
    void registerDevice(HttpExchange ex, Map<String, String> form) throws IOException {
        if (form.getOrDefault("requestToken", "").isEmpty()) {
            json(ex, error(form, "E03", "Richiesta non valida: parametro requestToken mancante",
                    "Invalid request: missing requestToken parameter"));
            return;
        }
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        sessions.add(token);
        json(ex, Map.of("token", token));
    }

    /** Answers /datiDocumento (document data) or, with pdf set, /pdfDocumento (the PDF itself). */
    @SuppressWarnings("unchecked")
    void document(HttpExchange ex, Map<String, String> form, boolean pdf) throws IOException {
        String session = ex.getRequestHeaders().getFirst("IC-Session-Token");
        String qr = form.getOrDefault("qrcodeToken", "");
        Map<String, Object> doc = documents.get(qr);
        if (!validJwt(ex.getRequestHeaders().getFirst("ICAuthorization"))
                || (pdf && !(session != null && sessions.contains(session)) && !validJwt(session))) {
            json(ex, error(form, "E01", "Sessione scaduta: ripetere l'operazione", "Session expired: please try again"));
        } else if (qr.isEmpty()) {
            json(ex, error(form, "E03", "Richiesta non valida: parametro qrcodeToken mancante",
                    "Invalid request: missing qrcodeToken parameter"));
        } else if (doc == null) {
            json(ex, error(form, "E02", "Documento non trovato", "Document not found"));
        } else {
            Map<String, Object> dati = (Map<String, Object>) doc.get("dati");
            byte[] file = pdf(dati);
            if (pdf) {
                ex.getResponseHeaders().set("Content-Disposition", "inline; filename=\"" + qr + ".pdf\"");
                send(ex, 200, "application/pdf", file);
                return;
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("esito", "OK");
            out.put("token", qr);
            out.put("dimFile", String.valueOf((file.length + 1023) / 1024));
            out.put("pathPdf", qr + ".pdf");
            out.put("variazioni", doc.get("variazioni"));
            out.put("type", doc.get("type"));
            out.put("scheda-persona".equals(doc.get("type")) ? "schedaPersona" : "companyInfo", dati);
            json(ex, Map.of("datiDocumento", out));
        }
    }

    /** True for a JWT whose HS256 signature matches the app's key. */
    static boolean validJwt(String jwt) {
        String[] part = jwt == null ? new String[0] : jwt.split("\\.", -1);
        if (part.length != 3) return false;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(JWT_KEY, "HmacSHA256"));
            byte[] expected = mac.doFinal((part[0] + "." + part[1]).getBytes(UTF_8));
            return MessageDigest.isEqual(expected, Base64.getUrlDecoder().decode(part[2]));
        } catch (Exception e) {
            return false;
        }
    }

    /** A one-page PDF listing the document's data, headed by its type. */
    static byte[] pdf(Map<String, Object> dati) {
        StringBuilder text = new StringBuilder("BT /F1 16 Tf 20 TL 50 800 Td (" + esc(dati.get("tipoDocumento")) + ") ' /F1 11 Tf 16 TL");
        dati.forEach((key, value) -> {
            String label = key.replaceAll("([A-Z])", " $1").toLowerCase();
            text.append(" (").append(esc(Character.toUpperCase(label.charAt(0)) + label.substring(1) + ": " + value)).append(") '");
        });
        String stream = text.append(" ET").toString();
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
            "<< /Length " + stream.getBytes(CP1252).length + " >>\nstream\n" + stream + "\nendstream"};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        out.writeBytes("%PDF-1.4\n".getBytes(CP1252));
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", out.size()));
            out.writeBytes(((i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n").getBytes(CP1252));
        }
        int start = out.size();
        out.writeBytes((xref + "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n").getBytes(CP1252));
        return out.toByteArray();
    }

    static String esc(Object value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }

    /** An error answer, with the message in English for lang "en" and in Italian otherwise. */
    static Map<String, Object> error(Map<String, String> form, String code, String italian, String english) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("codiceErrore", code);
        error.put("messaggioErrore", "en".equals(form.get("lang")) ? english : italian);
        return error;
    }

    static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return form;
    }

    static void json(HttpExchange ex, Object body) throws IOException {
        send(ex, 200, "application/json; charset=UTF-8", Json.write(body).getBytes(UTF_8));
    }

    /** Sends the body, gzip-compressed when the client asks for it. */
    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.toLowerCase().contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                gz.write(body);
            }
            body = zipped.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    /** Minimal JSON reader (objects, arrays, strings, numbers, literals) and writer. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String s) {
            Json json = new Json(s);
            Object value = json.value();
            if (json.peek() != 0) throw json.fail();
            return value;
        }

        private Object value() {
            char c = peek();
            if (c == '{' || c == '[') {
                Map<String, Object> map = new LinkedHashMap<>();
                List<Object> list = new ArrayList<>();
                char end = c == '{' ? '}' : ']';
                for (i++; peek() != end; ) {
                    if (c == '[') list.add(value());
                    else {
                        String key = string();
                        expect(':');
                        map.put(key, value());
                    }
                    if (peek() != end) expect(',');
                }
                i++;
                return c == '{' ? map : list;
            }
            if (c == '"') return string();
            for (String literal : new String[]{"true", "false", "null"}) {
                if (s.startsWith(literal, i)) {
                    i += literal.length();
                    return literal.equals("null") ? null : Boolean.valueOf(literal);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            if (start == i) throw fail();
            return new BigDecimal(s.substring(start, i));
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; b.append(c)) {
                if (c != '\\') continue;
                int k = "ntrbfu".indexOf(c = s.charAt(i++));
                if (k == 5) c = (char) Integer.parseInt(s.substring(i, i += 4), 16);
                else if (k >= 0) c = "\n\t\r\b\f".charAt(k);
            }
            return b.toString();
        }

        /** The next non-blank character, 0 at the end of the text. */
        private char peek() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            return i < s.length() ? s.charAt(i) : 0;
        }

        private void expect(char c) {
            if (peek() != c) throw fail();
            i++;
        }

        private IllegalArgumentException fail() {
            return new IllegalArgumentException("JSON non valido alla posizione " + i);
        }

        static String write(Object o) {
            if (!(o instanceof Map) && !(o instanceof List)) return o instanceof String ? quote((String) o) : String.valueOf(o);
            boolean map = o instanceof Map;
            StringJoiner j = new StringJoiner(",", map ? "{" : "[", map ? "}" : "]");
            if (map) ((Map<?, ?>) o).forEach((k, v) -> j.add(quote(k.toString()) + ":" + write(v)));
            else ((List<?>) o).forEach(v -> j.add(write(v)));
            return j.toString();
        }

        static String quote(String s) {
            StringBuilder b = new StringBuilder("\"");
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            return b.append('"').toString();
        }
    }
}
