/*
 * Stand-in server part: the made-up catalogue (stubs/server-data/books.json and config.json) and
 * the book downloads, zips built at start from the plain files of stubs/server-data/books/<guid>/
 * plus page and cover pictures drawn here.
 */
package com.syviria.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

class Catalogue {

    /** Fixed entry time, so a zip (and its MD5) is the same on every start. */
    private static final long ZIP_TIME = 1483228800000L;

    final JSONObject data;
    final JSONObject config;
    final Map<String, JSONObject> books = new LinkedHashMap<String, JSONObject>();
    /** File name under /files/book/ to bytes: the book zips. */
    final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

    Catalogue(File dir) throws IOException {
        data = JSON.parseObject(read(new File(dir, "books.json")));
        config = JSON.parseObject(read(new File(dir, "config.json")));
        for (Object o : data.getJSONArray("books")) {
            JSONObject book = (JSONObject) o;
            books.put(book.getString("guid"), book);
            files.put(book.getString("guid") + ".zip", buildZip(new File(dir, "books/" + book.getString("guid")), book));
            JSONObject preview = book.getJSONObject("preview");
            if (preview != null) {
                // the parts of the book that its preview names (preViewPages): the page's picture, the
                // book's others folder (its config) and the folder of the resources the page shows
                Map<String, byte[]> all = new TreeMap<String, byte[]>();
                collect(new File(dir, "books/" + book.getString("guid")), "", all);
                for (Object p : book.getJSONArray("pages")) {
                    if (preview.getString("page").equals(((JSONObject) p).getString("marker"))) {
                        files.put(book.getString("guid") + "-page.png", picture(((JSONObject) p).getString("color"), 64, 64));
                    }
                }
                files.put(book.getString("guid") + "-others.zip", zip(folder(all, "others/")));
                if (preview.getString("resources") != null) {
                    files.put(book.getString("guid") + "-" + preview.getString("resources") + ".zip",
                            zip(folder(all, preview.getString("resources") + "/")));
                }
            }
        }
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    JSONArray list(String name) {
        JSONArray a = data.getJSONArray(name);
        return a == null ? new JSONArray() : a;
    }

    JSONArray configList(String name) {
        JSONArray a = config.getJSONArray(name);
        return a == null ? new JSONArray() : a;
    }

    JSONObject book(String guid) {
        return guid == null ? null : books.get(guid);
    }

    /** Entries of a data list whose "id" (or idKey) equals id. */
    JSONObject find(JSONArray list, String idKey, Object id) {
        for (Object o : list) {
            JSONObject j = (JSONObject) o;
            if (String.valueOf(j.get(idKey)).equals(String.valueOf(id))) {
                return j;
            }
        }
        return null;
    }

    /** Books whose name, author, description or barcode contains the text (case-insensitive). */
    List<JSONObject> search(String text) {
        List<JSONObject> found = new ArrayList<JSONObject>();
        String t = text.toLowerCase().trim();
        for (JSONObject b : books.values()) {
            String all = (b.getString("name") + " " + b.getString("author") + " " + b.getString("desc") + " "
                    + b.getString("barcode")).toLowerCase();
            if (!t.isEmpty() && all.contains(t)) {
                found.add(b);
            }
        }
        return found;
    }

    /** The zip of a book: its plain files, one page picture per marker and the cover. */
    private static byte[] buildZip(File dir, JSONObject book) throws IOException {
        Map<String, byte[]> entries = new TreeMap<String, byte[]>();
        collect(dir, "", entries);
        JSONArray pages = book.getJSONArray("pages");
        for (int i = 0; i < pages.size(); i++) {
            JSONObject page = pages.getJSONObject(i);
            entries.put("markers/" + page.getString("marker") + ".png", picture(page.getString("color"), 64, 64));
            entries.put(page.getString("marker") + "/", new byte[0]);
        }
        return zip(entries);
    }

    private static Map<String, byte[]> folder(Map<String, byte[]> entries, String prefix) {
        Map<String, byte[]> in = new TreeMap<String, byte[]>();
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            if (e.getKey().startsWith(prefix)) {
                in.put(e.getKey(), e.getValue());
            }
        }
        return in;
    }

    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            ZipEntry entry = new ZipEntry(e.getKey());
            entry.setTime(ZIP_TIME);
            zip.putNextEntry(entry);
            zip.write(e.getValue());
            zip.closeEntry();
        }
        zip.close();
        return bytes.toByteArray();
    }

    private static void collect(File dir, String prefix, Map<String, byte[]> into) throws IOException {
        File[] list = dir.listFiles();
        if (list == null) {
            return;
        }
        for (File f : list) {
            if (f.isDirectory()) {
                collect(f, prefix + f.getName() + "/", into);
            } else if (f.getName().startsWith("examination")) {
                // a book's examination file is sent in the app's codec, as its answers are
                into.put(prefix + f.getName(), StandInServer.encode(new String(Files.readAllBytes(f.toPath()),
                        java.nio.charset.StandardCharsets.UTF_8)).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            } else {
                into.put(prefix + f.getName(), Files.readAllBytes(f.toPath()));
            }
        }
    }

    /** A plain PNG of one colour ("#RRGGBB") with a lighter frame. */
    static byte[] picture(String color, int w, int h) {
        try {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            Color c = Color.decode(color == null ? "#808080" : color);
            g.setColor(c.brighter());
            g.fillRect(0, 0, w, h);
            g.setColor(c);
            g.fillRect(w / 8, h / 8, w - w / 4, h - h / 4);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(byte[] data) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                s.append(String.format("%02x", b & 0xff));
            }
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The file list of a book (GET_NEW_DOWNLOAD_LIST): its zip under base, with MD5 and size, and
     * for a book with a preview the preview's parts, whose indexes preViewPages names.
     * fileName is the address the app downloads from (it appends the book's date digits, which
     * land in the "v" query value).
     */
    JSONObject downloadList(String guid, String base, byte[] zip, String name) {
        JSONArray list = new JSONArray();
        list.add(fileEntry(base, guid, ".zip", zip, 0));
        long total = zip.length;
        JSONArray previewPages = new JSONArray();
        JSONObject book = book(guid);
        if (book != null && book.getJSONObject("preview") != null) {
            // the preview's parts: page picture, others, resources (if the page shows any), in the order the app reads them
            String resources = book.getJSONObject("preview").getString("resources");
            for (String part : resources == null ? new String[] {"-page.png", "-others.zip"}
                    : new String[] {"-page.png", "-others.zip", "-" + resources + ".zip"}) {
                byte[] data = files.get(guid + part);
                previewPages.add(list.size());
                list.add(fileEntry(base, guid, part, data, list.size()));
                total += data.length;
            }
        }
        JSONObject o = new JSONObject(true);
        o.put("bookGuid", guid);
        o.put("bookName", name);
        o.put("isPreviewBook", false);
        o.put("totalSize", total);
        o.put("fileList", list);
        if (!previewPages.isEmpty()) {
            o.put("preViewPages", previewPages);
        }
        return o;
    }

    /** One file of a download list: the book file guid + suffix under base, with MD5, size and index. */
    private static JSONObject fileEntry(String base, String guid, String suffix, byte[] data, int index) {
        JSONObject file = new JSONObject(true);
        file.put("fileName", base + "/files/book/" + guid + suffix + "?v=");
        file.put("fileMD5", md5(data));
        file.put("fileSize", data.length);
        file.put("fileType", 0);
        file.put("fileId", suffix.equals(".zip") ? guid : guid + suffix);
        file.put("version", "1");
        file.put("publisher", "");
        file.put("index", index);
        return file;
    }
}
