/*
 * Downloads a year's EPUB for a language in two steps, each through get(): fetch the resolver's
 * JSON, take the single EPUB link from it, then fetch that archive. Every address, including each
 * redirect target, must pass approved(), which allows only HTTPS on the default port and then pins
 * either the exact resolver query or a CDN path that names this publication and language. The
 * fetched bytes are parsed into a DailyTextBook before a Source is built, and the Source keeps the
 * raw archive so the original file can be written out later.
 */
package mg.rivo.mesvisites;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class DailyTextDownload {
    /**
     * Byte cap for the resolver's JSON reply (512 KiB); the EPUB itself gets 12 MiB.
     */
    private static final int META_LIMIT = 512 * 1024;

    private DailyTextDownload() {
    }

    static String resolver(int year, String language) {
        String lang = DailyTextBook.code(language);
        return "https://b.jw-cdn.org/apis/pub-media/GETPUBMEDIALINKS?alllangs=0&fileformat=EPUB&langwritten="
                + lang + "&output=json&pub=" + DailyTextBook.publication(year) + "&txtCMSLang=" + lang;
    }

    static DailyTextBook download(int year, String language) throws Exception {
        return downloadSource(year, language).book;
    }

    static Source downloadSource(int year, String language) throws Exception {
        String lang = DailyTextBook.code(language);
        String pub = DailyTextBook.publication(year);
        String resolver = resolver(year, language);
        byte[] metadata = get(resolver, META_LIMIT, false, pub, lang);
        JSONObject root = new JSONObject(new String(metadata, StandardCharsets.UTF_8)).optJSONObject("files");
        JSONObject languageFiles = root == null ? null : root.optJSONObject(lang);
        JSONArray epubs = languageFiles == null ? null : languageFiles.optJSONArray("EPUB");
        // Zero EPUB entries and several entries are both refused, so the link used is never a
        // choice among alternatives.
        if (epubs == null || epubs.length() != 1) {
            throw new IOException("Cette publication EPUB n’est pas disponible dans la langue choisie.");
        }
        JSONObject item = epubs.optJSONObject(0);
        JSONObject file = item == null ? null : item.optJSONObject("file");
        // A missing link becomes an empty string, which has no scheme and so fails approved().
        String url = file == null ? "" : file.optString("url", "");
        approved(url, true, pub, lang);
        byte[] archive = get(url, DailyTextBook.MAX_EPUB_BYTES, true, pub, lang);
        return new Source(archive, year, language);
    }

    /**
     * Parses text into a URI only if it passes every rule; any failure throws the same denied()
     * error whatever the cause.
     */
    static URI approved(String text, boolean cdn, String pub, String lang) throws Exception {
        if (text == null || text.length() > 2048 || text.indexOf('\\') >= 0) {
            throw denied();
        }
        URI uri = new URI(text);
        if (!"https".equals(uri.getScheme()) || uri.getUserInfo() != null || uri.getFragment() != null
                || uri.getHost() == null || uri.getPort() != -1 && uri.getPort() != 443) {
            throw denied();
        }
        if (cdn) {
            String path = "/a/[A-Za-z0-9_-]+/[0-9]+/o/"
                    + Pattern.quote(pub + "_" + lang + ".epub");
            if (!uri.getHost().matches("cfp[0-9]+\\.jw-cdn\\.org")
                    || uri.getRawQuery() != null
                    || uri.getRawPath() == null
                    || !uri.getRawPath().matches(path)) {
                throw denied();
            }
        } else {
            // Rebuilds the year from pub by parsing everything after its first two characters and
            // adding 2000, e.g. "xx26" gives 2026.
            int year = Integer.parseInt(pub.substring(2)) + 2000;
            // Maps the code back to a language name ("MG" to "mg", "F" to "fr", anything else to
            // "en") so resolver() can rebuild the expected string, which must equal text character
            // for character.
            String expected = resolver(year, "MG".equals(lang) ? "mg" : "F".equals(lang) ? "fr" : "en");
            if (!"b.jw-cdn.org".equals(uri.getHost())
                    || !"/apis/pub-media/GETPUBMEDIALINKS".equals(uri.getRawPath())
                    || !text.equals(expected)) {
                throw denied();
            }
        }
        return uri;
    }

    private static byte[] get(String url, int limit, boolean cdn, String pub, String lang) throws Exception {
        // One 45-second budget covers all redirect hops and the whole body read, on top of the
        // 12-second connect and read timeouts per request.
        long deadline = System.nanoTime() + 45_000_000_000L;
        // Allows the first request plus up to three redirects; a fourth redirect is refused.
        for (int redirects = 0; redirects <= 3; redirects++) {
            URI uri = approved(url, cdn, pub, lang);
            HttpsURLConnection connection = (HttpsURLConnection) uri.toURL().openConnection();
            try {
                // Redirects are followed by hand so that each Location is checked by approved()
                // before anything is fetched from it.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(12_000);
                connection.setReadTimeout(12_000);
                connection.setUseCaches(false);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Accept", cdn ? "application/epub+zip" : "application/json");
                // Asking for an uncompressed body keeps the byte count and the length check in
                // step with what is actually received.
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.setRequestProperty("User-Agent", "MonMinistere/1.17 (personal EPUB reader)");
                int code = connection.getResponseCode();
                if (code == HttpsURLConnection.HTTP_MOVED_PERM || code == HttpsURLConnection.HTTP_MOVED_TEMP
                        || code == HttpsURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null || redirects == 3) {
                        throw denied();
                    }
                    // A relative Location is resolved against the current address, and the loop
                    // then opens a new connection to it.
                    url = uri.resolve(location).toString();
                    approved(url, cdn, pub, lang);
                    if (System.nanoTime() > deadline) {
                        throw new IOException("Le téléchargement a pris trop de temps.");
                    }
                    continue;
                }
                if (code != HttpsURLConnection.HTTP_OK) {
                    throw new IOException("La publication n’a pas pu être téléchargée. Réessayez ou importez son fichier EPUB.");
                }
                // An unknown length is -1 and passes this check, so the counting loop below is
                // what enforces the cap in every case.
                long length = connection.getContentLengthLong();
                if (length > limit) {
                    throw new IOException("Le fichier proposé est trop volumineux.");
                }
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    int total = 0;
                    int read;
                    while ((read = in.read(chunk)) != -1) {
                        if (System.nanoTime() > deadline) {
                            throw new IOException("Le téléchargement a pris trop de temps.");
                        }
                        total += read;
                        // Checked after every chunk, so memory use stays close to the limit even
                        // when the server sends no length or a wrong one.
                        if (total > limit) {
                            throw new IOException("Le fichier proposé est trop volumineux.");
                        }
                        buffer.write(chunk, 0, read);
                    }
                    return buffer.toByteArray();
                }
            } finally {
                connection.disconnect();
            }
        }
        throw denied();
    }

    private static IOException denied() {
        return new IOException("L’adresse de téléchargement officielle n’a pas pu être vérifiée.");
    }

    /**
     * Holds a parsed book together with its source bytes; the constructor fails unless the bytes
     * parse.
     */
    static final class Source {
        final DailyTextBook book;
        private final byte[] archive;

        Source(byte[] archive, int year, String language) throws Exception {
            this.book = DailyTextBook.parse(archive, year, language);
            // The bytes are copied only after parsing succeeds, and later changes to the caller's
            // array do not reach this copy.
            this.archive = archive.clone();
        }

        void writeOriginal(File destination) throws Exception {
            try (FileOutputStream out = new FileOutputStream(destination)) {
                out.write(archive);
            }
        }
    }
}
