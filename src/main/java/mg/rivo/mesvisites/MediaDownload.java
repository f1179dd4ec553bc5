/*
 * Turns a pasted video link into a validated MP4 download. request sorts the link into a direct
 * CDN file or a catalogue item key, rejecting anything else. For an item key, download fetches the
 * JSON metadata through transfer, and select picks one MP4 rendition from it. transfer then
 * streams that file into the destination, limiting size, time, redirects and checksum, while the
 * DownloadControl is checked for cancellation around every blocking step. The finished file is
 * passed to MediaRepository.inspect, and a created file that fails any later step is deleted.
 */
package mg.rivo.mesvisites;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class MediaDownload {
    private MediaDownload() {}

    /**
     * A parsed source link. kind is "file" for a direct CDN MP4 or "mediator" for an item key.
     * address is the URL actually fetched first: the file itself, or the metadata endpoint.
     */
    static final class Request {
        final String kind;
        final String key;
        final String language;
        final String sourceUrl;
        final String address;

        /**
         * The parameters map in order to kind, key, language, sourceUrl and address.
         */
        Request(String kind, String key, String language, String sourceUrl, String address) {
            this.kind = kind; this.key = key; this.language = language; this.sourceUrl = sourceUrl; this.address = address;
        }
    }

    /**
     * The rendition chosen for download. bytes of 0 and an empty checksum turn off the matching
     * checks in transfer.
     */
    static final class Selection {
        final String title; final String address; final String sourceUrl;
        final String language; final String quality; final long bytes;
        final String checksum; final String filename;

        Selection(String itemTitle, String videoUrl, String selectedSourceUrl, String selectedLanguage,
                String selectedQuality, long expectedBytes, String expectedChecksum) throws Exception {
            title = MediaRepository.cleanTitle(itemTitle);
            address = videoUrl;
            sourceUrl = selectedSourceUrl;
            language = selectedLanguage;
            quality = selectedQuality;
            bytes = expectedBytes;
            checksum = expectedChecksum;
            // Validating the URL here means no Selection can exist with an address that
            // approvedFile would refuse, so the constructor throws denied() for any other address.
            URI uri = approvedFile(videoUrl);
            String path = uri.getPath();
            // filename is the last path segment, for example "x_r480P.mp4". It is later handed to
            // MediaRepository.inspect.
            filename = path.substring(path.lastIndexOf('/') + 1);
        }
    }

    private static IOException denied() {
        return new IOException("Ce lien vidéo officiel n’est pas reconnu. Ouvrez jw.org ou importez le fichier MP4 téléchargé.");
    }

    private static IOException unavailable() {
        return new IOException("Cette vidéo n’est pas disponible dans la langue ou la qualité choisie. Ouvrez jw.org pour vérifier.");
    }

    /**
     * Any value other than "mg" or "en", including null, falls back to "F".
     */
    static String code(String language) {
        if ("mg".equals(language)) return "MG";
        if ("en".equals(language)) return "E";
        return "F";
    }

    /**
     * Shared first gate for every URL: at most 2048 characters, no backslash, no control
     * characters, https only, a host present, no user info, and only the default or explicit port
     * 443.
     */
    private static URI base(String value) throws Exception {
        if (value == null || value.length() > 2048 || value.indexOf('\\') >= 0
                || value.matches("(?s).*[\\p{Cc}].*")) throw denied();
        URI uri = new URI(value.trim());
        if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null
                || uri.getPort() != -1 && uri.getPort() != 443) throw denied();
        return uri;
    }

    /**
     * Narrows base to a numbered CDN file host and an exact /a/.../<digits>/o/<name>.mp4 path with
     * no query or fragment. Both request and transfer rely on this for every video hop.
     */
    static URI approvedFile(String value) throws Exception {
        URI uri = base(value);
        if (!uri.getHost().matches("cfp[0-9]+\\.jw-cdn\\.org") || uri.getRawQuery() != null
                || uri.getRawFragment() != null || uri.getRawPath() == null
                || !uri.getRawPath().matches("/a/[A-Za-z0-9_-]+/[0-9]+/o/[A-Za-z0-9_-][A-Za-z0-9_.-]*\\.mp4")) {
            throw denied();
        }
        return uri;
    }

    /**
     * Splits on '&' and then on the first '='. Empty pairs are skipped, and a pair with no '='
     * gets an empty value. Insertion order is kept.
     */
    static Map<String, String> query(String raw) throws Exception {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return values;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            String[] parts = pair.split("=", 2);
            String key = URLDecoder.decode(parts[0], "UTF-8");
            String value = URLDecoder.decode(parts.length == 2 ? parts[1] : "", "UTF-8");
            // Duplicate parameters are rejected.
            if (values.put(key, value) != null) throw denied();
        }
        return values;
    }

    /**
     * The language is handed to MediaRepository.language before the source is parsed at all.
     * Direct CDN files are returned as they are. Website and metadata links are turned into an
     * item key, or "lank", and then into a metadata URL.
     */
    static Request request(String source, String language) throws Exception {
        MediaRepository.language(language);
        URI uri = base(source);
        String host = uri.getHost();
        String path = uri.getPath();
        // For these hosts the full file check must pass too; otherwise approvedFile throws before
        // a Request is built.
        if (host.matches("cfp[0-9]+\\.jw-cdn\\.org")) {
            approvedFile(source);
            return new Request("file", uri.toString(), language, uri.toString(), uri.toString());
        }
        boolean website = Arrays.asList("www.jw.org", "jw.org").contains(host);
        boolean mediator = "b.jw-cdn.org".equals(host) && "/apis/pub-media/GETPUBMEDIALINKS".equals(path);
        if (!website && !mediator) throw denied();
        Map<String, String> values = query(uri.getRawQuery());
        String lank = values.get("lank");
        if (lank == null) lank = values.get("item");
        // Last resort for website video pages: the key is the last '/' segment of the fragment, so
        // "#.../pub-abc_1_VIDEO" yields "pub-abc_1_VIDEO".
        if (lank == null && website && path != null && path.contains("/video") && uri.getFragment() != null) {
            String fragment = uri.getFragment();
            lank = fragment.substring(fragment.lastIndexOf('/') + 1);
        }
        if (lank != null) {
            // The key is restricted to this shape so it can be pasted into both URLs below without
            // any encoding.
            if (!lank.matches("(?:pub|docid)-[A-Za-z0-9_-]{1,140}_VIDEO")) throw denied();
            return new Request("mediator", lank, language,
                    "https://www.jw.org/finder?wtlocale=" + code(language) + "&lank=" + lank,
                    "https://b.jw-cdn.org/apis/mediator/v1/media-items/" + code(language) + "/" + lank);
        }
        String pub = values.get("pub");
        String track = values.get("track");
        String docid = values.get("docid");
        // Without a key, either pub plus track or docid plus track builds one. For example,
        // pub=abc and track=2 give "pub-abc_2_VIDEO".
        if (pub != null && pub.matches("[a-z0-9][A-Za-z0-9_-]{0,79}") && track != null
                && track.matches("[1-9][0-9]{0,3}")) {
            lank = "pub-" + pub + "_" + Integer.parseInt(track) + "_VIDEO";
        } else if (docid != null && docid.matches("[1-9][0-9]{5,11}") && track != null
                && track.matches("[1-9][0-9]{0,3}")) {
            lank = "docid-" + docid + "_" + Integer.parseInt(track) + "_VIDEO";
        } else {
            throw denied();
        }
        return new Request("mediator", lank, language,
                "https://www.jw.org/finder?wtlocale=" + code(language) + "&lank=" + lank,
                "https://b.jw-cdn.org/apis/mediator/v1/media-items/" + code(language) + "/" + lank);
    }

    static String canonical(String source, String language) throws Exception { return request(source, language).sourceUrl; }

    static String identity(String source, String language) throws Exception {
        Request request = request(source, language);
        // Both halves are built from the same Request, so a CDN file becomes "mp4:<url>" and an
        // item becomes language code plus key, for example "E:pub-abc_2_VIDEO".
        return "file".equals(request.kind) ? "mp4:" + request.key : code(language) + ":" + request.key;
    }

    /**
     * Only these four heights are accepted as the requested quality.
     */
    static void quality(int p) throws IOException {
        if (p != 240 && p != 360 && p != 480 && p != 720) throw unavailable();
    }

    /**
     * Expects exactly one media entry, in the requested language and with the requested key. Each
     * file entry must be an MP4 with a "<digits>p" label, a size between 32 bytes and 256 MiB, an
     * approved URL and an empty or 32-hex checksum, or it is skipped.
     */
    static Selection select(JSONObject response, Request request, int p) throws Exception {
        quality(p);
        if (!"mediator".equals(request.kind)) throw denied();
        JSONObject language = response.optJSONObject("language");
        if (language == null || !code(request.language).equals(language.optString("languageCode"))) {
            throw unavailable();
        }
        JSONArray media = response.optJSONArray("media");
        if (media == null || media.length() != 1) throw unavailable();
        JSONObject video = media.getJSONObject(0);
        if (!request.key.equals(video.optString("languageAgnosticNaturalKey"))
                || !"video".equals(video.optString("type"))) throw denied();
        JSONArray files = video.optJSONArray("files");
        // More than 100 files is treated as unavailable, not scanned.
        if (files == null || files.length() > 100) throw unavailable();
        Selection best = null;
        int distance = Integer.MAX_VALUE;
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.optJSONObject(i);
            if (file == null || !"video/mp4".equals(file.optString("mimetype"))) continue;
            String label = file.optString("label", "");
            if (!label.matches("[0-9]{2,4}p")) continue;
            int height = Integer.parseInt(label.substring(0, label.length() - 1));
            long bytes = file.optLong("filesize", 0L);
            if (bytes < 32 || bytes > MediaRepository.MAX_BYTES) continue;
            String address = file.optString("progressiveDownloadURL", "");
            try { approvedFile(address); } catch (Exception ignored) { continue; }
            String checksum = file.optString("checksum", "");
            if (!checksum.isEmpty() && !checksum.matches("[a-fA-F0-9]{32}")) continue;
            // Lower qualities are preferred over any higher one.
            int candidate = height <= p ? p - height : height + 10000 - p;
            if (candidate < distance) {
                distance = candidate;
                best = new Selection(video.optString("title", request.key), address, request.sourceUrl,
                        request.language, label, bytes, checksum.toLowerCase(Locale.ROOT));
            } else if (candidate == distance && best != null && !address.equals(best.address)) {
                throw denied();
            }
        }
        // No entry survived the filters.
        if (best == null) throw unavailable();
        return best;
    }

    static Selection download(String source, String language, File destination) throws Exception {
        return download(source, language, 480, destination);
    }

    /**
     * Makes its own control and always calls finish on it, whether the download returns or throws.
     */
    static Selection download(String source, String language, int desiredQuality, File destination)
            throws Exception {
        DownloadControl control = new DownloadControl(null);
        try {
            return download(source, language, desiredQuality, destination, control);
        } finally {
            control.finish();
        }
    }

    static Selection download(String source, String language, int desiredQuality, File destination,
            DownloadControl control) throws Exception {
        // The control is required, because every step below checks it for cancellation.
        if (control == null) throw new IllegalArgumentException("download_control_required");
        control.check();
        control.phase("resolving");
        quality(desiredQuality);
        Request request = request(source, language);
        Selection selection;
        if ("file".equals(request.kind)) {
            URI uri = new URI(request.address);
            String path = uri.getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            // Direct files carry no metadata, so the quality label comes from a "_r<digits>P.mp4"
            // suffix. For example, "_r720P.mp4" gives "720p"; with no suffix it is empty. The size
            // and checksum stay unchecked.
            Matcher matcher = Pattern.compile("_r([0-9]{2,4})P\\.mp4$", Pattern.CASE_INSENSITIVE).matcher(name);
            selection = new Selection(name, request.address, request.sourceUrl, language,
                    matcher.find() ? matcher.group(1) + "p" : "", 0, "");
        } else {
            ByteArrayOutputStream metadata = new ByteArrayOutputStream();
            // Metadata is read into memory, capped at 2 MiB. Passing the same URL as
            // allowedMetadataUrl forbids redirects to any other address.
            transfer(request.address, request.address, 2L * 1024 * 1024, metadata, 0, "", control);
            selection = select(new JSONObject(new String(metadata.toByteArray(), StandardCharsets.UTF_8)),
                    request, desiredQuality);
        }
        control.check();
        // opened becomes true only after the stream exists, so a failed open never deletes an
        // existing file. ready becomes true only after inspection and the final check.
        boolean opened = false;
        boolean ready = false;
        try {
            try (FileOutputStream output = new FileOutputStream(destination)) {
                opened = true;
                // A null allowedMetadataUrl puts transfer in file mode, where every hop must pass
                // approvedFile.
                transfer(selection.address, null, MediaRepository.MAX_BYTES, output, selection.bytes,
                        selection.checksum, control);
            }
            control.phase("verifying");
            MediaRepository.inspect(destination, selection.filename);
            control.check();
            ready = true;
            return selection;
        } catch (Exception e) {
            // A cancellation takes precedence over the original failure.
            control.check();
            throw e;
        } finally {
            // A partial or rejected file is removed once it has been created.
            if (opened && !ready) destination.delete();
        }
    }

    /**
     * Makes up to four passes; each pass either follows one redirect, fails, or completes the
     * body. The ten-minute deadline is measured from entry, so it covers redirects as well as
     * reading.
     */
    private static void transfer(String url, String allowedMetadataUrl, long maximum,
            OutputStream output, long expectedBytes, String expectedChecksum,
            DownloadControl control) throws Exception {
        long deadline = System.nanoTime() + 600_000_000_000L;
        String current = url;
        boolean metadata = allowedMetadataUrl != null;
        for (int attempt = 0; attempt <= 3; attempt++) {
            control.check();
            URI source = metadata ? base(current) : approvedFile(current);
            // In metadata mode the current URL must still equal the allowed one, so any redirect
            // that resolves to a different URL is refused on the next pass.
            if (metadata && (!current.equals(allowedMetadataUrl)
                    || !"b.jw-cdn.org".equals(source.getHost())
                    || !source.getRawPath().matches("/apis/mediator/v1/media-items/(?:F|E|MG)/(?:pub|docid)-[A-Za-z0-9_-]{1,140}_VIDEO")
                    || source.getRawQuery() != null || source.getRawFragment() != null)) {
                throw denied();
            }
            HttpsURLConnection connection = (HttpsURLConnection) source.toURL().openConnection();
            boolean redirected = false;
            try {
                control.attach(connection);
                // Redirects are handled by hand so that each Location target goes back through the
                // URL checks at the top of the loop.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(25000);
                connection.setUseCaches(false);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Accept", metadata ? "application/json" : "video/mp4");
                // Asking for an identity encoding keeps the byte count comparable with the
                // declared length and the expected size.
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.setRequestProperty("User-Agent", "MonMinistere/1.21 (personal offline video)");
                int status = connection.getResponseCode();
                control.check();
                if (status == HttpsURLConnection.HTTP_MOVED_PERM || status == HttpsURLConnection.HTTP_MOVED_TEMP
                        || status == HttpsURLConnection.HTTP_SEE_OTHER || status == 307 || status == 308) {
                    String location = connection.getHeaderField("Location");
                    // A redirect on the last pass is refused, which caps a chain at three hops.
                    if (location == null || attempt == 3) throw denied();
                    current = source.resolve(location).toString();
                    redirected = true;
                } else if (status == HttpsURLConnection.HTTP_NOT_FOUND) throw unavailable();
                else if (status != HttpsURLConnection.HTTP_OK) {
                    throw new IOException("Téléchargement vidéo impossible. Vérifiez Internet ou importez le fichier MP4.");
                }
                // The finally block below disconnects this connection before the next pass opens
                // one.
                if (redirected) continue;
                long declared = connection.getContentLengthLong();
                // A missing length is -1, which passes the declared check, and an expectedBytes of
                // 0 skips the comparison.
                if (declared > maximum || expectedBytes > 0 && declared >= 0 && declared != expectedBytes) {
                    throw new IOException("Le téléchargement vidéo est incomplet ou trop volumineux. Réessayez.");
                }
                // Progress is reported only for video. The total given is expectedBytes, or the
                // declared length, which may be -1.
                if (!metadata) control.start(expectedBytes > 0 ? expectedBytes : declared);
                MessageDigest digest = expectedChecksum.isEmpty() ? null : MessageDigest.getInstance("MD5");
                long total = 0;
                byte[] buffer = new byte[32 * 1024];
                try (InputStream input = connection.getInputStream()) {
                    int count;
                    while (true) {
                        // Checking both before and after the blocking read lets a cancellation
                        // made during a slow read stop the download before the bytes are written.
                        control.check();
                        count = input.read(buffer);
                        control.check();
                        if (count == -1) break;
                        total += count;
                        // The limits are enforced while reading, so an oversized body fails before
                        // more than one buffer past the limit is written.
                        if (total > maximum || expectedBytes > 0 && total > expectedBytes
                                || declared >= 0 && total > declared) {
                            throw new IOException("Le téléchargement vidéo est incomplet ou trop volumineux. Réessayez.");
                        }
                        if (System.nanoTime() > deadline) {
                            throw new IOException("Le téléchargement vidéo a pris trop de temps. Réessayez avec une meilleure connexion.");
                        }
                        output.write(buffer, 0, count);
                        if (digest != null) digest.update(buffer, 0, count);
                        if (!metadata) control.progress(total);
                    }
                }
                control.check();
                // After reading, the total must be at least 8 bytes and match every length that is
                // known.
                if (total < 8 || declared >= 0 && total != declared
                        || expectedBytes > 0 && total != expectedBytes) {
                    throw new IOException("Le téléchargement vidéo est incomplet ou trop volumineux. Réessayez.");
                }
                if (digest != null) {
                    StringBuilder actual = new StringBuilder();
                    // This gives lowercase hex, which matches the lowercased checksum stored by
                    // select.
                    for (byte value : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                    if (!expectedChecksum.equals(actual.toString())) {
                        throw new IOException("Le téléchargement vidéo est incomplet ou trop volumineux. Réessayez.");
                    }
                }
                return;
            } catch (Exception e) {
                // A cancellation takes precedence over the original failure.
                control.check();
                throw e;
            } finally {
                control.detach(connection);
                connection.disconnect();
            }
        }
        throw denied();
    }
}
