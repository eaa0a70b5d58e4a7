/*
 * Stand-in for the app's REST backend (Const.BASE_URL, the API of
 * it.mivivia.app.interfaces.MiviviaWSInterface), which can't be reached here. A small HTTP server
 * on loopback (JDK com.sun.net.httpserver + Gson) that keeps its state in memory, seeded from
 * stubs/backend/seed.json, and computes every answer from the request and that state. The app is
 * pointed at it with the system property "mivivia.base.url" (read by MiviviaWSClient), e.g. set to
 * getBaseUrl().
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    public static final int PAGE_SIZE = 15;
    // Date format of the JSON dates (offers), the one MiviviaWSClient's Gson reads
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    private static final String COOKIE = "mivivia_session";
    private static final Pattern TOKEN = Pattern.compile(COOKIE + "=([0-9a-f]+)");
    private static final String[] DAYS = {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};

    private final HttpServer server;
    private final JsonObject db;
    private final Gson gson = new Gson();
    private final Map<String, String> sessions = new HashMap<>();      // session token -> account id
    private final Map<String, Set<String>> read = new HashMap<>();     // account id -> notifications read
    private final Map<String, Integer> badges = new HashMap<>();       // account id -> badge count
    private final Map<String, Date> accesses = new HashMap<>();        // account id -> last access
    private final Set<String> receipts = new HashSet<>();              // receipt numbers recorded

    /** Starts the server on 127.0.0.1; port 0 takes a free port. */
    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend on " + backend.getBaseUrl() + "  (app: -Dmivivia.base.url=" + backend.getBaseUrl() + ")");
    }

    private BackendServer(int port) throws IOException {
        db = new JsonParser().parse(new String(Files.readAllBytes(Paths.get("stubs/backend/seed.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonObject account : all("accounts")) {
            JsonObject card = find("cards", "code", str(account, "fidelity_card"));
            if (card != null) card.addProperty("owner", str(account, "id"));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The current app version, which app/update/{version} compares with. */
    public synchronized void setAppVersion(String version) {
        db.addProperty("app_version", version);
    }

    // ---------------------------------------------------------------- HTTP

    private static class Request {
        String method, path, cookie;
        Map<String, String> query = new HashMap<>();
        Headers headers;
        JsonObject body;

        String q(String name) {
            return query.get(name);
        }

        /** The session (under user, pass or session_token) comes in request headers, never in the url. */
        String h(String name) {
            return headers.getFirst(name);
        }

        String b(String name) {
            return body == null ? null : str(body, name);
        }
    }

    /** An answer; thrown for errors. */
    private static class Reply extends RuntimeException {
        final int status;
        final JsonElement body;
        byte[] png;
        String cookie;

        Reply(int status, JsonElement body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = route(parse(exchange));
        } catch (Reply r) {
            reply = r;
        } catch (NumberFormatException | JsonParseException | IllegalStateException e) {
            reply = error(400, "Richiesta non valida", String.valueOf(e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = error(500, "Errore del server", String.valueOf(e));
        }
        byte[] bytes = reply.png != null ? reply.png : reply.body == null ? null : gson.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.png != null ? "image/png" : "application/json; charset=utf-8");
        if (reply.cookie != null) exchange.getResponseHeaders().add("Set-Cookie", reply.cookie);
        exchange.sendResponseHeaders(reply.status, bytes == null ? -1 : bytes.length);
        if (bytes != null) exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static Request parse(HttpExchange exchange) throws IOException {
        Request r = new Request();
        r.method = exchange.getRequestMethod();
        r.path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        r.cookie = exchange.getRequestHeaders().getFirst("Cookie");
        r.headers = exchange.getRequestHeaders();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) r.query.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        if (body.size() > 0) r.body = new JsonParser().parse(body.toString("UTF-8")).getAsJsonObject();
        return r;
    }

    private Reply route(Request r) throws IOException {
        switch (r.method + " " + r.path) {
            case "POST app/login": return login(r);
            case "POST app/subscribe": return subscribe(r);
            case "POST app/reminder": return reminder(r);
            case "GET app/badge": return ok(object("badge", badges.getOrDefault(user(r.h("user"), r.h("pass")), 0)));
            case "PUT app/badge": return initBadge(user(r.h("user"), r.h("pass")));
            case "PUT app/access": accesses.put(user(r.h("user"), r.h("pass")), new Date()); return ok(null);
            case "GET cmsNotification/badge": return setBadge(r);
            case "GET cmsNotification": return notifications(r);
            case "GET beacon": return beacons();
            case "GET beaconapp/detail": return beaconDetail(r);
            case "GET store": return stores(r);
            case "GET offer": return offers();
            case "GET offer/home": return home();
            case "POST fidelity/scontrino": return receipt(r);
            case "GET fidelity/coupons": return coupons(r);
            case "GET fidelity/users": return addresses(r);
            case "DELETE notification/device": return removeDevice(r);
        }
        String[] p = r.path.split("/");
        String last = p[p.length - 1];
        if (r.method.equals("GET") && p.length == 3 && p[0].equals("cmsNotification") && p[2].equals("readed")) return notificationRead(r, p[1]);
        if (is(r, "GET", "store/beauty-time/")) return ok(object("data", beautyTimes(store(last))));
        if (is(r, "GET", "offer/")) return offer(last);
        if (is(r, "GET", "app/update/")) return ok(new JsonPrimitive(compareVersions(last, str(db, "app_version")) < 0));
        if (is(r, "GET", "fidelity/card/")) return card(r, last);
        if (is(r, "GET", "product-url/")) return product(last);
        if (is(r, "PUT", "app/user/")) return updateUser(r, last);
        if (is(r, "GET", "uploads/")) return image(last);
        throw error(404, "Non trovato", r.method + " " + r.path);
    }

    private static boolean is(Request r, String method, String prefix) {
        return r.method.equals(method) && r.path.startsWith(prefix) && r.path.indexOf('/', prefix.length()) < 0;
    }

    // ---------------------------------------------------------------- accounts and sessions

    private Reply login(Request r) {
        JsonObject account = find("accounts", "email", r.b("email"));
        if (account == null || !str(account, "password").equals(r.b("password")))
            throw error(401, "Login non riuscito", "Email o password non corretti");
        String id = str(account, "id");
        // One session per account: a login on another device ends the older one
        sessions.values().removeIf(id::equals);
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, id);
        Reply reply = ok(dataMeta(user(account), "Login effettuato"));
        reply.cookie = COOKIE + "=" + token + "; Path=/; HttpOnly";
        return reply;
    }

    /** The account id of the session in the first given value (the raw cookie, as the app sends it). */
    private String user(String... values) {
        for (String value : values) {
            if (value == null || value.isEmpty()) continue;
            Matcher m = TOKEN.matcher(value);
            String id = sessions.get(m.find() ? m.group(1) : value);
            if (id == null) throw error(404, "Sessione non valida", "Hai effettuato l'accesso da un altro dispositivo");
            return id;
        }
        throw error(401, "Accesso richiesto", "Effettua il login");
    }

    private JsonObject user(JsonObject account) {
        JsonObject customer = new JsonObject();
        customer.addProperty("id", str(account, "id"));
        customer.addProperty("email", str(account, "email"));
        customer.addProperty("fidelity_card", account.has("fidelity_card") ? str(account, "fidelity_card") : "");
        customer.add("birth_date", date(str(account, "birth_date")));
        JsonObject user = new JsonObject();
        user.addProperty("first_name", str(account, "first_name"));
        user.addProperty("last_name", str(account, "last_name"));
        user.add("customer", customer);
        return user;
    }

    private Reply subscribe(Request r) {
        String email = r.b("email"), password = r.b("password");
        if (empty(email) || !email.contains("@") || empty(password))
            throw error(422, "Registrazione non riuscita", "Email e password sono obbligatorie");
        if (!password.equals(r.b("password_confirmation")))
            throw error(422, "Registrazione non riuscita", "Le password non corrispondono");
        if (find("accounts", "email", email) != null)
            throw error(422, "Registrazione non riuscita", "L'email " + email.trim() + " e' gia' registrata");
        String id = String.valueOf(db.getAsJsonArray("accounts").size() + 1);
        String code = r.b("fidelity_card"), birth = day(r.b("birth_date"));
        JsonObject card = empty(code) ? null : checkCard(code, id, null, birth);
        JsonObject account = new JsonObject();
        account.addProperty("id", id);
        account.addProperty("email", email.trim());
        account.addProperty("password", password);
        account.addProperty("first_name", r.b("first_name"));
        account.addProperty("last_name", r.b("last_name"));
        account.addProperty("gender", r.b("gender"));
        account.addProperty("newsletter", "true".equals(r.b("newsletter")));
        account.addProperty("birth_date", birth);
        if (card != null) {
            card.addProperty("owner", id);
            account.addProperty("fidelity_card", str(card, "code"));
        }
        db.getAsJsonArray("accounts").add(account);
        return ok(dataMeta(user(account), "Registrazione completata"));
    }

    private Reply reminder(Request r) {
        JsonObject account = find("accounts", "email", r.b("email"));
        if (account == null)
            throw error(404, "Recupero password non riuscito", "Nessun account con l'email " + r.b("email"));
        return ok(object("meta", "Ti abbiamo inviato un'email all'indirizzo <b>" + str(account, "email") + "</b> per reimpostare la password"));
    }

    private Reply updateUser(Request r, String id) {
        String accountId = user(r.cookie);
        if (!accountId.equals(id)) throw error(403, "Operazione non permessa", "Non puoi modificare un altro utente");
        JsonObject account = find("accounts", "id", id);
        String email = r.b("email"), password = r.b("password"), code = r.b("fidelity_card");
        if (!empty(email) && !email.trim().equalsIgnoreCase(str(account, "email")) && find("accounts", "email", email) != null)
            throw error(422, "Modifica non riuscita", "L'email " + email.trim() + " e' gia' registrata");
        if (!empty(password) && !password.equals(r.b("password_confirmation")))
            throw error(422, "Modifica non riuscita", "Le password non corrispondono");
        if (!empty(code) && !code.trim().equals(str(account, "fidelity_card"))) {
            JsonObject card = checkCard(code, id, r.b("cognome_fidelity"), day(r.b("birth_date_fidelity")));
            JsonObject old = find("cards", "code", str(account, "fidelity_card"));
            if (old != null) old.remove("owner");
            card.addProperty("owner", id);
            account.addProperty("fidelity_card", str(card, "code"));
        }
        set(account, "first_name", r.b("first_name"));
        set(account, "last_name", r.b("last_name"));
        set(account, "email", email);
        set(account, "password", password);
        set(account, "birth_date", day(r.b("birth_date")));
        return ok(null);
    }

    /** The card with this code, if it is free (or already the account's) and matches the holder's data given. */
    private JsonObject checkCard(String code, String accountId, String lastName, String birth) {
        JsonObject card = find("cards", "code", code);
        if (card == null) throw error(422, "Tessera non valida", "La tessera " + code.trim() + " non esiste");
        String owner = str(card, "owner");
        if (owner != null && !owner.equals(accountId))
            throw error(422, "Tessera non valida", "La tessera e' gia' associata a un altro cliente");
        if ((!empty(lastName) && !lastName.trim().equalsIgnoreCase(str(card, "last_name")))
                || (birth != null && !birth.equals(str(card, "birth_date"))))
            throw error(422, "Tessera non valida", "I dati non corrispondono a quelli della tessera");
        return card;
    }

    // ---------------------------------------------------------------- notifications and badge

    private Reply initBadge(String accountId) {
        int unread = 0;
        for (JsonObject n : all("notifications"))
            if (bool(n, "active") && !read(accountId).contains(str(n, "id"))) unread++;
        badges.put(accountId, unread);
        return ok(null);
    }

    private Reply setBadge(Request r) {
        String accountId = user(r.h("user"), r.h("pass"));
        badges.put(accountId, r.q("badge") == null ? 0 : Integer.parseInt(r.q("badge")));
        return ok(null);
    }

    /** Oldest first (the app reverses the list, so it shows the newest on top). */
    private Reply notifications(Request r) {
        if (r.h("user") != null || r.h("pass") != null) user(r.h("user"), r.h("pass"));
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject n : all("notifications"))
            if (!"true".equals(r.q("active")) || bool(n, "active")) list.add(n);
        list.sort(Comparator.comparingInt((JsonObject n) -> n.get("days_ago").getAsInt()).reversed());
        JsonArray out = new JsonArray();
        for (JsonObject n : list) out.add(notification(n));
        return ok(out);
    }

    private Reply notificationRead(Request r, String id) {
        if (findNotification(id) == null) throw error(404, "Non trovata", "Notifica " + id + " non trovata");
        String accountId = user(r.h("pass"));
        if (!read(accountId).add(id)) return ok(new JsonPrimitive("gia' letta"));
        badges.put(accountId, Math.max(0, badges.getOrDefault(accountId, 0) - 1));
        return ok(new JsonPrimitive("letta"));
    }

    private Set<String> read(String accountId) {
        return read.computeIfAbsent(accountId, k -> new HashSet<>());
    }

    private JsonObject findNotification(String id) {
        JsonObject n = find("notifications", "id", id);
        for (JsonObject beacon : all("beacons"))
            for (JsonElement e : beacon.getAsJsonArray("notifications"))
                if (n == null && id.equals(str(e.getAsJsonObject(), "id"))) n = e.getAsJsonObject();
        return n;
    }

    private JsonObject notification(JsonObject n) {
        JsonObject out = new JsonObject();
        out.addProperty("_id", str(n, "id"));
        out.addProperty("title", str(n, "title"));
        out.addProperty("description", str(n, "description"));
        out.addProperty("offer", str(n, "offer"));
        out.addProperty("link", str(n, "link"));
        out.addProperty("fidelity", bool(n, "fidelity"));
        return out;
    }

    private Reply removeDevice(Request r) {
        String token = r.b("token");
        if (empty(token)) throw error(400, "Richiesta non valida", "Token mancante");
        return ok(null);
    }

    // ---------------------------------------------------------------- beacons

    private Reply beacons() {
        JsonArray out = new JsonArray();
        for (JsonObject b : all("beacons")) out.add(beaconJson(b));
        return ok(out);
    }

    private Reply beaconDetail(Request r) {
        for (JsonObject b : all("beacons"))
            if (str(b, "uuid").equalsIgnoreCase(r.q("uuid")) && str(b, "major").equals(r.q("major")) && str(b, "minor").equals(r.q("minor")))
                return ok(beaconDetail(b, "true".equals(r.q("active"))));
        throw error(404, "Non trovato", "Nessun beacon " + r.q("uuid") + " " + r.q("major") + " " + r.q("minor"));
    }

    private JsonObject beaconDetail(JsonObject b, boolean active) {
        JsonArray notifications = new JsonArray();
        for (JsonElement e : b.getAsJsonArray("notifications"))
            if (!active || bool(e.getAsJsonObject(), "active")) notifications.add(notification(e.getAsJsonObject()));
        JsonObject out = object("beacon", beaconJson(b));
        out.add("notifications", notifications);
        return out;
    }

    private JsonObject beaconJson(JsonObject b) {
        JsonObject out = new JsonObject();
        out.addProperty("_id", str(b, "id"));
        out.addProperty("uuid", str(b, "uuid"));
        out.addProperty("major", str(b, "major"));
        out.addProperty("minor", str(b, "minor"));
        out.addProperty("label", str(b, "label"));
        out.add("store", storeJson(store(str(b, "store")), Collections.<String>emptySet()));
        return out;
    }

    // ---------------------------------------------------------------- stores

    /** Pages of PAGE_SIZE, nearest first when lat/lng come; a page past the end is a 400. */
    private Reply stores(Request r) {
        List<JsonObject> list = all("stores");
        if (r.q("lat") != null && r.q("lng") != null) {
            final double lat = Double.parseDouble(r.q("lat")), lng = Double.parseDouble(r.q("lng"));
            list.sort(Comparator.comparingDouble((JsonObject s) -> distance(lat, lng, s.get("lat").getAsDouble(), s.get("lng").getAsDouble())));
        }
        int page = r.q("page") == null ? 1 : Integer.parseInt(r.q("page"));
        int from = (page - 1) * PAGE_SIZE;
        if (page < 1 || (page > 1 && from >= list.size()))
            throw error(400, "Pagina non valida", "La pagina " + page + " e' oltre la fine della lista");
        Set<String> include = new HashSet<>();
        if (r.q("include") != null) Collections.addAll(include, r.q("include").split(","));
        JsonArray data = new JsonArray();
        for (JsonObject s : list.subList(from, Math.min(list.size(), from + PAGE_SIZE))) data.add(storeJson(s, include));
        return ok(object("data", data));
    }

    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }

    private JsonObject store(String id) {
        JsonObject s = find("stores", "id", id);
        if (s == null) throw error(404, "Non trovato", "Negozio " + id + " non trovato");
        return s;
    }

    /** Position and hours always; gallery and special openings when included. */
    private JsonObject storeJson(JsonObject s, Set<String> include) {
        JsonObject out = new JsonObject();
        for (String field : new String[]{"id", "name", "locality", "street", "cap", "region", "phone"}) out.add(field, s.get(field));
        out.addProperty("present", str(s, "locality") + " " + str(s, "name"));
        JsonObject point = new JsonObject();
        JsonArray coordinates = new JsonArray();
        coordinates.add(s.get("lng"));
        coordinates.add(s.get("lat"));
        point.add("coordinates", coordinates);
        out.add("position", object("data", point));
        JsonObject week = db.getAsJsonObject("schedules").getAsJsonObject(str(s, "hours")).deepCopy();
        String today = DAYS[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
        JsonObject hours = object("today", week.has(today) ? str(week, today) : "");
        hours.add("this_week", week);
        out.add("opening_hours", hours);
        JsonArray gallery = new JsonArray();
        for (int i = 1; i <= 2; i++) gallery.add(object("source", imageUrl("store" + str(s, "id") + "-" + i + ".png")));
        if (include.contains("gallery")) out.add("gallery", object("data", gallery));
        if (include.contains("special_openings")) out.add("special_openings", object("data", specialOpenings(s)));
        return out;
    }

    /** Special openings not yet over. */
    private JsonArray specialOpenings(JsonObject s) {
        JsonArray out = new JsonArray();
        for (JsonObject o : list(s, "specials")) {
            int from = o.get("from_days").getAsInt(), to = o.get("to_days").getAsInt();
            if (to < 0) continue;
            String when = from == to ? "Il " + longDate(day(from)) : "Dal " + longDate(day(from)) + " al " + longDate(day(to));
            JsonObject so = object("present", when + (bool(o, "open") ? ": aperto " + str(o, "hours") : ": chiuso"));
            so.addProperty("note", str(o, "note"));
            so.addProperty("is_opening", bool(o, "open"));
            so.add("from", date(day(from)));
            so.add("to", date(day(to)));
            out.add(so);
        }
        return out;
    }

    /** Beauty times not yet over. */
    private JsonArray beautyTimes(JsonObject s) {
        JsonArray out = new JsonArray();
        for (JsonObject b : list(s, "beauty")) {
            int from = b.get("from_days").getAsInt(), to = b.get("to_days").getAsInt();
            if (to < 0) continue;
            JsonObject bt = object("title", str(b, "title"));
            bt.addProperty("subtitle", str(b, "subtitle"));
            bt.add("starts_at", date(day(from)));
            bt.add("ends_at", date(day(to)));
            out.add(bt);
        }
        return out;
    }

    // ---------------------------------------------------------------- offers

    private Reply offers() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject o : all("offers")) if (activeOffer(o)) list.add(o);
        list.sort(Comparator.comparingInt((JsonObject o) -> o.get("start_days").getAsInt()).reversed());
        JsonArray out = new JsonArray();
        for (JsonObject o : list) out.add(offerJson(o));
        return ok(out);
    }

    private Reply offer(String id) {
        JsonObject o = find("offers", "id", id);
        if (o == null) throw error(404, "Non trovata", "Offerta " + id + " non trovata");
        return ok(offerJson(o));
    }

    /** The newest running offer marked home, and the newest marked cadeau. */
    private Reply home() {
        JsonObject out = new JsonObject();
        for (JsonObject o : all("offers")) {
            if (!activeOffer(o)) continue;
            for (String[] kind : new String[][]{{"home", "offerta_home"}, {"cadeau", "promozione_cadeau_home"}}) {
                JsonObject current = out.getAsJsonObject(kind[1]);
                if (bool(o, kind[0]) && (current == null || o.get("start_days").getAsInt() > current.get("start_days").getAsInt()))
                    out.add(kind[1], o);
            }
        }
        for (String key : new String[]{"offerta_home", "promozione_cadeau_home"})
            if (out.has(key)) out.add(key, offerJson(out.getAsJsonObject(key)));
        return ok(out);
    }

    private static boolean activeOffer(JsonObject o) {
        return o.get("start_days").getAsInt() <= 0 && o.get("end_days").getAsInt() >= 0;
    }

    private JsonObject offerJson(JsonObject o) {
        JsonObject out = object("_id", str(o, "id"));
        out.addProperty("title", str(o, "title"));
        out.addProperty("description", str(o, "description"));
        out.addProperty("banner", imageUrl(str(o, "banner")));
        out.addProperty("link", str(o, "link"));
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        out.addProperty("start_date", format.format(calendar(o.get("start_days").getAsInt(), 0, 0, 0).getTime()));
        out.addProperty("end_date", format.format(calendar(o.get("end_days").getAsInt(), 23, 59, 59).getTime()));
        return out;
    }

    // ---------------------------------------------------------------- fidelity

    private Reply card(Request r, String userId) {
        String accountId = user(r.cookie);
        if (!accountId.equals(userId)) throw error(403, "Operazione non permessa", "La tessera non e' tua");
        JsonObject card = find("cards", "code", str(find("accounts", "id", accountId), "fidelity_card"));
        JsonArray data = new JsonArray();
        if (card != null) {
            JsonObject fidelity = object("present", str(card, "code"));
            fidelity.add("points", card.get("points"));
            data.add(fidelity);
        }
        return ok(object("data", data));
    }

    /** The session's card, which must be the one asked for. */
    private JsonObject ownCard(String accountId, String code) {
        JsonObject card = find("cards", "code", str(find("accounts", "id", accountId), "fidelity_card"));
        if (card == null || !str(card, "code").equals(code))
            throw error(403, "Operazione non permessa", "La tessera " + code + " non e' associata al tuo account");
        return card;
    }

    /** Records a receipt on the session's card: one point per euro, each receipt number once. */
    private Reply receipt(Request r) {
        String accountId = user(r.h("session_token"));
        String number = r.b("codice"), amount = r.b("spesa");
        JsonObject card = find("cards", "code", str(find("accounts", "id", accountId), "fidelity_card"));
        if (card == null) throw error(400, "Scontrino non registrato", "Nessuna tessera associata");
        if (empty(number) || empty(amount)) throw error(400, "Scontrino non registrato", "Numero scontrino e spesa sono obbligatori");
        double spesa = Double.parseDouble(amount.replace(',', '.'));
        if (spesa <= 0) throw error(400, "Scontrino non registrato", "Spesa non valida");
        if (!receipts.add(number.trim())) throw error(409, "Scontrino non registrato", "Scontrino gia' registrato");
        card.addProperty("points", card.get("points").getAsInt() + (int) spesa);
        return ok(null);
    }

    private Reply coupons(Request r) {
        String accountId = user(r.h("user"), r.h("pass"));
        JsonObject card = ownCard(accountId, r.q("fidelity"));
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy 00:00:00", Locale.US);
        JsonArray out = new JsonArray();
        for (JsonObject c : all("coupons")) {
            if (!str(card, "code").equals(str(c, "card"))) continue;
            JsonObject b = object("Codice_Cliente", accountId);
            b.addProperty("Descrizione", str(c, "description"));
            b.addProperty("Descrizione_Aggiuntiva", str(c, "extra"));
            b.addProperty("Valore", str(c, "value"));
            b.addProperty("Percentuale", str(c, "percent"));
            b.addProperty("Data_Richiesta", format.format(calendar(c.get("requested_days").getAsInt(), 0, 0, 0).getTime()));
            b.addProperty("Buono_Spendibile_Da", format.format(calendar(c.get("from_days").getAsInt(), 0, 0, 0).getTime()));
            b.addProperty("Data_Scadenza", format.format(calendar(c.get("expires_days").getAsInt(), 0, 0, 0).getTime()));
            b.addProperty("Data_Spesa", c.has("spent_days") ? format.format(calendar(c.get("spent_days").getAsInt(), 0, 0, 0).getTime()) : "");
            b.addProperty("Numero_Scontrino_Speso", c.has("spent_receipt") ? str(c, "spent_receipt") : "");
            b.addProperty("Negozio_Speso", c.has("spent_store") ? str(c, "spent_store") : "");
            out.add(b);
        }
        return ok(out);
    }

    private Reply addresses(Request r) {
        String accountId = user(r.h("user"), r.h("pass"));
        JsonArray out = new JsonArray();
        for (JsonObject a : all("addresses")) {
            if (!accountId.equals(str(a, "account"))) continue;
            JsonObject rubrica = object("Rubrica_Etichetta", str(a, "label"));
            String[][] fields = {{"Nome", "first_name"}, {"Cognome", "last_name"}, {"Indirizzo", "street"}, {"Localita", "city"},
                    {"Provincia", "province"}, {"Cap", "cap"}, {"Nazione", "country"}, {"Telefono", "phone"}, {"Mobile", "mobile"},
                    {"Email", "email"}, {"Default", "default"}};
            for (String[] field : fields) rubrica.addProperty("Rubrica_" + field[0], str(a, field[1]));
            out.add(rubrica);
        }
        return ok(out);
    }

    // ---------------------------------------------------------------- products, images, update

    private Reply product(String barcode) {
        JsonObject p = find("products", "barcode", barcode);
        if (p == null) throw error(404, "Prodotto non trovato", "Nessun prodotto con il codice " + barcode);
        return ok(object("url", str(p, "url")));
    }

    private String imageUrl(String name) {
        return getBaseUrl() + "uploads/" + name;
    }

    /** A small PNG of one colour, picked from the name. */
    private Reply image(String name) throws IOException {
        BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++)
            for (int y = 0; y < 32; y++) image.setRGB(x, y, name.hashCode() & 0xFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        Reply reply = ok(null);
        reply.png = out.toByteArray();
        return reply;
    }

    /** Negative when version a comes before b ("1.0" < "1.0.1" < "1.2"). */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = number(x, i) - number(y, i);
            if (diff != 0) return diff;
        }
        return 0;
    }

    private static int number(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    // ---------------------------------------------------------------- helpers

    private static Reply ok(JsonElement body) {
        return new Reply(200, body);
    }

    /** The error body the app parses: {"errors":[{"detail", "meta"}]}. */
    private static Reply error(int status, String detail, String meta) {
        JsonObject e = object("detail", detail);
        e.addProperty("meta", meta);
        JsonArray errors = new JsonArray();
        errors.add(e);
        return new Reply(status, object("errors", errors));
    }

    private static JsonObject dataMeta(JsonObject item, String meta) {
        JsonArray data = new JsonArray();
        data.add(item);
        JsonObject out = object("data", data);
        out.addProperty("meta", meta);
        return out;
    }

    private static JsonObject object(String key, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof JsonElement) o.add(key, (JsonElement) value);
        else if (value instanceof Number) o.addProperty(key, (Number) value);
        else o.addProperty(key, (String) value);
        return o;
    }

    private List<JsonObject> all(String key) {
        return list(db, key);
    }

    private static List<JsonObject> list(JsonObject o, String key) {
        List<JsonObject> list = new ArrayList<>();
        if (o.has(key)) for (JsonElement e : o.getAsJsonArray(key)) list.add(e.getAsJsonObject());
        return list;
    }

    /** The first entry whose field equals value (trimmed, ignoring case), or null. */
    private JsonObject find(String key, String field, String value) {
        if (value != null)
            for (JsonObject o : all(key)) if (value.trim().equalsIgnoreCase(str(o, field))) return o;
        return null;
    }

    private static String str(JsonObject o, String field) {
        JsonElement e = o.get(field);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean bool(JsonObject o, String field) {
        return o.has(field) && o.get(field).getAsBoolean();
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static void set(JsonObject o, String field, String value) {
        if (!empty(value)) o.addProperty(field, value.trim());
    }

    private static Calendar calendar(int days, int hour, int minute, int second) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, second);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** Today plus days, as yyyy-MM-dd. */
    private static String day(int days) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar(days, 0, 0, 0).getTime());
    }

    /** The yyyy-MM-dd part of a date the app sends ("1985-03-12T00:00:00Z"), or null. */
    private static String day(String date) {
        return date == null || date.length() < 10 ? null : date.substring(0, 10);
    }

    private static String longDate(String day) {
        try {
            return new SimpleDateFormat("d MMMM yyyy", Locale.ITALIAN).format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(day));
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A date as the app's BirthDate reads it: {"value_d": "yyyy-MM-dd", "long_d": "12 marzo 1985"}. */
    private static JsonObject date(String day) {
        JsonObject o = new JsonObject();
        if (day != null) {
            o.addProperty("value_d", day);
            o.addProperty("long_d", longDate(day));
        }
        return o;
    }
}
