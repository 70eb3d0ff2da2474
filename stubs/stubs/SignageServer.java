package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the signage service, which commands screens and is not rebuilt here. It serves a
 * content folder on 127.0.0.1: screen.json (the screen's cid, sid and security_key),
 * playlist.json and songs.json (where "{server}" stands for this server's base URL),
 * modules/tpl_&lt;module&gt;.json, the media under files/, an optional loading image
 * (loading.png|jpg|gif) and an optional cmd.txt, sent once with the next pack.
 * <ul>
 * <li>POST /service/ with the app's form (cid, sid, security_key, tela, sv, req, r): wrong
 * credentials get {"cmd":"login"}; req tpl_&lt;module&gt; gets that template; any other req gets
 * the pack computed from the folder.</li>
 * <li>GET /files/&lt;name&gt; and /data/&lt;n&gt;/loading.&lt;ext&gt;: the file with its content type.</li>
 * </ul>
 * Every form received is kept in {@link #requests}.
 */
public final class SignageServer {
    public final File folder;
    public final HttpServer server;
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());

    public SignageServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/service/", this::service);
        server.createContext("/files/", exchange -> sendFile(exchange, new File(folder, "files/" + new File(exchange.getRequestURI().getPath()).getName())));
        server.createContext("/data/", exchange -> sendFile(exchange, loadingImage()));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String serviceUrl() {
        return baseUrl() + "/service/";
    }

    public void stop() {
        server.stop(0);
    }

    public void service(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        requests.add(form);
        System.out.println("SignageServer: req=" + form.get("req") + " r=" + form.get("r"));
        String screen = read("screen.json");
        String req = form.getOrDefault("req", "");
        for (String key : new String[]{"cid", "sid", "security_key"}) {
            if (!field(screen, key).equals(form.getOrDefault(key, ""))) {
                send(exchange, 200, "application/json", "{\"cmd\":\"login\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        if (req.startsWith("tpl_")) {
            sendFile(exchange, new File(folder, "modules/" + new File(req).getName() + ".json"));
        } else {
            send(exchange, 200, "application/json", pack(screen).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The pack: the playlist and songs, what to download (each template the playlist uses, the
     * loading image and every media URL, each with its file's time as version), the time, the
     * digests and a pending command.
     */
    public synchronized String pack(String screen) throws IOException {
        String playlist = read("playlist.json").replace("{server}", baseUrl());
        String songs = new File(folder, "songs.json").exists() ? read("songs.json").replace("{server}", baseUrl()) : "[]";
        Set<String> modules = new LinkedHashSet<>();
        int items = 0;
        Matcher m = Pattern.compile("\"module\"\\s*:\\s*\"([^\"]+)\"").matcher(playlist);
        while (m.find()) {
            modules.add(m.group(1));
            items++;
        }
        StringBuilder download = new StringBuilder("{\"modules\":[");
        String separator = "";
        for (String module : modules) {
            download.append(separator).append(quote("tpl_" + module + "?" + new File(folder, "modules/tpl_" + module + ".json").lastModified()));
            separator = ",";
        }
        File loading = loadingImage();
        if (loading.exists()) {
            download.append(separator).append(quote(baseUrl() + "/data/1/" + loading.getName() + "?" + loading.lastModified()));
        }
        download.append("]");
        Set<String> media = new LinkedHashSet<>();
        m = Pattern.compile(Pattern.quote(baseUrl() + "/files/") + "[^\"]+").matcher(playlist + songs);
        while (m.find()) {
            media.add(m.group());
        }
        int i = 0;
        for (String url : media) {
            download.append(",\"").append(i++).append("\":").append(quote(url + "?" + new File(folder, "files/" + url.substring(url.lastIndexOf('/') + 1)).lastModified()));
        }
        download.append("}");
        File cmdFile = new File(folder, "cmd.txt");
        String cmd = cmdFile.exists() ? read("cmd.txt").trim() : "";
        cmdFile.delete();
        String pid = digest(playlist);
        return "{\"Playlist\":" + playlist + ",\"Download\":" + download + ",\"Songs\":" + songs
                + ",\"time\":" + System.currentTimeMillis() / 1000 + ",\"pid\":" + quote(pid) + ",\"pid_songs\":" + quote(digest(songs))
                + ",\"pid_cli\":" + quote(digest(field(screen, "cid") + pid)) + ",\"count\":\"" + items + "\""
                + (cmd.isEmpty() ? "" : ",\"cmd\":" + quote(cmd)) + "}";
    }

    public File loadingImage() {
        for (String ext : new String[]{"png", "jpg", "gif"}) {
            File file = new File(folder, "loading." + ext);
            if (file.exists()) {
                return file;
            }
        }
        return new File(folder, "loading.png");
    }

    public String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(folder, name).toPath()), StandardCharsets.UTF_8);
    }

    public static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
        return m.find() ? m.group(1).trim() : "";
    }

    public static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static String digest(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getName().toLowerCase();
        String ext = name.substring(name.lastIndexOf('.') + 1);
        String[] types = {"txt", "text/plain", "png", "image/png", "jpg", "image/jpeg", "gif", "image/gif", "mp3", "audio/mpeg", "mp4", "video/mp4", "json", "application/json"};
        String type = "application/octet-stream";
        for (int i = 0; i < types.length; i += 2) {
            if (types[i].equals(ext)) {
                type = types[i + 1];
            }
        }
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
