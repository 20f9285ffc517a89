package com.teltario.stubs;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

/** What the cloud stand-ins do alike on the local folder that stands for a cloud. */
public final class LocalFolder {

    private LocalFolder() {
    }

    /** The folder's entries by name; none for a file. */
    public static List<File> children(File dir) {
        List<File> files = new ArrayList<File>();
        File[] all = dir.listFiles();
        if (all != null) {
            for (File f : all) {
                files.add(f);
            }
        }
        files.sort(Comparator.comparing(File::getName));
        return files;
    }

    /** Deletes the file, or the folder with all it holds. */
    public static void deleteAll(File f) throws IOException {
        for (File c : children(f)) {
            deleteAll(c);
        }
        Files.delete(f.toPath());
    }

    /** f, or the first free "name (n).ext" beside it when f is taken. */
    public static File freeName(File f) {
        String name = f.getName();
        int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
        File free = f;
        for (int n = 1; free.exists(); n++) {
            free = new File(f.getParentFile(), name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
        }
        return free;
    }

    /** Bytes of the files below f. */
    public static long used(File f) {
        long used = f.isFile() ? f.length() : 0;
        for (File c : children(f)) {
            used += used(c);
        }
        return used;
    }

    /** The properties that the file holds; none when there is no such file. */
    public static Properties properties(File f) throws IOException {
        Properties p = new Properties();
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            }
        }
        return p;
    }

    /** The picture of the file scaled down to fit width x height, as format ("jpg", "png"); null when it is none. */
    public static byte[] picture(File f, int width, int height, String format) throws IOException {
        BufferedImage image = f.isFile() ? ImageIO.read(f) : null;
        if (image == null) {
            return null;
        }
        double scale = Math.min(1.0, Math.min((double) width / image.getWidth(), (double) height / image.getHeight()));
        int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
        BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, format, out);
        return out.toByteArray();
    }
}
