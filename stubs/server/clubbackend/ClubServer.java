/*
 * Stand-in for the club's backend, which can't be had here: a small HTTP server (JDK
 * com.sun.net.httpserver) that answers the app's "private/<name>.php" calls with JSON computed
 * from its own in-memory store. The store is seeded at start from seed.txt beside this file and
 * serves the images in images/ beside it, plus the ones that members upload.
 *
 * Start: java stubs/server/clubbackend/ClubServer.java [port]   (from the project's root; 8089)
 */
package clubbackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ClubServer {

    public static final int DEFAULT_PORT = 8089;
    static final String API = "/clubapi/private/";
    static final String IMAGES = "/images/";
    static final String CONFIRMED = "CONFIRMED";
    static final String CANCELLED = "CANCELLED";
    static final String FNB_CATEGORY = "3";

    /** A record of the store: its fields by name, in the order that they are answered. */
    static class Row extends LinkedHashMap<String, String> {
        Row(String[] keys, String[] values) {
            for (int i = 0; i < keys.length; i++) {
                put(keys[i], i < values.length ? values[i] : "");
            }
        }

        Row pick(String... keys) {
            String[] values = new String[keys.length];
            for (int i = 0; i < keys.length; i++) {
                values[i] = get(keys[i]);
            }
            return new Row(keys, values);
        }
    }

    static final String[] MEMBER = {"id", "username", "password", "full_name", "email", "gender", "nation", "mobile_num", "dob", "status", "member_id", "member_since", "cover_photo"};
    static final String[] CATEGORY = {"id", "name"};
    static final String[] POST = {"id", "category", "title", "date", "author", "cover_photo", "content"};
    static final String[] SUB_PHOTO = {"post", "photo_url"};
    static final String[] FACILITY = {"id", "category", "name", "description", "operation_hour", "cover_photo", "booking_day_start", "booking_day_end"};
    static final String[] COURT = {"facility", "code", "name"};
    static final String[] RESERVATION = {"id", "member", "facility_id", "sub_facility_code", "date_start", "time_start", "date_end", "time_end", "pax", "remark", "status"};

    final List<Row> members = new ArrayList<>();
    final List<Row> categories = new ArrayList<>();
    final List<Row> posts = new ArrayList<>();
    final List<Row> subPhotos = new ArrayList<>();
    final List<Row> facilityCategories = new ArrayList<>();
    final List<Row> facilities = new ArrayList<>();
    final List<Row> courts = new ArrayList<>();
    final List<Row> reservations = new ArrayList<>();
    final Map<String, String> sessions = new HashMap<>();
    final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    final Path imageDir;
    private HttpServer server;

    public ClubServer(Path seedFile) throws IOException {
        imageDir = seedFile.toAbsolutePath().getParent().resolve("images");
        for (String line : Files.readAllLines(seedFile, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t", -1);
            String[] values = java.util.Arrays.copyOfRange(f, 1, f.length);
            switch (f[0]) {
                case "member": members.add(new Row(MEMBER, values)); break;
                case "category": categories.add(new Row(CATEGORY, values)); break;
                case "post": posts.add(new Row(POST, values)); break;
                case "subphoto": subPhotos.add(new Row(SUB_PHOTO, values)); break;
                case "faccat": facilityCategories.add(new Row(CATEGORY, values)); break;
                case "facility": facilities.add(new Row(FACILITY, values)); break;
                case "court": courts.add(new Row(COURT, values)); break;
                default: throw new IOException("Unknown record: " + line);
            }
        }
    }

    /** Seeded from stubs/server/clubbackend/seed.txt, relative to the working folder. */
    public static ClubServer fromDefaultSeed() throws IOException {
        return new ClubServer(Paths.get("stubs", "server", "clubbackend", "seed.txt"));
    }

    public ClubServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        fromDefaultSeed().start(port);
        System.out.println("Club backend stand-in listening on http://localhost:" + port + "/");
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith(IMAGES)) {
                byte[] image = image(path.substring(IMAGES.length()));
                send(exchange, image == null ? 404 : 200, image == null ? new byte[0] : image, "image/png");
                return;
            }
            if (!path.startsWith(API) || !path.endsWith(".php")) {
                send(exchange, 404, new byte[0], "text/plain");
                return;
            }
            Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            String answer;
            synchronized (this) {
                answer = json(answer(path.substring(API.length(), path.length() - 4), q, exchange.getRequestHeaders().getFirst("Content-Type"), body));
            }
            send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8), "application/json");
        } catch (RuntimeException e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    private byte[] image(String name) throws IOException {
        byte[] uploaded = uploads.get(name);
        if (uploaded != null) {
            return uploaded;
        }
        Path file = imageDir.resolve(name).normalize();
        return file.startsWith(imageDir) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    }

    private static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                try {
                    q.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
                } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                    q.put(key, value);
                }
            }
        }
        return q;
    }

    // ---------------------------------------------------------------- the calls

    private Map<String, Object> answer(String call, Map<String, String> q, String contentType, byte[] body) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (call.equals("login")) {
            out.put("login", list(login(q.getOrDefault("u", ""), q.getOrDefault("p", ""))));
            return out;
        }
        if (call.equals("register")) {
            out.put("register", list(register(q)));
            return out;
        }
        Row member = find(members, "id", q.getOrDefault("u", ""));
        String session = q.getOrDefault("s", "");
        boolean valid = member != null && !session.isEmpty() && session.equals(sessions.get(member.get("id")));
        if (call.equals("upload_image")) {
            out.put("photo", list(valid ? upload(contentType, body) : status("NO", "Session expired")));
            return out;
        }
        out.put("session", list(valid ? status("YES", "Session active") : status("NO", "Session expired, please sign in again")));
        if (!valid) {
            return out;
        }
        String id = q.getOrDefault("id", "");
        switch (call) {
            case "profile":
                out.put("profile", list(member.pick("id", "username", "full_name", "email", "gender", "nation", "mobile_num", "dob", "status", "member_id", "member_since", "cover_photo")));
                break;
            case "profile_update":
                out.put("profile_update", list(updateProfile(member, q)));
                break;
            case "retrieve_main":
                Map<String, Object> sections = new LinkedHashMap<>();
                for (String name : new String[]{"Upcoming Event", "Sports and Activities", "Promotion"}) {
                    Row category = find(categories, "name", name);
                    sections.put(name, postsOf(category == null ? "" : category.get("id")));
                }
                out.put("content", list(sections));
                out.put("category", new ArrayList<>(categories));
                break;
            case "retrieve_contents_by_cat":
                out.put("content", postsOf(id));
                break;
            case "retrieve_content":
                List<Object> content = new ArrayList<>();
                List<Object> photos = new ArrayList<>();
                Row post = find(posts, "id", id);
                if (post != null) {
                    content.add(post.pick("id", "title", "content", "date", "cover_photo"));
                    for (Row photo : subPhotos) {
                        if (photo.get("post").equals(id)) {
                            photos.add(photo.pick("photo_url"));
                        }
                    }
                }
                out.put("content", content);
                out.put("sub_photo", photos);
                break;
            case "retrieve_fac_cats":
                out.put("facilities", new ArrayList<>(facilityCategories));
                break;
            case "retrieve_facilities":
                List<Object> found = new ArrayList<>();
                for (Row facility : facilities) {
                    if (facility.get("category").equals(id)) {
                        found.add(facility.pick("id", "name", "description", "operation_hour", "cover_photo", "booking_day_start", "booking_day_end"));
                    }
                }
                out.put("facilities", found);
                break;
            case "retrieve_sub_facilities":
                List<Object> subs = new ArrayList<>();
                for (Row court : courts) {
                    if (court.get("facility").equals(id)) {
                        subs.add(court.pick("code", "name"));
                    }
                }
                out.put("facilities_sub", subs);
                break;
            case "submit_reservation":
                out.put("reservation", list(submit(member, q)));
                break;
            case "retrieve_reservation":
                out.put("reservation", reservationsOf(member, false));
                break;
            case "retrieve_enquiry":
                out.put("reservation", reservationsOf(member, true));
                break;
            case "cancel_reservation":
                out.put("cancellation", list(cancel(member, q.getOrDefault("rid", ""))));
                break;
            default:
                throw new IllegalArgumentException("Unknown call " + call);
        }
        return out;
    }

    private Row login(String username, String passwordHash) {
        Row member = find(members, "username", username);
        if (member == null) {
            return new Row(new String[]{"message", "status", "usr_id", "session"}, new String[]{"User not found", "NO", "", ""});
        }
        if (!member.get("password").equalsIgnoreCase(passwordHash)) {
            return new Row(new String[]{"message", "status", "usr_id", "session"}, new String[]{"Wrong password", "NO", "", ""});
        }
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(member.get("id"), session);
        return new Row(new String[]{"message", "status", "usr_id", "session"}, new String[]{member.get("status"), "YES", member.get("id"), session});
    }

    private Row register(Map<String, String> q) {
        String username = q.getOrDefault("u", "");
        String[] keys = {"status", "message", "usr_id"};
        if (username.isEmpty() || q.getOrDefault("p", "").isEmpty()) {
            return new Row(keys, new String[]{"NO", "Username and password are required", ""});
        }
        if (find(members, "username", username) != null) {
            return new Row(keys, new String[]{"NO", "Username " + username + " is already taken", ""});
        }
        String id = nextId(members);
        members.add(new Row(MEMBER, new String[]{id, username, q.get("p"), q.getOrDefault("n", ""), decodeEmail(q.getOrDefault("e", "")),
                "", "", "", "", "Active", q.getOrDefault("mid", ""), java.time.LocalDate.now().toString(), ""}));
        return new Row(keys, new String[]{"YES", "Registration successful", id});
    }

    private Row updateProfile(Row member, Map<String, String> q) {
        String[][] fields = {{"uname", "username"}, {"pass", "password"}, {"phn", "mobile_num"}, {"fname", "full_name"}, {"pht", "cover_photo"}};
        String username = q.getOrDefault("uname", "");
        Row owner = find(members, "username", username);
        if (!username.isEmpty() && owner != null && owner != member) {
            return status("NO", "Username " + username + " is already taken");
        }
        for (String[] field : fields) {
            String value = q.getOrDefault(field[0], "");
            if (!value.isEmpty()) {
                member.put(field[1], value);
            }
        }
        if (!q.getOrDefault("eml", "").isEmpty()) {
            member.put("email", decodeEmail(q.get("eml")));
        }
        return status("YES", "Profile updated");
    }

    private Row upload(String contentType, byte[] body) {
        byte[] file = filePart(contentType, body, "file_content");
        if (file == null || file.length == 0) {
            return new Row(new String[]{"status", "img_key"}, new String[]{"NO", ""});
        }
        String key = "upload_" + UUID.randomUUID().toString().replace("-", "") + ".jpg";
        uploads.put("photo/" + key, file);
        return new Row(new String[]{"status", "img_key"}, new String[]{"SENT", key});
    }

    private Row submit(Row member, Map<String, String> q) {
        String[] keys = {"id", "status", "message"};
        String facilityId = q.getOrDefault("fa", "");
        Row facility = find(facilities, "id", facilityId);
        String court = q.getOrDefault("sb", "");
        String date = q.getOrDefault("ds", ""), start = q.getOrDefault("ts", ""), end = q.getOrDefault("te", "");
        int pax;
        try {
            pax = Integer.parseInt(q.getOrDefault("px", "").trim());
        } catch (NumberFormatException e) {
            pax = 0;
        }
        if (facility == null) {
            return new Row(keys, new String[]{"", "NO", "Unknown facility"});
        }
        if (pax <= 0) {
            return new Row(keys, new String[]{"", "NO", "Number of persons must be a positive whole number"});
        }
        if (date.isEmpty() || start.isEmpty() || end.isEmpty() || start.compareTo(end) >= 0) {
            return new Row(keys, new String[]{"", "NO", "Invalid booking time"});
        }
        for (Row r : reservations) {
            if (r.get("status").equals(CONFIRMED) && r.get("facility_id").equals(facilityId) && r.get("sub_facility_code").equals(court)
                    && r.get("date_start").equals(date) && r.get("time_start").compareTo(end) <= 0 && start.compareTo(r.get("time_end")) <= 0) {
                String what = court.isEmpty() ? facility.get("name") : court;
                return new Row(keys, new String[]{"", "NO", what + " is already booked from " + r.get("time_start") + " to " + r.get("time_end") + " on " + date});
            }
        }
        String id = nextId(reservations);
        reservations.add(new Row(RESERVATION, new String[]{id, member.get("id"), facilityId, court, date, start,
                q.getOrDefault("de", date), end, String.valueOf(pax), q.getOrDefault("rm", ""), CONFIRMED}));
        return new Row(keys, new String[]{id, "YES", "Reservation " + id + " confirmed"});
    }

    private List<Object> reservationsOf(Row member, boolean openFoodAndBeverage) {
        final String now = LocalDateTime.now().toString().replace('T', ' ');
        List<Row> mine = new ArrayList<>();
        for (Row r : reservations) {
            Row facility = find(facilities, "id", r.get("facility_id"));
            boolean fnb = facility != null && facility.get("category").equals(FNB_CATEGORY);
            if (r.get("member").equals(member.get("id")) && (!openFoodAndBeverage || (fnb && r.get("status").equals(CONFIRMED)))) {
                mine.add(r);
            }
        }
        // The next one first: coming reservations by start, then past ones, the latest first.
        mine.sort(new Comparator<Row>() {
            @Override
            public int compare(Row a, Row b) {
                String sa = a.get("date_start") + " " + a.get("time_start"), sb = b.get("date_start") + " " + b.get("time_start");
                boolean pastA = sa.compareTo(now) < 0, pastB = sb.compareTo(now) < 0;
                if (pastA != pastB) {
                    return pastA ? 1 : -1;
                }
                return pastA ? sb.compareTo(sa) : sa.compareTo(sb);
            }
        });
        List<Object> out = new ArrayList<>();
        for (Row r : mine) {
            Row facility = find(facilities, "id", r.get("facility_id"));
            Row court = null;
            for (Row c : courts) {
                if (c.get("facility").equals(r.get("facility_id")) && c.get("code").equals(r.get("sub_facility_code"))) {
                    court = c;
                }
            }
            Row entry = r.pick("id", "facility_id");
            entry.put("facility_name", facility == null ? "" : facility.get("name"));
            if (!openFoodAndBeverage) {
                entry.put("sub_facility_code", r.get("sub_facility_code"));
                entry.put("sub_facility_name", court == null ? "" : court.get("name"));
            }
            entry.putAll(r.pick("date_start", "time_start", "date_end", "time_end", "pax", "remark"));
            entry.put("facility_img_url", facility == null ? "" : facility.get("cover_photo"));
            if (!openFoodAndBeverage) {
                entry.put("status", r.get("status"));
            }
            out.add(entry);
        }
        return out;
    }

    private Row cancel(Row member, String reservationId) {
        Row r = find(reservations, "id", reservationId);
        if (r == null || !r.get("member").equals(member.get("id"))) {
            return status("NO", "Reservation " + reservationId + " not found");
        }
        if (r.get("status").equals(CANCELLED)) {
            return status("NO", "Reservation " + reservationId + " is already cancelled");
        }
        r.put("status", CANCELLED);
        return status("YES", "Reservation " + reservationId + " cancelled");
    }

    // ---------------------------------------------------------------- helpers

    private List<Object> postsOf(String categoryId) {
        List<Object> found = new ArrayList<>();
        for (Row post : posts) {
            if (post.get("category").equals(categoryId)) {
                found.add(post.pick("id", "title", "content", "date", "author", "cover_photo"));
            }
        }
        return found;
    }

    private static Row status(String status, String message) {
        return new Row(new String[]{"status", "message"}, new String[]{status, message});
    }

    private static Row find(List<Row> rows, String key, String value) {
        for (Row row : rows) {
            if (row.get(key).equals(value)) {
                return row;
            }
        }
        return null;
    }

    private static String nextId(List<Row> rows) {
        int max = 0;
        for (Row row : rows) {
            max = Math.max(max, Integer.parseInt(row.get("id")));
        }
        return String.valueOf(max + 1);
    }

    private static List<Object> list(Object single) {
        List<Object> list = new ArrayList<>();
        list.add(single);
        return list;
    }

    private static String decodeEmail(String base64) {
        try {
            return new String(Base64.getDecoder().decode(base64.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return base64;
        }
    }

    /** The bytes of the named part of a multipart/form-data body. */
    static byte[] filePart(String contentType, byte[] body, String name) {
        if (contentType == null || !contentType.contains("boundary=")) {
            return null;
        }
        byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, boundary, 0);
        while (at >= 0) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at);
            if (headersEnd < 0) {
                return null;
            }
            String headers = new String(body, at, headersEnd - at, StandardCharsets.ISO_8859_1);
            int next = indexOf(body, boundary, headersEnd + 4);
            if (next < 0) {
                return null;
            }
            if (headers.contains("name=\"" + name + "\"")) {
                return java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            }
            at = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static String json(Object value) {
        if (value instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                sb.append(sb.length() > 1 ? "," : "").append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                sb.append(sb.length() > 1 ? "," : "").append(json(item));
            }
            return sb.append(']').toString();
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : String.valueOf(value).toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
