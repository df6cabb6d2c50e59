// Backend stand-in: the in-memory state and every REST answer of the app's backend.
package talraro.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.IntConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps everything in memory from the seed file, and it is lost on exit. Showings are made once,
 * at load, for today and the next four days from each show's daily times in Rome time, skipping
 * times already past. No showing is added after that.
 */
public class Store {

    static final String MEDIA = "http://backend.example:8000/media/";
    static final DateTimeFormatter START = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    static final DateTimeFormatter CREATED = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'").withZone(ZoneOffset.UTC);

    static class Fail extends RuntimeException {
        final int status;
        Fail(int status, String detail) { super(detail); this.status = status; }
    }

    static class Reply {
        final int status;
        final JsonNode body;
        Reply(int status, JsonNode body) { this.status = status; this.body = body; }
    }

    static class Account {
        int id;
        String firstName = "", lastName = "", email = "", password, social;
        Map<Integer, Integer> favMovies = new LinkedHashMap<>(), favTheaters = new LinkedHashMap<>();
        Map<String, Boolean> devices = new LinkedHashMap<>();
        List<ObjectNode> notifications = new ArrayList<>(), cards = new ArrayList<>();
    }

    static class Cart {
        int id, projection;
        Account owner;
        List<String> seats;
        double price;
        String coupon;
        boolean bought;
    }

    static class Booking {
        int id, projection, firstTicket;
        List<String> seats;
        long at;
    }

    private final ObjectMapper json = new ObjectMapper();
    private final SecureRandom random = new SecureRandom();
    private final JsonNode settings, promo;
    private final double price;
    private final Map<Integer, ObjectNode> movies = new LinkedHashMap<>(), theaters = new LinkedHashMap<>(),
            rooms = new LinkedHashMap<>(), projections = new LinkedHashMap<>();
    private final Map<Integer, double[]> priorVotes = new HashMap<>();
    private final Map<Integer, Map<Integer, Integer>> votes = new HashMap<>();
    private final Map<Integer, Set<String>> roomSeats = new HashMap<>(), taken = new HashMap<>();
    private final Map<Integer, Instant> startAt = new HashMap<>();
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<Integer, Cart> carts = new HashMap<>();
    private final Map<Account, List<Booking>> bookings = new HashMap<>();
    private int nextId = 1;
    private IntConsumer seatsChanged = id -> { };

    public Store(JsonNode data) {
        settings = data.get("settings");
        promo = data.get("promo_codes");
        price = data.get("price").asDouble();
        for (JsonNode m : data.get("movies")) {
            ObjectNode movie = (ObjectNode) m.deepCopy();
            priorVotes.put(movie.get("id").asInt(), new double[]{movie.path("average_rating").asDouble(), movie.path("votes").asInt()});
            movie.remove("votes");
            movies.put(movie.get("id").asInt(), movie);
        }
        for (JsonNode t : data.get("theaters"))
            theaters.put(t.get("id").asInt(), (ObjectNode) t.deepCopy());
        for (JsonNode r : data.get("rooms"))
            rooms.put(r.get("id").asInt(), room(r));
        ZoneId rome = ZoneId.of("Europe/Rome");
        LocalDate today = LocalDate.now(rome);
        Instant now = Instant.now();
        for (int day = 0; day < 5; day++)
            for (JsonNode show : data.get("shows"))
                for (JsonNode time : show.get("times")) {
                    Instant at = LocalDateTime.of(today.plusDays(day), LocalTime.parse(time.asText())).atZone(rome).toInstant();
                    if (at.isAfter(now))
                        projection(show, at);
                }
        for (JsonNode a : data.get("accounts")) {
            Account account = account(a.get("first_name").asText(), a.get("last_name").asText(), a.get("email").asText(), a.get("password").asText());
            for (JsonNode card : a.get("cards"))
                account.cards.add((ObjectNode) card.deepCopy());
            for (JsonNode n : a.get("notifications"))
                notify(account, n.get("text").asText(), n.get("read_more").asText(), n.get("html").asText(), n.get("image").asText());
        }
    }

    private ObjectNode room(JsonNode r) {
        ObjectNode room = json.createObjectNode();
        room.put("id", r.get("id").asInt());
        room.put("name", r.get("name").asText());
        // Every room gets the same layout whatever the data says, and only its id, name and
        // theater are read. The layout is a 420 by 420 area, a screen strip and 48 seats in rows A
        // to F numbered 1 to 8, so C-5 sits at x 220, y 190.
        ObjectNode topology = room.putObject("topology");
        topology.put("width", 420);
        topology.put("height", 420);
        ObjectNode screen = topology.putObject("screen");
        screen.put("x", 20);
        screen.put("y", 20);
        screen.put("width", 380);
        screen.put("height", 20);
        ArrayNode seats = topology.putArray("seats");
        Set<String> names = new LinkedHashSet<>();
        for (int row = 0; row < 6; row++)
            for (int n = 1; n <= 8; n++) {
                String name = (char) ('A' + row) + "-" + n;
                ObjectNode seat = seats.addObject();
                seat.put("x", 20 + (n - 1) * 50);
                seat.put("y", 90 + row * 50);
                seat.put("width", 40);
                seat.put("height", 40);
                seat.put("name", name);
                seat.put("remote_id", r.get("id").asInt() + ":" + name);
                names.add(name);
            }
        roomSeats.put(r.get("id").asInt(), names);
        room.put("theater", r.get("theater").asInt());
        return room;
    }

    private void projection(JsonNode show, Instant at) {
        ObjectNode room = rooms.get(show.get("room").asInt());
        ObjectNode p = json.createObjectNode();
        int id = nextId++;
        p.put("id", id);
        p.put("start_at", START.format(at));
        p.put("theater", room.get("theater").asInt());
        p.put("movie", show.get("movie").asInt());
        p.put("room", room.get("id").asInt());
        p.put("room_name", room.get("name").asText());
        p.put("price", price);
        projections.put(id, p);
        startAt.put(id, at);
        taken.put(id, new TreeSet<>());
    }

    private Account account(String firstName, String lastName, String email, String password) {
        Account a = new Account();
        a.id = nextId++;
        a.firstName = firstName;
        a.lastName = lastName;
        a.email = email;
        a.password = password;
        accounts.add(a);
        return a;
    }

    private void notify(Account a, String text, String readMore, String html, String image) {
        ObjectNode n = json.createObjectNode();
        n.put("id", nextId++);
        n.put("image", image);
        n.put("text", text);
        n.put("read_more", readMore);
        n.put("html", html);
        n.put("is_read", false);
        n.put("created_on", CREATED.format(Instant.now()));
        a.notifications.add(0, n);
    }

    public synchronized void onSeatsChanged(IntConsumer listener) {
        seatsChanged = listener;
    }

    public synchronized List<Integer> projectionIds() {
        return new ArrayList<>(projections.keySet());
    }

    public synchronized String occupied(int projection) {
        ObjectNode o = json.createObjectNode();
        ArrayNode list = o.putArray("occupied");
        for (String seat : taken.get(projection))
            list.add(seat);
        return o.toString();
    }

    private static String text(JsonNode body, String field) {
        JsonNode v = body.path(field);
        return v.isTextual() ? v.textValue().trim() : "";
    }

    private static void need(boolean ok, int status, String detail) {
        if (!ok)
            throw new Fail(status, detail);
    }

    private Reply ok(int status, JsonNode body) {
        return new Reply(status, body);
    }

    private Reply detail(int status, String detail) {
        return ok(status, json.createObjectNode().put("detail", detail));
    }

    private String newKey() {
        byte[] b = new byte[20];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b)
            s.append(String.format("%02x", x));
        return s.toString();
    }

    private Reply login(Account a) {
        String key = newKey();
        sessions.put(key, a);
        return ok(200, json.createObjectNode().put("key", key));
    }

    private Account byEmail(String email) {
        for (Account a : accounts)
            if (a.email.equalsIgnoreCase(email))
                return a;
        return null;
    }

    private Account auth(String key) {
        Account a = key == null ? null : sessions.get(key);
        need(a != null, 401, key == null ? "Credenziali di autenticazione non fornite." : "Token non valido.");
        return a;
    }

    public synchronized Reply handle(String method, String path, String key, JsonNode body) {
        try {
            return route(method + " " + path, key, body);
        } catch (Fail f) {
            return detail(f.status, f.getMessage());
        }
    }

    private Matcher m;

    private boolean is(String request, String pattern) {
        m = Pattern.compile(pattern).matcher(request);
        return m.matches();
    }

    private int arg() {
        return Integer.parseInt(m.group(1));
    }

    private Reply route(String r, String key, JsonNode body) {
        if (is(r, "POST /api/auth/login/")) {
            String email = text(body, "email"), password = text(body, "password");
            need(!email.isEmpty() && !password.isEmpty(), 400, "Inserisci email e password.");
            Account a = byEmail(email);
            need(a != null && password.equals(a.password), 400, "Impossibile accedere con le credenziali fornite.");
            return login(a);
        }
        if (is(r, "POST /api/auth/social/([^/]+)/")) {
            String social = m.group(1);
            need(social.equals("facebook") || social.equals("google"), 404, "Social sconosciuto.");
            // The token or code is never checked with Facebook or Google: any non-empty one signs
            // in. The same provider and token always reach the same account, and a new token makes
            // an account with empty names and email.
            String token = text(body, body.has("access_token") ? "access_token" : "code");
            need(!token.isEmpty(), 400, "Token o codice mancante.");
            String identity = social + ":" + token;
            for (Account a : accounts)
                if (identity.equals(a.social))
                    return login(a);
            Account a = account("", "", "", null);
            a.social = identity;
            return login(a);
        }
        if (is(r, "POST /api/auth/password/reset/")) {
            String email = text(body, "email");
            need(!email.isEmpty(), 400, "Inserisci la email.");
            need(byEmail(email) != null, 404, "Email non registrata.");
            // Only checks that the email is registered; no mail is sent.
            return detail(200, "Mail sent");
        }
        if (is(r, "POST /api/auth/registration/")) {
            String first = text(body, "first_name"), last = text(body, "last_name"), email = text(body, "email"), password = text(body, "password");
            need(!first.isEmpty() && !last.isEmpty() && !email.isEmpty() && !password.isEmpty(), 400, "Compila tutti i campi.");
            need(byEmail(email) == null, 400, "Email gia' registrata.");
            return ok(201, profile(account(first, last, email, password)));
        }
        if (is(r, "GET /api/content/"))
            return ok(200, content(key == null ? null : sessions.get(key)));
        if (is(r, "GET /api/rooms/(\\d+)/")) {
            ObjectNode room = rooms.get(arg());
            need(room != null, 404, "Sala non trovata.");
            ObjectNode out = room.deepCopy();
            out.remove("theater");
            return ok(200, out);
        }
        Account a;
        if (is(r, "POST /api/devices/")) {
            a = auth(key);
            String id = text(body, "registration_id");
            need(!id.isEmpty(), 400, "registration_id mancante.");
            // The registration id is only recorded; nothing here sends pushes to it.
            a.devices.put(id, body.path("active").asBoolean(true));
            return ok(201, json.createObjectNode().put("registration_id", id).put("active", a.devices.get(id)));
        }
        if (is(r, "GET /api/profile/"))
            return ok(200, profile(auth(key)));
        if (is(r, "PUT /api/profile/")) {
            a = auth(key);
            String first = text(body, "first_name"), last = text(body, "last_name"), email = text(body, "email");
            need(!first.isEmpty() && !last.isEmpty() && !email.isEmpty(), 400, "Compila tutti i campi.");
            Account other = byEmail(email);
            need(other == null || other == a, 400, "Email gia' registrata.");
            a.firstName = first;
            a.lastName = last;
            a.email = email;
            return ok(200, profile(a));
        }
        if (is(r, "POST /api/movies/(\\d+)/rating/")) {
            a = auth(key);
            int movie = arg(), vote = body.path("vote").asInt(0);
            need(movies.containsKey(movie), 404, "Film non trovato.");
            need(vote >= 1 && vote <= 5, 400, "Il voto deve essere tra 1 e 5.");
            votes.computeIfAbsent(movie, x -> new HashMap<>()).put(a.id, vote);
            return ok(200, json.createObjectNode().put("movie", movie).put("vote", vote).put("average_rating", average(movie)));
        }
        if (is(r, "(POST|GET) /api/favourites/(movies|theaters)/") || is(r, "DELETE /api/favourites/(movies|theaters)/(\\d+)/")) {
            a = auth(key);
            boolean isMovie = r.contains("/movies/");
            return favourites(r.substring(0, r.indexOf(' ')), a, isMovie ? "movie" : "theater", isMovie ? a.favMovies : a.favTheaters,
                    isMovie ? movies : theaters, body, r.startsWith("DELETE") ? Integer.parseInt(m.group(2)) : 0);
        }
        if (is(r, "POST /api/carts/"))
            return createCart(auth(key), body);
        if (is(r, "(GET|DELETE) /api/carts/(\\d+)/")) {
            a = auth(key);
            Cart c = openCart(a, Integer.parseInt(m.group(2)));
            if (r.startsWith("GET"))
                return ok(200, cart(c));
            carts.remove(c.id);
            taken.get(c.projection).removeAll(c.seats);
            seatsChanged.accept(c.projection);
            return ok(204, null);
        }
        if (is(r, "GET /api/braintree/token/")) {
            auth(key);
            ObjectNode out = json.createObjectNode();
            // A fresh random 40-character hex string, not a client token issued by Braintree.
            out.putObject("braintree").put("token", newKey());
            return ok(200, out);
        }
        if (is(r, "POST /api/carts/(\\d+)/purchase/"))
            return purchase(auth(key), arg(), text(body, "nonce"));
        if (is(r, "POST /api/carts/(\\d+)/promo/")) {
            a = auth(key);
            Cart c = openCart(a, arg());
            String code = text(body, "code").toUpperCase();
            need(promo.has(code), 402, "Codice promozionale non valido.");
            int discount = promo.get(code).asInt();
            c.price = Math.round(c.seats.size() * price(c) * (100 - discount)) / 100.0;
            c.coupon = code + ": sconto del " + discount + "%";
            return ok(200, cart(c));
        }
        if (is(r, "GET /api/bookings/")) {
            a = auth(key);
            ArrayNode out = json.createArrayNode();
            List<Booking> list = bookings.getOrDefault(a, new ArrayList<>());
            for (int i = list.size() - 1; i >= 0; i--)
                out.add(booking(list.get(i)));
            return ok(200, out);
        }
        if (is(r, "GET /api/notifications/")) {
            a = auth(key);
            ArrayNode out = json.createArrayNode();
            for (ObjectNode n : a.notifications) {
                out.add(n.deepCopy());
                n.put("is_read", true);
            }
            return ok(200, out);
        }
        if (is(r, "DELETE /api/notifications/([^/]+)/"))
            return remove(auth(key).notifications, "id", m.group(1));
        if (is(r, "GET /api/payment-methods/")) {
            ArrayNode out = json.createArrayNode();
            for (ObjectNode card : auth(key).cards)
                out.add(card);
            return ok(200, out);
        }
        if (is(r, "DELETE /api/payment-methods/([^/]+)/"))
            return remove(auth(key).cards, "token", m.group(1));
        return detail(404, "Non trovato.");
    }

    private Reply remove(List<ObjectNode> list, String field, String value) {
        for (Iterator<ObjectNode> it = list.iterator(); it.hasNext(); )
            if (it.next().get(field).asText().equals(value)) {
                it.remove();
                return ok(204, null);
            }
        return detail(404, "Non trovato.");
    }

    private ObjectNode profile(Account a) {
        ObjectNode p = json.createObjectNode();
        p.put("id", a.id);
        p.put("first_name", a.firstName);
        p.put("last_name", a.lastName);
        p.put("email", a.email);
        ObjectNode inner = p.putObject("profile");
        inner.put("avatar", MEDIA + "avatar-" + a.id + ".png");
        int unread = 0;
        for (ObjectNode n : a.notifications)
            if (!n.get("is_read").asBoolean())
                unread++;
        inner.put("unread_notifications", unread);
        int cart = 0;
        for (Cart c : carts.values())
            if (c.owner == a && !c.bought && c.id > cart)
                cart = c.id;
        inner.put("cart", cart);
        return p;
    }

    private double average(int movie) {
        double[] prior = priorVotes.get(movie);
        double sum = prior[0] * prior[1], count = prior[1];
        for (int v : votes.getOrDefault(movie, Map.of()).values()) {
            sum += v;
            count++;
        }
        return count == 0 ? 0 : Math.round(sum / count * 10) / 10.0;
    }

    private static int favouriteOf(Map<Integer, Integer> favourites, int id) {
        for (Map.Entry<Integer, Integer> e : favourites.entrySet())
            if (e.getValue() == id)
                return e.getKey();
        return 0;
    }

    private ObjectNode movie(int id, Account a) {
        ObjectNode m = movies.get(id).deepCopy();
        m.put("favourite_id", a == null ? 0 : favouriteOf(a.favMovies, id));
        m.put("my_rating", a == null ? 0 : votes.getOrDefault(id, Map.of()).getOrDefault(a.id, 0));
        m.put("average_rating", average(id));
        return m;
    }

    private ObjectNode theater(int id, Account a) {
        return theaters.get(id).deepCopy().put("favourite_id", a == null ? 0 : favouriteOf(a.favTheaters, id));
    }

    private ArrayNode content(Account a) {
        ArrayNode out = json.createArrayNode();
        ArrayNode list = out.addObject().putArray("movie");
        for (int id : movies.keySet())
            list.add(movie(id, a));
        list = out.addObject().putArray("theater");
        for (int id : theaters.keySet())
            list.add(theater(id, a));
        list = out.addObject().putArray("projection");
        Instant now = Instant.now();
        for (ObjectNode p : projections.values())
            if (startAt.get(p.get("id").asInt()).isAfter(now))
                list.add(p);
        out.addObject().set("settings", settings);
        return out;
    }

    private Reply favourites(String method, Account a, String kind, Map<Integer, Integer> favourites,
                             Map<Integer, ObjectNode> items, JsonNode body, int favourite) {
        if (method.equals("GET")) {
            ArrayNode out = json.createArrayNode();
            for (Map.Entry<Integer, Integer> e : favourites.entrySet()) {
                ObjectNode f = out.addObject().put("id", e.getKey());
                f.set(kind, kind.equals("movie") ? movie(e.getValue(), a) : theater(e.getValue(), a));
            }
            return ok(200, out);
        }
        if (method.equals("DELETE")) {
            need(favourites.remove(favourite) != null, 404, "Preferito non trovato.");
            return ok(204, null);
        }
        int id = body.path(kind).asInt(0);
        need(items.containsKey(id), 404, "Non trovato.");
        int existing = favouriteOf(favourites, id), status = 200;
        if (existing == 0) {
            favourites.put(existing = nextId++, id);
            status = 201;
        }
        return ok(status, json.createObjectNode().put("id", existing).put(kind, id));
    }

    private double price(Cart c) {
        return projections.get(c.projection).get("price").asDouble();
    }

    private Cart openCart(Account a, int id) {
        Cart c = carts.get(id);
        need(c != null && c.owner == a && !c.bought, 404, "Carrello non trovato.");
        return c;
    }

    private Reply createCart(Account a, JsonNode body) {
        int projection = body.path("projection").asInt(0);
        need(projections.containsKey(projection), 404, "Spettacolo non trovato.");
        Set<String> seats = new LinkedHashSet<>();
        for (JsonNode s : body.path("seats"))
            seats.add(s.asText());
        need(!seats.isEmpty(), 400, "Nessun posto scelto.");
        need(roomSeats.get(projections.get(projection).get("room").asInt()).containsAll(seats), 400, "Posto sconosciuto.");
        for (String s : seats)
            need(!taken.get(projection).contains(s), 409, "Il posto " + s + " e' gia' occupato.");
        Cart c = new Cart();
        c.id = nextId++;
        c.owner = a;
        c.projection = projection;
        c.seats = new ArrayList<>(seats);
        c.price = seats.size() * price(c);
        carts.put(c.id, c);
        taken.get(projection).addAll(seats);
        seatsChanged.accept(projection);
        return ok(201, cart(c));
    }

    private ObjectNode projectionInfo(int id) {
        ObjectNode p = projections.get(id), movie = movies.get(p.get("movie").asInt()), theater = theaters.get(p.get("theater").asInt());
        ObjectNode out = json.createObjectNode();
        out.put("movie_title", movie.get("title").asText());
        out.put("theater_name", theater.get("name").asText());
        out.put("room_name", p.get("room_name").asText());
        out.put("theater_address", theater.get("address").asText());
        out.put("start_at", p.get("start_at").asText());
        out.put("movie_playbill", movie.get("playbill").asText());
        return out;
    }

    private ObjectNode cart(Cart c) {
        ObjectNode out = json.createObjectNode();
        out.put("id", c.id);
        out.put("price", c.price);
        ArrayNode seats = out.putArray("seats");
        for (String s : c.seats)
            seats.add(s);
        if (c.coupon == null)
            out.putNull("coupon_text");
        else
            out.put("coupon_text", c.coupon);
        out.set("projection", projectionInfo(c.projection).put("id", c.projection));
        return out;
    }

    private Reply purchase(Account a, int id, String nonce) {
        Cart c = carts.get(id);
        need(c != null && c.owner == a, 404, "Carrello non trovato.");
        need(!c.bought, 409, "Carrello gia' acquistato.");
        // No charge is made: a positive price needs only a nonce beginning with fake-valid-nonce,
        // and a free cart needs no nonce at all.
        need(c.price <= 0 || nonce.startsWith("fake-valid-nonce"), 402, "Pagamento rifiutato.");
        c.bought = true;
        // a paid purchase keeps the card it was paid with, as the billing vault does
        if (c.price > 0 && a.cards.stream().noneMatch(k -> k.get("token").asText().equals(nonce)))
            a.cards.add(json.createObjectNode().put("image_url", MEDIA + "visa.png").put("type", "Visa").put("expiration", "12/2030")
                    .put("last_4", nonce.substring(Math.max(0, nonce.length() - 4))).put("token", nonce));
        Booking b = new Booking();
        b.id = nextId++;
        b.projection = c.projection;
        b.seats = c.seats;
        b.firstTicket = nextId;
        nextId += c.seats.size();
        b.at = System.currentTimeMillis();
        bookings.computeIfAbsent(a, x -> new ArrayList<>()).add(b);
        ObjectNode info = projectionInfo(c.projection);
        notify(a, "Acquisto completato: " + info.get("movie_title").asText() + " al " + info.get("theater_name").asText(),
                "Vedi i tuoi biglietti", "<html><body><h3>Acquisto completato</h3><p>" + info.get("movie_title").asText() + " - "
                        + info.get("theater_name").asText() + ", " + info.get("start_at").asText() + "</p><p>Posti: "
                        + String.join(", ", c.seats) + "</p></body></html>", info.get("movie_playbill").asText());
        seatsChanged.accept(c.projection);
        return ok(200, booking(b));
    }

    /** What the QR code of ticket n encodes: its number, the showing and the seat; null for an unknown ticket. */
    public synchronized String ticketCode(int ticket) {
        for (List<Booking> list : bookings.values())
            for (Booking b : list)
                if (ticket >= b.firstTicket && ticket < b.firstTicket + b.seats.size())
                    return "Talraro ticket " + ticket + "; projection " + b.projection + "; seat " + b.seats.get(ticket - b.firstTicket);
        return null;
    }

    private ObjectNode booking(Booking b) {
        ObjectNode out = json.createObjectNode();
        // The wait is only time-based: for three seconds after purchase a booking reads pending
        // with no tickets. After that it reads te, with one ticket per seat whose QR image and PDF
        // Main generates.
        boolean ready = System.currentTimeMillis() - b.at >= 3000;
        out.put("id", b.id);
        out.put("status", ready ? "te" : "pending");
        ObjectNode p = projectionInfo(b.projection);
        ObjectNode movie = movies.get(projections.get(b.projection).get("movie").asInt());
        p.put("director", movie.get("director").asText());
        p.put("movie_average_rating", average(movie.get("id").asInt()));
        out.set("projection", p);
        ArrayNode tickets = out.putArray("tickets");
        for (int i = 0; ready && i < b.seats.size(); i++) {
            int ticket = b.firstTicket + i;
            String seat = b.seats.get(i);
            ObjectNode t = tickets.addObject();
            t.put("seat", seat);
            t.put("qrcode", MEDIA + "qr-" + ticket + ".png");
            t.put("info", "<html><body><h3>" + p.get("movie_title").asText() + "</h3><p>" + p.get("theater_name").asText() + ", "
                    + p.get("room_name").asText() + "</p><p>" + p.get("start_at").asText() + "</p><p>Posto " + seat + "</p></body></html>");
            t.put("pdf_ticket", MEDIA + "ticket-" + ticket + ".pdf");
        }
        return out;
    }
}
