/*
 * Stand-in for the app's backend, which can't be had here: a small HTTP server on this machine
 * that does the real work for every URL of com.alberia.atjk.request.HttpConstants (SMS codes,
 * users, sessions by cookie, profile, uploads, shares, sport records). It "sends" each SMS code by
 * printing it on its output. Plain JDK only, so it also runs on its own:
 *     java stubs/backend/BackendServer.java [port]      (port 8086 by default)
 * Replies are JSON {"ret": ..., "errDesc": ...}; ret 200 is success.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BackendServer {

    /** A registered user and everything the server keeps for them. */
    public static class User {
        public final String phone;
        String pwd;
        public final Map<String, String> profile = new HashMap<>();
        /** Shares of this user's data: id to the phone of the person who may see it. */
        public final Map<Integer, String> shares = new LinkedHashMap<>();
        public final Map<Integer, Map<String, String>> sports = new LinkedHashMap<>();
        public final List<Map<String, String>> heartRates = new ArrayList<>();
        public final List<Map<String, String>> routes = new ArrayList<>();

        User(String phone, String pwd) {
            this.phone = phone;
            this.pwd = pwd;
        }

        public String password() {
            return pwd;
        }
    }

    /** Profile fields that the app's UserInfoEntity holds as numbers. */
    private static final List<String> NUMBER_FIELDS = Arrays.asList("gender", "height", "weight", "bfr");

    private final HttpServer server;
    private final File fileDir;
    private final SecureRandom random = new SecureRandom();
    /** msgId to {phone, code} of each code sent and not used yet, in sending order. */
    private final Map<String, String[]> codes = new LinkedHashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private int nextId = 1;

    public BackendServer(int port, File fileDir) throws IOException {
        this.fileDir = fileDir;
        fileDir.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8086;
        BackendServer backend = new BackendServer(port, Files.createTempDirectory("atjk-files").toFile());
        backend.start();
        System.out.println("backend listening on http://127.0.0.1:" + port);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized User user(String phone) {
        return users.get(phone);
    }

    /** The code last "sent" to this phone, as an SMS would show it. */
    public synchronized String lastCode(String phone) {
        String code = null;
        for (String[] sent : codes.values()) {
            if (sent[0].equals(phone)) {
                code = sent[1];
            }
        }
        return code;
    }

    public File file(String name) {
        return new File(fileDir, name);
    }

    private void handle(HttpExchange ex) throws IOException {
        String[] reply;
        try {
            synchronized (this) {
                reply = route(ex);
            }
        } catch (RuntimeException e) {
            reply = new String[]{"500", String.valueOf(e)};
        }
        if (reply == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (reply.length == 0) {
            return;
        }
        String json = "{\"ret\":" + reply[0] + ",\"errDesc\":" + quote(reply[1]) + "}";
        send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private String[] route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        byte[] body = ex.getRequestBody().readAllBytes();
        if (path.startsWith("/files/") && method.equals("GET")) {
            File f = new File(fileDir, new File(path).getName());
            if (f.isFile()) {
                send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
                return new String[0];
            }
            return null;
        }
        Map<String, String> p = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), p, files);
        } else {
            parseForm(ex.getRequestURI().getRawQuery(), p);
            parseForm(new String(body, StandardCharsets.UTF_8), p);
        }
        switch (method + " " + path) {
            case "POST /api/sms/send":
                return sendCode(p.get("phone"));
            case "POST /api/user/register":
                return register(ex, p);
            case "POST /api/user/login":
                return login(ex, p);
            case "POST /api/user/resetPwd":
                return resetPassword(p);
            case "POST /api/user/destroy":
                return destroy(p);
        }
        User user = sessionUser(ex);
        if (user == null) {
            return new String[]{"401", "请先登录"};
        }
        switch (method + " " + path) {
            case "PUT /api/user/edit":
                user.profile.putAll(p);
                return new String[]{"200", "保存成功"};
            case "POST /api/file/upload":
                return upload(ex, files);
            case "GET /api/author/list":
                return authorList(user);
            case "POST /api/author/add":
                return authorAdd(user, p.get("phone"));
            case "POST /api/sport/add":
                user.sports.put(nextId, p);
                return new String[]{"200", String.valueOf(nextId++)};
            case "PUT /api/sport/update":
                Map<String, String> record = user.sports.get(parseInt(p.get("id")));
                if (record == null) {
                    return new String[]{"404", "报告不存在"};
                }
                record.putAll(p);
                return new String[]{"200", "报告已更新"};
            case "POST /api/sport/hr":
                user.heartRates.add(p);
                return new String[]{"200", "ok"};
            case "POST /api/sport/map":
                user.routes.add(p);
                return new String[]{"200", "ok"};
        }
        if (method.equals("DELETE") && path.startsWith("/api/author/cancel/")) {
            Integer id = parseInt(path.substring("/api/author/cancel/".length()));
            if (user.shares.remove(id) == null) {
                return new String[]{"404", "授权不存在"};
            }
            return new String[]{"200", "已取消授权"};
        }
        return null;
    }

    private String[] sendCode(String phone) {
        if (phone == null || phone.trim().isEmpty()) {
            return new String[]{"400", "手机号不能为空"};
        }
        String msgId = UUID.randomUUID().toString();
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(msgId, new String[]{phone, code});
        System.out.println("SMS to " + phone + ": verification code " + code);
        return new String[]{"200", msgId};
    }

    /** Uses up the code when it is the one sent to this phone under msgId. */
    private boolean checkCode(Map<String, String> p) {
        String[] sent = codes.get(p.get("msgId"));
        if (sent == null || !sent[0].equals(p.get("phone")) || !sent[1].equals(p.get("code"))) {
            return false;
        }
        codes.remove(p.get("msgId"));
        return true;
    }

    private String[] register(HttpExchange ex, Map<String, String> p) {
        String phone = p.get("phone");
        if (!checkCode(p)) {
            return new String[]{"400", "验证码错误"};
        }
        if (users.containsKey(phone)) {
            return new String[]{"400", "该手机号已注册"};
        }
        User user = new User(phone, p.get("userpwd"));
        user.profile.put("phone", phone);
        users.put(phone, user);
        startSession(ex, phone);
        return new String[]{"200", "注册成功"};
    }

    private void startSession(HttpExchange ex, String phone) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, phone);
        ex.getResponseHeaders().add("Set-Cookie", "SESSION=" + token + "; Path=/");
    }

    private String[] login(HttpExchange ex, Map<String, String> p) {
        User user = users.get(p.get("phone"));
        if (user == null || !user.pwd.equals(p.get("userpwd"))) {
            return new String[]{"400", "手机号或密码错误"};
        }
        startSession(ex, user.phone);
        return new String[]{"200", profileJson(user)};
    }

    /**
     * The stored profile as the app's UserInfoEntity holds it: numbers as numbers, the birthday
     * ("year-month-day" as the app sends it) in milliseconds, and age and BMI worked out from it.
     */
    private static String profileJson(User user) {
        Map<String, String> profile = new HashMap<>(user.profile);
        LocalDate born = date(profile.remove("birthday"));
        double height = number(profile.get("height")) / 100;
        double weight = number(profile.get("weight"));
        StringBuilder json = new StringBuilder("{\"birthday\":")
                .append(born == null ? 0 : born.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli())
                .append(",\"age\":").append(born == null ? 0 : Period.between(born, LocalDate.now()).getYears())
                .append(",\"bmi\":").append(height == 0 ? 0 : weight / (height * height));
        for (Map.Entry<String, String> field : profile.entrySet()) {
            json.append(',').append(quote(field.getKey())).append(':').append(NUMBER_FIELDS.contains(field.getKey())
                    ? BigDecimal.valueOf(number(field.getValue())).stripTrailingZeros().toPlainString()
                    : quote(field.getValue()));
        }
        return json.append('}').toString();
    }

    private static LocalDate date(String text) {
        try {
            return text == null ? null : LocalDate.parse(text, DateTimeFormatter.ofPattern("y-M-d"));
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NullPointerException | NumberFormatException e) {
            return 0;
        }
    }

    private String[] resetPassword(Map<String, String> p) {
        if (!checkCode(p)) {
            return new String[]{"400", "验证码错误"};
        }
        User user = users.get(p.get("phone"));
        if (user == null) {
            return new String[]{"400", "该手机号未注册"};
        }
        user.pwd = p.get("userpwd");
        return new String[]{"200", "密码已重置"};
    }

    private String[] destroy(Map<String, String> p) {
        if (!checkCode(p)) {
            return new String[]{"400", "验证码错误"};
        }
        String phone = p.get("phone");
        if (users.remove(phone) == null) {
            return new String[]{"400", "该手机号未注册"};
        }
        sessions.values().removeIf(phone::equals);
        for (User other : users.values()) {
            other.shares.values().removeIf(phone::equals);
        }
        return new String[]{"200", "账号已注销"};
    }

    private User sessionUser(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String cookie : header.split(";")) {
                    String[] kv = cookie.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals("SESSION") && sessions.containsKey(kv[1])) {
                        return users.get(sessions.get(kv[1]));
                    }
                }
            }
        }
        return null;
    }

    private String[] upload(HttpExchange ex, Map<String, byte[]> files) throws IOException {
        byte[] data = files.get("ecFile");
        if (data == null) {
            return new String[]{"400", "没有文件"};
        }
        String name = UUID.randomUUID() + "-" + new String(files.get("ecFile.name"), StandardCharsets.UTF_8);
        Files.write(new File(fileDir, name).toPath(), data);
        return new String[]{"200", "http://" + ex.getRequestHeaders().getFirst("Host") + "/files/" + name};
    }

    private String[] authorList(User user) {
        StringBuilder list = new StringBuilder("[");
        for (Map.Entry<Integer, String> share : user.shares.entrySet()) {
            User other = users.get(share.getValue());
            String nickname = other == null ? null : other.profile.get("nickname");
            list.append(list.length() > 1 ? "," : "").append("{\"id\":").append(share.getKey())
                    .append(",\"phone\":").append(quote(share.getValue()))
                    .append(",\"nickname\":").append(quote(nickname == null ? "" : nickname)).append('}');
        }
        return new String[]{"200", list.append(']').toString()};
    }

    private String[] authorAdd(User user, String phone) {
        if (phone == null || !users.containsKey(phone)) {
            return new String[]{"400", "该用户未注册"};
        }
        if (phone.equals(user.phone) || user.shares.containsValue(phone)) {
            return new String[]{"400", "已授权该用户"};
        }
        user.shares.put(nextId++, phone);
        return new String[]{"200", "授权成功"};
    }

    private static Integer parseInt(String s) {
        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    /** Text parts go to params; a file part goes to files under its name, its file name under name + ".name". */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> files) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headerStart = start + delimiter.length + 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            int next = indexOf(body, delimiter, headerStart);
            if (headerEnd < 0 || next < 0) {
                return;
            }
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (fileName != null) {
                files.put(name, content);
                files.put(name + ".name", new File(fileName).getName().getBytes(StandardCharsets.UTF_8));
            } else if (name != null) {
                params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
    }

    private static String attribute(String headers, String key) {
        int i = headers.indexOf(" " + key + "=\"");
        if (i < 0) {
            i = headers.indexOf(";" + key + "=\"");
        }
        if (i < 0) {
            return null;
        }
        int from = i + key.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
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

    private static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
