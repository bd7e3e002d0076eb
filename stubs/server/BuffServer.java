/*
 * Stand-in for the app's own HTTP server, which can't be had. One process, in-memory state, plain
 * JDK HTTP server; it answers every path the app calls (com.bralalin.api.*, com.kwai.buff.api.BuffApi)
 * under <base> = http://127.0.0.1:<port>/v1 with the app's envelope {meta:{code,desc},data}.
 *
 * Rules, kept simple:
 * - /requestMobileCode issues 4 random digits per number and prints them to stdout; /login?from=sms
 *   takes the code as token and uses it up. A wrong or missing code gives 40003.
 * - /login?from=wechat|qq takes the SDK's token as it is; the account is keyed by from + token.
 * - A new account needs a login score >= PASS_SCORE, else 40005; an existing one logs in with any.
 *   Each login issues a new token ("p"), which replaces the user's previous one.
 * - /face/score samples the luma of the uploaded image on a grid (mean m, standard deviation s):
 *   faceScore = clamp(60 + 30 * min(s, 64) / 64 - 20 * |m - 128| / 128, 1, 99),
 *   age = clamp(16 + s / 4, 16, 60), gender (true = female) when the mean red exceeds the mean blue,
 *   pass = faceScore >= PASS_SCORE && age <= PASS_AGE.
 * - /chat/find pairs the caller with the longest-waiting other user of the pool; a waiting user not
 *   seen for POOL_TIMEOUT_MS drops out. Outside the call window (chatStart..chatEnd, HH:mm:ss) it
 *   answers timeToChat false and takes the caller out of the pool.
 * - Codes: 1 ok, 401 unknown token, 404 unknown path, 40001 bad parameter, 40003 wrong SMS code,
 *   40005 score too low to register.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Serves the app's HTTP API from one in-memory instance, and handle is synchronized along with
 * smsCode and records, so requests and test reads never overlap. handle strips the /v1 prefix and
 * merges query, form and multipart fields into params and file parts. serveFile then answers raw
 * file paths; any other path goes to api, whose result reply wraps in the envelope. A thrown Fail
 * sets meta.code and data (404 also sets the HTTP status), number or JSON parse errors become
 * 40001, and other runtime errors give HTTP 500. login stores the user in maps keyed by login, id
 * and token, which auth reads through "p". find pairs users through pool: the second caller builds
 * both sides of the match and parks the waiting user's side in matched until that user's next
 * /chat/find.
 */
public class BuffServer implements HttpHandler {
    public static final int PASS_SCORE = 60;
    public static final int PASS_AGE = 35;
    public static final long POOL_TIMEOUT_MS = 5000;
    static final String PREFIX = "/v1";

    /** The daily call window sent by /meta and applied by /chat/find ("HH:mm:ss"). */
    public volatile String chatStart = "00:00:00";
    public volatile String chatEnd = "23:59:59";
    public volatile boolean recordReport = false;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Random random = new SecureRandom();
    private final byte[] signKey = new byte[32];
    private final File effectsDir;
    private HttpServer http;

    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, User> usersByLogin = new HashMap<>();
    private final Map<String, User> usersById = new HashMap<>();
    private final Map<String, User> usersByToken = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final LinkedHashMap<String, Long> pool = new LinkedHashMap<>();
    private final Map<String, Object> matched = new HashMap<>();
    private final Set<String> ordered = new LinkedHashSet<>();
    private final Map<String, List<Object>> qqReceived = new HashMap<>();
    private final Map<String, List<Object>> records = new HashMap<>();
    private int nextUserId = 10001;
    private int nextRoomId = 1;
    private int nextUploadId = 1;
    private int scoredFaces;

    /** Field names are the JSON keys of the app's UserInfo. */
    static class User {
        String id;
        String name;
        String avatar;
        Integer gender;
        Long birth;
        Integer score;
        String region;
        String qq;
        transient Double latitude;
        transient Double longitude;
    }

    static class Upload {
        final String type;
        final byte[] bytes;

        Upload(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }
    }

    static class Fail extends RuntimeException {
        final int code;
        final Object data;

        Fail(int code, String desc, Object data) {
            super(desc);
            this.code = code;
            this.data = data;
        }
    }

    public BuffServer(File dataDir) {
        effectsDir = new File(dataDir, "effects");
        random.nextBytes(signKey);
    }

    /** Starts on 127.0.0.1:port (0 = any free port); effects come from -Dbuff.server.data or stubs/server/data. */
    public static BuffServer start(int port) throws IOException {
        BuffServer server = new BuffServer(new File(System.getProperty("buff.server.data", "stubs/server/data")));
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.http.createContext(PREFIX + "/", server);
        server.http.start();
        return server;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + PREFIX;
    }

    public void stop() {
        http.stop(0);
    }

    /** Arguments: [port [chatStart chatEnd]], e.g. 8080 20:00:00 23:00:00. */
    public static void main(String[] args) throws IOException {
        BuffServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        if (args.length > 2) {
            server.chatStart = args[1];
            server.chatEnd = args[2];
        }
        System.out.println("BuffServer at " + server.baseUrl());
    }

    /** The SMS code last issued to this number and not yet used, or null. */
    public synchronized String smsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    /** What /report, /actionlog, /chat/order and /sendQQ received, oldest first. */
    public synchronized List<Object> records(String path) {
        return new ArrayList<>(records.getOrDefault(path, Collections.emptyList()));
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(PREFIX.length());
        String method = ex.getRequestMethod();
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "127.0.0.1:" + http.getAddress().getPort()) + PREFIX;
        Map<String, String> params = new HashMap<>();
        Map<String, Upload> files = new HashMap<>();
        byte[] body = readAll(ex.getRequestBody());
        int code = 1;
        try {
            parseForm(ex.getRequestURI().getRawQuery(), params);
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            } else if (type.startsWith("multipart/")) {
                parseMultipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), params, files);
            }
            if (!serveFile(ex, path, base)) {
                reply(ex, 200, 1, "ok", api(method, path, params, files, body, base));
            }
        } catch (Fail f) {
            code = f.code;
            reply(ex, code == 404 ? 404 : 200, code, f.getMessage(), f.data);
        } catch (NumberFormatException | JsonParseException e) {
            code = 40001;
            reply(ex, 200, code, "bad parameter: " + e.getMessage(), null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            reply(ex, 500, code, e.toString(), null);
        }
        System.out.println("[BuffServer] " + method + " " + path + " " + params.keySet() + " -> " + code);
    }

    private Object api(String method, String path, Map<String, String> params, Map<String, Upload> files,
                       byte[] body, String base) throws IOException {
        switch (path) {
            case "/requestMobileCode":
                return requestMobileCode(params);
            case "/login":
                return login(params);
            case "/user":
                return map("user", json(updateUser(auth(params), params, base), null));
            case "/upload/image":
            case "/upload/log":
                return upload(files.get("file"), base);
            case "/face/score":
                return faceScore(files.get("file"));
            case "/chat/find":
                return "DELETE".equals(method) ? leavePool(auth(params)) : find(auth(params), params);
            case "/chat/order":
                ordered.add(auth(params).id);
                record(path, params);
                return map("count", String.valueOf(ordered.size()));
            case "/sendQQ":
                return sendQq(auth(params), params);
            case "/qqReceived":
                return page(qqReceived.getOrDefault(auth(params).id, Collections.emptyList()),
                        params.get("cursor"), params.get("count"));
            case "/report":
                record(path, params);
                return "ok";
            case "/actionlog":
                JsonArray infos = gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class)
                        .getAsJsonArray("actionLogInfos");
                for (JsonElement info : infos) {
                    record(path, info);
                }
                return String.valueOf(infos.size());
            case "/meta":
                return map("chat_start_time", chatStart, "chat_end_time", chatEnd, "record_report", recordReport,
                        "download_qr_url", base + "/qr.jpg");
            case "/sign":
                return map("sig", sign(auth(params).id));
            case "/resource":
                return page(effects(params.get("category"), base), params.get("cursor"), params.get("count"));
            default:
                throw new Fail(404, "no such path: " + path, null);
        }
    }

    private Object requestMobileCode(Map<String, String> params) {
        String mobile = params.get("mobile");
        if (mobile == null || !mobile.matches("1\\d{10}")) {
            throw new Fail(40001, "bad mobile", map("msg", "手机号码格式不正确"));
        }
        String code = String.format("%04d", random.nextInt(10000));
        smsCodes.put(mobile, code);
        System.out.println("[BuffServer] SMS code for " + params.get("mobileCountryCode") + " " + mobile + ": " + code);
        return map("msg", "验证码已发送");
    }

    private Object login(Map<String, String> params) {
        String from = params.get("from");
        String token = params.get("token");
        String key;
        if ("sms".equals(from)) {
            String phone = params.get("phone");
            if (token == null || !token.equals(smsCodes.get(phone))) {
                throw new Fail(40003, "验证码错误", null);
            }
            smsCodes.remove(phone);
            key = "sms:" + phone;
        } else if ("wechat".equals(from) || "qq".equals(from)) {
            if (token == null || token.isEmpty()) {
                throw new Fail(40001, "empty token", null);
            }
            key = from + ":" + token;
        } else {
            throw new Fail(40001, "unknown from: " + from, null);
        }
        User user = usersByLogin.get(key);
        boolean isNew = user == null;
        if (isNew) {
            int score = Integer.parseInt(params.getOrDefault("score", "0"));
            if (score < PASS_SCORE) {
                throw new Fail(40005, "颜值分数不够，无法注册", null);
            }
            user = new User();
            user.id = String.valueOf(nextUserId++);
            user.score = score;
            usersByLogin.put(key, user);
            usersById.put(user.id, user);
        }
        usersByToken.values().remove(user);
        String p = UUID.randomUUID().toString().replace("-", "");
        usersByToken.put(p, user);
        return map("p", p, "user", json(user, null), "isNew", isNew);
    }

    private User auth(Map<String, String> params) {
        User user = usersByToken.get(params.get("p"));
        if (user == null) {
            throw new Fail(401, "鉴权失败，请重新登录", null);
        }
        return user;
    }

    private User updateUser(User user, Map<String, String> params, String base) {
        String imageId = params.get("imageId");
        if (imageId != null) {
            if (!uploads.containsKey(imageId)) {
                throw new Fail(40001, "no such image: " + imageId, null);
            }
            user.avatar = base + "/files/" + imageId;
        }
        if (params.containsKey("name")) {
            user.name = params.get("name");
        }
        if (params.containsKey("birth")) {
            user.birth = Long.parseLong(params.get("birth"));
        }
        if (params.containsKey("score")) {
            user.score = Integer.parseInt(params.get("score"));
        }
        if (params.containsKey("region")) {
            user.region = params.get("region");
        }
        if (params.containsKey("gender")) {
            user.gender = Integer.parseInt(params.get("gender"));
        }
        if (params.containsKey("qq")) {
            user.qq = params.get("qq");
        }
        return user;
    }

    private Object upload(Upload file, String base) {
        if (file == null) {
            throw new Fail(40001, "missing file part", null);
        }
        String id = String.valueOf(nextUploadId++);
        uploads.put(id, file);
        return map("id", id, "url", base + "/files/" + id);
    }

    private Object faceScore(Upload file) throws IOException {
        BufferedImage image = file == null ? null : ImageIO.read(new ByteArrayInputStream(file.bytes));
        if (image == null) {
            throw new Fail(40001, "no readable image", null);
        }
        int step = Math.max(1, Math.max(image.getWidth(), image.getHeight()) / 100);
        double n = 0, sum = 0, squares = 0, red = 0, blue = 0;
        for (int y = 0; y < image.getHeight(); y += step) {
            for (int x = 0; x < image.getWidth(); x += step) {
                int rgb = image.getRGB(x, y);
                int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
                double luma = 0.299 * r + 0.587 * g + 0.114 * b;
                n++;
                sum += luma;
                squares += luma * luma;
                red += r;
                blue += b;
            }
        }
        double mean = sum / n, sd = Math.sqrt(Math.max(0, squares / n - mean * mean));
        int score = clamp((int) Math.round(60 + 30 * Math.min(sd, 64) / 64 - 20 * Math.abs(mean - 128) / 128), 1, 99);
        int age = clamp((int) (16 + sd / 4), 16, 60);
        return map("age", age, "gender", red > blue, "faceScore", score, "tested_face_count", ++scoredFaces,
                "pass", score >= PASS_SCORE && age <= PASS_AGE, "age_max", age + 3, "age_min", age - 3,
                "pass_score", PASS_SCORE, "pass_age", PASS_AGE, "age_prob", 0.8);
    }

    private Object find(User user, Map<String, String> params) {
        if (params.containsKey("latitude") && params.containsKey("longitude")) {
            user.latitude = Double.parseDouble(params.get("latitude"));
            user.longitude = Double.parseDouble(params.get("longitude"));
        }
        Object mine = matched.remove(user.id);
        if (mine != null) {
            return mine;
        }
        boolean isOrdered = ordered.contains(user.id);
        LocalTime now = LocalTime.now(), start = LocalTime.parse(chatStart), end = LocalTime.parse(chatEnd);
        boolean open = !start.isAfter(end)
                ? !now.isBefore(start) && !now.isAfter(end)
                : !now.isBefore(start) || !now.isAfter(end);
        if (!open) {
            pool.remove(user.id);
            return map("timeToChat", false, "isOrdered", isOrdered,
                    "orderMessage", isOrdered ? "已预约，开放时会通知你" : null,
                    "timeToChatMessage", "聊天开放时间为每天 " + chatStart + " - " + chatEnd);
        }
        long time = System.currentTimeMillis();
        pool.values().removeIf(seen -> time - seen > POOL_TIMEOUT_MS);
        for (String otherId : pool.keySet()) {
            if (!otherId.equals(user.id)) {
                User other = usersById.get(otherId);
                pool.remove(otherId);
                pool.remove(user.id);
                int room = nextRoomId++;
                matched.put(otherId, match(room, other, 0, user));
                return match(room, user, 1, other);
            }
        }
        pool.put(user.id, time);
        return map("timeToChat", true, "isOrdered", isOrdered);
    }

    /** role is ChatInfo's: 0 = ROLE_IN (was waiting), 1 = ROLE_OUT (found the other). */
    private Object match(int room, User me, int role, User other) {
        long time = System.currentTimeMillis();
        return map("room_id", room,
                "my", map("oppositeId", other.id, "role", role, "updateTime", time, "addTime", 0, "user", json(me, null)),
                "opposite", map("oppositeId", me.id, "role", 1 - role, "updateTime", time, "addTime", 0, "user", json(other, me)),
                "isOrdered", ordered.contains(me.id), "timeToChat", true);
    }

    private Object leavePool(User user) {
        pool.remove(user.id);
        matched.remove(user.id);
        return null;
    }

    private Object sendQq(User user, Map<String, String> params) {
        if (!usersById.containsKey(params.get("to"))) {
            throw new Fail(40001, "no such user: " + params.get("to"), null);
        }
        if (user.qq == null || user.qq.isEmpty()) {
            throw new Fail(40001, "no qq set", null);
        }
        record("/sendQQ", params);
        qqReceived.computeIfAbsent(params.get("to"), k -> new ArrayList<>())
                .add(0, map("user", json(user, null), "qq", user.qq, "time", System.currentTimeMillis()));
        return "已发送";
    }

    /** The user as UserInfo JSON; geoAddress is the region, plus the distance to viewer when both have sent a location. */
    private JsonObject json(User user, User viewer) {
        JsonObject object = gson.toJsonTree(user).getAsJsonObject();
        String geo = user.region == null ? "" : user.region;
        if (viewer != null && user.latitude != null && viewer.latitude != null) {
            double dLat = Math.toRadians(viewer.latitude - user.latitude);
            double dLon = Math.toRadians(viewer.longitude - user.longitude);
            double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(user.latitude))
                    * Math.cos(Math.toRadians(viewer.latitude)) * Math.pow(Math.sin(dLon / 2), 2);
            geo = (geo.isEmpty() ? "" : geo + " ") + String.format("%.1fkm", 12742 * Math.asin(Math.sqrt(a)));
        }
        object.addProperty("geoAddress", geo);
        return object;
    }

    private String sign(String userId) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signKey, "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(userId.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Every effect folder is in category "online". */
    private List<Object> effects(String category, String base) throws IOException {
        List<Object> list = new ArrayList<>();
        File[] dirs = effectsDir.listFiles(File::isDirectory);
        if ("online".equals(category) && dirs != null) {
            Arrays.sort(dirs);
            for (File dir : dirs) {
                String icon = filesOf(dir).stream().filter(p -> p.endsWith(".png")).findFirst().orElse(null);
                list.add(map("id", dir.getName(), "zip", base + "/resource/" + dir.getName() + ".zip",
                        "icon", icon == null ? null : base + "/resource/" + dir.getName() + "/" + icon));
            }
        }
        return list;
    }

    /** Paths of the regular files under dir, relative to it, with '/' and sorted. */
    private static List<String> filesOf(File dir) throws IOException {
        try (Stream<Path> walk = Files.walk(dir.toPath())) {
            return walk.filter(Files::isRegularFile).map(p -> dir.toPath().relativize(p).toString().replace('\\', '/'))
                    .sorted().collect(Collectors.toList());
        }
    }

    /** ListData: cursor is the index to start at. */
    private static Object page(List<Object> all, String cursor, String count) {
        int from = Math.min(all.size(), cursor != null && cursor.matches("\\d+") ? Integer.parseInt(cursor) : 0);
        int to = (int) Math.min(all.size(), from + (count != null && count.matches("\\d+") ? Long.parseLong(count) : 20));
        return map("list", new ArrayList<>(all.subList(from, to)), "nextCursor", to < all.size() ? String.valueOf(to) : null,
                "hasNext", to < all.size(), "totalCount", all.size());
    }

    private void record(String path, Object what) {
        records.computeIfAbsent(path, k -> new ArrayList<>()).add(what instanceof Map ? new HashMap<>((Map<?, ?>) what) : what);
    }

    /** Files the server hands out itself: uploads, effect zips and their files, the QR image, the agreement page. */
    private boolean serveFile(HttpExchange ex, String path, String base) throws IOException {
        if (path.startsWith("/files/") && uploads.containsKey(path.substring(7))) {
            Upload upload = uploads.get(path.substring(7));
            send(ex, 200, upload.type, upload.bytes);
        } else if (path.matches("/resource/[^/]+\\.zip") && new File(effectsDir, path.substring(10, path.length() - 4)).isDirectory()) {
            File dir = new File(effectsDir, path.substring(10, path.length() - 4));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                for (String name : filesOf(dir)) {
                    zip.putNextEntry(new ZipEntry(name));
                    zip.write(Files.readAllBytes(new File(dir, name).toPath()));
                    zip.closeEntry();
                }
            }
            send(ex, 200, "application/zip", out.toByteArray());
        } else if (path.startsWith("/resource/") && path.indexOf('/', 10) > 0) {
            File file = new File(effectsDir, path.substring(10)).getCanonicalFile();
            if (!file.isFile() || !file.getPath().startsWith(effectsDir.getCanonicalPath())) {
                throw new Fail(404, "no such file", null);
            }
            send(ex, 200, Files.probeContentType(file.toPath()), Files.readAllBytes(file.toPath()));
        } else if (path.equals("/qr.jpg")) {
            // A yellow card with a pattern drawn from the base URL, standing in for the download QR code.
            BufferedImage image = new BufferedImage(232, 232, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(0xFFE033));
            g.fillRect(0, 0, 232, 232);
            g.setColor(Color.BLACK);
            Random pattern = new Random(base.hashCode());
            for (int i = 0; i < 25 * 25; i++) {
                if (pattern.nextBoolean()) {
                    g.fillRect(16 + i % 25 * 8, 16 + i / 25 * 8, 8, 8);
                }
            }
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            send(ex, 200, "image/jpeg", out.toByteArray());
        } else if (path.equals("/agreement")) {
            send(ex, 200, "text/html; charset=utf-8", "<html><body><h3>用户协议</h3></body></html>".getBytes(StandardCharsets.UTF_8));
        } else {
            return false;
        }
        return true;
    }

    private void reply(HttpExchange ex, int status, int code, String desc, Object data) throws IOException {
        Map<String, Object> dto = map("meta", map("code", code, "desc", desc), "data", data);
        send(ex, status, "application/json; charset=utf-8", gson.toJson(dto).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void parseForm(String text, Map<String, String> params) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params, Map<String, Upload> files) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headerEnd < 0 || headerEnd > next) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            String name = header(headers, "\\bname=\"([^\"]*)\"");
            String type = header(headers, "(?i)content-type:\\s*([^\\r\\n]+)");
            if (header(headers, "filename=\"([^\"]*)\"") != null || type != null) {
                files.put(name, new Upload(type, content));
            } else {
                params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String header(String headers, String regex) {
        Matcher m = Pattern.compile(regex).matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
