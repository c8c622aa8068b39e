// Stand-in for the context SDK's server: a small local replacement that keeps what clients send in memory.
package localserver.context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the SDK's v1 API ({@code /v1}) and its legacy API ({@code /api}) on 127.0.0.1. Users,
 * devices, uploaded raw rows, stays, places and suggestions live in memory; stays are derived from
 * the raw rows: consecutive fixes within {@link #STAY_RADIUS_M} of their first fix that span at
 * least {@link #STAY_MIN_SECONDS}.
 */
public final class ContextServer {

    public static final double STAY_RADIUS_M = 150;
    public static final long STAY_MIN_SECONDS = 5 * 60;
    private static final double CANDIDATE_RADIUS_M = 300;

    /** A user of an app, with its devices, raw rows, stays and places. */
    public static final class User {
        public final long id;
        public final int appId;
        public final String uid;
        public String token;
        public final Map<Long, JSONObject> devices = new LinkedHashMap<>();
        public final List<JSONObject> rawRows = new ArrayList<>();
        public final List<Stay> stays = new ArrayList<>();
        public final List<Place> personalPlaces = new ArrayList<>();
        public final Map<String, Place> importantPlaces = new LinkedHashMap<>();
        public final Map<String, String> suggestionStates = new LinkedHashMap<>();
        public final List<String> uploadedLogs = new ArrayList<>();
        public boolean signedIn;

        User(long id, int appId, String uid, String token) {
            this.id = id;
            this.appId = appId;
            this.uid = uid;
            this.token = token;
        }
    }

    /** A place: one of the server's points of interest, or a user's personal place. */
    public static final class Place {
        public final long id;
        public String name;
        public final String address;
        public final String category;
        public final int latE6;
        public final int lonE6;

        Place(long id, String name, String address, String category, int latE6, int lonE6) {
            this.id = id;
            this.name = name;
            this.address = address;
            this.category = category;
            this.latE6 = latE6;
            this.lonE6 = lonE6;
        }
    }

    /** A stay derived from raw rows; times in seconds. */
    public static final class Stay {
        public final long id;
        public final long startTime;
        public long endTime;
        public boolean ended;
        public int latE6;
        public int lonE6;
        public Place selected;
        public boolean deleted;

        Stay(long id, long startTime) {
            this.id = id;
            this.startTime = startTime;
        }
    }

    private final Map<Integer, String> apiKeys = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> sdkConfigs = new LinkedHashMap<>();
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final List<Place> places = new ArrayList<>();
    private long nextId = 1;
    private boolean available = true;
    private HttpServer http;

    /** An app the server knows, with the API key its sign-up and sign-in signatures are made with. */
    public synchronized ContextServer addApp(int appId, String apiKey) {
        apiKeys.put(appId, apiKey);
        return this;
    }

    /** The SDK configuration the server hands to the devices of an app. */
    public synchronized void setSdkConfig(int appId, long configId, JSONObject config) throws JSONException {
        sdkConfigs.put(appId, new JSONObject().put("id", configId).put("config", config));
    }

    /** A point of interest the server offers as a candidate for nearby stays. */
    public synchronized Place addPlace(String name, String category, double lat, double lon) {
        Place place = new Place(nextId++, name, "", category, (int) Math.round(lat * 1e6), (int) Math.round(lon * 1e6));
        places.add(place);
        return place;
    }

    /** While unavailable, every request is answered with 503. */
    public synchronized void setAvailable(boolean available) {
        this.available = available;
    }

    public synchronized User findUser(String uid) {
        for (User user : users.values()) {
            if (user.uid.equals(uid)) {
                return user;
            }
        }
        return null;
    }

    /** Starts on a free port of 127.0.0.1 and returns the base URL. */
    public String start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", this::handle);
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
    }

    // ---- dispatch

    private static final class Request {
        String method;
        String path;
        Map<String, String> params = new LinkedHashMap<>();
        JSONObject json;
        byte[] raw;
        String auth;
    }

    private static final class Reply {
        final int status;
        final JSONObject body;

        Reply(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    private static final class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = read(exchange);
            synchronized (this) {
                reply = available ? route(request) : new Reply(503, error("service unavailable"));
            }
        } catch (HttpError e) {
            reply = new Reply(e.status, error(e.getMessage()));
        } catch (JSONException | RuntimeException e) {
            reply = new Reply(400, error(String.valueOf(e.getMessage())));
        }
        byte[] out = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("detail", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Request read(HttpExchange exchange) throws IOException, HttpError {
        Request r = new Request();
        r.method = exchange.getRequestMethod();
        r.path = exchange.getRequestURI().getPath();
        r.auth = exchange.getRequestHeaders().getFirst("Authorization");
        parseForm(exchange.getRequestURI().getRawQuery(), r.params);
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            bos.write(buf, 0, n);
        }
        r.raw = bos.toByteArray();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String text = new String(r.raw, StandardCharsets.UTF_8);
        try {
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(text, r.params);
            } else if (type != null && type.startsWith("application/json") && !text.isEmpty()) {
                r.json = new JSONObject(text);
            }
        } catch (JSONException e) {
            throw new HttpError(400, "malformed JSON");
        }
        return r;
    }

    private static void parseForm(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private Reply route(Request r) throws JSONException, HttpError {
        Matcher m;
        if ((m = match("POST", "/v1/apps/(\\d+)/users/", r)) != null) {
            return createUser(Integer.parseInt(m.group(1)), r);
        }
        if ((m = match("POST", "/v1/apps/(\\d+)/sign-in/", r)) != null) {
            return signIn(Integer.parseInt(m.group(1)), r);
        }
        if ((m = match("POST", "/v1/users/(\\d+)/sign-out/", r)) != null) {
            User user = tokenUser(m.group(1), r);
            user.signedIn = false;
            storeDevice(user, r.json.getJSONObject("device"));
            return ok(new JSONObject());
        }
        if ((m = match("PUT", "/v1/users/(\\d+)/devices/(\\d+)/", r)) != null) {
            User user = tokenUser(m.group(1), r);
            JSONObject device = r.json.getJSONObject("device");
            device.put("id", Long.parseLong(m.group(2)));
            return ok(new JSONObject().put("device", storeDevice(user, device)));
        }
        if ((m = match("POST", "/v1/apps/(\\d+)/users/(\\d+)/devices/(\\d+)/sdk-config-sync/", r)) != null) {
            tokenUser(m.group(2), r);
            return ok(sdkConfigSync(Integer.parseInt(m.group(1)), r.json));
        }
        if ((m = match("GET", "/v1/users/(\\d+)/userstays/", r)) != null) {
            User user = tokenUser(m.group(1), r);
            long min = Long.parseLong(r.params.get("time_min"));
            long max = Long.parseLong(r.params.get("time_max"));
            JSONArray list = new JSONArray();
            for (Stay stay : user.stays) {
                if (!stay.deleted && stay.endTime >= min && stay.startTime <= max) {
                    list.put(stayV1(user, stay));
                }
            }
            return ok(new JSONObject().put("userstays", list));
        }
        if ((m = match("GET", "/v1/users/(\\d+)/userstays/latest/", r)) != null) {
            User user = tokenUser(m.group(1), r);
            Stay latest = null;
            for (Stay stay : user.stays) {
                if (!stay.deleted) {
                    latest = stay;
                }
            }
            return ok(new JSONObject().put("userstay", latest == null ? new JSONObject() : stayV1(user, latest)));
        }
        if ((m = match("GET", "/v1/users/(\\d+)/userstays/(\\d+)/candidates/", r)) != null) {
            User user = tokenUser(m.group(1), r);
            Stay stay = stay(user, m.group(2));
            JSONArray list = new JSONArray();
            for (Place place : candidates(user, stay.latE6, stay.lonE6)) {
                list.put(placeV1(place));
            }
            return ok(new JSONObject().put("full_candidate_places", list));
        }
        if ((m = match("DELETE", "/v1/users/(\\d+)/userstays/(\\d+)/", r)) != null) {
            User user = tokenUser(m.group(1), r);
            stay(user, m.group(2)).deleted = true;
            return ok(new JSONObject());
        }
        if ((m = match("GET", "/v1/users/(\\d+)/important-place-suggestions/", r)) != null) {
            User user = tokenUser(m.group(1), r);
            JSONArray list = new JSONArray();
            for (Map.Entry<String, Place> e : suggestions(user).entrySet()) {
                list.put(suggestion(e.getKey(), "pending", e.getValue()));
            }
            return ok(new JSONObject().put("important_place_suggestions", list));
        }
        if ((m = match("PUT", "/v1/users/(\\d+)/important-place-suggestions/(home|workplace)/", r)) != null) {
            return ok(answerSuggestion(tokenUser(m.group(1), r), m.group(2), r.json));
        }
        if ((m = match("GET", "/v1/users/(\\d+)/important-places/", r)) != null) {
            User user = tokenUser(m.group(1), r);
            JSONObject important = new JSONObject();
            for (Map.Entry<String, Place> e : user.importantPlaces.entrySet()) {
                important.put(e.getKey(), placeV1(e.getValue()));
            }
            return ok(new JSONObject().put("important_places", important));
        }
        if ((m = match("POST", "/api/raw/save/secure2/(-?\\d+)/(\\d+)/", r)) != null) {
            return ok(saveRawData(Long.parseLong(m.group(1)), Integer.parseInt(m.group(2)), r.json));
        }
        if ((m = match("GET", "/api/user/(\\d+)/places/top/", r)) != null) {
            return ok(topPlaces(paramUser(m.group(1), r)));
        }
        if ((m = match("GET", "/api/user/(\\d+)/place/personal/get/", r)) != null) {
            User user = paramUser(m.group(1), r);
            JSONArray list = new JSONArray();
            for (Place place : user.personalPlaces) {
                list.put(placeLegacy(place));
            }
            return ok(new JSONObject().put("places", list));
        }
        if ((m = match("POST", "/api/userstay/(\\d+)/groundtruth/correct/(\\d+)/", r)) != null) {
            User user = paramUser(r.params.get("userId"), r);
            Stay stay = stay(user, m.group(1));
            stay.selected = place(user, Long.parseLong(m.group(2)));
            return ok(new JSONObject().put("userStay", stayLegacy(user, stay)));
        }
        if ((m = match("POST", "/api/userstay/(\\d+)/createPersonalPOI/", r)) != null) {
            User user = paramUser(r.params.get("userId"), r);
            Stay stay = stay(user, m.group(1));
            Place place = new Place(nextId++, r.params.get("name"), r.params.get("address"), r.params.get("category"),
                    (int) Math.round(Double.parseDouble(r.params.get("lat")) * 1e6),
                    (int) Math.round(Double.parseDouble(r.params.get("lng")) * 1e6));
            user.personalPlaces.add(place);
            stay.selected = place;
            return ok(new JSONObject().put("userStay", stayLegacy(user, stay)));
        }
        if (match("POST", "/api/upload/log/", r) != null) {
            User user = findUser(r.params.get("aloharUid"));
            if (user == null) {
                throw new HttpError(404, "unknown user");
            }
            user.uploadedLogs.add(new String(r.raw, StandardCharsets.ISO_8859_1));
            return ok(new JSONObject().put("status", "ok"));
        }
        throw new HttpError(404, "no such endpoint: " + r.method + " " + r.path);
    }

    private static Matcher match(String method, String pattern, Request r) {
        if (!method.equals(r.method)) {
            return null;
        }
        Matcher m = Pattern.compile(pattern).matcher(r.path);
        return m.matches() ? m : null;
    }

    private static Reply ok(JSONObject body) {
        return new Reply(200, body);
    }

    // ---- accounts and devices

    private void checkSignature(int appId, JSONObject body) throws JSONException, HttpError {
        String key = apiKeys.get(appId);
        if (key == null) {
            throw new HttpError(404, "unknown app");
        }
        String expected = sha1Hex(appId + key + body.getString("salt"));
        if (!expected.equals(body.getString("sig"))) {
            throw new HttpError(403, "invalid signature");
        }
    }

    private Reply createUser(int appId, Request r) throws JSONException, HttpError {
        checkSignature(appId, r.json);
        User user = new User(nextId++, appId, UUID.randomUUID().toString(), UUID.randomUUID().toString());
        users.put(user.id, user);
        return ok(new JSONObject().put("user", session(user, r.json.getJSONObject("device"))));
    }

    private Reply signIn(int appId, Request r) throws JSONException, HttpError {
        checkSignature(appId, r.json);
        User user = findUser(r.json.getString("ixnoria_uid"));
        if (user == null || user.appId != appId) {
            throw new HttpError(404, "unknown user");
        }
        user.token = UUID.randomUUID().toString();
        return ok(new JSONObject().put("user", session(user, r.json.getJSONObject("device"))));
    }

    private JSONObject session(User user, JSONObject device) throws JSONException {
        user.signedIn = true;
        return new JSONObject().put("id", user.id).put("ixnoria_uid", user.uid).put("token", user.token)
                .put("device", storeDevice(user, device));
    }

    /** Keeps the device under its id, giving a new device (id of zero or less, or unknown guid) an id. */
    private JSONObject storeDevice(User user, JSONObject device) throws JSONException {
        long id = device.optLong("id", -1);
        if (id <= 0) {
            for (JSONObject known : user.devices.values()) {
                if (known.optString("guid").equals(device.optString("guid"))) {
                    id = known.getLong("id");
                }
            }
        }
        if (id <= 0) {
            id = nextId++;
        }
        device.put("id", id);
        user.devices.put(id, device);
        return device;
    }

    private User tokenUser(String userId, Request r) throws HttpError {
        User user = users.get(Long.parseLong(userId));
        if (user == null || r.auth == null || !r.auth.equals("TOKEN " + user.token)) {
            throw new HttpError(401, "invalid token");
        }
        return user;
    }

    private User paramUser(String userId, Request r) throws HttpError {
        User user = userId == null ? null : users.get(Long.parseLong(userId));
        if (user == null || !user.token.equals(r.params.get("token"))) {
            throw new HttpError(401, "invalid token");
        }
        return user;
    }

    private JSONObject sdkConfigSync(int appId, JSONObject body) throws JSONException {
        JSONObject config = sdkConfigs.get(appId);
        long clientActive = body.getJSONObject("server_sdk_config").getJSONObject("active").getLong("id");
        if (config == null || config.getLong("id") == clientActive) {
            return new JSONObject();
        }
        return new JSONObject().put("server_sdk_config", new JSONObject().put("active", config));
    }

    // ---- raw data and stays

    private JSONObject saveRawData(long deviceId, int rowCount, JSONObject body) throws JSONException, HttpError {
        User user = users.get(body.getLong("userId"));
        if (user == null || !user.token.equals(body.getString("token"))) {
            throw new HttpError(401, "invalid token");
        }
        JSONArray data = body.getJSONArray("data");
        if (data.length() != rowCount || !user.devices.containsKey(deviceId)) {
            return new JSONObject().put("status", "error").put("error_code", 2);
        }
        for (int i = 0; i < data.length(); i++) {
            user.rawRows.add(data.getJSONObject(i));
        }
        deriveStays(user);
        return new JSONObject().put("status", "ok");
    }

    /** Re-derives the user's stays from all raw rows; a stay keeps its id while its start is the same. */
    private void deriveStays(User user) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : user.rawRows) {
            if (row.optInt("latE6") != 0 || row.optInt("lngE6") != 0) {
                rows.add(row);
            }
        }
        rows.sort((a, b) -> Long.compare(a.optLong("sampleTime"), b.optLong("sampleTime")));
        int start = 0;
        while (start < rows.size()) {
            JSONObject first = rows.get(start);
            int end = start + 1;
            while (end < rows.size() && distance(first, rows.get(end)) <= STAY_RADIUS_M) {
                end++;
            }
            long from = first.getLong("sampleTime");
            long to = rows.get(end - 1).getLong("sampleTime");
            if (to - from >= STAY_MIN_SECONDS) {
                Stay stay = null;
                for (Stay known : user.stays) {
                    if (known.startTime == from) {
                        stay = known;
                    }
                }
                if (stay == null) {
                    stay = new Stay(nextId++, from);
                    user.stays.add(stay);
                }
                long lat = 0;
                long lon = 0;
                for (int i = start; i < end; i++) {
                    lat += rows.get(i).getInt("latE6");
                    lon += rows.get(i).getInt("lngE6");
                }
                stay.latE6 = (int) (lat / (end - start));
                stay.lonE6 = (int) (lon / (end - start));
                stay.endTime = to;
                stay.ended = end < rows.size();
            }
            start = end;
        }
    }

    private static double distance(JSONObject a, JSONObject b) {
        return distance(a.optInt("latE6"), a.optInt("lngE6"), b.optInt("latE6"), b.optInt("lngE6"));
    }

    private static double distance(int lat1E6, int lon1E6, int lat2E6, int lon2E6) {
        double lat1 = Math.toRadians(lat1E6 / 1e6);
        double lat2 = Math.toRadians(lat2E6 / 1e6);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians((lon2E6 - lon1E6) / 1e6);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** The user's personal places and the server's places near a point, nearest first. */
    private List<Place> candidates(User user, int latE6, int lonE6) {
        List<Place> near = new ArrayList<>();
        List<Place> all = new ArrayList<>(user.personalPlaces);
        all.addAll(places);
        for (Place place : all) {
            if (distance(latE6, lonE6, place.latE6, place.lonE6) <= CANDIDATE_RADIUS_M) {
                near.add(place);
            }
        }
        near.sort((a, b) -> Double.compare(distance(latE6, lonE6, a.latE6, a.lonE6), distance(latE6, lonE6, b.latE6, b.lonE6)));
        return near;
    }

    private Stay stay(User user, String id) throws HttpError {
        for (Stay stay : user.stays) {
            if (stay.id == Long.parseLong(id) && !stay.deleted) {
                return stay;
            }
        }
        throw new HttpError(404, "unknown stay");
    }

    private Place place(User user, long id) throws HttpError {
        List<Place> all = new ArrayList<>(user.personalPlaces);
        all.addAll(places);
        for (Place place : all) {
            if (place.id == id) {
                return place;
            }
        }
        throw new HttpError(404, "unknown place");
    }

    /** The place a stay is at: the one the user chose, else the nearest candidate (null if none). */
    private Place placeOf(User user, Stay stay) {
        if (stay.selected != null) {
            return stay.selected;
        }
        List<Place> near = candidates(user, stay.latE6, stay.lonE6);
        return near.isEmpty() ? null : near.get(0);
    }

    private JSONObject topPlaces(User user) throws JSONException {
        Map<Place, List<Stay>> byPlace = new LinkedHashMap<>();
        for (Stay stay : user.stays) {
            Place place = stay.deleted ? null : placeOf(user, stay);
            if (place != null) {
                byPlace.computeIfAbsent(place, p -> new ArrayList<>()).add(stay);
            }
        }
        List<Map.Entry<Place, List<Stay>>> entries = new ArrayList<>(byPlace.entrySet());
        entries.sort((a, b) -> b.getValue().size() - a.getValue().size());
        JSONArray list = new JSONArray();
        for (Map.Entry<Place, List<Stay>> e : entries) {
            List<Stay> stays = e.getValue();
            list.put(new JSONObject().put("place", placeLegacy(e.getKey()))
                    .put("last_stay", stayLegacy(user, stays.get(stays.size() - 1)))
                    .put("visitcount", stays.size()));
        }
        return new JSONObject().put("top_places", list);
    }

    /**
     * Pending suggestions: the place with the longest total stay time as home and the next one as
     * workplace, for each kind the user has not answered yet.
     */
    private Map<String, Place> suggestions(User user) {
        Map<Place, Long> time = new LinkedHashMap<>();
        for (Stay stay : user.stays) {
            Place place = stay.deleted ? null : placeOf(user, stay);
            if (place != null) {
                time.merge(place, stay.endTime - stay.startTime, Long::sum);
            }
        }
        List<Map.Entry<Place, Long>> ranked = new ArrayList<>(time.entrySet());
        ranked.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        Map<String, Place> pending = new LinkedHashMap<>();
        String[] kinds = {"home", "workplace"};
        for (int i = 0; i < kinds.length && i < ranked.size(); i++) {
            if (!user.suggestionStates.containsKey(kinds[i])) {
                pending.put(kinds[i], ranked.get(i).getKey());
            }
        }
        return pending;
    }

    private JSONObject answerSuggestion(User user, String kind, JSONObject body) throws JSONException, HttpError {
        String state = body.getString("state");
        Place place = place(user, body.getJSONObject("place").getLong("id"));
        if (!state.equals("accepted") && !state.equals("rejected")) {
            throw new HttpError(400, "invalid state");
        }
        user.suggestionStates.put(kind, state);
        if (state.equals("accepted")) {
            String name = body.getJSONObject("place").optString("name");
            if (!name.isEmpty()) {
                place.name = name;
            }
            user.importantPlaces.put(kind, place);
        } else {
            user.importantPlaces.remove(kind);
        }
        return suggestion(kind, state, place);
    }

    // ---- JSON forms

    private static JSONObject suggestion(String kind, String state, Place place) throws JSONException {
        return new JSONObject().put("type", kind).put("state", state).put("place", placeV1(place));
    }

    private static JSONObject placeV1(Place place) throws JSONException {
        JSONArray categories = new JSONArray();
        if (place.category != null && !place.category.isEmpty()) {
            categories.put(place.category);
        }
        return new JSONObject().put("id", place.id).put("name", place.name).put("address", place.address)
                .put("lat_e6", place.latE6).put("lon_e6", place.lonE6).put("category_list", categories);
    }

    private static JSONObject placeLegacy(Place place) throws JSONException {
        return new JSONObject().put("id", String.valueOf(place.id)).put("name", place.name)
                .put("address", place.address).put("latE6", place.latE6).put("lngE6", place.lonE6)
                .put("category", place.category == null ? "" : place.category);
    }

    private JSONObject stayV1(User user, Stay stay) throws JSONException {
        JSONArray list = new JSONArray();
        for (Place place : candidates(user, stay.latE6, stay.lonE6)) {
            list.put(placeV1(place));
        }
        JSONObject json = new JSONObject().put("id", stay.id).put("start_time", stay.startTime)
                .put("end_time", stay.endTime).put("is_ended", stay.ended)
                .put("centroid_lat_e6", stay.latE6).put("centroid_lon_e6", stay.lonE6)
                .put("top_candidate_places", list);
        if (stay.selected != null) {
            json.put("selected_place", placeV1(stay.selected));
        }
        return json;
    }

    private JSONObject stayLegacy(User user, Stay stay) throws JSONException {
        JSONArray list = new JSONArray();
        for (Place place : candidates(user, stay.latE6, stay.lonE6)) {
            list.put(placeLegacy(place));
        }
        JSONObject json = new JSONObject().put("id", stay.id).put("startTime", stay.startTime)
                .put("endTime", stay.endTime).put("exited", stay.ended ? 1 : 0)
                .put("centroidLatE6", stay.latE6).put("centroidLngE6", stay.lonE6).put("candidates", list);
        if (stay.selected != null) {
            json.put("selectedPoi", placeLegacy(stay.selected));
        }
        return json;
    }

    private static String sha1Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format(Locale.US, "%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
