// Stand-in for the back-office (ERP) web API behind the app: ConstDB's getData and saveData that
// DBase posts to, the "?api=" URLs written in the fragments and MainActivity, and the upload
// service of UploadManager (files posted, or fetched from a link). A loopback HTTP server over an
// in-memory H2 database seeded from backoffice/schema.sql and data.sql; each start() gets a fresh
// database.
package backoffice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class BackOffice {
    private static final AtomicInteger N = new AtomicInteger();
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final String FILES = "/web/upload/";
    // The user's history as SousStat reads it: type, date, etat and the fields joined by ":#:".
    private static final String HISTORY = "SELECT 'V' type, date, etat, CONCAT(COALESCE(iccd, 'NULL'), ':#:', "
            + "COALESCE(cin, 'NULL'), ':#:', COALESCE(sim, 'NULL'), ':#:', CASE WHEN auto <> 0 THEN 'Auto' ELSE 'Manuel' END, "
            + "':#:', COALESCE(offre, 'NULL'), ':#:', COALESCE(numero, 'NULL')) data FROM TTN__VENTE WHERE idUser = ?"
            + " UNION ALL SELECT 'P', date, etat, CONCAT(COALESCE(iccd, 'NULL'), ':#:', COALESCE(cin, 'NULL'))"
            + " FROM TTN__PORTABILITE WHERE idUser = ?"
            + " UNION ALL SELECT 'R', timestamp, 1, CONCAT(tel, ':#:', win) FROM TTN__LUCKYWHEEL WHERE id_user = ?";

    private final Connection db;
    private final HttpServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final Random random = new Random();

    private BackOffice() throws Exception {
        // Loaded first: a Robolectric sandbox has its own copy of the driver, which registers itself.
        Class.forName("org.h2.Driver");
        db = DriverManager.getConnection("jdbc:h2:mem:backoffice" + N.incrementAndGet() + ";DATABASE_TO_LOWER=TRUE");
        try (Statement st = db.createStatement()) {
            st.execute("RUNSCRIPT FROM 'classpath:/backoffice/schema.sql' CHARSET 'UTF-8'");
            st.execute("RUNSCRIPT FROM 'classpath:/backoffice/data.sql' CHARSET 'UTF-8'");
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        // Several threads: a request for one of its own files is answered while a link is fetched.
        server.setExecutor(threads);
        server.start();
    }

    /** Starts a freshly seeded server on an ephemeral loopback port. */
    public static BackOffice start() {
        try {
            return new BackOffice();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The value for the "orange.server" property, e.g. http://127.0.0.1:41234 */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        threads.shutdownNow();
        try {
            db.close();
        } catch (SQLException ignored) {
        }
    }

    /** Rows of a query on the server's tables, column labels in lower case. */
    public synchronized List<Map<String, Object>> rows(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                List<Map<String, Object>> out = new ArrayList<>();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) row.put(md.getColumnLabel(i), rs.getObject(i));
                    out.add(row);
                }
                return out;
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "application/json";
        byte[] out;
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            if (ct.startsWith("application/x-www-form-urlencoded")) p.putAll(form(new String(body, UTF_8)));
            // A linked file is fetched before the lock is taken: the link may be one of this server's files.
            URL link = path.equals("/insert/upload-link") ? new URL(p.get("file")) : null;
            byte[] linked = link == null ? null : fetch(link);
            synchronized (this) {
                if (path.startsWith(FILES)) {
                    List<Map<String, Object>> f = rows("SELECT nom, contenu FROM TTN__FICHIER WHERE id = ?", path.split("/")[3]);
                    if (f.isEmpty()) throw new IllegalArgumentException("fichier introuvable");
                    out = (byte[]) f.get(0).get("contenu");
                    type = String.valueOf(URLConnection.guessContentTypeFromName((String) f.get(0).get("nom")));
                } else {
                    Map<String, Object> answer = new LinkedHashMap<>();
                    answer.put("master", link != null ? keep(null, "link", link.getPath().substring(link.getPath().lastIndexOf('/') + 1), linked)
                            : api(p.getOrDefault("api", ""), p, ct, body, answer));
                    out = GSON.toJson(answer).getBytes(UTF_8);
                }
            }
        } catch (Exception e) {
            code = 500;
            type = "text/plain";
            out = String.valueOf(e).getBytes(UTF_8);
        }
        // No charset is named: the app reads the bytes as Latin-1 and repairs them to UTF-8.
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object api(String api, Map<String, String> p, String ct, byte[] body, Map<String, Object> answer) throws Exception {
        switch (api) {
            case "getData":
                return p.containsKey("childx") ? history(p, answer) : read(p, answer);
            case "saveData":
                return save(p.get("table"), JsonParser.parseString(p.get("data")).getAsJsonObject());
            case "random":
                return random(Integer.parseInt(p.get("iduser")));
            case "getMont": {
                List<Map<String, Object>> r = rows("SELECT mon FROM TTN__NOTIF WHERE idUser = ? AND numero = ?"
                        + " AND mon IS NOT NULL ORDER BY id DESC LIMIT 1", p.get("iduser"), p.get("tel"));
                return Map.of("mon", r.isEmpty() ? "ZZZZ" : String.valueOf(r.get(0).get("mon")));
            }
            case "xoffres": {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("blanche", offres("Blanche"));
                m.put("preactive", offres("Préactivée"));
                return m;
            }
            case "iccidcheck": {
                List<Map<String, Object>> r = rows("SELECT s.type_sim titre_sim, o.titre titre_offre FROM TTN__SIM s"
                        + " LEFT JOIN TTN__OFFRE o ON o.id = s.id_offre WHERE s.iccid = ?", p.get("iccid"));
                return r.isEmpty() ? null : r.get(0);
            }
            case "stockq":
                return stock(p);
            case "saveRechage": {
                JsonObject o = new JsonObject();
                o.addProperty("idUser", p.get("iduser"));
                o.addProperty("tel", p.get("tel"));
                o.addProperty("mon", p.get("mon"));
                o.addProperty("date", p.get("date"));
                return save("TTN__RECHARGE", o);
            }
            case "upfileajxrequest":
                return upload(ct, body);
            default:
                throw new IllegalArgumentException("api inconnue: " + api);
        }
    }

    // Table, equalities, joins and columns as DBase sends them; the joins and names run as given.
    private Object read(Map<String, String> p, Map<String, Object> answer) throws SQLException {
        StringBuilder from = new StringBuilder(p.get("table"));
        for (JsonElement j : JsonParser.parseString(p.getOrDefault("join", "[]")).getAsJsonArray())
            from.append(" JOIN ").append(j.getAsJsonArray().get(0).getAsString())
                    .append(" ON ").append(j.getAsJsonArray().get(1).getAsString());
        StringBuilder where = new StringBuilder();
        List<Object> args = new ArrayList<>();
        for (Map.Entry<String, JsonElement> w : JsonParser.parseString(p.getOrDefault("where", "{}")).getAsJsonObject().entrySet()) {
            where.append(where.length() == 0 ? " WHERE " : " AND ").append(w.getKey()).append(" = ?");
            args.add(value(w.getValue()));
        }
        String cols = p.getOrDefault("cols", "").isEmpty() ? p.get("table") + ".*" : p.get("cols");
        long total = (Long) rows("SELECT COUNT(*) n FROM " + from + where, args.toArray()).get(0).get("n");
        return paged("SELECT " + cols + " FROM " + from + where, args, total, p, answer);
    }

    private Object history(Map<String, String> p, Map<String, Object> answer) throws SQLException {
        Object uid = p.get("childx");
        List<Object> args = new ArrayList<>(Arrays.asList(uid, uid, uid));
        long total = (Long) rows("SELECT COUNT(*) n FROM (" + HISTORY + ") h", args.toArray()).get(0).get("n");
        return paged("SELECT * FROM (" + HISTORY + ") h ORDER BY date DESC", args, total, p, answer);
    }

    // Page n (from 1) of the given length; page 0 gives every row. No row answers null.
    private Object paged(String sql, List<Object> args, long total, Map<String, String> p, Map<String, Object> answer) throws SQLException {
        int page = Integer.parseInt(p.getOrDefault("page", "0"));
        int length = Math.max(1, Integer.parseInt(p.getOrDefault("length", "10")));
        answer.put("total", total);
        answer.put("pages", (total + length - 1) / length);
        if (page > 0) {
            sql += " LIMIT ? OFFSET ?";
            args.add(length);
            args.add((page - 1) * length);
        }
        List<Map<String, Object>> r = rows(sql, args.toArray());
        return r.isEmpty() ? null : r;
    }

    // Inserts the posted fields that are columns of the table; a porting of a blacklisted CIN is refused.
    private Object save(String table, JsonObject data) throws SQLException {
        if (table.equalsIgnoreCase("TTN__PORTABILITE") && data.has("cin")
                && !rows("SELECT cin FROM TTN__BLACKLIST WHERE cin = ?", data.get("cin").getAsString()).isEmpty())
            return Map.of("blacklist", data.get("cin").getAsString());
        Set<String> known = new HashSet<>();
        try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + table + " WHERE 1 = 0")) {
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) known.add(rs.getMetaData().getColumnLabel(i));
        }
        List<String> cols = new ArrayList<>();
        List<Object> args = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : data.entrySet()) {
            String col = e.getKey().toLowerCase();
            if (known.contains(col) && !col.equals("id")) {
                cols.add('"' + col + '"');
                args.add(value(e.getValue()));
            }
        }
        return Map.of("id", insert("INSERT INTO " + table + " (" + String.join(", ", cols) + ") VALUES ("
                + String.join(", ", Collections.nCopies(cols.size(), "?")) + ")", args.toArray()));
    }

    private synchronized Object insert(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            ps.executeUpdate();
            try (ResultSet k = ps.getGeneratedKeys()) {
                k.next();
                return k.getObject(1);
            }
        }
    }

    // The prizes of the user's wheel and one of them drawn by weight (rnd counts from 1).
    private Object random(int uid) throws SQLException {
        List<Map<String, Object>> lots = rows("SELECT l.titre, l.poids FROM TTN__LOT l JOIN TTN__GROUPE g ON g.id_roues = l.id_roue"
                + " JOIN TTN__ANIMATEUR a ON a.id_groupe = g.id WHERE a.id = ? ORDER BY l.id", uid);
        if (lots.isEmpty()) return null;
        List<Object> rcd = new ArrayList<>();
        int sum = 0;
        for (Map<String, Object> l : lots) {
            rcd.add(l.get("titre"));
            sum += (Integer) l.get("poids");
        }
        int draw = random.nextInt(sum), rnd = 0;
        while ((draw -= (Integer) lots.get(rnd++).get("poids")) >= 0) ;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("rcd", rcd);
        m.put("rnd", rnd);
        return m;
    }

    private List<Object> offres(String typeSim) throws SQLException {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> r : rows("SELECT titre FROM TTN__OFFRE WHERE type_sim = ? ORDER BY id", typeSim)) out.add(r.get("titre"));
        return out;
    }

    // Confirmed (etat 1) and cancelled (etat 0) sales and portings of the user in the period.
    private Object stock(Map<String, String> p) throws SQLException {
        LocalDate today = LocalDate.now(), from, to;
        switch (Integer.parseInt(p.get("period"))) {
            case 1: from = today; to = today.plusDays(1); break;
            case 2: from = today.minusDays(1); to = today; break;
            case 3: from = today.with(DayOfWeek.MONDAY); to = from.plusWeeks(1); break;
            case 4: from = today.withDayOfMonth(1); to = from.plusMonths(1); break;
            case 5: to = today.withDayOfMonth(1); from = to.minusMonths(1); break;
            case 6: from = today.withDayOfYear(1); to = from.plusYears(1); break;
            case 7: from = LocalDate.parse(p.get("from")); to = LocalDate.parse(p.get("to")).plusDays(1); break;
            default: from = LocalDate.of(1970, 1, 1); to = LocalDate.of(9999, 1, 1);
        }
        Object uid = p.get("iduser");
        return rows("SELECT COALESCE(SUM(CASE WHEN etat = 1 THEN 1 ELSE 0 END), 0) con,"
                + " COALESCE(SUM(CASE WHEN etat = 0 THEN 1 ELSE 0 END), 0) ann FROM (SELECT etat, date FROM TTN__VENTE"
                + " WHERE idUser = ? UNION ALL SELECT etat, date FROM TTN__PORTABILITE WHERE idUser = ?) h"
                + " WHERE date >= ? AND date < ?", uid, uid, ms(from), ms(to)).get(0);
    }

    private static long ms(LocalDate d) {
        return d.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    // Multipart form of "titre", "file" and "dist": the file is kept and served back at master.url.
    private Object upload(String ct, byte[] body) throws SQLException {
        byte[] delim = ("--" + ct.substring(ct.indexOf("boundary=") + 9)).getBytes(ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        String name = null;
        byte[] file = null;
        for (int at = indexOf(body, delim, 0), next; at >= 0; at = next) {
            int head = at + delim.length + 2;
            next = indexOf(body, delim, head);
            if (next < 0) break;
            int sep = indexOf(body, "\r\n\r\n".getBytes(ISO_8859_1), head);
            String headers = new String(body, head, sep - head, UTF_8);
            byte[] content = Arrays.copyOfRange(body, sep + 4, next - 2);
            if (attr(headers, "filename") != null) {
                name = attr(headers, "filename");
                file = content;
            } else {
                fields.put(attr(headers, "name"), new String(content, UTF_8));
            }
        }
        if (file == null) throw new IllegalArgumentException("pas de fichier");
        return keep(fields.get("titre"), fields.get("dist"), name, file);
    }

    // The file behind a link, fetched here to be kept as an uploaded one.
    private static byte[] fetch(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        }
    }

    private Object keep(String titre, String dist, String name, byte[] file) throws SQLException {
        Object id = insert("INSERT INTO TTN__FICHIER (titre, dist, nom, contenu, date) VALUES (?, ?, ?, ?, ?)",
                titre, dist, name, file, System.currentTimeMillis());
        return Map.of("url", FILES + id + "/" + name);
    }

    private static String attr(String headers, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static Object value(JsonElement j) {
        if (j.isJsonNull()) return null;
        if (!j.isJsonPrimitive()) return j.toString();
        JsonPrimitive p = j.getAsJsonPrimitive();
        return p.isNumber() ? p.getAsBigDecimal() : p.isBoolean() ? (Object) p.getAsBoolean() : p.getAsString();
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            m.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), UTF_8), eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), UTF_8));
        }
        return m;
    }
}
