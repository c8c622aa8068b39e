// Stand-in for the app's REST server (not reachable from here): answers the app's event queue from the users, lists and groups that clients send, kept in memory.
package localserver.app;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Serves the endpoints of the app's event queue under {@code <base url>/<endpoint>}. Every reply is
 * the envelope {error, code, message, result} and carries the header defaultDatabase with the
 * version of the default categories and products (resource localserver/default-database.json).
 * Only setup, users/login and analytics/event are served without a valid x-accesstoken header;
 * the others answer 401. An unknown endpoint, list or group answers 404, which the app skips.
 * Sharing: POST lists/<id>/users with {userId}, {email} or a contact (associatedUser, name,
 * emails, phones) for shareUser, shareEmail, shareContact(Local) and addUserLocal; DELETE
 * lists/<id>/users/<uid> for removeContact; POST lists/<id>/groups with {groupId} or the group for
 * shareGroup; DELETE lists/<id>/groups/<gid> for removeGroup.
 */
public class AppServer {
    private static final String CONTEXT = "/api";
    private static final String[] LIST_ARRAYS = {"products", "users", "groups", "priorities"};

    /** One server reply: HTTP status, envelope and the defaultDatabase header. */
    public static class Reply {
        public final int status;
        public final JsonObject body;
        public final String defaultDatabase;

        Reply(int status, JsonObject body, String defaultDatabase) {
            this.status = status;
            this.body = body;
            this.defaultDatabase = defaultDatabase;
        }

        public JsonElement result() {
            return body.get("result");
        }
    }

    private static class Failure extends Exception {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static class StoredList {
        JsonObject fields = new JsonObject();
        String owner;
        final Set<String> users = new LinkedHashSet<>();
        final Set<String> groups = new LinkedHashSet<>();
        final Map<String, JsonObject> products = new LinkedHashMap<>();
        final Map<String, JsonObject> priorities = new LinkedHashMap<>();
    }

    private static class StoredGroup {
        JsonObject fields = new JsonObject();
        String owner;
        final Set<String> users = new LinkedHashSet<>();
    }

    private final JsonObject defaultDatabase;
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, StoredList> lists = new LinkedHashMap<>();
    private final Map<String, StoredGroup> groups = new LinkedHashMap<>();
    private final Map<String, Map<String, JsonObject>> categories = new HashMap<>();
    private final Map<String, List<Map<String, String>>> pushes = new HashMap<>();
    private final List<JsonObject> received = new ArrayList<>();

    private HttpServer server;

    public AppServer() {
        try (InputStream in = AppServer.class.getResourceAsStream("/localserver/default-database.json")) {
            defaultDatabase = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts on a free port of 127.0.0.1 and returns the base URL for Rest.getEndPoint(). */
    public synchronized String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(CONTEXT, this::handle);
        server.start();
        return getBaseUrl();
    }

    public synchronized String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + CONTEXT;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    // <Java API for tests and launchers>

    /**
     * Sends one request as the app does: the body is the event JSON {type, action, timestamp,
     * data, os, osVersion}; no body for GET.
     */
    public static Reply send(String baseUrl, String method, String endpoint, String accessToken,
                             String type, String action, JsonElement data) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "/" + endpoint).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("v", "1.0");
        if (accessToken != null) {
            connection.setRequestProperty("x-accesstoken", accessToken);
        }
        if (!"GET".equals(method)) {
            JsonObject event = new JsonObject();
            event.addProperty("type", type);
            event.addProperty("action", action);
            event.addProperty("timestamp", System.currentTimeMillis());
            if (data != null) {
                event.add("data", data);
            }
            event.addProperty("os", "Java");
            event.addProperty("osVersion", 0);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(event.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new Reply(status, JsonParser.parseReader(reader).getAsJsonObject(),
                    connection.getHeaderField("defaultDatabase"));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Signs up a user with this _id as another device would (POST setup, then POST users/login)
     * and returns its access token.
     */
    public String signUp(String userId) throws IOException {
        JsonObject user = new JsonObject();
        user.addProperty("_id", userId);
        JsonObject login = new JsonObject();
        login.add("apikey", send(getBaseUrl(), "POST", "setup", null, "users", "setup", user)
                .result().getAsJsonObject().getAsJsonObject("user").get("apikey"));
        return send(getBaseUrl(), "POST", "users/login", null, "users", "login", login)
                .result().getAsJsonObject().get("accesstoken").getAsString();
    }

    /** The lists the user can see, as GET lists/populated gives them to that user. */
    public List<JsonObject> listsOf(String userId) {
        synchronized (this) {
            return populatedLists(userId);
        }
    }

    /** The groups the user owns or belongs to, as GET groups gives them to that user. */
    public List<JsonObject> groupsOf(String userId) {
        synchronized (this) {
            return groupsFor(userId);
        }
    }

    /**
     * Publishes a new default product as a new version of the default database; every reply
     * then carries the new version in its defaultDatabase header.
     */
    public synchronized void addDefaultProduct(JsonObject product) {
        defaultDatabase.getAsJsonArray("products").add(product);
        defaultDatabase.addProperty("version", defaultDatabase.get("version").getAsInt() + 1);
    }

    /** The stored user, with apikey and devices, or null. */
    public synchronized JsonObject user(String userId) {
        JsonObject user = users.get(userId);
        return user == null ? null : user.deepCopy();
    }

    /** Every request received so far: {method, endpoint, user, body}. */
    public synchronized List<JsonObject> receivedEvents() {
        List<JsonObject> copy = new ArrayList<>();
        for (JsonObject event : received) {
            copy.add(event.deepCopy());
        }
        return copy;
    }

    /**
     * Takes the push messages (string maps in the app's push data format) waiting for the device
     * with this push token.
     */
    public synchronized List<Map<String, String>> takePushes(String deviceToken) {
        List<Map<String, String>> waiting = pushes.remove(deviceToken);
        return waiting == null ? new ArrayList<Map<String, String>>() : waiting;
    }

    // </Java API for tests and launchers>

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        JsonObject envelope = new JsonObject();
        try {
            String endpoint = exchange.getRequestURI().getPath().substring(CONTEXT.length()).replaceAll("^/+|/+$", "");
            JsonObject body = readBody(exchange);
            String token = exchange.getRequestHeaders().getFirst("x-accesstoken");
            JsonElement result;
            synchronized (this) {
                String userId = token == null ? null : accessTokens.get(token);
                JsonObject event = new JsonObject();
                event.addProperty("method", exchange.getRequestMethod());
                event.addProperty("endpoint", endpoint);
                event.addProperty("user", userId);
                event.add("body", body);
                received.add(event);
                result = route(exchange.getRequestMethod(), endpoint.split("/"), body, userId);
            }
            status = 200;
            envelope.addProperty("error", false);
            envelope.addProperty("code", 200);
            envelope.add("result", result);
        } catch (Failure failure) {
            status = failure.code;
            envelope.addProperty("error", true);
            envelope.addProperty("code", failure.code);
            envelope.addProperty("message", failure.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            envelope.addProperty("error", true);
            envelope.addProperty("code", 500);
            envelope.addProperty("message", String.valueOf(e));
        }
        byte[] bytes = envelope.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.getResponseHeaders().set("defaultDatabase", defaultDatabase.get("version").getAsString());
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject readBody(HttpExchange exchange) throws IOException, Failure {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(bytes);
        }
        String text = bytes.toString(StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return new JsonObject();
        }
        try {
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Failure(400, "body is not a JSON object");
        }
    }

    private JsonElement route(String method, String[] path, JsonObject body, String userId) throws Failure {
        JsonObject data = body.has("data") && body.get("data").isJsonObject() ? body.getAsJsonObject("data") : new JsonObject();
        String action = str(body, "action");
        // Ids in lists/<id>/... and groups/<id>/... become "*", e.g. "PUT lists/*/products/*".
        boolean ids = path[0].equals("groups") || path[0].equals("lists") && path.length > 1 && !path[1].equals("populated");
        String route = method + " " + path[0] + (path.length > 1 ? "/" + (ids ? "*" : path[1]) : "")
                + (path.length > 2 ? "/" + path[2] : "") + (path.length > 3 ? "/*" : "");

        if (route.equals("POST setup")) {
            return setup(data, "lightSetup".equals(action));
        }
        if (route.equals("POST users/login")) {
            return login(data);
        }
        if (route.equals("POST analytics/event")) {
            return new JsonObject();
        }
        if (userId == null) {
            throw new Failure(401, "access token missing or unknown");
        }
        switch (route) {
            case "PUT users":
                return "updateProfile".equals(action) ? updateProfile(userId, data) : updateUser(userId, data);
            case "PUT users/device":
                return updateDevice(userId, data);
            case "GET users/suggested":
                return suggested(userId);
            case "POST locations":
                if ("arrival".equals(action)) {
                    remindOfLists(userId);
                }
                return new JsonObject();
            case "POST categories":
            case "PUT categories":
            case "DELETE categories":
                return category(userId, method, data);
            case "GET defaultDatabase":
                JsonObject database = new JsonObject();
                database.add("categories", defaultDatabase.get("categories").deepCopy());
                database.add("products", defaultDatabase.get("products").deepCopy());
                return database;
            case "GET lists/populated":
                return toArray(populatedLists(userId));
            case "POST lists":
                return createList(userId, data);
            case "PUT lists/*":
            case "DELETE lists/*":
            case "POST lists/*/products":
            case "PUT lists/*/products/*":
            case "DELETE lists/*/products/*":
            case "PUT lists/*/priorities":
            case "POST lists/*/users":
            case "DELETE lists/*/users/*":
            case "POST lists/*/groups":
            case "DELETE lists/*/groups/*":
                return changeList(userId, method, path, data);
            case "GET groups":
                return toArray(groupsFor(userId));
            case "POST groups":
                return createGroup(userId, data);
            case "PUT groups/*":
            case "DELETE groups/*":
            case "POST groups/*/users":
            case "DELETE groups/*/users/*":
                return changeGroup(userId, method, path, data);
            default:
                break;
        }
        throw new Failure(404, "no endpoint " + method + " " + String.join("/", path));
    }

    // <Users>

    private JsonObject setup(JsonObject data, boolean light) {
        JsonObject user = null;
        if (light) {
            user = userByEmail(str(data, "email"));
        } else if (str(data, "_id") != null) {
            user = users.get(str(data, "_id"));
        }
        if (user == null) {
            user = new JsonObject();
            for (String key : new String[]{"_id", "createdAt", "updatedAt", "name", "phone", "email", "location", "DOB", "avatar"}) {
                if (data.has(key)) {
                    user.add(key, data.get(key).deepCopy());
                }
            }
            if (str(user, "_id") == null) {
                user.addProperty("_id", newId());
            }
            user.add("devices", data.has("devices") && data.get("devices").isJsonArray() ? data.get("devices").deepCopy() : new JsonArray());
            users.put(str(user, "_id"), user);
        }
        ensureApiKey(user);
        JsonObject setup = new JsonObject();
        setup.add("user", user.deepCopy());
        setup.add("categories", defaultDatabase.get("categories").deepCopy());
        setup.add("products", defaultDatabase.get("products").deepCopy());
        return setup;
    }

    /**
     * Logs in the owner of apikey; with originApiKey, logs in the owner of originApiKey instead and
     * hands over to it the lists, groups and devices of the apikey's owner.
     */
    private JsonObject login(JsonObject data) throws Failure {
        JsonObject user = userByApiKey(str(data, "apikey"));
        if (user == null) {
            throw new Failure(401, "unknown apikey");
        }
        if (str(data, "originApiKey") != null) {
            JsonObject origin = userByApiKey(str(data, "originApiKey"));
            if (origin == null) {
                throw new Failure(401, "unknown originApiKey");
            }
            if (origin != user) {
                handOver(str(user, "_id"), str(origin, "_id"));
                origin.getAsJsonArray("devices").addAll(user.getAsJsonArray("devices"));
                user.add("devices", new JsonArray());
            }
            user = origin;
        }
        String token = UUID.randomUUID().toString();
        accessTokens.put(token, str(user, "_id"));
        JsonObject result = new JsonObject();
        result.addProperty("accesstoken", token);
        result.add("user", user.deepCopy());
        return result;
    }

    private void handOver(String from, String to) {
        for (StoredList list : lists.values()) {
            if (from.equals(list.owner)) {
                list.owner = to;
            }
            if (list.users.remove(from)) {
                list.users.add(to);
            }
            list.users.remove(list.owner);
        }
        for (StoredGroup group : groups.values()) {
            if (from.equals(group.owner)) {
                group.owner = to;
            }
            if (group.users.remove(from)) {
                group.users.add(to);
            }
            group.users.remove(group.owner);
        }
    }

    /** A chosen e-mail that already has an account answers with that account (and its apikey). */
    private JsonObject updateProfile(String userId, JsonObject data) {
        JsonObject owner = userByEmail(str(data, "email"));
        if (owner != null && !userId.equals(str(owner, "_id"))) {
            ensureApiKey(owner);
            return owner.deepCopy();
        }
        JsonObject user = users.get(userId);
        user.add("email", data.get("email"));
        return user.deepCopy();
    }

    private JsonObject updateUser(String userId, JsonObject data) throws Failure {
        if (str(data, "_id") != null && !userId.equals(str(data, "_id"))) {
            throw new Failure(404, "not this user");
        }
        JsonObject user = users.get(userId);
        for (String key : new String[]{"name", "avatar", "phone", "email"}) {
            if (data.has(key)) {
                user.add(key, data.get(key).deepCopy());
            }
        }
        return user.deepCopy();
    }

    private JsonObject updateDevice(String userId, JsonObject data) throws Failure {
        if (str(data, "_id") == null) {
            throw new Failure(404, "device without _id");
        }
        JsonArray devices = users.get(userId).getAsJsonArray("devices");
        JsonObject device = null;
        for (JsonElement element : devices) {
            if (str(data, "_id").equals(str(element.getAsJsonObject(), "_id"))) {
                device = element.getAsJsonObject();
            }
        }
        if (device == null) {
            device = new JsonObject();
            devices.add(device);
        }
        for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
            if (!entry.getValue().isJsonNull()) {
                device.add(entry.getKey(), entry.getValue().deepCopy());
            }
        }
        return device.deepCopy();
    }

    /** Default products the user's lists were filled from, weighted by how often. */
    private JsonArray suggested(String userId) {
        Map<String, Integer> counts = new HashMap<>();
        for (StoredList list : lists.values()) {
            if (canSee(list, userId)) {
                for (JsonObject product : list.products.values()) {
                    String parent = str(product, "parentId");
                    if (parent != null) {
                        counts.merge(parent, 1, Integer::sum);
                    }
                }
            }
        }
        JsonArray result = new JsonArray();
        for (JsonElement element : defaultDatabase.getAsJsonArray("products")) {
            Integer count = counts.get(str(element.getAsJsonObject(), "_id"));
            if (count != null) {
                JsonObject product = element.getAsJsonObject().deepCopy();
                product.addProperty("weight", count);
                result.add(product);
            }
        }
        return result;
    }

    private JsonElement category(String userId, String method, JsonObject data) throws Failure {
        if (str(data, "_id") == null) {
            throw new Failure(404, "category without _id");
        }
        Map<String, JsonObject> own = categories.computeIfAbsent(userId, k -> new LinkedHashMap<>());
        if (method.equals("DELETE")) {
            own.remove(str(data, "_id"));
            return new JsonObject();
        }
        own.put(str(data, "_id"), data.deepCopy());
        return data;
    }

    /**
     * The user a share or membership names: by userId, associatedUser or _id, else by e-mail. A
     * user not known yet is kept with the name, e-mail and phone that came with it.
     */
    private String resolveUser(JsonObject data) throws Failure {
        String id = str(data, "userId") != null ? str(data, "userId")
                : str(data, "associatedUser") != null ? str(data, "associatedUser") : str(data, "_id");
        String email = str(data, "email") != null ? str(data, "email") : first(data, "emails");
        JsonObject user = id != null ? users.get(id) : userByEmail(email);
        if (user == null) {
            if (id == null && email == null) {
                throw new Failure(404, "no user named");
            }
            user = new JsonObject();
            user.addProperty("_id", id != null ? id : newId());
            String phone = str(data, "phone") != null ? str(data, "phone") : first(data, "phones");
            for (String[] field : new String[][]{{"name", str(data, "name")}, {"email", email}, {"phone", phone}}) {
                if (field[1] != null) {
                    user.addProperty(field[0], field[1]);
                }
            }
            user.add("devices", new JsonArray());
            users.put(str(user, "_id"), user);
        }
        return str(user, "_id");
    }

    /** Another user as others see it: no apikey, no devices, no empty fields. */
    private JsonObject publicUser(String userId) {
        JsonObject user = users.get(userId).deepCopy();
        user.remove("apikey");
        user.remove("devices");
        return user;
    }

    // </Users>

    // <Lists>

    private boolean canSee(StoredList list, String userId) {
        if (userId.equals(list.owner) || list.users.contains(userId)) {
            return true;
        }
        for (String groupId : list.groups) {
            StoredGroup group = groups.get(groupId);
            if (group != null && (userId.equals(group.owner) || group.users.contains(userId))) {
                return true;
            }
        }
        return false;
    }

    private Set<String> participants(StoredList list) {
        Set<String> all = new LinkedHashSet<>();
        all.add(list.owner);
        all.addAll(list.users);
        for (String groupId : list.groups) {
            StoredGroup group = groups.get(groupId);
            if (group != null) {
                all.add(group.owner);
                all.addAll(group.users);
            }
        }
        return all;
    }

    private List<JsonObject> populatedLists(String userId) {
        List<JsonObject> result = new ArrayList<>();
        for (StoredList list : lists.values()) {
            if (canSee(list, userId)) {
                result.add(listView(list, userId));
            }
        }
        return result;
    }

    /** The list with every array filled, its users without the asking user. */
    private JsonObject listView(StoredList list, String userId) {
        JsonObject view = list.fields.deepCopy();
        view.add("products", toArray(list.products.values()));
        JsonArray listUsers = new JsonArray();
        Set<String> shown = new LinkedHashSet<>(list.users);
        shown.add(list.owner);
        shown.remove(userId);
        for (String id : shown) {
            listUsers.add(publicUser(id));
        }
        view.add("users", listUsers);
        JsonArray listGroups = new JsonArray();
        for (String groupId : list.groups) {
            if (groups.containsKey(groupId)) {
                listGroups.add(groupView(groups.get(groupId), userId));
            }
        }
        view.add("groups", listGroups);
        view.add("priorities", toArray(list.priorities.values()));
        return view;
    }

    private static void copyFields(JsonObject from, JsonObject to, String... skip) {
        outer:
        for (Map.Entry<String, JsonElement> entry : from.entrySet()) {
            for (String key : skip) {
                if (key.equals(entry.getKey())) {
                    continue outer;
                }
            }
            to.add(entry.getKey(), entry.getValue().deepCopy());
        }
    }

    private JsonObject createList(String userId, JsonObject data) throws Failure {
        String id = str(data, "_id") != null ? str(data, "_id") : newId();
        StoredList list = lists.get(id);
        if (list != null && !canSee(list, userId)) {
            throw new Failure(404, "no list " + id);
        }
        if (list == null) {
            list = new StoredList();
            list.owner = userId;
            lists.put(id, list);
        }
        copyFields(data, list.fields, LIST_ARRAYS);
        list.fields.addProperty("_id", id);
        if (data.has("products") && data.get("products").isJsonArray()) {
            for (JsonElement product : data.getAsJsonArray("products")) {
                putProduct(list, id, product.getAsJsonObject());
            }
        }
        if (data.has("priorities") && data.get("priorities").isJsonArray()) {
            for (JsonElement priority : data.getAsJsonArray("priorities")) {
                putPriority(list, id, userId, priority.getAsJsonObject());
            }
        }
        return listView(list, userId);
    }

    private JsonElement changeList(String userId, String method, String[] path, JsonObject data) throws Failure {
        String id = path[1];
        StoredList list = lists.get(id);
        if (list == null || !canSee(list, userId)) {
            throw new Failure(404, "no list " + id);
        }
        String part = path.length > 2 ? path[2] : "";
        JsonElement result = new JsonObject();
        Set<String> before = participants(list);
        switch (method + " " + part) {
            case "PUT ":
                list.fields = new JsonObject();
                copyFields(data, list.fields, LIST_ARRAYS);
                list.fields.addProperty("_id", id);
                result = listView(list, userId);
                break;
            case "DELETE ":
                // The owner deletes the list; anyone else leaves it.
                if (userId.equals(list.owner)) {
                    lists.remove(id);
                } else {
                    list.users.remove(userId);
                }
                return result;
            case "POST products":
                result = putProduct(list, id, data);
                break;
            case "PUT products":
                result = putProduct(list, id, withId(data, path[3]));
                break;
            case "DELETE products":
                list.products.remove(path[3]);
                break;
            case "PUT priorities":
                result = putPriority(list, id, userId, data);
                break;
            case "POST users":
                String member = resolveUser(data);
                if (!member.equals(list.owner)) {
                    list.users.add(member);
                }
                result = publicUser(member);
                break;
            case "DELETE users":
                list.users.remove(path[3]);
                return result;
            case "POST groups":
                String groupId = str(data, "groupId") != null ? str(data, "groupId") : str(data, "_id");
                StoredGroup group = groups.get(groupId);
                if (group == null || !(userId.equals(group.owner) || group.users.contains(userId))) {
                    throw new Failure(404, "no group " + groupId);
                }
                list.groups.add(groupId);
                result = groupView(group, userId);
                break;
            case "DELETE groups":
                list.groups.remove(path[3]);
                return result;
            default:
                throw new Failure(404, "no endpoint " + method + " " + String.join("/", path));
        }
        notifyList(list, id, userId, before);
        return result;
    }

    private JsonObject putProduct(StoredList list, String listId, JsonObject data) {
        JsonObject product = data.deepCopy();
        if (str(product, "_id") == null) {
            product.addProperty("_id", newId());
        }
        product.addProperty("listId", listId);
        list.products.put(str(product, "_id"), product);
        return product;
    }

    private JsonObject putPriority(StoredList list, String listId, String userId, JsonObject data) {
        JsonObject priority = data.deepCopy();
        if (str(priority, "_id") == null) {
            priority.addProperty("_id", newId());
        }
        if (str(priority, "owner") == null) {
            priority.addProperty("owner", userId);
        }
        if (!priority.has("categories") || !priority.get("categories").isJsonArray()) {
            priority.add("categories", new JsonArray());
        }
        priority.addProperty("listId", listId);
        list.priorities.put(str(priority, "_id"), priority);
        return priority;
    }

    /**
     * Queues a push for every device of the list's other participants: shareList to the ones who
     * just got the list, update to the ones who had it.
     */
    private void notifyList(StoredList list, String listId, String userId, Set<String> before) {
        JsonObject sender = users.get(userId);
        String from = str(sender, "name") != null ? str(sender, "name") : str(sender, "email");
        for (String participant : participants(list)) {
            if (participant.equals(userId) || !users.containsKey(participant)) {
                continue;
            }
            Map<String, String> push = new HashMap<>();
            push.put("type", "lists");
            push.put("action", before.contains(participant) ? "update" : "shareList");
            push.put("entityId", listId);
            push.put("messageFrom", from == null ? "" : from);
            push.put("isNewData", "true");
            push.put("visible", "true");
            queuePush(participant, push);
        }
    }

    /** On an arrival near a store: an arrivals push for each of the user's lists that has unchecked products. */
    private void remindOfLists(String userId) {
        for (Map.Entry<String, StoredList> entry : lists.entrySet()) {
            boolean unchecked = false;
            for (JsonObject product : entry.getValue().products.values()) {
                unchecked |= !product.has("check") || !product.get("check").getAsBoolean();
            }
            if (unchecked && canSee(entry.getValue(), userId)) {
                Map<String, String> push = new HashMap<>();
                push.put("type", "lists");
                push.put("action", "arrivals");
                push.put("entityId", entry.getKey());
                push.put("visible", "true");
                queuePush(userId, push);
            }
        }
    }

    private void queuePush(String userId, Map<String, String> push) {
        for (JsonElement device : users.get(userId).getAsJsonArray("devices")) {
            String token = str(device.getAsJsonObject(), "token");
            if (token != null) {
                pushes.computeIfAbsent(token, k -> new ArrayList<>()).add(push);
            }
        }
    }

    // </Lists>

    // <Groups>

    private List<JsonObject> groupsFor(String userId) {
        List<JsonObject> result = new ArrayList<>();
        for (StoredGroup group : groups.values()) {
            if (userId.equals(group.owner) || group.users.contains(userId)) {
                result.add(groupView(group, userId));
            }
        }
        return result;
    }

    /** The group with owner and members, the asking user left out of the members. */
    private JsonObject groupView(StoredGroup group, String userId) {
        JsonObject view = group.fields.deepCopy();
        view.addProperty("owner", group.owner);
        JsonArray members = new JsonArray();
        for (String member : group.users) {
            if (!member.equals(userId)) {
                members.add(publicUser(member));
            }
        }
        view.add("users", members);
        return view;
    }

    private JsonObject createGroup(String userId, JsonObject data) throws Failure {
        String id = str(data, "_id") != null ? str(data, "_id") : newId();
        StoredGroup group = groups.get(id);
        if (group != null && !userId.equals(group.owner)) {
            throw new Failure(404, "no group " + id);
        }
        if (group == null) {
            group = new StoredGroup();
            group.owner = userId;
            groups.put(id, group);
        }
        copyFields(data, group.fields, "users", "owner");
        group.fields.addProperty("_id", id);
        if (data.has("users") && data.get("users").isJsonArray()) {
            for (JsonElement member : data.getAsJsonArray("users")) {
                String memberId = resolveUser(member.getAsJsonObject());
                if (!memberId.equals(userId)) {
                    group.users.add(memberId);
                }
            }
        }
        return groupView(group, userId);
    }

    private JsonObject changeGroup(String userId, String method, String[] path, JsonObject data) throws Failure {
        String id = path[1];
        StoredGroup group = groups.get(id);
        boolean owner = group != null && userId.equals(group.owner);
        if (group == null || !(owner || group.users.contains(userId))) {
            throw new Failure(404, "no group " + id);
        }
        String route = method + " " + (path.length > 2 ? path[2] : "");
        if (route.equals("DELETE ")) {
            // The owner deletes the group; a member leaves it.
            if (owner) {
                groups.remove(id);
                for (StoredList list : lists.values()) {
                    list.groups.remove(id);
                }
            } else {
                group.users.remove(userId);
            }
            return new JsonObject();
        }
        if (route.equals("DELETE users") && path[3].equals(userId)) {
            group.users.remove(userId);
            return new JsonObject();
        }
        if (!owner) {
            throw new Failure(404, "no group " + id + " of this user");
        }
        switch (route) {
            case "PUT ":
                group.fields = new JsonObject();
                copyFields(data, group.fields, "users", "owner");
                group.fields.addProperty("_id", id);
                break;
            case "POST users":
                String member = resolveUser(data);
                if (!member.equals(userId)) {
                    group.users.add(member);
                }
                break;
            case "DELETE users":
                group.users.remove(path[3]);
                break;
            default:
                throw new Failure(404, "no endpoint " + method + " " + String.join("/", path));
        }
        return groupView(group, userId);
    }

    // </Groups>

    private JsonObject userByApiKey(String apikey) {
        for (JsonObject user : users.values()) {
            if (apikey != null && apikey.equals(str(user, "apikey"))) {
                return user;
            }
        }
        return null;
    }

    private JsonObject userByEmail(String email) {
        for (JsonObject user : users.values()) {
            if (email != null && email.equalsIgnoreCase(str(user, "email"))) {
                return user;
            }
        }
        return null;
    }

    private static void ensureApiKey(JsonObject user) {
        if (str(user, "apikey") == null) {
            user.addProperty("apikey", UUID.randomUUID().toString().replace("-", ""));
        }
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    private static JsonObject withId(JsonObject data, String id) {
        JsonObject copy = data.deepCopy();
        copy.addProperty("_id", id);
        return copy;
    }

    private static String str(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() || !value.isJsonPrimitive() ? null : value.getAsString();
    }

    private static String first(JsonObject object, String key) {
        JsonElement value = object.get(key);
        if (value != null && value.isJsonArray() && value.getAsJsonArray().size() > 0 && value.getAsJsonArray().get(0).isJsonPrimitive()) {
            return value.getAsJsonArray().get(0).getAsString();
        }
        return null;
    }

    private static JsonArray toArray(Iterable<JsonObject> objects) {
        JsonArray array = new JsonArray();
        for (JsonObject object : objects) {
            array.add(object.deepCopy());
        }
        return array;
    }
}
