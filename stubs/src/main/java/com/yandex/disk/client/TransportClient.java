/*
 * Unlike the Yandex Disk client, which sends WebDAV requests over the network to the disk service,
 * this stub reads and writes local files directly, so transfers, listings and moves never wait on
 * or fail from a server.
 */
package com.yandex.disk.client;

import android.content.Context;

import com.teltario.stubs.LocalFolder;
import com.yandex.disk.client.exceptions.DuplicateFolderException;
import com.yandex.disk.client.exceptions.IntermediateFolderNotExistException;
import com.yandex.disk.client.exceptions.PreconditionFailedException;
import com.yandex.disk.client.exceptions.UnsupportedMediaTypeException;
import com.yandex.disk.client.exceptions.WebdavClientInitException;
import com.yandex.disk.client.exceptions.WebdavException;
import com.yandex.disk.client.exceptions.WebdavFileNotFoundException;
import com.yandex.disk.client.exceptions.WebdavNotAuthorizedException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;


/**
 * Stand-in for the Yandex Disk WebDAV client (outside code that no registry serves), written from
 * its callers. It does the work on a local folder that stands for the disks: the setting
 * yandex.disk.dir holds one folder per account, named by the account's token; "/" is that
 * folder. A token without a folder is refused.
 */
public class TransportClient {
    /**
     * A fixed 10 GiB quota that getStorageUsage subtracts from, whereas the real disk service
     * reports each account's own quota.
     */
    private static final long QUOTA = 10L * 1024 * 1024 * 1024;
    private static final String PREVIEW = "?preview&size=";

    private final File root;

    private TransportClient(File root) {
        this.root = root;
    }

    public static TransportClient getInstance(Context context, Credentials credentials)
            throws WebdavClientInitException {
        String dir = System.getProperty("yandex.disk.dir");
        if (dir == null) {
            throw new WebdavClientInitException("yandex.disk.dir is not set");
        }
        return new TransportClient(new File(dir, credentials.getToken()));
    }

    public static TransportClient getUploadInstance(Context context, Credentials credentials)
            throws WebdavClientInitException {
        return getInstance(context, credentials);
    }

    /**
     * Empty in this stub, since it opens no connections, while the real client releases its HTTP
     * connections here; the instance method below is empty as well.
     */
    public static void shutdown(TransportClient client) {
    }

    public void shutdown() {
    }

    /** Copies in to out in chunks, telling listener; false when it cancelled part way. */
    private static boolean transfer(java.io.InputStream in, java.io.OutputStream out, long done, long total,
            ProgressListener listener) throws IOException {
        try {
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) > 0;) {
                if (listener.hasCancelled()) {
                    return false;
                }
                out.write(buffer, 0, n);
                done += n;
                listener.updateProgress(done, total);
            }
            return true;
        } finally {
            in.close();
            out.close();
        }
    }

    /** Puts the local file into the folder dir, under its own name. */
    public void uploadFile(String localPath, String dir, ProgressListener listener) throws IOException, WebdavException {
        File from = new File(localPath);
        File folder = file(dir);
        if (!folder.isDirectory()) {
            throw new IntermediateFolderNotExistException(dir);
        }
        File to = new File(folder, from.getName());
        File part = new File(folder, "." + from.getName() + ".upload");
        if (!transfer(new java.io.FileInputStream(from), new java.io.FileOutputStream(part), 0, from.length(), listener)) {
            part.delete();
            throw new com.yandex.disk.client.exceptions.CancelledUploadingException(localPath);
        }
        Files.move(part.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Writes the file of path into saveTo, going on after the bytes that saveTo already holds. */
    public void downloadFile(String path, File saveTo, ProgressListener listener) throws IOException, WebdavException {
        File from = existing(path);
        long done = saveTo.isFile() ? saveTo.length() : 0;
        java.io.InputStream in = new java.io.FileInputStream(from);
        in.skip(done);
        if (!transfer(in, new java.io.FileOutputStream(saveTo, true), done, from.length(), listener)) {
            throw new com.yandex.disk.client.exceptions.CancelledDownloadException(path);
        }
    }

    private File file(String path) throws WebdavException {
        if (!root.isDirectory()) {
            throw new WebdavNotAuthorizedException("token refused");
        }
        if (path.contains("..")) {
            throw new WebdavFileNotFoundException(path);
        }
        return new File(root, path);
    }

    private File existing(String path) throws WebdavException {
        File f = file(path);
        if (!f.exists()) {
            throw new WebdavFileNotFoundException(path);
        }
        return f;
    }

    private ListItem item(File f) {
        String rel = root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
        boolean dir = f.isDirectory();
        String full = "/" + rel;
        String type = dir ? null : URLConnection.guessContentTypeFromName(f.getName());
        return new ListItem(full, rel.length() == 0 ? "disk" : f.getName(), dir, dir ? 0 : f.length(),
                f.lastModified(), f.lastModified() / 1000, type != null ? type : dir ? null : "application/octet-stream");
    }

    /** Lists the folder, pageSize entries a page; each page starts with the folder itself. */
    public void getList(String path, int pageSize, ListParsingHandler handler) throws IOException, WebdavException {
        File dir = existing(path);
        List<File> files = LocalFolder.children(dir);
        // A full page means that another may follow, so a last full page is followed by an empty one.
        int from = 0;
        boolean last;
        do {
            int to = Math.min(files.size(), from + pageSize);
            handler.handleItem(item(dir));
            for (File f : files.subList(from, to)) {
                handler.handleItem(item(f));
            }
            handler.onPageFinished(to - from);
            last = to - from < pageSize;
            from = to;
        } while (!last);
    }

    public void getFileInfo(String path, ListParsingHandler handler) throws IOException, WebdavException {
        handler.handleItem(item(existing(path)));
        handler.onPageFinished(1);
    }

    public void makeFolder(String path) throws IOException, WebdavException {
        File f = file(path);
        if (f.exists()) {
            throw new DuplicateFolderException(path);
        }
        if (!f.getParentFile().isDirectory()) {
            throw new IntermediateFolderNotExistException(path);
        }
        if (!f.mkdir()) {
            throw new IOException("cannot make " + path);
        }
    }

    public void delete(String path) throws IOException, WebdavException {
        File f = existing(path);
        LocalFolder.deleteAll(f);
    }

    private static void collect(File f, List<File> all) {
        all.add(f);
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                collect(c, all);
            }
        }
    }

    private File target(String dst) throws WebdavException {
        File to = file(dst);
        if (to.exists()) {
            throw new PreconditionFailedException(dst);
        }
        if (!to.getParentFile().isDirectory()) {
            throw new IntermediateFolderNotExistException(dst);
        }
        return to;
    }

    public void move(String src, String dst) throws IOException, WebdavException {
        File from = existing(src);
        Files.move(from.toPath(), target(dst).toPath());
    }

    public void copy(String src, String dst) throws IOException, WebdavException {
        File from = existing(src);
        File to = target(dst);
        List<File> all = new ArrayList<File>();
        collect(from, all);
        for (File f : all) {
            File copy = new File(to, from.toPath().relativize(f.toPath()).toString());
            Files.copy(f.toPath(), copy.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
        }
    }

    /** used and available bytes. */
    public JSONObject getStorageUsage() throws IOException, WebdavException {
        long used = LocalFolder.used(existing("/"));
        try {
            return new JSONObject().put("used", used).put("available", Math.max(0, QUOTA - used));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public static String makePreviewPath(String path, int width, int height) {
        return path + PREVIEW + width + "x" + height;
    }

    /** A JPEG of the picture at the path that makePreviewPath made, scaled to fit its size. */
    public byte[] downloadPreview(String previewPath) throws IOException, WebdavException {
        int at = previewPath.lastIndexOf(PREVIEW);
        String[] size = previewPath.substring(at + PREVIEW.length()).split("x");
        File f = existing(previewPath.substring(0, at));
        byte[] preview = LocalFolder.picture(f, Integer.parseInt(size[0]), Integer.parseInt(size[1]), "jpg");
        if (preview == null) {
            throw new UnsupportedMediaTypeException(f.getName());
        }
        return preview;
    }
}
