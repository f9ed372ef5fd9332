/*
 * Stand-in for the app's REST backend (http://api.example:8080/engine/..., port 8080) and for Google Directions
 * (https://maps.googleapis.com/maps/api/directions/json, port 443), both reached through the hosts file. Written from
 * the app's callers (Api classes, Parse, the models): accounts, cars, devices, contents, reminders, SOS numbers, alarms,
 * orders and feedback live in memory; catalogs and places come from stubs/backend/data.json; place texts are RSA-encrypted
 * with client1.pub.pem, whose private key is the app asset client1.key. The licence endpoint always answers 404 and
 * orders stay unpaid.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendServer {
    public static final String DIR = "stubs/backend/";
    public static final int BLOCKED = 2; // account status: 0 not active, 1 active, 2 blocked
    static final double RADIUS_M = 5000;
    private static BackendServer instance;

    private final Gson gson = new Gson();
    private final Random random = new Random();
    private final PublicKey publicKey;
    public final JsonObject data;
    public final Map<Integer, JsonObject> accounts = new LinkedHashMap<>(), cars = new LinkedHashMap<>(),
            devices = new LinkedHashMap<>(), reminds = new LinkedHashMap<>(), sos = new LinkedHashMap<>(),
            alarms = new LinkedHashMap<>(), orders = new LinkedHashMap<>();
    public final Map<String, JsonObject> contents = new HashMap<>(); // Device.deviceId -> latest content
    public final List<JsonObject> feedback = new ArrayList<>();
    public final Map<Integer, Long> forgotAt = new HashMap<>(); // account id -> time of its last forgot-password code
    public long codePeriodMillis = 60000; // a new forgot-password code within this period answers 400
    private int seq;

    /** Starts both servers once; later calls return the running instance. */
    public static synchronized BackendServer start() {
        if (instance == null) {
            try {
                instance = new BackendServer();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    public static BackendServer get() {
        return start();
    }

    /** Forgets every account, car, device, content, reminder, SOS number, alarm, order and feedback. */
    public static void reset() {
        BackendServer b = start();
        synchronized (b) {
            for (Map<?, ?> m : Arrays.asList(b.accounts, b.cars, b.devices, b.reminds, b.sos, b.alarms, b.orders,
                    b.contents, b.forgotAt)) {
                m.clear();
            }
            b.feedback.clear();
            b.seq = 0;
        }
    }

    private BackendServer() throws Exception {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(DIR + "data.json")), UTF_8)).getAsJsonObject();
        String pem = new String(Files.readAllBytes(Paths.get(DIR + "client1.pub.pem")), UTF_8)
                .replaceAll("-----[A-Z ]+-----|\\s", "");
        publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem)));
        HttpServer http = HttpServer.create(new InetSocketAddress(8080), 0);
        http.createContext("/engine/", this::handle);
        http.start();
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR + "directions-keystore.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/maps/api/directions/json", this::directions);
        https.start();
    }

    static class Status extends RuntimeException {
        final int code;

        Status(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> p = query(ex.getRequestURI().getRawQuery());
            String text = new String(ex.getRequestBody().readAllBytes(), UTF_8).trim();
            JsonObject b = text.startsWith("{") ? JsonParser.parseString(text).getAsJsonObject() : new JsonObject();
            String path = ex.getRequestURI().getPath().substring("/engine".length());
            String arg = null; // the id some URLs end with: /listManufacture-<userId> ...
            Matcher m = Pattern.compile("(.*-)(\\d+)").matcher(path);
            if (m.matches()) {
                path = m.group(1);
                arg = m.group(2);
            }
            reply(ex, 200, route(ex.getRequestMethod(), path, arg, p, b));
        } catch (Status s) {
            reply(ex, s.code, message(s.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, message(String.valueOf(e)));
        }
    }

    private JsonObject route(String verb, String path, String arg, Map<String, String> p, JsonObject b) throws Exception {
        switch (path) {
            // accounts
            case "/login":
                return login(byUsername(p.get("username")), p.get("password"));
            case "/account":
                return verb.equals("PUT") ? merge(find(accounts, s(b, "id")), b) : register(b);
            case "/account/active": {
                JsonObject a = byUsername(p.get("username"));
                if (!p.getOrDefault("codeActive", "").equals(s(a, "codeActive"))) throw new Status(400, "wrong code");
                if (a.get("status").getAsInt() == 0) a.addProperty("status", 1);
                return a;
            }
            case "/account/sendActiveAgain":
                return put(byUsername(p.get("username")), "codeActive", code());
            case "/account/forgotPw":
                return forgotPassword(byUsername(p.get("countryCode") + p.get("phoneNumber")));
            case "/account/updatePassword":
                return put(find(accounts, p.get("accountId")), "password", p.get("newPass"));
            // cars and devices
            case "/car/list":
                return list("listCar", cars.values(), "userId", p.get("accountId"), "id", p.get("carId"));
            case "/car":
                return createCar(p.get("deviceId"), b);
            case "/device/list":
                return list("list", devices.values(), "userId", p.get("userId"), "carId", p.get("carId"), "id", p.get("id"));
            case "/device/registerBarcode":
                return registerDevice(p);
            case "/device": {
                if (!verb.equals("DELETE")) throw new Status(405, verb + " " + path);
                JsonObject d = owned(devices, p.get("id"), p.get("userId"));
                devices.values().remove(d);
                return d;
            }
            case "/content-": {
                JsonObject content = JsonParser.parseString(p.get("content")).getAsJsonObject();
                contents.put(p.get("deviceId"), content);
                return content;
            }
            case "/devices/lastest/getContent": {
                JsonObject content = contents.get(p.get("deviceId"));
                if (content == null) throw new Status(404, "no content of device " + p.get("deviceId"));
                return content;
            }
            // reminders, SOS numbers, alarms
            case "/listRemind":
                return list("list", reminds.values(), "userId", p.get("accountId"), "carId", p.get("carId"));
            case "/remind":
                switch (verb) {
                    case "GET":
                        return owned(reminds, p.get("remindId"), p.get("accountId"));
                    case "PUT":
                        return merge(owned(reminds, s(b, "remindId"), s(b, "userId")), b);
                    case "DELETE": {
                        JsonObject r = owned(reminds, p.get("remindId"), p.get("accountId"));
                        reminds.values().remove(r);
                        return r;
                    }
                    default:
                        return add(reminds, "remindId", merge(new JsonObject(), b));
                }
            case "/changeStatusRemind":
                return put(owned(reminds, p.get("remindId"), p.get("accountId")), "status", Integer.valueOf(p.get("status")));
            case "/sos/list":
                return list("listSos", sos.values(), "userId", p.get("userId"));
            case "/sos":
                return merge(find(sos, s(b, "id")), b);
            case "/alarmbasic/list":
                return list("listAlarmBasic", alarms.values(), "userId", p.get("userId"));
            case "/alarmbasic":
                return merge(find(alarms, s(b, "id")), b);
            // catalogs
            case "/listManufacture-":
                return list("list", data.getAsJsonArray("manufacturers"));
            case "/listCarModel-":
                return list("list", data.getAsJsonArray("carModels"), "manufactureId", p.get("manufactureId"));
            case "/listCarBodyType-":
                return list("list", data.getAsJsonArray("carBodyTypes"), "carModelId", p.get("carModelId"));
            case "/country/province/list-":
                return list("list", data.getAsJsonArray("provinces"));
            case "/country/district/list-":
                return list("list", data.getAsJsonArray("districts"), "provinceId", p.get("provinceId"));
            case "/country/ward/list-":
                return list("list", data.getAsJsonArray("wards"), "districtId", p.get("districtId"));
            case "/order/bankAccount/list":
                return list("list", data.getAsJsonArray("bankAccounts"));
            case "/packetLisence/list":
                return list("list", data.getAsJsonArray("packets"));
            case "/promotion-":
                return data.getAsJsonObject("promotion");
            case "/version-android":
                return put(new JsonObject(), "version", data.get("version").getAsString());
            // licence, orders, payment, feedback, places
            case "/packetLisence/user-":
                throw new Status(404, "no licence");
            case "/packetOrder": {
                JsonObject o = merge(new JsonObject(), b);
                o.addProperty("status", 0); // unpaid
                o.add("createDate", gson.toJsonTree(new Date()));
                add(orders, "id", o);
                return put(o, "orderCode", String.format("OD%06d", o.get("id").getAsInt()));
            }
            case "/order/transactionHistory/list-":
                return history(arg, p.get("fromDate"), p.get("toDate"));
            case "/payment/create": {
                JsonObject o = find(orders, p.get("packetOrderId"));
                JsonObject url = put(new JsonObject(), "url", "http://payment.example/pay?orderCode=" + s(o, "orderCode")
                        + "&amount=" + s(o, "total") + "&currency=" + p.get("vpc_Currency"));
                return list("list", Arrays.asList(url));
            }
            case "/feedback": {
                JsonObject f = put(merge(new JsonObject(), b), "createDate", today());
                feedback.add(f);
                return f;
            }
            case "/location/radius":
                return near(Double.parseDouble(p.get("lat")), Double.parseDouble(p.get("lon")), p.get("type"), p.get("statusList"));
            default:
                throw new Status(404, "no endpoint " + verb + " " + path);
        }
    }

    private JsonObject byUsername(String username) {
        for (JsonObject a : accounts.values()) {
            if ((s(a, "countryCode") + s(a, "phoneNumber")).equals(username)) return a;
        }
        throw new Status(404, "no account " + username);
    }

    private JsonObject login(JsonObject a, String password) {
        int status = a.get("status").getAsInt();
        if (status == BLOCKED) throw new Status(403, "account blocked");
        if (status == 0) return a; // not activated yet (no password): the app opens the activation with its code
        if (password == null || !password.equals(s(a, "password"))) throw new Status(400, "wrong password");
        return a;
    }

    private JsonObject register(JsonObject b) {
        String countryCode = s(b, "countryCode");
        for (JsonObject a : accounts.values()) {
            if ((s(a, "countryCode") + s(a, "phoneNumber")).equals(countryCode + s(b, "phoneNumber"))) {
                throw new Status(409, "account exists");
            }
        }
        JsonObject a = add(accounts, "id", merge(new JsonObject(), b));
        a.addProperty("status", 0);
        a.addProperty("codeActive", code());
        a.addProperty("createDate", today());
        for (JsonElement e : data.getAsJsonArray("sosDefaults")) {
            put(add(sos, "id", e.getAsJsonObject().deepCopy()), "userId", a.get("id")).addProperty("countryCode", countryCode);
        }
        for (JsonElement e : data.getAsJsonArray("alarmDefaults")) {
            put(add(alarms, "id", e.getAsJsonObject().deepCopy()), "userId", a.get("id"));
        }
        return a;
    }

    private JsonObject forgotPassword(JsonObject a) {
        int status = a.get("status").getAsInt();
        if (status == BLOCKED) throw new Status(401, "account blocked");
        if (status == 0) throw new Status(409, "account not active");
        Long last = forgotAt.get(a.get("id").getAsInt());
        if (last != null && System.currentTimeMillis() - last < codePeriodMillis) throw new Status(400, "code sent in the period");
        forgotAt.put(a.get("id").getAsInt(), System.currentTimeMillis());
        return put(a, "codeActive", code());
    }

    /** Body from the car screen (catalog ids) or from CarInfoActivity (bks and free-text names). */
    private JsonObject createCar(String deviceId, JsonObject b) {
        JsonObject c = new JsonObject();
        c.add("userId", b.get("userId"));
        c.add("licensePlate", b.has("bks") ? b.get("bks") : b.get("licensePlate"));
        c.add("manufacture", b.has("manufacturerId") ? pick("manufacturers", "manufactureId", s(b, "manufacturerId"), "manufactureName")
                : put(new JsonObject(), "manufactureName", s(b, "manufacturer")));
        c.add("model", b.has("carModelId") ? pick("carModels", "carModelId", s(b, "carModelId"), "carModelName")
                : put(new JsonObject(), "carModelName", s(b, "model")));
        if (b.has("carBodyTypeId")) c.add("carBodyType", pick("carBodyTypes", "carBodyTypeId", s(b, "carBodyTypeId"), "carBodyTypeName"));
        c.add("year", b.get("year"));
        c.addProperty("createDate", today());
        add(cars, "id", c);
        JsonObject device = deviceId != null && deviceId.matches("\\d+") ? devices.get(Integer.valueOf(deviceId)) : null;
        if (device != null) device.add("carId", c.get("id"));
        return c;
    }

    private JsonObject registerDevice(Map<String, String> p) {
        if (!list("list", devices.values(), "barCode", p.get("barCode")).getAsJsonArray("list").isEmpty()) {
            throw new Status(409, "barcode already registered");
        }
        JsonObject d = add(devices, "id", data.getAsJsonObject("device").deepCopy());
        d.addProperty("userId", p.get("accountId"));
        d.addProperty("deviceId", p.get("deviceId"));
        d.addProperty("barCode", p.get("barCode"));
        d.addProperty("activeDate", today());
        return list("list", Arrays.asList(d));
    }

    private JsonObject history(String userId, String fromDate, String toDate) throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("ddMMyyyy");
        Date from = day.parse(fromDate), to = new Date(day.parse(toDate).getTime() + 86400000L);
        JsonArray out = new JsonArray();
        for (JsonObject o : orders.values()) {
            Date created = gson.fromJson(o.get("createDate"), Date.class);
            if (!match(o, "userId", userId) || created.before(from) || !created.before(to)) continue;
            JsonObject packet = pick("packets", "id", s(o, "packetLisenceId"), "licenseName", "nameEn");
            JsonObject t = put(new JsonObject(), "time", new SimpleDateFormat("dd-MM-yyyy HH:mm").format(created));
            t.add("packetName", packet.get("licenseName"));
            t.add("packetNameEN", packet.get("nameEn"));
            t.add("status", o.get("status"));
            // 1 buy a packet, 2 a time packet (switch of packet), 3 a packet with a device
            boolean transfer = o.has("tranferPacket") && o.get("tranferPacket").getAsBoolean();
            t.addProperty("transactionType", transfer ? 2 : o.has("deviceAmount") && o.get("deviceAmount").getAsLong() > 0 ? 3 : 1);
            out.add(t);
        }
        return list("list", out);
    }

    private JsonObject near(double lat, double lon, String type, String statusList) throws Exception {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("locations")) {
            JsonObject l = e.getAsJsonObject();
            if (!match(l, "type", type) || statusList != null && !Arrays.asList(statusList.split(",")).contains(s(l, "status"))
                    || meters(lat, lon, l.get("lat").getAsDouble(), l.get("lon").getAsDouble()) > RADIUS_M) continue;
            JsonObject o = new JsonObject();
            for (String k : new String[]{"lat", "lon", "icon"}) o.add(k, l.get(k));
            for (String k : new String[]{"boardName", "address", "detail", "name"}) {
                if (l.has(k)) o.addProperty(k, encrypt(s(l, k)));
            }
            out.add(o);
        }
        return list("list", out);
    }

    private String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(UTF_8)));
    }

    /** Google Directions: one route, a straight line from origin to destination at 40 km/h. */
    private void directions(HttpExchange ex) throws IOException {
        Map<String, String> p = query(ex.getRequestURI().getRawQuery());
        JsonObject res = new JsonObject();
        JsonArray routes = new JsonArray();
        res.add("routes", routes);
        try {
            // Only "lat,lng" text is parsed. A missing origin or destination, or an address, gives
            // INVALID_REQUEST here, where Google geocodes addresses and place IDs. key, mode,
            // waypoints and other parameters are ignored, while Google answers REQUEST_DENIED
            // without a valid key.
            String[] o = p.get("origin").split(","), d = p.get("destination").split(",");
            double lat1 = Double.parseDouble(o[0]), lon1 = Double.parseDouble(o[1]);
            double lat2 = Double.parseDouble(d[0]), lon2 = Double.parseDouble(d[1]);
            int distance = (int) Math.round(meters(lat1, lon1, lat2, lon2)), duration = (int) Math.round(distance / (40 / 3.6));
            JsonObject step = new JsonObject();
            step.add("distance", put(put(new JsonObject(), "text", String.format(Locale.US, "%.1f km", distance / 1000.0)), "value", distance));
            // Durations are whole minutes rounded up and always use "mins", so 30 s gives "1
            // mins", where Google writes "1 min" and counts hours separately.
            step.add("duration", put(put(new JsonObject(), "text", (duration + 59) / 60 + " mins"), "value", duration));
            step.add("start_location", put(put(new JsonObject(), "lat", lat1), "lng", lon1));
            step.add("end_location", put(put(new JsonObject(), "lat", lat2), "lng", lon2));
            double bearing = Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(lon2 - lon1)) * Math.cos(Math.toRadians(lat2)),
                    Math.cos(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2))
                            - Math.sin(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(lon2 - lon1))));
            String[] compass = {"north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest"};
            // Google splits a leg into turn-by-turn steps with street names, each with its own
            // polyline and travel_mode. This single step names only a compass heading and has
            // neither member.
            step.addProperty("html_instructions", "Head <b>" + compass[(int) Math.round((bearing + 360) % 360 / 45) % 8] + "</b>");
            JsonObject leg = step.deepCopy();
            leg.remove("html_instructions");
            leg.addProperty("start_address", p.get("origin"));
            leg.addProperty("end_address", p.get("destination"));
            leg.add("steps", list("steps", Arrays.asList(step)).get("steps"));
            JsonObject route = put(new JsonObject(), "summary", "");
            StringBuilder points = new StringBuilder();
            polyline(points, Math.round(lat1 * 1e5));
            polyline(points, Math.round(lon1 * 1e5));
            polyline(points, Math.round(lat2 * 1e5) - Math.round(lat1 * 1e5));
            polyline(points, Math.round(lon2 * 1e5) - Math.round(lon1 * 1e5));
            route.add("overview_polyline", put(new JsonObject(), "points", points.toString()));
            route.add("legs", list("legs", Arrays.asList(leg)).get("legs"));
            routes.add(route);
            res.addProperty("status", "OK");
        } catch (RuntimeException e) {
            res.addProperty("status", "INVALID_REQUEST");
        }
        reply(ex, 200, res);
    }

    /** Google's encoded polyline: one signed value, 5-bit chunks from the lowest, 0x20 = more follow, +63. */
    private static void polyline(StringBuilder sb, long v) {
        v = v < 0 ? ~(v << 1) : v << 1;
        for (; v >= 0x20; v >>= 5) sb.append((char) ((0x20 | (v & 0x1f)) + 63));
        sb.append((char) (v + 63));
    }

    static double meters(double lat1, double lon1, double lat2, double lon2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    // --- small helpers on the JSON state ---

    private JsonObject add(Map<Integer, JsonObject> m, String idKey, JsonObject o) {
        o.addProperty(idKey, ++seq);
        m.put(seq, o);
        return o;
    }

    private static JsonObject find(Map<Integer, JsonObject> m, String id) {
        JsonObject o = id != null && id.matches("\\d+") ? m.get(Integer.valueOf(id)) : null;
        if (o == null) throw new Status(404, "not found: " + id);
        return o;
    }

    private static JsonObject owned(Map<Integer, JsonObject> m, String id, String userId) {
        JsonObject o = find(m, id);
        if (!match(o, "userId", String.valueOf(userId))) throw new Status(404, "not found: " + id);
        return o;
    }

    /** A catalog entry reduced to the given keys; 404 when no entry has that id. */
    private JsonObject pick(String catalog, String idKey, String id, String... keys) {
        JsonArray hits = list("l", data.getAsJsonArray(catalog), idKey, String.valueOf(id)).getAsJsonArray("l");
        if (hits.isEmpty()) throw new Status(404, catalog + " has no " + id);
        JsonObject out = put(new JsonObject(), idKey, hits.get(0).getAsJsonObject().get(idKey));
        for (String k : keys) out.add(k, hits.get(0).getAsJsonObject().get(k));
        return out;
    }

    /** {key: [items matching every (field, value) pair]}; a null value matches all. */
    private static JsonObject list(String key, Iterable<? extends JsonElement> items, String... fieldValues) {
        JsonArray a = new JsonArray();
        next:
        for (JsonElement e : items) {
            for (int i = 0; i < fieldValues.length; i += 2) {
                if (!match(e.getAsJsonObject(), fieldValues[i], fieldValues[i + 1])) continue next;
            }
            a.add(e);
        }
        JsonObject r = new JsonObject();
        r.add(key, a);
        return r;
    }

    /** A field matches a value when it equals it as text, or (an array) holds it. */
    private static boolean match(JsonObject o, String field, String value) {
        if (value == null) return true;
        JsonElement e = o.get(field);
        if (e == null || e.isJsonNull()) return false;
        for (JsonElement x : e.isJsonArray() ? e.getAsJsonArray().asList() : Arrays.asList(e)) {
            if (x.getAsString().equals(value)) return true;
        }
        return false;
    }

    /** Copies the non-null members of from into to. */
    private static JsonObject merge(JsonObject to, JsonObject from) {
        for (Map.Entry<String, JsonElement> e : from.entrySet()) {
            if (!e.getValue().isJsonNull()) to.add(e.getKey(), e.getValue());
        }
        return to;
    }

    private JsonObject put(JsonObject o, String key, Object value) {
        o.add(key, gson.toJsonTree(value));
        return o;
    }

    private static String s(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private String code() {
        return String.format("%06d", random.nextInt(1000000));
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    private JsonObject message(String text) {
        return put(new JsonObject(), "message", text);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
            }
        }
        return m;
    }

    private void reply(HttpExchange ex, int code, JsonObject body) throws IOException {
        byte[] out = gson.toJson(body).getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }
}
