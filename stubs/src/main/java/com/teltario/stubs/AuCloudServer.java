package com.teltario.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Plain local stand-in for the AuCloud photo API (a server that can't be had), over a folder:
 * media are the files of FOLDER/media (id = file name); an album is a folder FOLDER/albums/ID
 * whose file .title holds its title and whose empty files name its media; a media's title, when
 * renamed, is kept in FOLDER/media/.titles/ID. It answers the requests that AuCloudClient builds
 * (JSON, and multipart/mixed for downloads) and the manager's multipart/form-data uploads, for the
 * bearer token given at start; over HTTPS when it is given an SSLContext, as the uploads need.
 *
 * Start: java com.teltario.stubs.AuCloudServer PORT FOLDER TOKEN
 */
public class AuCloudServer {
    private static final String BOUNDARY = "__boundary_au_smart_cloud__";
    private static final List<String> PHOTO = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp");
    private static final List<String> VIDEO = Arrays.asList("mp4", "3gp", "mov", "avi", "mkv");
    private static final long QUOTA = 5L * 1024 * 1024 * 1024;

    private final File media;
    private final File albums;
    private final String token;
    private final HttpServer server;

    public AuCloudServer(int port, File folder, String token) throws IOException {
        this(port, folder, token, null);
    }

    /** Serves HTTPS with ssl's key when ssl is not null. */
    public AuCloudServer(int port, File folder, String token, javax.net.ssl.SSLContext ssl) throws IOException {
        this.media = new File(folder, "media");
        this.albums = new File(folder, "albums");
        this.token = token;
        new File(media, ".titles").mkdirs();
        albums.mkdirs();
        if (ssl == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } else {
            com.sun.net.httpserver.HttpsServer https = com.sun.net.httpserver.HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            https.setHttpsConfigurator(new com.sun.net.httpserver.HttpsConfigurator(ssl));
            server = https;
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        AuCloudServer s = new AuCloudServer(Integer.parseInt(args[0]), new File(args[1]), args[2]);
        System.out.println("AuCloud API at " + s.url());
    }

    public String url() {
        return (server instanceof com.sun.net.httpserver.HttpsServer ? "https" : "http") + "://127.0.0.1:"
                + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                Http.send(ex, 401, "application/json", fail(201, "invalid token").toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> p = Http.form(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/form-data") && type.contains("boundary=")) {
                byte[] data = form(body, type.substring(type.indexOf("boundary=") + 9), p);
                if ("auone.photoapi.media.upload".equals(p.get("method"))) {
                    File m = new File(media, String.valueOf(p.get("media_title")));
                    for (int n = 1; m.exists(); n++) {
                        m = new File(media, n + "_" + p.get("media_title"));
                    }
                    Files.write(m.toPath(), data == null ? new byte[0] : data);
                    JSONObject json = new JSONObject().put("stat", "ok").put("response", new JSONObject()
                            .put("media_list_count", 1).put("media_list", new JSONArray().put(media(m, false))));
                    Http.send(ex, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
                    return;
                }
            } else {
                p.putAll(Http.form(new String(body, StandardCharsets.UTF_8)));
            }
            String method = String.valueOf(p.get("method"));
            if (method.equals("auone.photoapi.media.download")) {
                download(ex, p.get("media_id"), p.get("thumb_size"));
                return;
            }
            JSONObject answer = answer(method, p);
            Http.send(ex, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Http.send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Puts the text fields of a multipart/form-data body into p; answers the bytes of its media_data part. */
    private static byte[] form(byte[] body, String boundary, Map<String, String> p) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        byte[] data = null;
        for (int at = text.indexOf(delimiter); at >= 0;) {
            int next = text.indexOf("\r\n" + delimiter, at + delimiter.length());
            int headersEnd = text.indexOf("\r\n\r\n", at);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = text.substring(at, headersEnd);
            int nameAt = headers.indexOf("name=\"");
            if (nameAt >= 0) {
                String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
                byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next);
                if (name.equals("media_data")) {
                    data = content;
                } else {
                    p.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            at = next + 2;
        }
        return data;
    }

    private JSONObject answer(String method, Map<String, String> p) throws Exception {
        JSONObject response = new JSONObject();
        switch (method) {
        case "auone.photoapi.album.getList": {
            List<JSONObject> list = new ArrayList<>();
            for (File a : sorted(albums)) {
                list.add(album(a));
            }
            page(response, "album_list", list, p);
            break;
        }
        case "auone.photoapi.album.getMedia": {
            File a = new File(albums, String.valueOf(p.get("album_id")));
            if (!a.isDirectory()) {
                return fail(1001, "no such album");
            }
            List<JSONObject> list = new ArrayList<>();
            for (File m : sorted(a)) {
                if (new File(media, m.getName()).isFile()) {
                    list.add(media(new File(media, m.getName()), false));
                }
            }
            page(response, "media_list", list, p);
            break;
        }
        case "auone.photoapi.people.getPhotos":
        case "auone.photoapi.people.getVideos": {
            boolean photos = method.endsWith("Photos");
            List<JSONObject> list = new ArrayList<>();
            for (File m : sorted(media)) {
                if ((photos ? PHOTO : VIDEO).contains(ext(m.getName()))) {
                    list.add(media(m, false));
                }
            }
            page(response, photos ? "photo_list" : "video_list", list, p);
            break;
        }
        case "auone.photoapi.media.search": {
            List<JSONObject> list = new ArrayList<>();
            String keyword = String.valueOf(p.get("media_title")).toLowerCase(Locale.ROOT);
            for (File m : sorted(media)) {
                if (title(m).toLowerCase(Locale.ROOT).contains(keyword)) {
                    list.add(media(m, false));
                }
            }
            page(response, "media_list", list, p);
            break;
        }
        case "auone.photoapi.media.getInfo":
        case "auone.photoapi.media.getExif": {
            File m = new File(media, String.valueOf(p.get("media_id")));
            if (!m.isFile()) {
                return fail(1001, "no such media");
            }
            response.put("media_list_count", 1);
            response.put("media_list", new JSONArray().put(media(m, method.endsWith("getExif"))));
            break;
        }
        case "auone.photoapi.people.getUploadStatus": {
            long used = 0;
            for (File m : sorted(media)) {
                used += m.length();
            }
            response.put("max_bytes", QUOTA);
            response.put("used_bytes", used);
            break;
        }
        case "auone.photoapi.album.create": {
            File a = new File(albums, "album" + System.nanoTime());
            a.mkdirs();
            Files.write(new File(a, ".title").toPath(), String.valueOf(p.get("album_name")).getBytes(StandardCharsets.UTF_8));
            response.put("album", album(a));
            break;
        }
        case "auone.photoapi.album.delete":
        case "auone.photoapi.album.setAlbumInfo":
        case "auone.photoapi.album.addMedia":
        case "auone.photoapi.album.removeMedia": {
            File a = new File(albums, String.valueOf(p.get("album_id")));
            if (!a.isDirectory()) {
                return fail(1001, "no such album");
            }
            if (method.endsWith("delete")) {
                for (File f : a.listFiles()) {
                    f.delete();
                }
                a.delete();
            } else if (method.endsWith("setAlbumInfo")) {
                Files.write(new File(a, ".title").toPath(), String.valueOf(p.get("album_title")).getBytes(StandardCharsets.UTF_8));
            } else if (!new File(media, String.valueOf(p.get("media_id"))).isFile()) {
                return fail(1001, "no such media");
            } else if (method.endsWith("addMedia")) {
                new File(a, p.get("media_id")).createNewFile();
            } else {
                new File(a, p.get("media_id")).delete();
            }
            break;
        }
        case "auone.photoapi.media.setMediaInfo": {
            File m = new File(media, String.valueOf(p.get("media_id")));
            if (!m.isFile()) {
                return fail(1001, "no such media");
            }
            Files.write(new File(media, ".titles/" + m.getName()).toPath(),
                    String.valueOf(p.get("media_title")).getBytes(StandardCharsets.UTF_8));
            break;
        }
        default:
            return fail(101, "unknown method " + method);
        }
        return new JSONObject().put("stat", "ok").put("response", response);
    }

    private static JSONObject fail(int code, String message) throws JSONException {
        return new JSONObject().put("stat", "fail").put("code", code).put("message", message);
    }

    /** Puts one page of list (per_page, page) under key, with its count and has_next_page. */
    private static void page(JSONObject response, String key, List<JSONObject> list, Map<String, String> p) throws JSONException {
        int perPage = p.containsKey("per_page") ? Integer.parseInt(p.get("per_page")) : 100;
        int page = p.containsKey("page") ? Integer.parseInt(p.get("page")) : 1;
        int from = Math.min(list.size(), (page - 1) * perPage);
        int to = Math.min(list.size(), from + perPage);
        response.put(key.replace("_list", "_list_count"), list.size());
        response.put(key, new JSONArray(list.subList(from, to)));
        response.put("per_page", perPage);
        response.put("page", page);
        response.put("has_next_page", to < list.size() ? 1 : 0);
    }

    private static List<File> sorted(File dir) {
        List<File> files = new ArrayList<>();
        File[] all = dir.listFiles();
        if (all != null) {
            for (File f : all) {
                if (!f.getName().startsWith(".")) {
                    files.add(f);
                }
            }
        }
        files.sort((a, b) -> a.getName().compareTo(b.getName()));
        return files;
    }

    private static String date(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }

    private static String ext(String name) {
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    private static String read(File f, String def) throws IOException {
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : def;
    }

    private String title(File m) throws IOException {
        return read(new File(media, ".titles/" + m.getName()), m.getName());
    }

    private JSONObject album(File a) throws Exception {
        List<File> members = sorted(a);
        return new JSONObject().put("id", a.getName()).put("title", read(new File(a, ".title"), a.getName()))
                .put("album_media_id", members.isEmpty() ? "" : members.get(0).getName())
                .put("create_date", date(a.lastModified())).put("update_date", date(a.lastModified()));
    }

    private JSONObject media(File m, boolean exif) throws Exception {
        JSONObject o = new JSONObject().put("id", m.getName()).put("title", title(m))
                .put("media_data_file_name", m.getName())
                .put("create_date", date(m.lastModified())).put("update_date", date(m.lastModified()));
        if (exif) {
            JSONObject info = new JSONObject().put("mime_type", mime(m)).put("media_orientation", "1");
            BufferedImage image = PHOTO.contains(ext(m.getName())) ? ImageIO.read(m) : null;
            if (image != null) {
                info.put("width", String.valueOf(image.getWidth())).put("height", String.valueOf(image.getHeight()));
            }
            o.put("base_exif_info", info);
        }
        return o;
    }

    private static String mime(File m) {
        String e = ext(m.getName());
        if (e.equals("jpg")) {
            e = "jpeg";
        }
        return (PHOTO.contains(ext(m.getName())) ? "image/" : VIDEO.contains(e) ? "video/" : "application/") + e;
    }

    /**
     * The media as multipart/mixed: a JSON part that names it, then its bytes; with thumb_size, a
     * JPEG picture of it scaled to fit that many pixels (small 96, medium 320, large 640).
     */
    private void download(HttpExchange ex, String id, String thumbSize) throws Exception {
        File m = new File(media, String.valueOf(id));
        if (!m.isFile()) {
            Http.send(ex, 200, "application/json", fail(1001, "no such media").toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = Files.readAllBytes(m.toPath());
        String type = mime(m);
        if (thumbSize != null) {
            int box = thumbSize.equals("small") ? 96 : thumbSize.equals("large") ? 640 : 320;
            body = LocalFolder.picture(m, box, box, "jpg");
            if (body == null) {
                Http.send(ex, 200, "application/json", fail(1001, "no picture").toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            type = "image/jpeg";
        }
        JSONObject json = new JSONObject().put("stat", "ok").put("response", new JSONObject()
                .put("media_list_count", 1).put("media_list", new JSONArray().put(media(m, false))));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] head = json.toString().getBytes(StandardCharsets.UTF_8);
        out.write(("--" + BOUNDARY + "\r\nContent-Type: application/json\r\nContent-Length:" + head.length + "\r\n\r\n"
                + json + "\r\n--" + BOUNDARY
                + "\r\nContent-Type: " + type + "\r\nContent-Transfer-Encoding: binary\r\nContent-Length:"
                + body.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        Http.send(ex, 200, "multipart/mixed; boundary=" + BOUNDARY, out.toByteArray());
    }
}
