/*
 * Stand-in for the app's back end (load balancer, API, search, CDN, assets, render and push
 * servers), which can't be had. Plain JDK: every host the code names maps to 127.0.0.1 through
 * stubs/hosts (-Djdk.net.hosts.file) and this server answers them all on 127.0.0.1:80 by path,
 * computing each answer from the small data set in stubs/server-data (paging, filters, search,
 * uploads kept and served back, text images drawn from the posted style, videos made by ffmpeg).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StubServer {

    static final int PORT = 80;
    /** The loopback address it listens on: 127.0.0.1 unless -Dstubserver.address names another (with a hosts file to match). */
    static final String ADDRESS = System.getProperty("stubserver.address", "127.0.0.1");
    static final int PAGE_SIZE = 12;

    static File dataDir;
    static File tmpDir;
    static File cacheDir;
    static List<Map<String, String>> effects, fonts, presets, audios, animations, creations, news, otherApps;

    private static HttpServer server;
    private static final AtomicInteger counter = new AtomicInteger(), deviceIds = new AtomicInteger();
    /** Published creations (newest first), registered devices, orders, stats pings, video jobs. */
    private static final List<Map<String, String>> published = Collections.synchronizedList(new ArrayList<>());
    private static final Map<String, File> creationFiles = new ConcurrentHashMap<>();
    private static final Map<String, String[]> devices = new ConcurrentHashMap<>();
    private static final List<String> orders = Collections.synchronizedList(new ArrayList<>());
    private static final Map<String, Integer> stats = new ConcurrentHashMap<>();
    private static final Map<String, StubMedia.Job> jobs = new ConcurrentHashMap<>();

    /** Starts the server in this JVM as a daemon unless something already answers on port 80. */
    public static synchronized void ensureRunning() {
        if (server != null || answers()) return;
        final IOException[] failure = new IOException[1];
        // the server's dispatcher thread inherits the daemon flag of the thread that starts it
        Thread starter = new Thread(() -> {
            try {
                start();
            } catch (IOException e) {
                failure[0] = e;
            }
        }, "stubserver-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failure[0] != null) throw new IllegalStateException("stand-in server did not start", failure[0]);
    }

    /** Runs the server in the foreground (for .ci/run or by hand). */
    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Stand-in server on http://127.0.0.1:" + PORT + " (data " + dataDir + ", files " + tmpDir + ")");
    }

    private static boolean answers() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(ADDRESS, PORT), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void start() throws IOException {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        dataDir = findDataDir();
        effects = load("effects.txt");
        fonts = load("fonts.txt");
        presets = load("presets.txt");
        audios = load("audios.txt");
        animations = load("animations.txt");
        creations = load("creations.txt");
        news = load("news.txt");
        otherApps = load("other_apps.txt");
        File work = Files.createTempDirectory("stubserver").toFile();
        tmpDir = new File(work, "tmp");
        cacheDir = new File(work, "cdn");
        tmpDir.mkdirs();
        cacheDir.mkdirs();
        // uploads, renders and videos live as long as this process
        Runtime.getRuntime().addShutdownHook(new Thread(() -> deleteTree(work)));
        HttpServer s = HttpServer.create(new InetSocketAddress(ADDRESS, PORT), 50);
        s.createContext("/", StubServer::handle);
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        }));
        s.start();
        server = s;
    }

    private static File findDataDir() {
        String prop = System.getProperty("stubserver.data");
        if (prop != null) return new File(prop);
        for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File candidate = new File(dir, "stubs/server-data");
            if (candidate.isDirectory()) return candidate;
        }
        throw new IllegalStateException("stubs/server-data not found from " + new File("").getAbsolutePath());
    }

    /** Reads a '|' separated table: '#' lines are comments, the first other line names the columns. */
    static List<Map<String, String>> load(String name) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        String[] header = null;
        for (String line : Files.readAllLines(new File(dataDir, name).toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.trim().isEmpty()) continue;
            String[] cells = line.split("\\|", -1);
            if (header == null) {
                header = cells;
                continue;
            }
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < header.length; i++) row.put(header[i], i < cells.length ? cells[i] : "");
            rows.add(row);
        }
        return rows;
    }

    // ------------------------------------------------------------------ requests

    static class Request {
        HttpExchange ex;
        String method, path, host;
        Map<String, String> params = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();

        String p(String key) {
            String v = params.get(key);
            return v == null ? "" : v;
        }

        String base() {
            return "http://" + host;
        }
    }

    private static void handle(HttpExchange ex) {
        try {
            Request r = new Request();
            r.ex = ex;
            r.method = ex.getRequestMethod();
            String hostHeader = ex.getRequestHeaders().getFirst("Host");
            r.host = hostHeader == null ? "127.0.0.1" : hostHeader.toLowerCase(Locale.US).replaceFirst(":80$", "");
            String path = ex.getRequestURI().getRawPath();
            // the audio list puts its parameters after '&' in the path ("/json/pixanimator_audios/1&lang=en")
            int amp = path.indexOf('&');
            if (amp >= 0) {
                parseQuery(path.substring(amp + 1), r.params);
                path = path.substring(0, amp);
            }
            r.path = path;
            parseQuery(ex.getRequestURI().getRawQuery(), r.params);
            if (r.method.equals("POST")) readBody(r);
            if (r.host.startsWith("error.")) {
                send(ex, 503, "text/plain", "error: server unavailable");
            } else {
                route(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", "error: " + e);
            } catch (IOException ignored) {
                // connection already gone
            }
        } finally {
            ex.close();
        }
    }

    private static void route(Request r) throws IOException {
        String path = r.path;
        String[] seg = path.substring(1).split("/", -1);
        if (path.startsWith("/main/get_") && path.endsWith("_server")) {
            discovery(r, path.substring("/main/get_".length(), path.length() - "_server".length()));
        } else if (path.startsWith("/json/")) {
            api(r, seg);
        } else if (path.startsWith("/cdn/images/") && seg.length == 4) {
            cdn(r, seg[2], seg[3]);
        } else if (path.startsWith("/feature/") && seg.length == 2) {
            feature(r, seg[1]);
        } else if (path.equals("/main/create_dornetec")) {
            createJob(r);
        } else if (path.equals("/main/cancel_supervideo")) {
            StubMedia.Job job = jobs.get(r.p("prefix"));
            if (job == null) {
                send(r.ex, 404, "text/plain", "error: unknown prefix");
            } else {
                job.cancel();
                send(r.ex, 200, "text/plain", "cancelled");
            }
        } else if (path.equals("/main/upload") || path.equals("/main/upload_video")) {
            upload(r, path.endsWith("video"));
        } else if (path.startsWith("/tmp/") && seg.length == 2) {
            File f = new File(tmpDir, seg[1]);
            if (seg[1].startsWith(".") || !f.isFile()) send(r.ex, 404, "text/plain", "not found");
            else send(r.ex, 200, typeOf(f.getName()), Files.readAllBytes(f.toPath()));
        } else if (path.equals("/creations.json")) {
            creationsPage(r);
        } else if (path.startsWith("/creations/") && seg.length == 2) {
            creationPage(r, seg[1]);
        } else if (path.equals("/order/new")) {
            orderPage(r);
        } else if (path.equals("/social_photos")) {
            socialPhotos(r);
        } else if (path.startsWith("/devices/")) {
            devicesApi(r, seg);
        } else if (path.startsWith("/stats/")) {
            String key = path.substring("/stats/".length()) + ":" + r.p("app");
            int n = stats.merge(key, 1, Integer::sum);
            send(r.ex, 200, "text/plain", "ok " + n);
        } else {
            send(r.ex, 404, "text/plain", "not found: " + path);
        }
    }

    // ------------------------------------------------------------------ load balancer

    private static void discovery(Request r, String type) throws IOException {
        String url;
        if (r.p("error").equals("true")) {
            url = null;
        } else if (!r.p("server").isEmpty()) {
            url = r.p("server");
        } else if (type.equals("lb")) {
            url = r.base();
        } else if (type.equals("api") || type.equals("cdn") || type.equals("search") || type.equals("assets")) {
            url = "http://" + type + ".mediahub.example";
        } else if (type.equals("render")) {
            url = "http://go.mediahub.example";
        } else if (type.equals("notif")) {
            url = "http://assets.mediahub.example";
        } else {
            url = null;
        }
        List<Map<String, String>> data = new ArrayList<>();
        if (url != null) data.add(Collections.singletonMap("url", url));
        sendJson(r, url == null ? 404 : 200, dataJson(data));
    }

    // ------------------------------------------------------------------ API and search

    private static void api(Request r, String[] seg) throws IOException {
        String name = seg.length > 1 ? seg[1] : "";
        String arg = seg.length > 2 ? seg[2] : "";
        int page = pageOf(arg);
        List<Map<String, String>> out;
        switch (name) {
            case "banner":
                out = page(items(bannerList(r), "dornetec"), page);
                break;
            case "get_sb":
                out = find(effects, "effid", arg, "dornetec");
                break;
            case "related":
                out = related(arg);
                break;
            case "count":
                out = counts();
                break;
            case "banner_presets":
                out = page(items(presets, null), page);
                break;
            case "get_preset":
                out = find(presets, "id", arg, null);
                break;
            case "fonts":
                out = page(items(fonts, null), page);
                break;
            case "pixanimator_audios":
                out = page(items(audios, null), page);
                break;
            case "pixanimator":
            case "openglanim":
                List<Map<String, String>> list = new ArrayList<>();
                for (Map<String, String> a : animations) if (a.get("_list").equals(name)) list.add(a);
                out = page(items(list, null), page);
                break;
            case "news":
                out = page == 1 ? newsList(r.p("lang")) : new ArrayList<>();
                break;
            case "other_apps":
                out = page == 1 ? otherAppsList(r) : new ArrayList<>();
                break;
            case "search":
                out = search(arg, seg.length > 3 ? seg[3] : "", r.p("lang"), pageOf(r.p("page")));
                break;
            default:
                sendJson(r, 404, dataJson(new ArrayList<>()));
                return;
        }
        sendJson(r, 200, dataJson(out));
    }

    private static List<Map<String, String>> bannerList(Request r) {
        String lang = r.p("lang");
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> e : effects) {
            boolean free = e.get("tag").toLowerCase(Locale.US).contains("free");
            if (!offeredIn(e, lang)) continue;
            if (r.p("nouser").equals("yes") && e.get("ulocation").equals("u1")) continue;
            if (r.p("onlyfree").equals("true") && !free) continue;
            if (r.p("onlynonfree").equals("true") && free) continue;
            if (!r.p("cat").isEmpty() && !e.get("category").equals(r.p("cat"))) continue;
            list.add(e);
        }
        // "new" lists show the newest effects (highest ids) first
        if (r.params.containsKey("new")) Collections.reverse(list);
        return list;
    }

    private static boolean offeredIn(Map<String, String> e, String lang) {
        String langs = e.get("_langs");
        return langs.isEmpty() || ("," + langs + ",").contains("," + lang + ",");
    }

    private static List<Map<String, String>> related(String effid) {
        List<Map<String, String>> out = new ArrayList<>();
        Map<String, String> effect = null;
        for (Map<String, String> e : effects) if (e.get("effid").equals(effid)) effect = e;
        if (effect == null) return out;
        // same category first, then the neighbours by id, eight at most
        List<Map<String, String>> list = new ArrayList<>(), shown = new ArrayList<>();
        for (Map<String, String> e : effects) if (!e.get("ulocation").equals("u1")) shown.add(e);
        for (Map<String, String> e : shown)
            if (e != effect && e.get("category").equals(effect.get("category"))) list.add(e);
        int index = shown.indexOf(effect);
        for (int d = 1; list.size() < 8 && d < shown.size(); d++) {
            for (int i : new int[]{index + d, index - d})
                if (i >= 0 && i < shown.size() && shown.get(i) != effect && !list.contains(shown.get(i)) && list.size() < 8) list.add(shown.get(i));
        }
        return items(list.subList(0, Math.min(8, list.size())), "dornetec");
    }

    private static List<Map<String, String>> counts() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        counts.put("all", 0);
        counts.put("free", 0);
        counts.put("nonfree", 0);
        for (Map<String, String> e : effects) {
            if (e.get("ulocation").equals("u1")) continue;
            counts.merge("all", 1, Integer::sum);
            counts.merge(e.get("tag").contains("free") ? "free" : "nonfree", 1, Integer::sum);
            counts.merge(e.get("category"), 1, Integer::sum);
        }
        List<Map<String, String>> out = new ArrayList<>();
        for (Map.Entry<String, Integer> c : counts.entrySet()) {
            Map<String, String> m = new LinkedHashMap<>();
            m.put("id", c.getKey());
            m.put("count", Integer.toString(c.getValue()));
            out.add(m);
        }
        return out;
    }

    private static List<Map<String, String>> newsList(String lang) {
        List<Map<String, String>> out = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy", Locale.US);
        for (Map<String, String> n : news) {
            if (!n.get("_lang").equals("all") && !n.get("_lang").equals(lang)) continue;
            Map<String, String> m = publicColumns(n);
            long age = Long.parseLong(n.get("_age_days")) * 86400000L;
            m.put("created_at", format.format(new Date(System.currentTimeMillis() - age)));
            out.add(m);
        }
        return out;
    }

    private static List<Map<String, String>> otherAppsList(Request r) {
        String asking = r.p("app").toLowerCase(Locale.US);
        boolean amazon = r.p("platform").equals("amazon");
        String size = r.p("device").equals("tablet") ? "lg_" : "md_";
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> a : otherApps) {
            String pkg = a.get("_package");
            if (!asking.isEmpty() && pkg.endsWith("." + asking)) continue;
            Map<String, String> m = publicColumns(a);
            m.put("image_url", "http://cdn.mediahub.example/cdn/images/app_icons/" + size + a.get("app") + ".png");
            m.put("follow_url", (amazon ? "amzn://apps/android?p=" : "market://details?id=") + pkg);
            m.put("stats_url", r.base() + "/stats/other_apps?app=" + a.get("app") + "&from=" + asking);
            out.add(m);
        }
        return out;
    }

    private static List<Map<String, String>> search(String app, String rawQuery, String lang, int page) {
        String query = decode(rawQuery.replace('+', ' ')).toLowerCase(Locale.US).trim();
        List<Map<String, String>> source;
        switch (app) {
            case "dornetec": source = effects; break;
            case "fonts": source = fonts; break;
            case "presets": source = presets; break;
            case "audios": source = audios; break;
            case "animations": source = animations; break;
            default: return new ArrayList<>();
        }
        List<Map<String, String>> hits = new ArrayList<>();
        for (Map<String, String> row : source) {
            if (app.equals("dornetec") && !offeredIn(row, lang)) continue;
            String text = (row.get("title") + " " + row.getOrDefault("category", "") + " "
                    + row.getOrDefault("trcategory", "") + " " + row.getOrDefault("tag", "")).toLowerCase(Locale.US);
            boolean all = true;
            for (String word : query.split("\\s+")) all &= text.contains(word);
            if (all) hits.add(row);
        }
        List<Map<String, String>> out = page(items(hits, app), page);
        // the preset picker reads a search hit's id from effid
        for (Map<String, String> m : out) if (app.equals("presets")) m.put("effid", m.get("id"));
        return out;
    }

    private static List<Map<String, String>> find(List<Map<String, String>> rows, String key, String id, String app) {
        List<Map<String, String>> hit = new ArrayList<>();
        for (Map<String, String> row : rows) if (row.get(key).equals(id)) hit.add(row);
        return items(hit, app);
    }

    static Map<String, String> publicColumns(Map<String, String> row) {
        Map<String, String> m = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : row.entrySet()) if (!e.getKey().startsWith("_")) m.put(e.getKey(), e.getValue());
        return m;
    }

    private static List<Map<String, String>> items(List<Map<String, String>> rows, String app) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> row : rows) {
            Map<String, String> m = publicColumns(row);
            if (app != null) m.put("app", app);
            out.add(m);
        }
        return out;
    }

    private static <T> List<T> page(List<T> list, int page) {
        int from = (page - 1) * PAGE_SIZE;
        if (page < 1 || from >= list.size()) return new ArrayList<>();
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + PAGE_SIZE)));
    }

    private static int pageOf(String s) {
        Matcher m = Pattern.compile("^\\d+").matcher(s);
        return m.find() ? Integer.parseInt(m.group()) : 0;
    }

    // ------------------------------------------------------------------ CDN files

    private static void cdn(Request r, String dir, String file) throws IOException {
        int dot = file.lastIndexOf('.');
        if (dot < 1) {
            send(r.ex, 404, "text/plain", "not found");
            return;
        }
        String name = file.substring(0, dot), ext = file.substring(dot + 1);
        if (ext.equals("jpg") || ext.equals("png")) {
            sendImage(r, StubMedia.cdnImage(dir, name), ext);
        } else if (ext.equals("mp3")) {
            // pa_audio/<id>_<seconds>.mp3 for the video, pa_audio_previews/<id>.mp3 for the picker
            String id = name;
            double seconds = 6;
            Matcher m = Pattern.compile("^(.*)_(\\d+)$").matcher(name);
            if (dir.equals("pa_audio") && m.matches()) {
                id = m.group(1);
                seconds = Math.min(120, Integer.parseInt(m.group(2)));
            }
            send(r.ex, 200, "audio/wav", StubMedia.wav(StubMedia.notesOf(id), seconds));
        } else if (ext.equals("mp4")) {
            File video = StubMedia.previewVideo(dir, name);
            if (video == null) send(r.ex, 404, "text/plain", "no video");
            else send(r.ex, 200, "video/mp4", Files.readAllBytes(video.toPath()));
        } else {
            send(r.ex, 404, "text/plain", "not found");
        }
    }

    private static void feature(Request r, String file) throws IOException {
        Matcher m = Pattern.compile("^(md|lg|orig)_(\\w+)\\.(jpg|mp4)$").matcher(file);
        if (!m.matches()) {
            send(r.ex, 404, "text/plain", "not found");
            return;
        }
        String size = m.group(1), id = m.group(2), ext = m.group(3);
        Map<String, String> creation = creation(id);
        if (creation == null) {
            send(r.ex, 404, "text/plain", "no creation " + id);
            return;
        }
        File uploaded = creationFiles.get(id);
        if (ext.equals("mp4")) {
            File video = uploaded != null && uploaded.getName().endsWith(".mp4") ? uploaded : StubMedia.previewVideo("feature", id);
            if (video == null) send(r.ex, 404, "text/plain", "no video");
            else send(r.ex, 200, "video/mp4", Files.readAllBytes(video.toPath()));
            return;
        }
        BufferedImage image = uploaded != null && !uploaded.getName().endsWith(".mp4") ? ImageIO.read(uploaded) : null;
        if (image == null) image = StubMedia.cdnImage("feature", size.equals("orig") ? id : size + "_" + id);
        else if (!size.equals("orig")) image = StubMedia.fit(image, size.equals("md") ? 200 : 480);
        sendImage(r, image, "jpg");
    }

    // ------------------------------------------------------------------ render server

    private static String newPrefix() {
        return Long.toString(System.currentTimeMillis(), 36) + counter.incrementAndGet();
    }

    /** The answer the app reads from the Content-Type header: "root&prefix&prefix". */
    private static void sendResult(Request r, String prefix, String file) throws IOException {
        String root = r.base() + "/";
        r.ex.getResponseHeaders().set("Content-Type", root + "&" + prefix + "&" + prefix);
        byte[] body = (root + "tmp/" + file).getBytes(StandardCharsets.UTF_8);
        r.ex.sendResponseHeaders(200, body.length);
        r.ex.getResponseBody().write(body);
    }

    private static void createJob(Request r) throws IOException {
        String prefix = newPrefix();
        Map<String, String> style = new HashMap<>();
        for (Map.Entry<String, String> e : r.params.entrySet())
            if (e.getKey().startsWith("text[")) style.put(e.getKey().substring(5, e.getKey().length() - 1), e.getValue());
        if (!r.p("newlines").equals("true") && style.containsKey("text")) style.put("text", style.get("text").replace('\n', ' '));
        if (!r.p("queue").equals("true")) {
            if (StubMedia.plainText(style.get("text")).trim().isEmpty()) {
                send(r.ex, 400, "text/plain", "error: no text");
                return;
            }
            ImageIO.write(StubMedia.renderText(style, 96f), "png", new File(tmpDir, "1_" + prefix + ".png"));
            sendResult(r, prefix, "1_" + prefix + ".png");
            return;
        }
        // video job: the background is the effect's picture, the uploaded photo or one uploaded before
        BufferedImage background = null;
        File picture = new File(tmpDir, "pic_" + prefix + ".png");
        if (r.files.containsKey("picture[file]")) {
            background = ImageIO.read(new ByteArrayInputStream(r.files.get("picture[file]")));
        } else if (!r.p("picture[prefix]").isEmpty()) {
            File cached = new File(tmpDir, "pic_" + r.p("picture[prefix]").replaceAll("\\W", "") + ".png");
            if (cached.isFile()) background = ImageIO.read(cached);
        } else if (!r.p("text[effid]").isEmpty()) {
            background = StubMedia.cdnImage("photoscripter", r.p("text[effid]"));
        }
        if (background == null) {
            send(r.ex, 400, "text/plain", "error: no picture");
            return;
        }
        ImageIO.write(background, "png", picture);
        String ext = r.p("video[format]").equals("3gp") ? "3gp" : "mp4";
        StubMedia.Job job = new StubMedia.Job(prefix, picture, style, r.params, new File(tmpDir, "1_" + prefix + "." + ext));
        jobs.put(prefix, job);
        job.start();
        sendResult(r, prefix, job.output.getName());
    }

    private static void upload(Request r, boolean video) throws IOException {
        byte[] data = r.files.get(video ? "video" : "image");
        if (data == null || data.length == 0) {
            send(r.ex, 400, "text/plain", "error: no file");
            return;
        }
        String prefix = newPrefix();
        if (video) {
            Files.write(new File(tmpDir, "0_" + prefix + ".mp4").toPath(), data);
        } else {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            if (image == null) {
                send(r.ex, 400, "text/plain", "error: not an image");
                return;
            }
            ImageIO.write(StubMedia.rgb(image), "jpg", new File(tmpDir, "0_" + prefix + "_0.jpg"));
        }
        sendResult(r, prefix, video ? "0_" + prefix + ".mp4" : "0_" + prefix + "_0.jpg");
    }

    /** The stored upload that a URL of ours names ("http://host/tmp/0_x_0.jpg"), or null. */
    private static File uploadOf(String url) {
        int i = url.indexOf("/tmp/");
        if (i < 0) return null;
        String name = url.substring(i + 5).replaceFirst("\\?.*", "");
        File f = new File(tmpDir, name);
        return name.startsWith("0_") && f.isFile() ? f : null;
    }

    // ------------------------------------------------------------------ assets server

    private static Map<String, String> creation(String id) {
        synchronized (published) {
            for (Map<String, String> c : published) if (c.get("id").equals(id)) return c;
        }
        for (Map<String, String> c : creations) if (c.get("id").equals(id)) return c;
        return null;
    }

    private static void creationsPage(Request r) throws IOException {
        List<Map<String, String>> all = new ArrayList<>(published);
        all.addAll(creations);
        StringBuilder sb = new StringBuilder("[");
        for (Map<String, String> c : page(all, pageOf(r.p("page")))) {
            Map<String, String> m = publicColumns(c);
            m.put("url", r.base() + "/creations/" + c.get("id"));
            if (sb.length() > 1) sb.append(',');
            sb.append(json(m));
        }
        sendJson(r, 200, sb.append(']').toString());
    }

    private static void creationPage(Request r, String id) throws IOException {
        if (id.equals("new")) {
            File file = uploadOf(r.p("url"));
            if (file == null) {
                sendHtml(r, 404, "Creation not published", "<p>The upload " + html(r.p("url")) + " is unknown.</p>");
                return;
            }
            String newId = Integer.toString(1000 + published.size() + 1);
            Map<String, String> c = new LinkedHashMap<>();
            c.put("id", newId);
            Map<String, String> effect = null;
            for (Map<String, String> e : effects) if (e.get("effid").equals(r.p("effid"))) effect = e;
            c.put("title", effect != null ? effect.get("title") : "New creation");
            c.put("ext", file.getName().endsWith(".mp4") ? "mp4" : "jpg");
            c.put("author", "You");
            c.put("app", r.p("app"));
            c.put("effid", r.p("effid"));
            c.put("comments", "0");
            c.put("user_id", r.p("notification_id").isEmpty() ? "0" : r.p("notification_id"));
            c.put("other", "");
            c.put("link", "");
            creationFiles.put(newId, file);
            published.add(0, c);
            id = newId;
        }
        Map<String, String> c = creation(id);
        if (c == null) {
            sendHtml(r, 404, "No such creation", "<p>Creation " + html(id) + " does not exist.</p>");
            return;
        }
        String media = c.get("ext").equals("mp4")
                ? "<video controls src=\"/feature/orig_" + id + ".mp4\"></video>"
                : "<img src=\"/feature/orig_" + id + ".jpg\">";
        sendHtml(r, 200, html(c.get("title")), "<p>by " + html(c.get("author")) + ", " + c.get("comments")
                + " comments</p>" + media + "<p>" + html(c.get("other")) + "</p>");
    }

    private static void orderPage(Request r) throws IOException {
        File file = uploadOf(r.p("url"));
        if (file == null) {
            sendHtml(r, 404, "Order not possible", "<p>The upload " + html(r.p("url")) + " is unknown.</p>");
            return;
        }
        orders.add(file.getName());
        sendHtml(r, 200, "Print order " + orders.size(), "<p>Your print of effect " + html(r.p("effid"))
                + " is ordered.</p><img src=\"/tmp/" + file.getName() + "\">");
    }

    private static void socialPhotos(Request r) throws IOException {
        String redirect = r.p("redirect_to");
        StringBuilder links = new StringBuilder("<p>Pick a photo:</p><ul>");
        List<Map<String, String>> all = new ArrayList<>(published);
        all.addAll(creations);
        for (Map<String, String> c : all) {
            if (!c.get("ext").equals("jpg")) continue;
            String photo = r.base() + "/feature/orig_" + c.get("id") + ".jpg";
            links.append("<li><a href=\"").append(html(redirect + "?photo_url=" + photo)).append("\"><img src=\"")
                    .append("/feature/md_").append(c.get("id")).append(".jpg\">").append(html(c.get("title"))).append("</a></li>");
        }
        sendHtml(r, 200, "Your photos", links.append("</ul>").toString());
    }

    // ------------------------------------------------------------------ push server

    private static void devicesApi(Request r, String[] seg) throws IOException {
        String action = seg.length > 1 ? seg[1] : "";
        if (action.equals("create_mobile")) {
            String reg = r.p("reg_id"), token = r.p("device_token");
            if (reg.isEmpty() || token.isEmpty()) {
                send(r.ex, 200, "text/plain", "error: reg_id and device_token are needed");
                return;
            }
            String[] old = devices.get(reg);
            String aid = old != null ? old[1] : Integer.toString(deviceIds.incrementAndGet());
            devices.put(reg, new String[]{token, aid});
            send(r.ex, 200, "text/plain", "ok:" + aid);
        } else if (action.equals("is_registered") && seg.length == 4) {
            String[] device = devices.get(decode(seg[2]));
            boolean found = device != null && device[0].equals(decode(seg[3]));
            sendJson(r, 200, "{\"found\":" + found + "}");
        } else if (action.equals("delete_mobile")) {
            boolean removed = devices.remove(r.p("reg_id")) != null;
            send(r.ex, 200, "text/plain", removed ? "ok" : "error: not registered");
        } else {
            send(r.ex, 404, "text/plain", "not found");
        }
    }

    // ------------------------------------------------------------------ HTTP helpers

    private static void readBody(Request r) throws IOException {
        byte[] body;
        try (InputStream in = r.ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        String type = r.ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null) return;
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (type.startsWith("multipart/") && m.find()) {
            parseMultipart(body, m.group(1), r);
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            parseQuery(new String(body, StandardCharsets.UTF_8).replace('+', ' '), r.params);
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Request r) {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Pattern namePattern = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"");
        Pattern filePattern = Pattern.compile("(?i)filename=\"([^\"]*)\"");
        // the first delimiter has no CRLF before it
        int pos = indexOf(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), 0) - 2;
        while (pos >= -2) {
            int start = pos + delimiter.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int next = indexOf(body, delimiter, headersEnd + 4);
            if (next < 0) break;
            byte[] data = java.util.Arrays.copyOfRange(body, headersEnd + 4, next);
            Matcher name = namePattern.matcher(headers);
            if (name.find()) {
                String field = name.group(1).replace("%22", "\"");
                if (filePattern.matcher(headers).find()) r.files.put(field, data);
                else r.params.put(field, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (haystack[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Lenient: '?' also separates (the app appends "?error=true" to a query), '+' stays as it is. */
    private static void parseQuery(String raw, Map<String, String> into) {
        if (raw == null) return;
        for (String pair : raw.split("[&?]")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    /** Percent-decoding that leaves malformed escapes as they are. */
    static String decode(String s) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    static String typeOf(String name) {
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg")) return "image/jpeg";
        if (name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".3gp")) return "video/3gpp";
        return "text/plain";
    }

    private static void sendImage(Request r, BufferedImage image, String ext) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        ImageIO.write(ext.equals("png") ? image : StubMedia.rgb(image), ext.equals("png") ? "png" : "jpg", out);
        send(r.ex, 200, typeOf("." + ext), out.toByteArray());
    }

    private static void sendJson(Request r, int code, String json) throws IOException {
        send(r.ex, code, "application/json; charset=utf-8", json);
    }

    private static void sendHtml(Request r, int code, String title, String body) throws IOException {
        send(r.ex, code, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>");
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, body.length);
            ex.getResponseBody().write(body);
        }
    }

    // ------------------------------------------------------------------ JSON and HTML text

    static String dataJson(List<Map<String, String>> items) {
        StringBuilder sb = new StringBuilder("{\"data\":[");
        for (int i = 0; i < items.size(); i++) sb.append(i > 0 ? "," : "").append(json(items.get(i)));
        return sb.append("]}").toString();
    }

    static String json(Map<String, ?> map) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, ?> e : map.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            sb.append(quote(e.getKey())).append(':');
            Object v = e.getValue();
            sb.append(v instanceof Boolean || v instanceof Number ? v.toString() : quote(String.valueOf(v)));
        }
        return sb.append('}').toString();
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }

    static void writeAtomically(File file, String text) {
        try {
            File part = new File(file.getPath() + ".part");
            Files.write(part.toPath(), text.getBytes(StandardCharsets.UTF_8));
            Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
