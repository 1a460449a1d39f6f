/*
 * Part of the stand-in for the app's web server (see Server.java): builds the files it hands out.
 * The car database is a SQLite 3 file written byte by byte from the server's car catalogue (the JDK
 * has no SQLite), zipped flat as the app's ConfigFile extracts it; the photo filters zip holds
 * Filters.json with colour matrices, masks, an overlay and thumbnails rendered through those filters;
 * images are scaled with javax.imageio.
 */
package stubs.server;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

final class Assets {
    private Assets() {}

    static final String CAR_DB_FILE = "makes_models_years.sqlite3";

    // ---------------------------------------------------------------- car database (SQLite 3)

    /** A SQLite 3 file with android_metadata and Makes_Models_Years(_id, make, model, year), each rows {make, model, year}. */
    static byte[] carDatabase(List<String[]> rows) {
        List<byte[]> cells = new ArrayList<>();
        long rowid = 1;
        for (String[] r : rows) cells.add(cell(rowid++, record(null, r[0], r[1], r[2])));
        // Unlike a file SQLite writes, each table here is a single leaf page, so all rows must fit
        // one page of at most 64 KiB; a larger catalogue throws instead of spilling into more
        // pages.
        int need = 8;
        for (byte[] c : cells) need += c.length + 2;
        int pageSize = 4096;
        while (pageSize < need && pageSize < 65536) pageSize *= 2;
        if (need > pageSize) throw new IllegalStateException("car catalogue does not fit one page");
        // The file is always three pages (schema, android_metadata, rows). The page size doubles
        // from 4096 until the cells fit; for example, about 6000 bytes of cells and pointers gives
        // 8192.
        byte[] db = new byte[pageSize * 3];
        System.arraycopy("SQLite format 3\0".getBytes(StandardCharsets.US_ASCII), 0, db, 0, 16);
        putShort(db, 16, pageSize == 65536 ? 1 : pageSize);
        db[18] = 1; db[19] = 1; db[21] = 64; db[22] = 32; db[23] = 32;
        putInt(db, 24, 1);      // file change counter
        putInt(db, 28, 3);      // pages
        putInt(db, 40, 1);      // schema cookie
        putInt(db, 44, 4);      // schema format
        putInt(db, 56, 1);      // UTF-8
        putInt(db, 92, 1);      // version-valid-for
        putInt(db, 96, 3045000);
        leaf(db, 0, 100, pageSize, List.of(
                cell(1, record("table", "android_metadata", "android_metadata", 2L, "CREATE TABLE android_metadata (locale TEXT)")),
                cell(2, record("table", "Makes_Models_Years", "Makes_Models_Years", 3L,
                        "CREATE TABLE Makes_Models_Years (_id INTEGER PRIMARY KEY, make TEXT, model TEXT, year TEXT)"))));
        leaf(db, pageSize, 0, pageSize, List.of(cell(1, record("en_US"))));
        leaf(db, 2 * pageSize, 0, pageSize, cells);
        return db;
    }

    private static void leaf(byte[] db, int page, int header, int pageSize, List<byte[]> cells) {
        db[page + header] = 0x0D; // table b-tree leaf
        int end = pageSize;
        for (int k = 0; k < cells.size(); k++) {
            byte[] c = cells.get(k);
            end -= c.length;
            System.arraycopy(c, 0, db, page + end, c.length);
            putShort(db, page + header + 8 + 2 * k, end);
        }
        putShort(db, page + header + 3, cells.size());
        putShort(db, page + header + 5, end == 65536 ? 0 : end);
    }

    private static byte[] cell(long rowid, byte[] payload) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        varint(o, payload.length);
        varint(o, rowid);
        o.writeBytes(payload);
        return o.toByteArray();
    }

    /** A record of NULL, small Long (below 128) and String values. */
    private static byte[] record(Object... values) {
        ByteArrayOutputStream types = new ByteArrayOutputStream(), body = new ByteArrayOutputStream();
        for (Object v : values) {
            if (v == null) varint(types, 0);
            else if (v instanceof Long) { varint(types, 1); body.write(((Long) v).intValue()); }
            else {
                byte[] t = ((String) v).getBytes(StandardCharsets.UTF_8);
                varint(types, 2L * t.length + 13);
                body.writeBytes(t);
            }
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        varint(o, types.size() + 1);
        o.writeBytes(types.toByteArray());
        o.writeBytes(body.toByteArray());
        return o.toByteArray();
    }

    private static void varint(ByteArrayOutputStream o, long v) {
        int n = 1;
        while (n < 8 && (v >>> (7 * n)) != 0) n++;
        for (int k = n - 1; k >= 0; k--) o.write((int) ((v >>> (7 * k)) & 0x7F) | (k > 0 ? 0x80 : 0));
    }

    private static void putShort(byte[] b, int at, int v) { b[at] = (byte) (v >> 8); b[at + 1] = (byte) v; }

    private static void putInt(byte[] b, int at, int v) { putShort(b, at, v >>> 16); putShort(b, at + 2, v & 0xFFFF); }

    // ---------------------------------------------------------------- zips and digests

    static byte[] zip(Map<String, byte[]> entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                ZipEntry entry = new ZipEntry(e.getKey());
                entry.setTime(1577836800000L); // fixed, so the md5 only changes with the content
                z.putNextEntry(entry);
                z.write(e.getValue());
                z.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    static int unzippedSize(byte[] zip) {
        int size = 0;
        try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(zip))) {
            while (z.getNextEntry() != null) size += z.readAllBytes().length;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return size;
    }

    static String md5(byte[] data) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(data)) b.append(String.format("%02x", x));
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- photo filters

    private static final double[] MONO = {
            0.299, 0.587, 0.114, 0, 0, 0.299, 0.587, 0.114, 0, 0, 0.299, 0.587, 0.114, 0, 0, 0, 0, 0, 1, 0};
    private static final double[] SEPIA = {
            0.393, 0.769, 0.189, 0, 0, 0.349, 0.686, 0.168, 0, 0, 0.272, 0.534, 0.131, 0, 0, 0, 0, 0, 1, 0};
    private static final double[] WARM = {
            1.1, 0, 0, 0, 12, 0, 1.02, 0, 0, 4, 0, 0, 0.85, 0, 0, 0, 0, 0, 1, 0};

    /** Filters.json plus the masks, overlay and thumbnails it names (entries as PhotoFilters.java reads them). */
    static byte[] filtersZip() {
        Map<String, byte[]> files = new LinkedHashMap<>();
        BufferedImage full = gray(16, 16, (x, y) -> 0);  // mask 0: the colour matrix everywhere
        BufferedImage spot = gray(128, 128, (x, y) -> {  // mask 255 in the middle keeps the original colours there
            double d = Math.hypot(x - 63.5, y - 63.5) / 64;
            return (int) Math.max(0, Math.min(255, 255 * (1.4 - 1.6 * d)));
        });
        BufferedImage vignette = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 256; y++)
            for (int x = 0; x < 256; x++) {
                double d = Math.hypot(x - 127.5, y - 127.5) / 181;
                vignette.setRGB(x, y, (int) Math.max(0, Math.min(255, 300 * (d - 0.45))) << 24);
            }
        files.put("masks/full.png", png(full));
        files.put("masks/spot.png", png(spot));
        files.put("overlays/vignette.png", png(vignette));
        BufferedImage sample = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 96; y++)
            for (int x = 0; x < 96; x++) sample.setRGB(x, y, new Color(60 + 2 * x, 40 + 2 * y, 200 - x - y / 2).getRGB());
        files.put("thumbs/default.png", png(sample));
        Object[][] filters = {
                {"Mono", "Black and white", MONO, "masks/full.png", full, null},
                {"Sepia", "Old photo brown tones", SEPIA, "masks/full.png", full, null},
                {"Warm", "Warmer, sunnier colours", WARM, "masks/full.png", full, null},
                {"Spotlight", "Colour in the middle, black and white around it, dark corners", MONO, "masks/spot.png", spot, "overlays/vignette.png"},
                {"Vignette", "Dark corners", null, null, null, "overlays/vignette.png"}};
        List<Object> list = new ArrayList<>();
        for (Object[] f : filters) {
            List<Object> layers = new ArrayList<>();
            BufferedImage thumb = sample;
            if (f[2] != null) {
                List<Object> matrix = new ArrayList<>();
                for (double v : (double[]) f[2]) matrix.add(v);
                layers.add(Json.obj("colormatrix", matrix, "mask", f[3]));
                thumb = applyMatrix(sample, (double[]) f[2], (BufferedImage) f[4]);
            }
            if (f[5] != null) {
                layers.add(Json.obj("overlay", f[5]));
                thumb = overlay(thumb, vignette);
            }
            String thumbPath = "thumbs/" + ((String) f[0]).toLowerCase() + ".png";
            files.put(thumbPath, png(thumb));
            list.add(Json.obj("title", f[0], "description", f[1], "thumb", thumbPath, "layers", layers));
        }
        Map<String, byte[]> zip = new LinkedHashMap<>();
        zip.put("Filters.json", Json.write(Json.obj("version", 1, "filters", list)).getBytes(StandardCharsets.UTF_8));
        zip.putAll(files);
        return zip(zip);
    }

    private interface Shade { int at(int x, int y); }

    private static BufferedImage gray(int w, int h, Shade shade) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) { int g = shade.at(x, y); img.setRGB(x, y, (g << 16) | (g << 8) | g); }
        return img;
    }

    /** The colour matrix applied as Android's ColorMatrix does, blended back by the mask as the app's filter task does. */
    private static BufferedImage applyMatrix(BufferedImage src, double[] m, BufferedImage mask) {
        int w = src.getWidth(), h = src.getHeight();
        BufferedImage scaledMask = scale(mask, w, h, BufferedImage.TYPE_INT_RGB);
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int p = src.getRGB(x, y), a = scaledMask.getRGB(x, y) & 0xFF;
                int[] c = {(p >> 16) & 0xFF, (p >> 8) & 0xFF, p & 0xFF};
                int rgb = 0;
                for (int row = 0; row < 3; row++) {
                    double v = m[row * 5] * c[0] + m[row * 5 + 1] * c[1] + m[row * 5 + 2] * c[2] + m[row * 5 + 3] * 255 + m[row * 5 + 4];
                    int f = (int) Math.max(0, Math.min(255, v));
                    rgb = (rgb << 8) | (c[row] * a / 256 + (256 - a) * f / 256);
                }
                out.setRGB(x, y, rgb);
            }
        return out;
    }

    private static BufferedImage overlay(BufferedImage base, BufferedImage top) {
        BufferedImage out = scale(base, base.getWidth(), base.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setComposite(AlphaComposite.SrcOver);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(top, 0, 0, base.getWidth(), base.getHeight(), null);
        g.dispose();
        return out;
    }

    // ---------------------------------------------------------------- images

    /** The decoded image, or null when the bytes are no image ImageIO reads. */
    static BufferedImage read(byte[] data) {
        try {
            return ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Scaled down to at most maxSide on its longer side (never up). */
    static BufferedImage fit(BufferedImage img, int maxSide) {
        int w = img.getWidth(), h = img.getHeight(), longer = Math.max(w, h);
        if (longer <= maxSide) return scale(img, w, h, BufferedImage.TYPE_INT_RGB);
        return scale(img, Math.max(1, w * maxSide / longer), Math.max(1, h * maxSide / longer), BufferedImage.TYPE_INT_RGB);
    }

    /** The centre square scaled to side x side. */
    static BufferedImage square(BufferedImage img, int side) {
        int s = Math.min(img.getWidth(), img.getHeight());
        return scale(img.getSubimage((img.getWidth() - s) / 2, (img.getHeight() - s) / 2, s, s), side, side, BufferedImage.TYPE_INT_RGB);
    }

    private static BufferedImage scale(BufferedImage img, int w, int h, int type) {
        BufferedImage out = new BufferedImage(w, h, type);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    /** A solid placeholder: one colour derived from the seed text, with a lighter disc (avatar) or a play triangle (video poster). */
    static BufferedImage placeholder(String seed, int w, int h, boolean play) {
        Color c = Color.getHSBColor((seed.hashCode() & 0xFFFF) / 65536f, 0.55f, play ? 0.35f : 0.75f);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.setColor(play ? Color.WHITE : c.brighter().brighter());
        int s = Math.min(w, h) / 2;
        if (play) g.fillPolygon(new int[]{w / 2 - s / 3, w / 2 - s / 3, w / 2 + s / 2}, new int[]{h / 2 - s / 2, h / 2 + s / 2, h / 2}, 3);
        else g.fillOval(w / 2 - s / 2, h / 2 - s / 2, s, s);
        g.dispose();
        return img;
    }

    static byte[] png(BufferedImage img) { return encode(img, "png"); }

    static byte[] jpeg(BufferedImage img) { return encode(img, "jpg"); }

    private static byte[] encode(BufferedImage img, String format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, format, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
