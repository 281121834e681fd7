/*
 * Stand-in for the app's backend HTTP API (the real server cannot be reached from here), as the
 * app's callers use it: /cities, /venues, /events (paged), /follow, /users, /users/self,
 * /oauth/token/ and /venues/{id}/follow|unfollow, under /api/v1 and /api/v2 of one loopback server.
 * The data comes from seed.json beside this file (backend/seed.json on the class path, else
 * stubs/backend/seed.json under the working directory), with event times relative to the start of
 * the server; filters and pages are applied to it, and users, tokens and follows live in memory.
 * PATCH may also come as POST with "X-HTTP-Method-Override: PATCH".
 *
 * Started from the project directory:  java -cp <gson jar> stubs/backend/BackendServer.java [port]
 * or, after a build, java -cp target/classes:<gson jar> backend.BackendServer [port]; in-process
 * through start(port) / stop(). Default port 8089, bound to 127.0.0.1 only.
 *
 * A plain socket server rather than com.sun.net.httpserver: the app sends raw '|', '>' and '[]'
 * in its query strings, which that server refuses with 400.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class BackendServer {
    public static final int DEFAULT_PORT = 8089;
    /** Page size of /events when the request has no limit. */
    static final int DEFAULT_LIMIT = 10;
    /** Access token lifetime; -Dbackend.tokenSeconds=5 makes tokens expire soon. */
    static final long TOKEN_SECONDS = Long.getLong("backend.tokenSeconds", 31536000L);
    static final Set<String> CONTROL = Set.of("deleted", "venue", "day", "at", "in_minutes", "hours", "every_days", "times");
    static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final DateTimeFormatter DB = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private static ServerSocket serverSocket;
    private static ExecutorService pool;
    private static Thread acceptThread;

    /** One city, venue or event; times are kept as instants for the filters. */
    static final class Row {
        final JsonObject src;
        final int id;
        int series;
        Instant start, end, created, updated, deleted;

        Row(JsonObject src, int id) {
            this.src = src;
            this.id = id;
        }
    }

    static final class User {
        int id;
        String email, access, refresh, pushToken;
        Integer cityId;
        Instant created, updated, expires;
        final Set<Integer> follows = new LinkedHashSet<>();
    }

    static final class Reply {
        final int status;
        final String body;

        Reply(int status, JsonElement body) {
            this.status = status;
            this.body = body.toString();
        }
    }

    private static final List<Row> cities = new ArrayList<>(), venues = new ArrayList<>(), events = new ArrayList<>();
    private static final Map<Integer, Row> cityById = new HashMap<>(), venueById = new HashMap<>();
    private static final List<User> users = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Backend stand-in on http://127.0.0.1:" + port + "/api/v1 and /api/v2");
        Thread.currentThread().join();
    }

    /** Loads the seed afresh (times relative to now) and listens on 127.0.0.1; port 0 picks a free port, which is returned. */
    public static synchronized int start(int port) throws IOException {
        if (serverSocket != null) {
            return serverSocket.getLocalPort();
        }
        load();
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        ExecutorService workers = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        // A timed accept: a close does not always wake a thread blocked in accept, which would keep the port.
        ss.setSoTimeout(200);
        Thread acceptor = new Thread(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket client = ss.accept();
                    workers.execute(() -> serve(client));
                } catch (SocketTimeoutException again) {
                    // look at isClosed again
                } catch (IOException closed) {
                    return;
                }
            }
        }, "backend-stand-in-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        serverSocket = ss;
        pool = workers;
        acceptThread = acceptor;
        return ss.getLocalPort();
    }

    public static synchronized void stop() {
        if (serverSocket == null) {
            return;
        }
        try {
            serverSocket.close();
            acceptThread.join(2000);
        } catch (IOException | InterruptedException ignored) {
        }
        pool.shutdownNow();
        serverSocket = null;
        pool = null;
    }

    /** Makes every issued access token expired, so the next authenticated call gets 421. */
    public static synchronized void expireAccessTokens() {
        users.forEach(u -> u.expires = Instant.now().minusSeconds(1));
    }

    // ---- seed ----

    private static void load() throws IOException {
        JsonObject seed;
        InputStream in = BackendServer.class.getResourceAsStream("seed.json");
        try (Reader r = new InputStreamReader(in != null ? in : new FileInputStream("stubs/backend/seed.json"), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(r).getAsJsonObject();
        }
        cities.clear();
        venues.clear();
        events.clear();
        cityById.clear();
        venueById.clear();
        users.clear();
        Instant now = Instant.now();
        LocalDate today = LocalDate.now();
        for (JsonElement e : seed.getAsJsonArray("cities")) {
            Row r = audit(new Row(e.getAsJsonObject(), e.getAsJsonObject().get("id").getAsInt()), now);
            cities.add(r);
            cityById.put(r.id, r);
        }
        for (JsonElement e : seed.getAsJsonArray("venues")) {
            Row r = audit(new Row(e.getAsJsonObject(), e.getAsJsonObject().get("id").getAsInt()), now);
            venues.add(r);
            venueById.put(r.id, r);
        }
        // An event with "times" > 1 repeats every "every_days" days; occurrence n gets id + n.
        for (JsonElement e : seed.getAsJsonArray("events")) {
            JsonObject o = e.getAsJsonObject();
            int id = o.get("id").getAsInt();
            int times = o.has("times") ? o.get("times").getAsInt() : 1;
            int every = o.has("every_days") ? o.get("every_days").getAsInt() : 7;
            for (int n = 0; n < times; n++) {
                Row r = audit(new Row(o, id + n), now);
                r.series = id;
                r.start = o.has("at")
                        ? today.plusDays(o.get("day").getAsLong() + (long) n * every)
                            .atTime(LocalTime.parse(o.get("at").getAsString())).atZone(ZoneId.systemDefault()).toInstant()
                        : now.plus(o.get("in_minutes").getAsLong(), ChronoUnit.MINUTES).plus((long) n * every, ChronoUnit.DAYS);
                r.end = r.start.plus(Math.round(o.get("hours").getAsDouble() * 60), ChronoUnit.MINUTES);
                events.add(r);
            }
        }
    }

    private static Row audit(Row r, Instant now) {
        r.created = now.minus(30, ChronoUnit.DAYS);
        r.updated = now.minus(1, ChronoUnit.DAYS);
        r.deleted = r.src.has("deleted") && r.src.get("deleted").getAsBoolean() ? r.updated : null;
        return r;
    }

    // ---- JSON of the rows, as the app's parsers read them ----

    private static JsonObject base(Row r) {
        JsonObject j = new JsonObject();
        r.src.entrySet().stream().filter(e -> !CONTROL.contains(e.getKey())).forEach(e -> j.add(e.getKey(), e.getValue()));
        j.addProperty("id", r.id);
        j.addProperty("created_at", db(r.created));
        j.addProperty("updated_at", db(r.updated));
        j.addProperty("deleted_at", r.deleted == null ? null : db(r.deleted));
        return j;
    }

    static JsonObject city(Row r) {
        JsonObject j = base(r);
        if (!j.has("active")) {
            j.addProperty("active", 1);
        }
        return j;
    }

    static JsonObject venue(Row r) {
        JsonObject j = base(r);
        Row c = cityById.get(r.src.get("city_id").getAsInt());
        j.addProperty("city", c.src.get("name").getAsString());
        j.addProperty("country", c.src.get("country").getAsString());
        for (String k : new String[]{"description", "phone", "website", "link", "cover_url", "profile_pic"}) {
            if (!j.has(k)) {
                j.add(k, JsonNull.INSTANCE);
            }
        }
        if (!j.has("quarivik")) {
            j.addProperty("quarivik", 0);
        }
        j.addProperty("has_errors", 0);
        Instant now = Instant.now();
        j.addProperty("event_count", events.stream()
                .filter(e -> e.deleted == null && venueOf(e) == r && !e.end.isBefore(now)).count());
        return j;
    }

    static JsonObject event(Row r, String host) {
        JsonObject j = base(r);
        Row v = venueOf(r);
        JsonObject vj = v.src;
        Row c = cityById.get(vj.get("city_id").getAsInt());
        j.addProperty("event_id", r.series);
        j.addProperty("venues_id", v.id);
        j.addProperty("venues_name", vj.get("name").getAsString());
        j.addProperty("city_id", c.id);
        j.addProperty("city", c.src.get("name").getAsString());
        j.addProperty("country", c.src.get("country").getAsString());
        for (String k : new String[]{"street", "zip", "latitude", "longitude"}) {
            if (!j.has(k)) {
                j.add(k, vj.get(k));
            }
        }
        if (!j.has("is_canceled")) {
            j.addProperty("is_canceled", false);
        }
        for (String k : new String[]{"category", "description", "ticket_uri", "cover_url"}) {
            if (!j.has(k)) {
                j.add(k, JsonNull.INSTANCE);
            }
        }
        j.addProperty("timezone", ZoneId.systemDefault().getId());
        j.addProperty("start_time", LOCAL.format(r.start.atZone(ZoneId.systemDefault())));
        j.addProperty("end_time", LOCAL.format(r.end.atZone(ZoneId.systemDefault())));
        j.addProperty("updated_time", LOCAL.format(r.updated.atZone(ZoneId.systemDefault())));
        j.addProperty("hidden", 0);
        j.addProperty("has_errors", 0);
        j.addProperty("public_url", "http://" + host + "/events/" + r.id);
        return j;
    }

    private static Row venueOf(Row event) {
        return venueById.get(event.src.get("venue").getAsInt());
    }

    static JsonObject user(User u) {
        JsonObject j = new JsonObject();
        j.addProperty("id", u.id);
        j.addProperty("role_id", 2);
        j.addProperty("email", u.email);
        j.addProperty("name", "Guest " + u.id);
        j.addProperty("city_id", u.cityId);
        j.addProperty("created_at", db(u.created));
        j.addProperty("updated_at", db(u.updated));
        return j;
    }

    static JsonObject tokens(User u) {
        JsonObject j = new JsonObject();
        j.addProperty("access_token", u.access);
        j.addProperty("refresh_token", u.refresh);
        j.addProperty("token_type", "Bearer");
        j.addProperty("expires_in", TOKEN_SECONDS);
        return j;
    }

    private static void issueTokens(User u) {
        u.access = UUID.randomUUID().toString().replace("-", "");
        u.refresh = UUID.randomUUID().toString().replace("-", "");
        u.expires = Instant.now().plusSeconds(TOKEN_SECONDS);
    }

    /** Audit dates are written and compared as UTC wall-clock time. */
    static String db(Instant t) {
        return DB.format(t.atOffset(ZoneOffset.UTC));
    }

    // ---- HTTP ----

    private static void serve(Socket s) {
        try (s) {
            s.setSoTimeout(15000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String line = readLine(in);
            if (line == null || line.isEmpty()) {
                return;
            }
            int a = line.indexOf(' '), b = line.lastIndexOf(' ');
            Map<String, String> headers = new HashMap<>();
            for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                int c = h.indexOf(':');
                headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
            }
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            Reply reply;
            try {
                reply = handle(line.substring(0, a), line.substring(a + 1, b), headers, new String(body, StandardCharsets.UTF_8));
            } catch (RuntimeException e) { // unreadable numbers, times or JSON
                reply = error(400, "bad request: " + e);
            }
            byte[] out = reply.body.getBytes(StandardCharsets.UTF_8);
            OutputStream os = s.getOutputStream();
            os.write(("HTTP/1.1 " + reply.status + " " + (reply.status < 300 ? "OK" : "Error")
                    + "\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: " + out.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            os.write(out);
            os.flush();
        } catch (IOException | RuntimeException ignored) {
            // the client went away or sent no HTTP
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                buf.write(c);
            }
        }
        return c == -1 && buf.size() == 0 ? null : buf.toString(StandardCharsets.UTF_8);
    }

    static Reply error(int status, String message) {
        JsonObject j = new JsonObject();
        j.addProperty("error", message);
        return new Reply(status, j);
    }

    static synchronized Reply handle(String method, String target, Map<String, String> headers, String body) {
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        List<String[]> params = parseQuery(q < 0 ? "" : target.substring(q + 1));
        String route = path.replaceFirst("^/api/v[12]", "").replaceAll("/+$", "");
        if ("POST".equals(method) && "PATCH".equalsIgnoreCase(headers.get("x-http-method-override"))) {
            method = "PATCH";
        }
        String host = headers.getOrDefault("host", "127.0.0.1:" + serverSocket.getLocalPort());
        String self = "http://" + host + path;
        switch (method + " " + route) {
            case "GET /cities":
                return cities(params, self);
            case "GET /venues":
                return page(select(venues, BackendServer::venue, params, false), BackendServer::venue, params, self);
            case "GET /events":
                boolean byId = params.stream().anyMatch(p -> p[0].equals("id"));
                return page(select(events, r -> event(r, host), params, !byId), r -> event(r, host), params, self);
            case "GET /follow":
                return followed(params);
            case "POST /users":
                return createUser(json(body));
            case "PATCH /users/self":
                return updateUser(headers, json(body));
            case "POST /oauth/token":
                return refresh(json(body));
            default:
                if ("POST".equals(method) && route.matches("/venues/\\d+/(un)?follow")) {
                    String[] parts = route.split("/");
                    return follow(headers, Integer.parseInt(parts[2]), parts[3].equals("follow"));
                }
                return error(404, "no route for " + method + " " + path);
        }
    }

    /** Splits at '&' and at the first '='; keys and values are percent-decoded, '+' stays '+'. */
    static List<String[]> parseQuery(String raw) {
        List<String[]> out = new ArrayList<>();
        for (String part : raw.split("&")) {
            if (!part.isEmpty()) {
                int e = part.indexOf('=');
                out.add(new String[]{decode(e < 0 ? part : part.substring(0, e)), e < 0 ? "" : decode(part.substring(e + 1))});
            }
        }
        return out;
    }

    static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                out.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    static String encode(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if (Character.isLetterOrDigit(c) && c < 128 || "-_.~".indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append('%').append(String.format("%02X", b & 0xff));
            }
        }
        return sb.toString();
    }

    private static JsonObject json(String body) {
        return body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
    }

    // ---- lists ----

    /** Applies every filter of the request; order_by sorts, otherwise by id. */
    static List<Row> select(List<Row> rows, Function<Row, JsonObject> render, List<String[]> params, boolean liveOnly) {
        Set<String> venueIds = params.stream().filter(p -> p[0].equals("venues_id[]")).map(p -> p[1]).collect(Collectors.toSet());
        List<Row> out = new ArrayList<>();
        for (Row r : rows) {
            JsonObject j = render.apply(r);
            boolean keep = !(liveOnly && r.deleted != null)
                    && (venueIds.isEmpty() || venueIds.contains(String.valueOf(j.get("venues_id"))));
            for (String[] p : params) {
                keep = keep && matches(r, j, p[0], p[1]);
            }
            if (keep) {
                out.add(r);
            }
        }
        Comparator<Row> order = Comparator.comparingInt(r -> r.id);
        String orderBy = params.stream().filter(p -> p[0].equals("order_by")).map(p -> p[1]).findFirst().orElse("");
        List<String> parts = new ArrayList<>(Arrays.asList(orderBy.split("\\|")));
        Collections.reverse(parts);
        for (String part : parts) {
            String[] fd = part.split(",");
            if (fd[0].isEmpty()) {
                continue;
            }
            Comparator<Row> c = (x, y) -> compare(x, render.apply(x), y, render.apply(y), fd[0]);
            order = (fd.length > 1 && fd[1].equalsIgnoreCase("desc") ? c.reversed() : c).thenComparing(order);
        }
        out.sort(order);
        return out;
    }

    private static int compare(Row x, JsonObject xj, Row y, JsonObject yj, String field) {
        if (field.equals("start_time")) {
            return x.start.compareTo(y.start);
        }
        if (field.equals("end_time")) {
            return x.end.compareTo(y.end);
        }
        JsonElement a = xj.get(field), b = yj.get(field);
        if (a == null || a.isJsonNull() || b == null || b.isJsonNull()) {
            return Boolean.compare(a == null || a.isJsonNull(), b == null || b.isJsonNull());
        }
        if (a.getAsJsonPrimitive().isNumber() && b.getAsJsonPrimitive().isNumber()) {
            return Double.compare(a.getAsDouble(), b.getAsDouble());
        }
        return a.getAsString().compareToIgnoreCase(b.getAsString());
    }

    private static boolean matches(Row r, JsonObject j, String key, String value) {
        switch (key) {
            case "id":
            case "city_id":
            case "email":
            case "active":
                return j.has(key) && !j.get(key).isJsonNull() && j.get(key).getAsString().equalsIgnoreCase(value);
            case "deleted_at":
                return !value.equals("[null]") || r.deleted == null;
            case "updated_at>":
                return value.equals("0") || !r.updated.isBefore(LocalDateTime.parse(value.trim().replace(' ', 'T')).toInstant(ZoneOffset.UTC));
            case "start_time>":
                return !r.start.isBefore(instant(value));
            case "start_time<":
                return !r.start.isAfter(instant(value));
            case "end_time>":
                return !r.end.isBefore(instant(value));
            case "end_time<":
                return !r.end.isAfter(instant(value));
            case "search":
                String term = value.toLowerCase(Locale.ROOT);
                return Arrays.asList("name", "description", "category", "venues_name").stream()
                        .anyMatch(k -> j.has(k) && !j.get(k).isJsonNull() && j.get(k).getAsString().toLowerCase(Locale.ROOT).contains(term));
            default:
                return true; // limit, page, order_by, venues_id[] and keys the server does not know
        }
    }

    /** yyyy-MM-dd'T'HH:mm:ss followed by an offset (+0200, +02:00, Z) or nothing for the local zone. */
    static Instant instant(String value) {
        String v = value.trim();
        LocalDateTime t = LocalDateTime.parse(v.substring(0, 19).replace(' ', 'T'));
        String zone = v.substring(19).trim();
        return zone.isEmpty() ? t.atZone(ZoneId.systemDefault()).toInstant() : t.atOffset(ZoneOffset.of(zone)).toInstant();
    }

    /** The paging envelope; next/previous URLs repeat every filter of the request with the page changed. */
    static Reply page(List<Row> rows, Function<Row, JsonObject> render, List<String[]> params, String self) {
        int limit = intParam(params, "limit", DEFAULT_LIMIT), page = intParam(params, "page", 1);
        if (limit < 1 || page < 1) {
            return error(400, "limit and page must be positive");
        }
        int total = rows.size(), last = Math.max(1, (total + limit - 1) / limit);
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * limit; i < Math.min(total, page * limit); i++) {
            items.add(render.apply(rows.get(i)));
        }
        JsonObject d = new JsonObject();
        d.addProperty("current_page", page);
        d.addProperty("total", total);
        d.addProperty("last_page", last);
        d.addProperty("previous_page_url", page > 1 ? pageUrl(self, params, Math.min(page, last + 1) - 1) : null);
        d.addProperty("next_page_url", page < last ? pageUrl(self, params, page + 1) : null);
        d.add("data", items);
        JsonObject out = new JsonObject();
        out.add("data", d);
        return new Reply(200, out);
    }

    static String pageUrl(String self, List<String[]> params, int page) {
        StringBuilder sb = new StringBuilder(self).append('?');
        for (String[] p : params) {
            if (!p[0].equals("page")) {
                sb.append(encode(p[0])).append('=').append(encode(p[1])).append('&');
            }
        }
        return sb.append("page=").append(page).toString();
    }

    private static int intParam(List<String[]> params, String key, int fallback) {
        return params.stream().filter(p -> p[0].equals(key)).map(p -> Integer.parseInt(p[1])).findFirst().orElse(fallback);
    }

    private static String param(List<String[]> params, String key) {
        return params.stream().filter(p -> p[0].equals(key)).map(p -> p[1]).findFirst().orElse(null);
    }

    /** With lat and long: the nearest matching city at any distance, not paged; otherwise the paged list. */
    static Reply cities(List<String[]> params, String self) {
        String lat = param(params, "lat"), lng = param(params, "long");
        if (lat == null || lng == null) {
            return page(select(cities, BackendServer::city, params, false), BackendServer::city, params, self);
        }
        double la = Double.parseDouble(lat), lo = Double.parseDouble(lng);
        Row best = null;
        double bestKm = Double.MAX_VALUE;
        for (Row r : select(cities, BackendServer::city, params, true)) {
            double km = km(la, lo, r.src.get("latitude").getAsDouble(), r.src.get("longitude").getAsDouble());
            if (km <= bestKm) {
                best = r;
                bestKm = km;
            }
        }
        JsonObject out = new JsonObject();
        out.add("data", best == null ? JsonNull.INSTANCE : city(best));
        return new Reply(200, out);
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    // ---- users, tokens, follows ----

    /** 422 when email or password is missing or the email is taken (the app then retries with new ones). */
    static Reply createUser(JsonObject body) {
        String email = body.has("email") && !body.get("email").isJsonNull() ? body.get("email").getAsString() : "";
        String password = body.has("password") && !body.get("password").isJsonNull() ? body.get("password").getAsString() : "";
        if (email.isBlank() || password.isBlank()) {
            return error(422, "email and password are required");
        }
        if (users.stream().anyMatch(u -> u.email.equalsIgnoreCase(email))) {
            return error(422, "email has already been taken");
        }
        User u = new User();
        u.id = users.size() + 1;
        u.email = email;
        u.created = u.updated = Instant.now();
        issueTokens(u);
        users.add(u);
        JsonObject out = new JsonObject();
        out.add("oauth", tokens(u));
        out.add("data", user(u));
        return new Reply(201, out);
    }

    /** The user of a valid Bearer token, or null: unknown and expired tokens both get 421. */
    private static User authorized(Map<String, String> headers) {
        String auth = headers.getOrDefault("authorization", "");
        String token = auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        Instant now = Instant.now();
        return users.stream().filter(u -> u.access.equals(token) && u.expires.isAfter(now)).findFirst().orElse(null);
    }

    static Reply updateUser(Map<String, String> headers, JsonObject body) {
        User u = authorized(headers);
        if (u == null) {
            return error(421, "access token expired or unknown");
        }
        if (body.has("push_token")) {
            u.pushToken = body.get("push_token").isJsonNull() ? null : body.get("push_token").getAsString();
        }
        if (body.has("city_id")) {
            u.cityId = body.get("city_id").isJsonNull() ? null : body.get("city_id").getAsInt();
        }
        u.updated = Instant.now();
        JsonObject out = new JsonObject();
        out.add("data", user(u));
        return new Reply(200, out);
    }

    /** A refresh_token grant: new access and refresh tokens; the old ones stop working. */
    static Reply refresh(JsonObject body) {
        String grant = body.has("grant_type") ? body.get("grant_type").getAsString() : "";
        String token = body.has("refresh_token") && !body.get("refresh_token").isJsonNull() ? body.get("refresh_token").getAsString() : "";
        User u = users.stream().filter(x -> x.refresh.equals(token)).findFirst().orElse(null);
        if (!grant.equals("refresh_token") || u == null) {
            return error(401, "invalid_grant");
        }
        issueTokens(u);
        JsonObject out = new JsonObject();
        out.add("data", tokens(u));
        return new Reply(200, out);
    }

    /** 400 when already in that state, 404 for an unknown or deleted venue. */
    static Reply follow(Map<String, String> headers, int venueId, boolean follow) {
        User u = authorized(headers);
        if (u == null) {
            return error(421, "access token expired or unknown");
        }
        Row v = venueById.get(venueId);
        if (v == null || v.deleted != null) {
            return error(404, "no venue " + venueId);
        }
        if (follow ? !u.follows.add(venueId) : !u.follows.remove(venueId)) {
            return error(400, follow ? "already following" : "not following");
        }
        JsonObject out = new JsonObject();
        out.addProperty("status", "ok");
        return new Reply(200, out);
    }

    /** A top-level array of the venues the user follows. */
    static Reply followed(List<String[]> params) {
        String id = param(params, "user");
        User u = users.stream().filter(x -> String.valueOf(x.id).equals(id)).findFirst().orElse(null);
        if (u == null) {
            return error(404, "no user " + id);
        }
        JsonArray out = new JsonArray();
        u.follows.forEach(v -> out.add(venue(venueById.get(v))));
        return new Reply(200, out);
    }
}
