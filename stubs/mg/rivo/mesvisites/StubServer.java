/*
 * Stand-in for the official catalogue and file hosts that PublicationDownload, MediaDownload and
 * DailyTextDownload approve, which these machines can't reach. An HTTPS server on 127.0.0.1:443,
 * on the JDK's own HTTP server, with a certificate made when it starts (by the JDK's keytool),
 * answering for b.jw-cdn.org and the numbered file host cfp2.jw-cdn.org from the files of one
 * folder:
 *   - the publication-media catalogue (GETPUBMEDIALINKS with pub, langwritten, issue, fileformat)
 *     lists each file named pub_LANG[_issue].ext present for the asked formats, with its size and
 *     its URL on the file host;
 *   - the media-item query (media-items/LANG/key) lists the files named key_LANG_rNNNP.mp4, with
 *     label, size, MD5 and download URL;
 *   - the file host serves the files themselves.
 * Every answer is computed from the folder. A checksum is recorded the first time a file of a
 * given name and size is seen, as a host records it at upload, so a file replaced later by other
 * bytes of the same size keeps the old checksum, as on a host whose copy went bad. The JVM reaches
 * it by settings alone: stubs/hosts given with -Djdk.net.hosts.file, and the trust store that
 * start() writes and names in javax.net.ssl.trustStore before the first HTTPS connection. One
 * server serves a JVM: start() again only changes its folder.
 */
package mg.rivo.mesvisites;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    static final String CATALOGUE_HOST = "b.jw-cdn.org";
    static final String FILE_HOST = "cfp2.jw-cdn.org";
    private static final Pattern FILE_PATH = Pattern.compile("/a/[A-Za-z0-9_-]+/[0-9]+/o/([A-Za-z0-9_-][A-Za-z0-9_.-]*)");
    private static final Pattern MEDIA_PATH = Pattern.compile("/apis/mediator/v1/media-items/(F|E|MG)/([A-Za-z0-9_-]+)");
    private static StubServer running;

    private final HttpsServer server;
    private final Map<String, String> checksums = new ConcurrentHashMap<>();
    private volatile File folder;

    private StubServer(File keys) throws Exception {
        char[] password = "stub-host".toCharArray();
        File keyStore = new File(keys, "host.p12");
        File trustStore = new File(keys, "trust.p12");
        Files.deleteIfExists(keyStore.toPath());
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "host", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=" + CATALOGUE_HOST, "-ext", "SAN=dns:" + CATALOGUE_HOST + ",dns:" + FILE_HOST,
                "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
                "-storepass", new String(password), "-keypass", new String(password))
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool could not make the certificate");
        KeyStore keysLoaded = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keyStore)) {
            keysLoaded.load(input, password);
        }
        // The clients trust this certificate alone.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("host", keysLoaded.getCertificate("host"));
        try (OutputStream output = Files.newOutputStream(trustStore.toPath())) {
            trusted.store(output, password);
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(password));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keysLoaded, password);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(managers.getKeyManagers(), null, null);
        // The JDK's TLS sets up its named curves once, through the first EC provider. Conscrypt,
        // which Robolectric puts first, knows only some of them, so that set-up runs without it.
        Provider conscrypt = Security.getProvider("Conscrypt");
        if (conscrypt != null) {
            int position = Arrays.asList(Security.getProviders()).indexOf(conscrypt) + 1;
            Security.removeProvider("Conscrypt");
            try {
                context.createSSLEngine();
            } finally {
                Security.insertProviderAt(conscrypt, position);
            }
        }
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stub-host");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", exchange -> {
            try {
                answer(exchange);
            } catch (Exception failure) {
                send(exchange, 500, "text/plain", new byte[0]);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    /** Starts the one server of this JVM if needed, and serves the given folder from now on. */
    static synchronized StubServer start(File folder) throws Exception {
        if (running == null) {
            File keys = Files.createTempDirectory("stub-host").toFile();
            running = new StubServer(keys);
        }
        running.folder = folder;
        return running;
    }

    /** Runs the stand-in alone: java mg.rivo.mesvisites.StubServer FOLDER. */
    public static void main(String[] arguments) throws Exception {
        File folder = new File(arguments.length > 0 ? arguments[0] : ".");
        start(folder);
        System.out.println("Stand-in hosts on https://127.0.0.1:443 for " + CATALOGUE_HOST + " and " + FILE_HOST
                + ", serving " + folder.getAbsolutePath() + "; trust store " + System.getProperty("javax.net.ssl.trustStore"));
        Thread.currentThread().join();
    }

    private void answer(HttpExchange exchange) throws Exception {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        String path = exchange.getRequestURI().getRawPath();
        Matcher media = MEDIA_PATH.matcher(path);
        Matcher file = FILE_PATH.matcher(path);
        String json = null;
        if (CATALOGUE_HOST.equals(host) && "/apis/pub-media/GETPUBMEDIALINKS".equals(path)) {
            json = catalogue(query(exchange.getRequestURI().getRawQuery()));
        } else if (CATALOGUE_HOST.equals(host) && media.matches()) {
            json = mediaItem(media.group(1), media.group(2));
        } else if (FILE_HOST.equals(host) && file.matches() && new File(folder, file.group(1)).isFile()) {
            byte[] data = Files.readAllBytes(new File(folder, file.group(1)).toPath());
            send(exchange, 200, "application/octet-stream", data);
            return;
        }
        if (json == null) send(exchange, 404, "text/plain", new byte[0]);
        else send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        }
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return values;
    }

    /** The file host's address of a file of the folder, under a path made from its content. */
    private String url(File file) throws Exception {
        return "https://" + FILE_HOST + "/a/" + checksum(file).substring(0, 12) + "/1/o/" + file.getName();
    }

    private String checksum(File file) throws Exception {
        String key = file.getName() + ":" + file.length();
        String known = checksums.get(key);
        if (known != null) return known;
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
            hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        checksums.putIfAbsent(key, hex.toString());
        return checksums.get(key);
    }

    private String catalogue(Map<String, String> query) throws Exception {
        String pub = query.getOrDefault("pub", "");
        String language = query.getOrDefault("langwritten", "");
        String issue = query.getOrDefault("issue", "");
        List<String> formats = new ArrayList<>();
        for (String format : query.getOrDefault("fileformat", "").split(",")) {
            File file = new File(folder, pub + "_" + language + (issue.isEmpty() ? "" : "_" + issue) + "."
                    + format.toLowerCase(Locale.ROOT));
            if (format.isEmpty() || !file.isFile() || file.getName().startsWith(".")) continue;
            formats.add(quote(format) + ":[{\"title\":" + quote(file.getName()) + ",\"filesize\":" + file.length()
                    + ",\"file\":{\"url\":" + quote(url(file)) + "}}]");
        }
        if (formats.isEmpty()) return null;
        return "{\"pub\":" + quote(pub) + ",\"pubName\":" + quote(pub)
                + (issue.isEmpty() ? "" : ",\"issue\":" + quote(issue))
                + ",\"files\":{" + quote(language) + ":{" + String.join(",", formats) + "}}}";
    }

    private String mediaItem(String language, String key) throws Exception {
        List<String> files = new ArrayList<>();
        File[] present = folder.listFiles();
        Pattern name = Pattern.compile(Pattern.quote(key + "_" + language + "_r") + "([0-9]{2,4})P\\.mp4");
        for (File file : present == null ? new File[0] : present) {
            Matcher match = name.matcher(file.getName());
            if (!file.isFile() || !match.matches()) continue;
            files.add("{\"mimetype\":\"video/mp4\",\"label\":" + quote(match.group(1) + "p") + ",\"filesize\":"
                    + file.length() + ",\"checksum\":" + quote(checksum(file)) + ",\"progressiveDownloadURL\":"
                    + quote(url(file)) + "}");
        }
        if (files.isEmpty()) return null;
        return "{\"language\":{\"languageCode\":" + quote(language) + "},\"media\":[{\"languageAgnosticNaturalKey\":"
                + quote(key) + ",\"type\":\"video\",\"title\":" + quote(key) + ",\"files\":[" + String.join(",", files) + "]}]}";
    }

    private static String quote(String value) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }
}
