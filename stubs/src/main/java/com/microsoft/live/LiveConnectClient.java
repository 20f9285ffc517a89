/*
 * Serves each call from the session and from folders on this machine instead of sending HTTPS
 * requests to the Live REST service as the SDK client does, so the answers depend only on live.dir
 * and on the session's access token and user id.
 */
package com.microsoft.live;

import android.os.Handler;
import android.os.Looper;

import com.teltario.stubs.LocalFolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the Live SDK's REST client (outside code that no registry serves), written from
 * its callers. "me" is the signed-in user. The drive is a local folder: the setting live.dir
 * holds one folder per account, named by its access token. Ids are "folder." or "file." and the
 * URL-encoded path; answers are the JSON objects of the Live API's files (id, name, parent_id,
 * size, type, times, source, picture, images) and its errors ({"error":{"code":...}}).
 */
public class LiveConnectClient {
    private static final String HOME = "me/skydrive";
    /**
     * A fixed 5 GiB quota stands in for the account's own quota, which the Live service reports;
     * available is this figure minus what LocalFolder.used returns for the account folder, so 1
     * GiB used leaves 4 GiB.
     */
    private static final long QUOTA = 5L * 1024 * 1024 * 1024;
    private static final String[][] PICTURES = {
        {"thumbnail", "176"}, {"small", "96"}, {"album", "176"}, {"normal", "800"}, {"full", "2048"},
    };

    private final LiveConnectSession session;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public LiveConnectClient(LiveConnectSession session) {
        this.session = session;
    }

    public LiveConnectSession getSession() {
        return session;
    }

    private static JSONObject error(String code, String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private File root() {
        String dir = System.getProperty("live.dir");
        File root = dir == null || session.getAccessToken() == null ? null : new File(dir, session.getAccessToken());
        return root != null && root.isDirectory() ? root : null;
    }

    private static String id(File root, File f) throws UnsupportedEncodingException {
        String rel = "/" + root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
        return (f.isDirectory() ? "folder." : "file.") + URLEncoder.encode(rel.equals("/") ? "/" : rel, "UTF-8");
    }

    /** The file of an id ("folder.%2F" is the root), or of "me/skydrive"; null when there is none. */
    private static File file(File root, String id) throws UnsupportedEncodingException {
        if (id.equals(HOME)) {
            return root;
        }
        int dot = id.indexOf('.');
        if (dot < 0) {
            return null;
        }
        String rel = URLDecoder.decode(id.substring(dot + 1), "UTF-8");
        if (rel.contains("..")) {
            return null;
        }
        File f = rel.equals("/") ? root : new File(root, rel);
        return f.exists() && f.isDirectory() == id.startsWith("folder.") ? f : null;
    }

    private static String type(File f) {
        if (f.isDirectory()) {
            return "folder";
        }
        String mime = URLConnection.guessContentTypeFromName(f.getName());
        if (mime == null) {
            return "file";
        }
        return mime.startsWith("image/") ? "photo" : mime.startsWith("audio/") ? "audio"
                : mime.startsWith("video/") ? "video" : "file";
    }

    private JSONObject object(File root, File f) throws JSONException, IOException {
        // Both created_time and updated_time come from the file's last-modified time, whereas the
        // Live service reports a separate creation time.
        String date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date(f.lastModified()));
        String id = id(root, f);
        JSONObject o = new JSONObject().put("id", id).put("name", f.equals(root) ? "SkyDrive" : f.getName())
                .put("parent_id", f.equals(root) ? JSONObject.NULL : id(root, f.getParentFile()))
                .put("size", f.isDirectory() ? 0 : f.length()).put("type", type(f))
                .put("created_time", date).put("updated_time", date);
        if (f.isFile()) {
            o.put("source", id + "/content");
        }
        if (type(f).equals("photo")) {
            BufferedImage image = ImageIO.read(f);
            if (image != null) {
                o.put("width", image.getWidth()).put("height", image.getHeight());
                JSONArray images = new JSONArray();
                for (String[] picture : PICTURES) {
                    images.put(new JSONObject().put("type", picture[0])
                            .put("source", id + "/picture?size=" + picture[1]));
                }
                o.put("images", images).put("picture", id + "/picture?size=176");
            }
        }
        return o;
    }

    private static Map<String, String> query(String path) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<String, String>();
        int mark = path.indexOf('?');
        if (mark >= 0) {
            for (String pair : path.substring(mark + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    private JSONObject page(File root, List<File> files, Map<String, String> q) throws JSONException, IOException {
        int offset = q.containsKey("offset") ? Integer.parseInt(q.get("offset")) : 0;
        int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : files.size();
        JSONArray data = new JSONArray();
        for (int i = offset; i < Math.min(files.size(), offset + limit); i++) {
            data.put(object(root, files.get(i)));
        }
        return new JSONObject().put("data", data);
    }

    private static void search(File dir, String q, List<File> found) {
        for (File c : LocalFolder.children(dir)) {
            if (c.getName().toLowerCase(Locale.ROOT).contains(q)) {
                found.add(c);
            }
            if (c.isDirectory()) {
                search(c, q, found);
            }
        }
    }

    public LiveOperation get(String path) throws LiveOperationException {
        try {
            if ("me".equals(path)) {
                // "me" gives only the session's user id, as both id and name, where the Live
                // service returns the user's profile with their real name.
                return new LiveOperation("GET", path, new JSONObject().put("id", session.getUserId())
                        .put("name", session.getUserId()));
            }
            File root = root();
            if (root == null) {
                return new LiveOperation("GET", path, error("request_token_missing", "no such account"));
            }
            Map<String, String> q = query(path);
            String target = path.contains("?") ? path.substring(0, path.indexOf('?')) : path;
            if (target.startsWith("/")) {
                target = target.substring(1);
            }
            if (target.equals(HOME + "/quota")) {
                long used = LocalFolder.used(root);
                return new LiveOperation("GET", path, new JSONObject().put("quota", QUOTA).put("available", QUOTA - used));
            }
            if (target.equals(HOME + "/search")) {
                List<File> found = new ArrayList<File>();
                search(root, String.valueOf(q.get("q")).toLowerCase(Locale.ROOT), found);
                return new LiveOperation("GET", path, page(root, found, q));
            }
            String[] parts = target.split("/(?=files$|shared$|recent_docs$)");
            File f = file(root, parts[0]);
            if (f == null) {
                return new LiveOperation("GET", path, error("resource_not_found", path));
            }
            if (parts.length == 1) {
                return new LiveOperation("GET", path, object(root, f));
            }
            // shared and recent_docs always come back as an empty page here, while the Live
            // service lists the items shared with the user or opened lately.
            List<File> files = parts[1].equals("files") ? LocalFolder.children(f) : new ArrayList<File>();
            return new LiveOperation("GET", path, page(root, files, q));
        } catch (JSONException | IOException e) {
            throw new LiveOperationException(e.getMessage(), e);
        }
    }

    /** Makes the folder {"name":...} in the folder of path. */
    public LiveOperation post(String path, JSONObject body) throws LiveOperationException {
        try {
            File root = root();
            File dir = root == null ? null : file(root, path);
            if (dir == null || !dir.isDirectory()) {
                return new LiveOperation("POST", path, error(root == null ? "request_token_missing" : "resource_not_found", path));
            }
            File made = new File(dir, body.optString("name"));
            if (made.exists()) {
                return new LiveOperation("POST", path, error("resource_already_exists", made.getName()));
            }
            if (body.optString("name").isEmpty() || !made.mkdir()) {
                return new LiveOperation("POST", path, error("request_parameter_invalid", "name"));
            }
            return new LiveOperation("POST", path, object(root, made));
        } catch (JSONException | IOException e) {
            throw new LiveOperationException(e.getMessage(), e);
        }
    }

    /** Renames the file or folder of path to {"name":...}. */
    public LiveOperation put(String path, JSONObject body) throws LiveOperationException {
        try {
            File root = root();
            File f = root == null ? null : file(root, path);
            if (f == null || f.equals(root)) {
                return new LiveOperation("PUT", path, error(root == null ? "request_token_missing" : "resource_not_found", path));
            }
            File renamed = new File(f.getParentFile(), body.optString("name"));
            if (renamed.exists()) {
                return new LiveOperation("PUT", path, error("resource_already_exists", renamed.getName()));
            }
            Files.move(f.toPath(), renamed.toPath());
            return new LiveOperation("PUT", path, object(root, renamed));
        } catch (JSONException | IOException e) {
            throw new LiveOperationException(e.getMessage(), e);
        }
    }

    private LiveOperation transfer(String method, String path, String destination) throws LiveOperationException {
        try {
            File root = root();
            File f = root == null ? null : file(root, path);
            File dir = root == null ? null : file(root, destination);
            if (f == null || dir == null || !dir.isDirectory()) {
                return new LiveOperation(method, path, error(root == null ? "request_token_missing" : "resource_not_found", path));
            }
            File to = new File(dir, f.getName());
            if (to.exists()) {
                return new LiveOperation(method, path, error("resource_already_exists", to.getName()));
            }
            if (method.equals("MOVE")) {
                Files.move(f.toPath(), to.toPath());
            } else {
                Files.copy(f.toPath(), to.toPath());
            }
            return new LiveOperation(method, path, object(root, to));
        } catch (JSONException | IOException e) {
            throw new LiveOperationException(e.getMessage(), e);
        }
    }

    public LiveOperation move(String path, String destination) throws LiveOperationException {
        return transfer("MOVE", path, destination);
    }

    /** Copies a file into the folder destination. */
    public LiveOperation copy(String path, String destination) throws LiveOperationException {
        return transfer("COPY", path, destination);
    }

    public LiveOperation delete(String path) throws LiveOperationException {
        try {
            File root = root();
            File f = root == null ? null : file(root, path);
            if (f == null || f.equals(root)) {
                return new LiveOperation("DELETE", path, error(root == null ? "request_token_missing" : "resource_not_found", path));
            }
            LocalFolder.deleteAll(f);
            return new LiveOperation("DELETE", path, new JSONObject());
        } catch (IOException e) {
            throw new LiveOperationException(e.getMessage(), e);
        }
    }

    /** The content of a source ("ID/content") or picture ("ID/picture?size=N", a JPEG) URI. */
    public LiveDownloadOperation download(String uri) throws LiveOperationException {
        try {
            File root = root();
            int slash = uri.indexOf('/');
            File f = root == null || slash < 0 ? null : file(root, uri.substring(0, slash));
            if (f == null || !f.isFile()) {
                throw new LiveOperationException("resource_not_found: " + uri);
            }
            if (!uri.contains("/picture")) {
                return new LiveDownloadOperation(new FileInputStream(f), f.length());
            }
            int size = Integer.parseInt(query(uri).get("size"));
            byte[] picture = LocalFolder.picture(f, size, size, "jpg");
            if (picture == null) {
                throw new LiveOperationException("no picture: " + uri);
            }
            return new LiveDownloadOperation(new ByteArrayInputStream(picture), picture.length);
        } catch (IOException e) {
            throw new LiveOperationException(e.getMessage(), e);
        }
    }

    /** The content of a source URI from offset on. */
    public LiveDownloadOperation download(String uri, long offset) throws LiveOperationException {
        LiveDownloadOperation whole = download(uri);
        try {
            whole.getStream().skip(offset);
        } catch (IOException e) {
            throw new LiveOperationException(e.getMessage(), e);
        }
        return new LiveDownloadOperation(whole.getStream(), Math.max(0, whole.getContentLength() - offset));
    }

    /**
     * Copies file into the folder of path under filename on executor, telling listener of each
     * chunk on the main thread; an API error comes as the completed operation's result.
     */
    public LiveOperation uploadAsync(final String path, final String filename, final File file,
            final OverwriteOption overwrite, final LiveUploadOperationListener listener, Object userState,
            java.util.concurrent.Executor executor) {
        final LiveOperation op = new LiveOperation("PUT", path, null);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                File part = null;
                try {
                    File root = root();
                    File dir = root == null ? null : file(root, path);
                    File to = dir == null ? null : new File(dir, filename);
                    if (to != null && overwrite == OverwriteOption.Rename) {
                        to = LocalFolder.freeName(to);
                    }
                    if (dir == null || !dir.isDirectory()) {
                        op.setResult(error(root == null ? "request_token_missing" : "resource_not_found", path));
                    } else if (to.exists() && (overwrite == OverwriteOption.DoNotOverwrite || to.isDirectory())) {
                        op.setResult(error("resource_already_exists", to.getName()));
                    } else {
                        part = new File(dir, "." + to.getName() + ".upload");
                        final int total = (int) file.length();
                        FileInputStream in = new FileInputStream(file);
                        java.io.FileOutputStream out = new java.io.FileOutputStream(part);
                        try {
                            byte[] buffer = new byte[64 * 1024];
                            int sent = 0;
                            for (int n; (n = in.read(buffer)) > 0 && !op.isCancelled();) {
                                out.write(buffer, 0, n);
                                sent += n;
                                final int remaining = total - sent;
                                handler.post(new Runnable() {
                                    public void run() {
                                        listener.onUploadProgress(total, remaining, op);
                                    }
                                });
                            }
                        } finally {
                            in.close();
                            out.close();
                        }
                        if (op.isCancelled()) {
                            part.delete();
                            return;
                        }
                        Files.move(part.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                        op.setResult(object(root, to));
                    }
                    handler.post(new Runnable() {
                        public void run() {
                            listener.onUploadCompleted(op);
                        }
                    });
                } catch (final JSONException | IOException e) {
                    if (part != null) {
                        part.delete();
                    }
                    op.setResult(error("request_failed", e.getMessage()));
                    handler.post(new Runnable() {
                        public void run() {
                            listener.onUploadFailed(new LiveOperationException(e.getMessage(), e), op);
                        }
                    });
                }
            }
        });
        return op;
    }

    public void getAsync(final String path, final LiveOperationListener listener) {
        new Thread() {
            @Override
            public void run() {
                try {
                    final LiveOperation op = get(path);
                    handler.post(new Runnable() {
                        public void run() {
                            listener.onComplete(op);
                        }
                    });
                } catch (final LiveOperationException e) {
                    handler.post(new Runnable() {
                        public void run() {
                            listener.onError(e, new LiveOperation("GET", path, null));
                        }
                    });
                }
            }
        }.start();
    }
}
