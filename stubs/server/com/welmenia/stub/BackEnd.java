/*
 * Stand-in for the app's REST back end (R.string.api_url, R.string.community_url), for the tests and the README
 * start command; it is not the real service. JDK HttpServer and Gson only. Accounts, tokens, letters and mission
 * statements live in memory; the content comes from the data folder (system property "stub.data", else stubs/data).
 * It grants no session code, and no permission it answers is ever "true".
 */
package com.welmenia.stub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackEnd {
    /** The app's booster reference instant: 2014-02-11, midnight in Detroit, is booster pk 2. */
    private static final long REFERENCE_DAY = 1392094800000L;
    private static final ZoneId BASE_ZONE = ZoneId.of("America/Detroit");
    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    /** What submit_contract_letter and submit_mission_statement kept: the request's fields plus the sender's email. */
    public final List<Map<String, Object>> letters = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, Object>> missions = Collections.synchronizedList(new ArrayList<>());
    /** When true, the assets descriptor announces a wrong MD5. */
    public volatile boolean corruptAssetsMd5;
    /** When true, the assets zip is cut off halfway; the descriptor announces the MD5 of what is served. */
    public volatile boolean truncateAssetsZip;
    /** When true, boosters/all answers with a server error. */
    public volatile boolean failBoosters;
    /** What insights/all and card_types serve, read from the data folder; a test may drop entries. */
    public final List<Map<String, Object>> insights = new ArrayList<>();
    public final List<Map<String, Object>> cardTypes = new ArrayList<>();

    private final Map<String, Account> _accounts = new ConcurrentHashMap<>();
    private final Map<String, Account> _tokens = new ConcurrentHashMap<>();
    private final Map<String, String> _permissions = new LinkedHashMap<>();
    private final List<String> _quotes = new ArrayList<>();
    private final List<Map<String, Object>> _contractItems = new ArrayList<>();
    private final Gson _gson = new Gson();
    private final Path _data;
    private HttpServer _server;

    private static class Account {
        String email, password, consultantsEmail, deviceToken;
        boolean newsletter;
        final String createdAt = STAMP.format(Instant.now());
    }

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private BackEnd(Path data) throws IOException {
        _data = data;
        _quotes.addAll(lines("boosters.txt").stream().map(l -> l[0]).collect(Collectors.toList()));
        List<Object> faqs = null;
        int faqId = 0;
        for (String[] l : lines("insights.txt")) {
            if (l[0].equals("C")) {
                faqs = new ArrayList<>();
                insights.add(map("id", insights.size() + 1, "name", l[1], "faqs", faqs));
            } else {
                faqs.add(map("id", ++faqId, "question", l[1], "answer", l[2]));
            }
        }
        List<Long> groupCardIds = new ArrayList<>();
        List<Object> cards = null;
        List<Object> types = null;
        long cardId = 0;
        for (String[] l : lines("cards.txt")) {
            if (l[0].equals("-")) {
                cards.add(map("id", ++cardId, "display_number", l[1], "title", l[2], "card_front", l[3], "card_back", l[4]));
                if (types.isEmpty())
                    groupCardIds.add(cardId);
                continue;
            }
            cards = new ArrayList<>();
            Map<String, Object> type = map("id", Long.parseLong(l[1]), "category", l[2], "display_number", l[3],
                    "cards", cards, "card_types", new ArrayList<>());
            if (l[0].equals("G")) {
                types = new ArrayList<>();
                type.put("card_types", types);
                cardTypes.add(type);
                _permissions.put("cards_" + l[2] + "_id", l[1]);
            } else {
                types.add(type);
            }
        }
        List<String[]> contract = lines("contract.txt");
        List<String> themes = contract.stream().filter(l -> l[0].equals("W")).map(l -> l[1]).collect(Collectors.toList());
        List<String[]> days = contract.stream().filter(l -> l[0].equals("D")).collect(Collectors.toList());
        for (int w = 0; w < themes.size(); w++) {
            for (int d = 0; d < days.size(); d++) {
                Map<String, Object> item = map("id", w * days.size() + d + 1,
                        "title", days.get(d)[1].replace("{theme}", themes.get(w)),
                        "content", days.get(d)[2].replace("{theme}", themes.get(w)));
                if (d == 0)
                    item.put("card_id", groupCardIds.get(w % groupCardIds.size()));
                _contractItems.add(item);
            }
        }
    }

    public static BackEnd start(int port) throws IOException {
        BackEnd backEnd = new BackEnd(Paths.get(System.getProperty("stub.data", "stubs/data")));
        backEnd._server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        backEnd._server.createContext("/", backEnd::handle);
        backEnd._server.start();
        return backEnd;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        start(port);
        System.out.println("Back end stand-in listening on http://127.0.0.1:" + port);
    }

    public void register(String email, String password) {
        register(map("email", email, "password", password, "terms", true));
    }

    public String login(String email, String password) {
        Account account = check(email, password);
        return account == null ? null : newToken(account);
    }

    public Map<String, String> permissions() {
        return Collections.unmodifiableMap(_permissions);
    }

    public String password(String email) {
        Account account = _accounts.get(email.toLowerCase());
        return account == null ? null : account.password;
    }

    public String deviceToken(String email) {
        Account account = _accounts.get(email.toLowerCase());
        return account == null ? null : account.deviceToken;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            Map<String, Object> body = new HashMap<>();
            if (!exchange.getRequestMethod().equals("GET")) {
                Map<?, ?> json = _gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), Map.class);
                if (json != null)
                    json.forEach((k, v) -> body.put((String) k, v));
            }
            reply = route(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(), query, body);
        } catch (Exception e) {
            reply = error(400, "Bad request: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length);
        exchange.getResponseBody().write(reply.body);
        exchange.close();
    }

    private Reply route(String route, Map<String, String> query, Map<String, Object> body) throws IOException {
        switch (route) {
            case "POST /v1/users/register":
                return register(body);
            case "POST /v1/users/login": {
                String token = login(str(body, "email"), str(body, "password"));
                return token == null ? error(403, "Invalid email or password.") : userAnswer(token);
            }
            case "POST /v1/users/get_user_info":
                return account(str(body, "token")) == null ? error(403, "Invalid token.") : userAnswer(str(body, "token"));
            case "POST /v1/users/change_password":
                return changePassword(account(str(body, "token")), str(body, "old_password"), str(body, "new_password"));
            case "PUT /v1/users/add_session_code":
                return account(str(body, "token")) == null ? error(403, "Invalid token.")
                        : error(422, "Session code " + str(body, "session_code") + " is not valid.");
            case "PUT /v1/users/add_device_token": {
                Account account = account(str(body, "token"));
                if (account == null)
                    return error(403, "Invalid token.");
                account.deviceToken = str(body, "device_token");
                return json(200, map("response_code", 200, "message", "Device registered."));
            }
            case "POST /v1/users/submit_contract_letter":
                return keep(letters, body, "Letter sent.");
            case "POST /v1/users/submit_mission_statement":
                return keep(missions, body, "Mission statement shared.");
            case "GET /v1/boosters/all":
                return failBoosters ? error(500, "Boosters are not available.") : json(200, boosters());
            case "GET /v1/insights/all":
                return json(200, insights);
            case "GET /v1/card_types":
                return json(200, cardTypes);
            case "GET /v1/contract_items":
                return json(200, _contractItems);
            case "GET /v1/card_types/assets":
                return account(query.get("token")) == null ? error(403, "Invalid token.") : json(200, assetDescriptors());
            case "GET /v1/card_types/asset_download":
                return account(query.get("token")) == null ? error(403, "Invalid token.")
                        : new Reply(200, "application/zip", zip(assetLanguage(query.get("lang"))));
            case "GET /v1/audiobook/download":
                return account(query.get("token")) == null ? error(403, "Invalid token.")
                        : new Reply(200, "audio/mpeg", Files.readAllBytes(_data.resolve("audiobook.mp3")));
            case "POST /community":
                return community(str(body, "username"), str(body, "password"), (String) body.get("url"));
            default:
                return error(404, "No such resource: " + route);
        }
    }

    /** A registration: a session code is refused (none is ever granted), then the form is checked and the user logged in. */
    private Reply register(Map<String, Object> body) {
        String email = str(body, "email");
        if (!str(body, "session_code").isEmpty())
            return error(422, "Session code " + str(body, "session_code") + " is not valid.");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            return error(422, "Email is invalid.");
        if (str(body, "password").length() < 5)
            return error(422, "Password is too short (minimum is 5 characters).");
        if (!Boolean.TRUE.equals(body.get("terms")))
            return error(422, "The terms of use must be accepted.");
        Account account = new Account();
        account.email = email;
        account.password = str(body, "password");
        account.consultantsEmail = str(body, "consultants_email");
        account.newsletter = Boolean.TRUE.equals(body.get("newsletter"));
        if (_accounts.putIfAbsent(email.toLowerCase(), account) != null)
            return error(422, "Email has already been taken.");
        return userAnswer(newToken(account));
    }

    private Reply changePassword(Account account, String oldPassword, String newPassword) {
        if (account == null)
            return error(403, "Invalid token.");
        if (!account.password.equals(oldPassword))
            return error(422, "The old password is not correct.");
        if (newPassword.length() < 5)
            return error(422, "Password is too short (minimum is 5 characters).");
        account.password = newPassword;
        return json(200, map("response_code", 200, "message", "Password changed."));
    }

    private Reply keep(List<Map<String, Object>> list, Map<String, Object> body, String message) {
        Account account = account(str(body, "token"));
        if (account == null)
            return error(403, "Invalid token.");
        body.put("email", account.email);
        list.add(body);
        return json(200, map("response_code", 200, "message", message));
    }

    private Reply community(String email, String password, String url) {
        if (check(email, password) == null)
            return new Reply(403, "text/html; charset=UTF-8", "<html><body><p>Unknown user.</p></body></html>".getBytes(StandardCharsets.UTF_8));
        String page = "<html><body><h1>Community</h1><p>Welcome, " + escape(email) + ".</p>"
                + (url == null ? "" : "<p>Opening <a href='" + escape(url) + "'>" + escape(url) + "</a></p>") + "</body></html>";
        return new Reply(200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * One booster a day, in the order the app numbers them (pk 2 on the reference day; the ids are the server's own,
     * which the app does not keep), from pk 1 through the days ahead: the app syncs again only after 11 x 30 days and numbers today's booster itself, so the answer holds a day
     * more than that past today's pk. A booster's date_shown is the day after the day it belongs to: the app shows the
     * day before it, and takes the booster dated on the account's first day as the one before the first it shows.
     */
    private List<Object> boosters() {
        long today = ChronoUnit.DAYS.between(Instant.ofEpochMilli(REFERENCE_DAY).atZone(ZoneId.systemDefault()), ZonedDateTime.now()) + 2;
        LocalDate first = Instant.ofEpochMilli(REFERENCE_DAY).atZone(BASE_ZONE).toLocalDate();
        List<Object> boosters = new ArrayList<>();
        for (int pk = 1; pk <= today + 11 * 30 + 1; pk++)
            boosters.add(map("id", 1000 + pk, "content", _quotes.get((pk - 1) % _quotes.size()),
                    "date_shown", STAMP.format(first.plusDays(pk - 1).atStartOfDay(BASE_ZONE))));
        return boosters;
    }

    private List<Object> assetDescriptors() throws IOException {
        List<Object> descriptors = new ArrayList<>();
        for (String lang : assetLanguages()) {
            long updated;
            try (Stream<Path> files = Files.walk(_data.resolve("html").resolve(lang))) {
                updated = files.mapToLong(f -> f.toFile().lastModified()).max().orElse(0);
            }
            descriptors.add(map("id", descriptors.size() + 1, "name", "assets", "language", lang,
                    "attachment_file_name", "assets_" + lang + ".zip", "attachment_content_type", "application/zip",
                    "attachment_updated_at", STAMP.format(Instant.ofEpochMilli(updated)),
                    "md5_hash", corruptAssetsMd5 ? "00000000000000000000000000000000" : md5(zip(lang))));
        }
        return descriptors;
    }

    private List<String> assetLanguages() throws IOException {
        try (Stream<Path> dirs = Files.list(_data.resolve("html"))) {
            return dirs.map(d -> d.getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }

    /** The language folder the app picks too: an exact match, else one that starts with lang, else the first. */
    private String assetLanguage(String lang) throws IOException {
        List<String> langs = assetLanguages();
        return langs.contains(lang) ? lang : langs.stream().filter(l -> lang != null && l.startsWith(lang)).findFirst().orElse(langs.get(0));
    }

    /** html/<lang>/'s files as a zip, with no directory entries; the same bytes on every call. */
    private byte[] zip(String lang) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(_data.resolve("html").resolve(lang))) {
            for (Path path : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                ZipEntry entry = new ZipEntry(_data.relativize(path).toString().replace('\\', '/'));
                entry.setTime(path.toFile().lastModified());
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(path));
                zip.closeEntry();
            }
        }
        return truncateAssetsZip ? Arrays.copyOf(bytes.toByteArray(), bytes.size() / 2) : bytes.toByteArray();
    }

    private Reply userAnswer(String token) {
        Account account = _tokens.get(token);
        Map<String, Object> user = map("email", account.email, "session_codes", List.of(), "permissions", _permissions,
                "consultants_email", account.consultantsEmail, "newsletter", account.newsletter,
                "first_day_of_week", 0, "created_at", account.createdAt);
        return json(200, map("token", token, "user", user));
    }

    private Account check(String email, String password) {
        Account account = _accounts.get(email.toLowerCase());
        return account != null && account.password.equals(password) ? account : null;
    }

    private String newToken(Account account) {
        String token = UUID.randomUUID().toString().replace("-", "");
        _tokens.put(token, account);
        return token;
    }

    private Account account(String token) {
        return token == null ? null : _tokens.get(token);
    }

    private Reply json(int status, Object body) {
        return new Reply(status, "application/json; charset=UTF-8", _gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A GeneralResponse: the app shows error on sign-in and settings, message on letters and mission statements.
     * Refused credentials answer 403, not 401: the JVM's HttpURLConnection drops the body of a 401 to a streamed POST.
     */
    private Reply error(int status, String text) {
        return json(status, map("response_code", status, "error", text, "message", text));
    }

    private List<String[]> lines(String file) throws IOException {
        return Files.readAllLines(_data.resolve(file), StandardCharsets.UTF_8).stream()
                .filter(l -> !l.isBlank() && !l.startsWith("#")).map(l -> l.split("\\|")).collect(Collectors.toList());
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        return query;
    }

    private static String str(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value == null ? "" : value.toString();
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
    }
}
