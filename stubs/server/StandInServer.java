// Plain stand-in for the servers the app talks to: the shop API (NeuroshopApi), the card service
// (TouchcardApi, activation only) and the message sink of the partner and support forms. Users,
// SMS codes, PINs, tokens, cards, fridges, menus, votes, propositions, history and settings live in
// memory, seeded from a small JSON file. It also serves the 3-D Secure page, images, certificate PDFs
// and receipts, prints each SMS code it "sends", and after a fridge payment publishes the door events
// to RabbitMQ (exchange fridge_actions, routing key MD5 of the phone).
// Run: java -cp <gson, amqp-client, slf4j-api jars> stubs/server/StandInServer.java <port> <seed.json>
// Settings: -Dneurostore.rabbit.host (default 127.0.0.1), -Dneurostore.door.delay (ms, default 1500).

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class StandInServer {

    // ---- Seed file shape (field names are the seed's JSON keys) ----

    static class Seed {
        App app = new App();
        long token_ttl_seconds = 30 * 24 * 3600;
        int page_size = 10;
        List<AppKey> apps = new ArrayList<>();
        List<User> users = new ArrayList<>();
        List<Fridge> fridges = new ArrayList<>();
        List<Category> categories = new ArrayList<>();
        List<Product> products = new ArrayList<>();
        List<String> certificates = new ArrayList<>();
    }

    static class App { String name = "neurostore"; String critical_version = "1.0.0"; }

    static class AppKey { int app_id; String key; }

    static class User {
        int id;
        String phone;
        Integer pin;
        boolean trusted;
        int debt;
        String debt_fridge;
        int bonus;
        String lang = "en";
        String firebase_token = "";
        List<Card> cards = new ArrayList<>();
        List<Entry> history = new ArrayList<>();
    }

    static class Card { String uuid; int status = 1; String name; String description = ""; String pan; }

    static class Entry { int id; String fridge; int amount; int status = 1; String date; }

    static class Fridge {
        String uuid, name, address, location;
        boolean is_active = true;
        int hold_amount;
        Discount discount = new Discount();
        Map<String, String> coordinate;
        List<Integer> products = new ArrayList<>();
    }

    static class Discount { int value; String title = "", description = "", limited = ""; }

    static class Category { int id; String name; }

    static class Product { int id, category; String name, price, weight, description; }

    record Reply(int status, String type, byte[] body) {}

    record Session(String phone, long expires) {}

    record PendingCard(String phone, Card card) {}

    // ---- State ----

    static final Gson GSON = new Gson();
    static final String RABBIT_USER = "<RABBITMQ_USERNAME>", RABBIT_PASS = "<RABBITMQ_PASSWORD>";
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm");
    static final SecureRandom RANDOM = new SecureRandom();

    final Seed seed;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> smsCodes = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, PendingCard> pending3ds = new HashMap<>();
    final Map<String, Fridge> fridges = new LinkedHashMap<>();
    final Map<Integer, Product> products = new LinkedHashMap<>();
    // fridge -> product id -> phones that voted for it
    final Map<String, Map<Integer, Set<String>>> votes = new HashMap<>();
    final List<Map<String, String>> propositions = new ArrayList<>();
    final List<String> messages = new ArrayList<>();
    int nextId = 1;

    StandInServer(Seed seed) {
        this.seed = seed;
        for (Fridge f : seed.fridges) fridges.put(f.uuid, f);
        for (Product p : seed.products) products.put(p.id, p);
        for (User u : seed.users) {
            users.put(u.phone, u);
            for (Entry e : u.history) e.id = nextId++;
        }
        for (User u : seed.users) nextId = Math.max(nextId, u.id + 1);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Seed seed = GSON.fromJson(Files.readString(Path.of(args[1])), Seed.class);
        StandInServer server = new StandInServer(seed);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        http.createContext("/", server::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
        System.out.println("Stand-in server on http://127.0.0.1:" + http.getAddress().getPort() + "/");
    }

    void handle(HttpExchange ex) {
        Reply reply;
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                reply = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), body, form(ex.getRequestURI().getRawQuery()),
                        ex.getRequestHeaders().getFirst("Authorization"), base);
            }
        } catch (IllegalStateException | com.google.gson.JsonParseException | NumberFormatException | NullPointerException e) {
            reply = new Reply(400, "text/plain", ("bad request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        try {
            ex.getResponseHeaders().set("Content-Type", reply.type() + (reply.type().startsWith("image/") || reply.type().endsWith("/pdf") ? "" : "; charset=utf-8"));
            ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            ex.getResponseBody().write(reply.body());
        } catch (Exception e) {
            System.out.println("reply not sent: " + e);
        } finally {
            ex.close();
        }
    }

    Reply route(String method, String path, String body, Map<String, String> query, String auth, String base) throws Exception {
        if (method.equals("GET")) {
            if (path.equals("/api/info")) return appInfo();
            if (path.endsWith("/sendMessage")) return sink(query.get("text"));
            if (path.startsWith("/3ds/")) return page3ds(path.substring(5));
            if (path.startsWith("/images/") && path.endsWith(".png")) return new Reply(200, "image/png", png(path.substring(8)));
            if (path.startsWith("/files/certificates/") && path.endsWith(".pdf")) return certificate(path.substring(20, path.length() - 4));
            if (path.startsWith("/receipt/")) return receipt(Integer.parseInt(path.substring(9)));
            return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
        if (!method.equals("POST")) return new Reply(405, "text/plain", new byte[0]);
        if (path.startsWith("/3ds/")) return confirm3ds(path.substring(5), form(body).get("action"));
        JsonObject req = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        if (path.endsWith("/user/updateinfo")) return activate(req);
        switch (path) {
            case "/api2/auth/login": return login(req);
            case "/api2/auth/forgotPin": return forgotPin(req);
            case "/api2/auth/refresh": return refresh(auth);
        }
        if (!path.startsWith("/api2/") && !path.equals("/sendTokenToServer")) return new Reply(404, "text/plain", new byte[0]);
        User user = user(auth);
        if (user == null) return json(error(102, "token is unknown or expired"));
        switch (path) {
            case "/api2/user/getState": return userState(user);
            case "/api2/user/balance": return json(ok("bonus", Map.of("amount", user.bonus)));
            case "/api2/user/getSettings":
                return json(ok("pin_code", user.pin != null, "lang", user.lang, "firebase_token", user.firebase_token));
            case "/api2/user/updateSettings": return updateSettings(user, req);
            case "/sendTokenToServer": return pushToken(user, str(req, "token"));
            case "/api2/user/tokenize/list": return cardList(user);
            case "/api2/user/tokenize/create": return createCard(user, req, base);
            case "/api2/user/tokenize/delete": return removeCard(user, str(req, "uuid"));
            case "/api2/user/debt/pay": return payDebt(user, str(req, "uuid"));
            case "/api2/fridge/detailsAll": return fridgeList();
            case "/api2/fridge/details": return fridgeDetails(str(req, "fridge"), base);
            case "/api2/fridge/validate": return validate(str(req, "fridge"));
            case "/api2/fridge/payment": return payment(user, str(req, "fridge"), str(req, "token_card_uuid"));
            case "/api2/fridge/product/menu": return menu(user, str(req, "fridge"), req.has("all") && req.get("all").getAsBoolean(), base);
            case "/api2/fridge/product/add/proposition": return vote(user, req);
            case "/api2/fridge/product/add/new/proposition": return proposition(user, str(req, "fridge"), str(req, "text"));
            case "/api2/fridge/certificate/info": return certificates(base);
            case "/api2/transaction/history": return history(user, req.has("page") ? req.get("page").getAsInt() : 1, base);
            case "/api2/transaction/getDetails": return paymentDetails(user, req.get("id").getAsInt(), base);
        }
        return new Reply(404, "application/json", GSON.toJson(error(404, "unknown path " + path)).getBytes(StandardCharsets.UTF_8));
    }

    // ---- Login, codes, PINs and tokens ----

    Reply appInfo() {
        String now = LocalDateTime.now().format(DATE), utc = LocalDateTime.now(ZoneOffset.UTC).format(DATE);
        return json(Map.of("name", seed.app.name, "date_server", now, "date_UTC", utc, "critical_version", seed.app.critical_version));
    }

    Reply login(JsonObject req) {
        String phone = str(req, "phone");
        Integer code = integer(req, "code"), pin = integer(req, "pin_code");
        if (phone == null || !phone.matches("\\d{9,15}")) return json(error(901, "invalid phone number"));
        User user = users.get(phone);
        if (code == null && pin == null) {
            // Identification step: a new phone or a user without a PIN gets an SMS code.
            if (user != null && user.pin != null) return json(ok("new", false, "send", false, "pin_code", true));
            sendSms(phone);
            return json(ok("new", user == null, "send", true, "pin_code", false));
        }
        if (code != null) {
            if (!String.valueOf(code).equals(smsCodes.get(phone))) return json(error(905, "wrong SMS code"));
            smsCodes.remove(phone);
            if (user == null) {
                user = new User();
                user.id = nextId++;
                user.phone = phone;
                users.put(phone, user);
            }
            if (pin != null) user.pin = pin; // restore or change of the PIN
            return json(token(user));
        }
        if (user == null) return json(error(904, "user not found"));
        if (user.pin == null) return json(error(908, "PIN is not set"));
        if (!user.pin.equals(pin)) return json(error(907, "wrong PIN"));
        return json(token(user));
    }

    Reply forgotPin(JsonObject req) {
        String phone = str(req, "phone");
        if (phone == null || !users.containsKey(phone)) return json(error(904, "user not found"));
        sendSms(phone);
        return json(ok("send", true));
    }

    Reply refresh(String auth) {
        // An expired token may still be swapped for a new one; it is revoked either way.
        Session session = auth == null ? null : sessions.remove(bare(auth));
        if (session == null || !users.containsKey(session.phone())) return json(error(102, "token is unknown"));
        return json(token(users.get(session.phone())));
    }

    void sendSms(String phone) {
        String code = String.valueOf(1000 + RANDOM.nextInt(9000));
        smsCodes.put(phone, code);
        System.out.println("SMS to +" + phone + ": your code is " + code);
    }

    Map<String, Object> token(User user) {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        long expires = System.currentTimeMillis() / 1000 + seed.token_ttl_seconds;
        sessions.put(token.toString(), new Session(user.phone, expires));
        return ok("access_token", token.toString(), "expires_in", expires);
    }

    User user(String auth) {
        Session session = auth == null ? null : sessions.get(bare(auth));
        if (session == null || session.expires() <= System.currentTimeMillis() / 1000) return null;
        return users.get(session.phone());
    }

    static String bare(String auth) {
        return auth.startsWith("Bearer ") ? auth.substring(7) : auth;
    }

    Reply activate(JsonObject req) throws Exception {
        // Card service: auth.hash must be MD5(app_id + key + nonce) with the app's seeded key.
        JsonObject sign = req.getAsJsonObject("auth");
        int appId = sign.get("app_id").getAsInt();
        String key = seed.apps.stream().filter(a -> a.app_id == appId).map(a -> a.key).findFirst().orElse(null);
        if (key == null || !md5(appId + key + str(sign, "nonce")).equals(str(sign, "hash"))) return json(error(701, "bad signature"));
        int userId = req.get("user_id").getAsInt();
        User user = users.values().stream().filter(u -> u.id == userId).findFirst().orElse(null);
        if (user == null) return json(error(702, "user not found"));
        if (!String.valueOf(str(req, "activate_code")).equals(smsCodes.get(user.phone))) return json(error(703, "wrong activation code"));
        smsCodes.remove(user.phone);
        Map<String, Object> token = token(user);
        return json(ok("activated", true, "authToken", token.get("access_token"), "fingerprint", md5(user.phone + token.get("access_token"))));
    }

    // ---- User ----

    Reply userState(User user) {
        if (user.debt > 0) return json(ok("state", 3, "amount", user.debt));
        return json(ok("state", user.trusted ? 1 : 2, "amount", 0));
    }

    Reply updateSettings(User user, JsonObject req) {
        JsonObject data = req.getAsJsonObject("data");
        String setting = str(req, "setting");
        if (data == null || setting == null) return json(error(910, "setting and data are required"));
        switch (setting) {
            case "pin_code":
                boolean on = data.has("status") && data.get("status").getAsBoolean();
                Integer pin = integer(data, "code");
                if (on && (pin == null || pin < 0 || pin > 9999)) return json(error(910, "a 4-digit PIN is required"));
                user.pin = on ? pin : null;
                break;
            case "lang":
            case "firebase_token":
                String value = str(data, "value");
                if (value == null) return json(error(910, "value is required"));
                if (setting.equals("lang")) user.lang = value; else user.firebase_token = value;
                break;
            default:
                return json(error(911, "unknown setting " + setting));
        }
        return json(ok());
    }

    Reply pushToken(User user, String token) {
        if (token == null || token.isBlank()) return json(error(910, "token is required"));
        user.firebase_token = token;
        return json(ok());
    }

    // ---- Cards and 3-D Secure ----

    Reply cardList(User user) {
        return json(ok("total", user.cards.size(), "cards", user.cards));
    }

    Reply createCard(User user, JsonObject req, String base) {
        String number = String.valueOf(str(req, "card_number")), cvv = String.valueOf(str(req, "cvv"));
        String year = String.valueOf(str(req, "expire_year")), month = String.valueOf(str(req, "expire_month"));
        if (!number.matches("\\d{13,19}") || !luhn(number)) return json(error(830, "invalid card number"));
        if (!year.matches("\\d{4}") || !month.matches("0[1-9]|1[0-2]")
                || YearMonth.of(Integer.parseInt(year), Integer.parseInt(month)).isBefore(YearMonth.now())) return json(error(831, "card expired"));
        if (!cvv.matches("\\d{3}")) return json(error(832, "invalid CVV"));
        Card card = new Card();
        card.uuid = java.util.UUID.randomUUID().toString();
        card.name = str(req, "name") == null ? "" : str(req, "name");
        card.description = str(req, "description") == null ? "" : str(req, "description");
        card.pan = number.substring(0, 6) + "*".repeat(number.length() - 10) + number.substring(number.length() - 4);
        String session = java.util.UUID.randomUUID().toString();
        pending3ds.put(session, new PendingCard(user.phone, card));
        return json(ok("is_frame", false, "url", base + "/3ds/" + session));
    }

    Reply page3ds(String session) {
        PendingCard pending = pending3ds.get(session);
        if (pending == null) return html("<html><body><pre>" + GSON.toJson(error(833, "unknown 3-D Secure session")) + "</pre></body></html>");
        String button = "<button name='action' value='%s' style='font-size:20px;margin:8px'>%s</button>";
        return html("<html><head><meta name='viewport' content='width=device-width'></head><body style='font-family:sans-serif'>"
                + "<h3>3-D Secure</h3><p>Confirm adding the card " + pending.card().pan + "</p>"
                + "<form method='post' action='/3ds/" + session + "'>" + String.format(button, "confirm", "Confirm")
                + String.format(button, "cancel", "Cancel") + "</form></body></html>");
    }

    Reply confirm3ds(String session, String action) {
        PendingCard pending = pending3ds.remove(session);
        Map<String, Object> result;
        if (pending == null || !users.containsKey(pending.phone())) result = error(833, "unknown 3-D Secure session");
        else if (!"confirm".equals(action)) result = error(834, "3-D Secure declined");
        else {
            users.get(pending.phone()).cards.add(pending.card());
            result = ok();
        }
        return html("<html><body><pre>" + GSON.toJson(result) + "</pre></body></html>");
    }

    Reply removeCard(User user, String uuid) {
        if (!user.cards.removeIf(c -> c.uuid.equals(uuid))) return json(error(820, "card not found"));
        return json(ok());
    }

    Card card(User user, String uuid) {
        return user.cards.stream().filter(c -> c.uuid.equals(uuid) && c.status == 1).findFirst().orElse(null);
    }

    // ---- Fridges and payments ----

    Reply fridgeList() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Fridge f : fridges.values())
            list.add(map("uuid", f.uuid, "name", f.name, "address", f.address, "is_active", f.is_active,
                    "discount", f.discount, "coordinate", f.coordinate));
        return json(ok("fridge_list", list));
    }

    Reply fridgeDetails(String uuid, String base) {
        Fridge f = fridges.get(uuid);
        if (f == null) return json(error(811, "fridge not found"));
        return json(ok("info", map("name", f.name, "address", f.address, "location", f.location,
                "fridge_img", base + "/images/fridge-" + f.uuid + ".png", "schema_img", base + "/images/schema-" + f.uuid + ".png")));
    }

    Reply validate(String uuid) {
        Fridge f = fridges.get(uuid);
        if (f == null) return json(error(811, "fridge not found"));
        return json(ok("validate", f.is_active, "amount", f.is_active ? f.hold_amount : 0));
    }

    Reply payment(User user, String uuid, String cardId) {
        Fridge f = fridges.get(uuid);
        if (f == null || !f.is_active) return json(error(813, "fridge unavailable"));
        if (card(user, cardId) == null) return json(error(820, "card not found"));
        addHistory(user, f.uuid, f.hold_amount);
        openDoor(user.phone);
        return json(ok());
    }

    Reply payDebt(User user, String cardId) {
        if (card(user, cardId) == null) return json(ok("success", false));
        if (user.debt > 0) addHistory(user, user.debt_fridge, user.debt);
        user.debt = 0;
        return json(ok("success", true));
    }

    void addHistory(User user, String fridge, int amount) {
        Entry e = new Entry();
        e.id = nextId++;
        e.fridge = fridge;
        e.amount = amount;
        e.date = LocalDateTime.now().format(DATE);
        user.history.add(e);
    }

    /** The door of the paid fridge opens, closes and the purchase is processed, a moment apart. */
    void openDoor(String phone) {
        new Thread(() -> {
            ConnectionFactory factory = new ConnectionFactory();
            factory.setHost(System.getProperty("neurostore.rabbit.host", "127.0.0.1"));
            factory.setUsername(RABBIT_USER);
            factory.setPassword(RABBIT_PASS);
            long delay = Long.getLong("neurostore.door.delay", 1500);
            try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel()) {
                channel.exchangeDeclare("fridge_actions", "direct");
                for (String action : new String[]{"open", "close", "processing"}) {
                    Thread.sleep(delay);
                    channel.basicPublish("fridge_actions", md5(phone), null, ("{\"action\":\"" + action + "\"}").getBytes(StandardCharsets.UTF_8));
                    System.out.println("fridge of +" + phone + ": " + action);
                }
            } catch (Exception e) {
                System.out.println("door events not published: " + e);
            }
        }).start();
    }

    // ---- Menus, votes and propositions ----

    Reply menu(User user, String uuid, boolean all, String base) {
        Fridge f = fridges.get(uuid);
        if (f == null) return json(error(811, "fridge not found"));
        Map<Integer, Set<String>> fridgeVotes = votes.getOrDefault(uuid, Map.of());
        List<Map<String, Object>> menu = new ArrayList<>();
        for (Category c : seed.categories) {
            List<Map<String, Object>> items = new ArrayList<>();
            for (Product p : products.values()) {
                if (p.category != c.id || !(all || f.products.contains(p.id))) continue;
                Set<String> voters = fridgeVotes.getOrDefault(p.id, Set.of());
                items.add(map("id", p.id, "name", p.name, "img", base + "/images/product-" + p.id + ".png", "price", p.price,
                        "weight", p.weight, "description", p.description,
                        "voice", map("count", voters.size(), "my", voters.contains(user.phone))));
            }
            if (!items.isEmpty())
                menu.add(map("category", map("id", c.id, "name", c.name, "img", base + "/images/category-" + c.id + ".png"), "products", items));
        }
        return json(ok("menu_list", menu));
    }

    Reply vote(User user, JsonObject req) {
        String uuid = str(req, "fridge");
        if (!fridges.containsKey(uuid)) return json(error(811, "fridge not found"));
        List<Integer> ids = new ArrayList<>();
        if (req.has("product_ids")) for (JsonElement id : req.getAsJsonArray("product_ids")) ids.add(id.getAsInt());
        if (ids.isEmpty() || !products.keySet().containsAll(ids)) return json(error(840, "unknown or no products"));
        // The list is the user's whole wish list for this fridge: it replaces the earlier votes.
        Map<Integer, Set<String>> fridgeVotes = votes.computeIfAbsent(uuid, k -> new HashMap<>());
        fridgeVotes.values().forEach(voters -> voters.remove(user.phone));
        for (int id : ids) fridgeVotes.computeIfAbsent(id, k -> new HashSet<>()).add(user.phone);
        return json(ok());
    }

    Reply proposition(User user, String uuid, String text) {
        if (!fridges.containsKey(uuid)) return json(error(811, "fridge not found"));
        if (text == null || text.isBlank()) return json(error(841, "empty proposition"));
        propositions.add(Map.of("fridge", uuid, "phone", user.phone, "text", text));
        System.out.println("proposition for " + uuid + " from +" + user.phone + ": " + text);
        return json(ok());
    }

    // ---- Certificates, history and receipts ----

    Reply certificates(String base) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String slug : seed.certificates)
            list.add(map("slug", slug, "link", base + "/files/certificates/" + encodePath(slug) + ".pdf"));
        return json(ok("info", list));
    }

    Reply history(User user, int page, String base) {
        int size = Math.max(1, seed.page_size), count = user.history.size();
        int last = Math.max(1, (count + size - 1) / size);
        page = Math.max(1, page);
        List<Map<String, Object>> data = new ArrayList<>();
        for (int i = count - 1 - (page - 1) * size; i >= 0 && i > count - 1 - page * size; i--) {
            Entry e = user.history.get(i);
            Fridge f = fridges.get(e.fridge);
            data.add(map("id", e.id, "status", e.status, "amount", e.amount, "date", e.date,
                    "fridge", map("token", e.fridge, "name", f == null ? e.fridge : f.name, "logo", base + "/images/logo-" + e.fridge + ".png")));
        }
        return json(ok("currentPage", page, "lastPage", last, "data", data));
    }

    Reply paymentDetails(User user, int id, String base) {
        Entry e = user.history.stream().filter(h -> h.id == id).findFirst().orElse(null);
        if (e == null) return json(error(850, "transaction not found"));
        return json(ok("transactions_list", List.of(map("id", e.id, "status", e.status, "amount", e.amount, "date", e.date,
                "receipt", e.status == 1 ? base + "/receipt/" + e.id : null))));
    }

    Reply receipt(int id) {
        for (User u : users.values())
            for (Entry e : u.history)
                if (e.id == id && e.status == 1) {
                    Fridge f = fridges.get(e.fridge);
                    return html(String.format("<html><body style='font-family:monospace'><h3>Receipt No. %d</h3><p>%s<br>%s</p>"
                            + "<p>Date: %s<br>Amount: %d.%02d</p></body></html>", e.id,
                            f == null ? e.fridge : escape(f.name), f == null ? "" : escape(f.address), e.date, e.amount / 100, e.amount % 100));
                }
        return new Reply(404, "text/plain", "no such receipt".getBytes(StandardCharsets.UTF_8));
    }

    Reply certificate(String slug) {
        if (!seed.certificates.contains(slug)) return new Reply(404, "text/plain", "no such certificate".getBytes(StandardCharsets.UTF_8));
        return new Reply(200, "application/pdf", pdf("Certificate: " + slug));
    }

    /** A one-page PDF 1.4 document showing one line of text in Helvetica. */
    static byte[] pdf(String text) {
        String safe = text.replaceAll("[^\\x20-\\x7E]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        String stream = "BT /F1 18 Tf 36 100 Td (" + safe + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 420 200] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(out.length());
            out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) out.append(String.format("%010d 00000 n \n", offset));
        out.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** A plain placeholder: a 96x96 square of one solid colour picked from the image's name. */
    static byte[] png(String name) throws Exception {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xffff) / 65536f, 0.45f, 0.85f);
        for (int y = 0; y < 96; y++) for (int x = 0; x < 96; x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    Reply sink(String text) {
        if (text == null || text.isBlank()) return new Reply(400, "application/json", "{\"ok\":false}".getBytes(StandardCharsets.UTF_8));
        messages.add(text);
        System.out.println("message #" + messages.size() + ":\n" + text);
        return json(map("ok", true, "message_id", messages.size()));
    }

    // ---- Helpers ----

    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }

    static Map<String, Object> ok(Object... pairs) {
        Map<String, Object> m = map("error", map("code", 0, "message", ""));
        m.putAll(map(pairs));
        return m;
    }

    static Map<String, Object> error(int code, String message) {
        return map("error", map("code", code, "message", message));
    }

    static Reply json(Object body) {
        return new Reply(200, "application/json", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    static Reply html(String body) {
        return new Reply(200, "text/html", body.getBytes(StandardCharsets.UTF_8));
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    static Integer integer(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : null;
    }

    static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static String encodePath(String s) {
        return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
