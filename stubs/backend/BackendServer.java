/*
 * Stand-in for the app's back end, which can't be had here: one small HTTP server that answers
 * for all three hosts the app names (www.pdfreader.example, www.docshare.example and
 * www.appserver.example). begin() points the JVM's http.proxyHost/http.proxyPort at it, so the
 * request line carries the absolute URL and its path is routed here. Accounts, sessions, profiles
 * and download counts live in memory; the shared documents are the plain files of one folder,
 * whose apk/ subfolder holds the update check's pdf.json and pdf.apk.
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import fi.iki.elonen.NanoHTTPD;

public class BackendServer extends NanoHTTPD {
    public static final int PAGE_SIZE = 10;
    public static final int HOT_SIZE = 4;
    /** Bytes a second at which files are sent, as over a network. */
    public static final long PACE = 512 * 1024;

    private final File folder;
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> profiles = new ConcurrentHashMap<>();
    private final Map<String, Integer> downloads = new ConcurrentHashMap<>();
    public final Set<String> devices = ConcurrentHashMap.newKeySet();

    public BackendServer(File folder) {
        super("127.0.0.1", 0);
        this.folder = folder;
    }

    /** Starts the server and points the JVM's HTTP proxy setting at it. */
    public BackendServer begin() throws IOException {
        start(SOCKET_READ_TIMEOUT, true);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getListeningPort()));
        return this;
    }

    @Override
    public Response serve(IHTTPSession s) {
        Object r;
        try {
            r = route(s);
        } catch (Exception e) {
            r = fail(String.valueOf(e.getMessage()));
        }
        return r instanceof Response ? (Response) r : json((JSONObject) r);
    }

    private Object route(IHTTPSession s) throws IOException {
        String path = s.getUri().replaceFirst("^\\w+://[^/]*", "");
        boolean post = s.getMethod() == Method.POST;
        JSONObject body = post ? body(s) : new JSONObject();
        String user = sessions.get(String.valueOf(s.getCookies().read("sid")));
        if (path.equals("/app/reg")) {
            return passwords.putIfAbsent(body.getString("name"), body.getString("pwd")) == null
                    ? ok(null) : fail("用户名已存在");
        }
        if (path.equals("/app/login") && post) {
            String name = body.getString("name");
            if (name == null || !body.getString("pwd").equals(passwords.get(name))) {
                return fail("用户名或密码错误");
            }
            String sid = UUID.randomUUID().toString();
            sessions.put(sid, name);
            Response r = json(ok(null));
            r.addHeader("set-cookie", "sid=" + sid + "; Path=/");
            return r;
        }
        if (path.equals("/app/login") || path.equals("/app/member") || path.equals("/app/pass")) {
            if (user == null) {
                return fail("未登录");
            }
            JSONObject profile = profiles.computeIfAbsent(user, n -> new JSONObject().fluentPut("name", n));
            if (path.equals("/app/pass")) {
                passwords.put(user, body.getString("pwd"));
            } else if (post) {
                profile.put("sex", body.getString("sex"));
                profile.put("age", body.getString("age"));
            }
            return ok(profile);
        }
        if (path.equals("/app/sharefile")) {
            String k = s.getParms().getOrDefault("k", "");
            int page = Integer.parseInt(s.getParms().getOrDefault("page", "1"));
            List<JSONObject> found = documents().stream()
                    .filter(d -> d.getString("title").contains(k)).collect(Collectors.toList());
            int from = Math.min((page - 1) * PAGE_SIZE, found.size());
            int to = Math.min(from + PAGE_SIZE, found.size());
            return ok(found.subList(from, to)).fluentPut("page", page).fluentPut("next", to < found.size() ? page + 1 : page);
        }
        if (path.equals("/app/sharefile_down")) {
            return ok(documents().stream().filter(d -> downloads.containsKey(d.getString("_id")))
                    .sorted(Comparator.comparing(d -> -downloads.get(d.getString("_id"))))
                    .limit(HOT_SIZE).collect(Collectors.toList()));
        }
        if (path.startsWith("/app/sharedown-")) {
            downloads.merge(path.substring("/app/sharedown-".length()), 1, Integer::sum);
            return ok(null);
        }
        if (path.equals("/app/sharefileread")) {
            devices.add(s.getParms().get("uuid"));
            return ok(null);
        }
        if (path.startsWith("/file/")) {
            for (File f : files()) {
                if (path.equals("/file/" + id(f))) {
                    return file(f);
                }
            }
        }
        if (path.startsWith("/apk/") && new File(folder, path).isFile()) {
            return file(new File(folder, path));
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
    }

    private static JSONObject body(IHTTPSession s) throws IOException {
        byte[] b = new byte[Integer.parseInt(s.getHeaders().getOrDefault("content-length", "0"))];
        new DataInputStream(s.getInputStream()).readFully(b);
        JSONObject o = JSON.parseObject(new String(b, StandardCharsets.UTF_8));
        return o == null ? new JSONObject() : o;
    }

    private List<File> files() {
        File[] files = folder.listFiles(File::isFile);
        return files == null ? new ArrayList<>() : Arrays.asList(files);
    }

    private static String id(File f) {
        return Integer.toHexString(f.getName().hashCode());
    }

    /** The shared documents, newest first. */
    private List<JSONObject> documents() {
        return files().stream()
                .sorted(Comparator.comparing(File::lastModified).reversed().thenComparing(File::getName))
                .map(f -> {
                    String name = f.getName();
                    int dot = name.lastIndexOf('.');
                    return new JSONObject().fluentPut("_id", id(f))
                            .fluentPut("title", dot < 0 ? name : name.substring(0, dot))
                            .fluentPut("ext", dot < 0 ? "" : name.substring(dot + 1))
                            .fluentPut("length", f.length())
                            .fluentPut("url", "http://www.docshare.example/file/" + id(f));
                }).collect(Collectors.toList());
    }

    private static Response file(File f) throws IOException {
        InputStream paced = new FilterInputStream(new FileInputStream(f)) {
            final long start = System.nanoTime();
            long sent;

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, Math.min(len, 8192));
                if (n > 0) {
                    sent += n;
                    long wait = sent * 1000 / PACE - (System.nanoTime() - start) / 1000000;
                    if (wait > 0) {
                        try {
                            Thread.sleep(wait);
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                    }
                }
                return n;
            }
        };
        String mime = f.getName().endsWith(".json") ? "application/json; charset=UTF-8" : "application/octet-stream";
        return newFixedLengthResponse(Response.Status.OK, mime, paced, f.length());
    }

    private static JSONObject ok(Object data) {
        return new JSONObject().fluentPut("success", true).fluentPut("data", data);
    }

    private static JSONObject fail(String msg) {
        return new JSONObject().fluentPut("success", false).fluentPut("msg", msg);
    }

    private static Response json(JSONObject o) {
        return newFixedLengthResponse(Response.Status.OK, "application/json; charset=UTF-8", o.toJSONString());
    }
}
