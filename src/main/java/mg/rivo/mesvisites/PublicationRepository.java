/*
 * Keeps a private library of PDF, EPUB and JWPUB documents in the app's "publications" folder,
 * with a JSON index file describing each one. Callers first get a temporary file, fill it with
 * copy, then pass it to add, which names the stored copy after the SHA-256 of its content. All
 * reads and writes of the index go through one static lock, so every method sees a full, checked
 * index. Every index change is written in full through AtomicFile. Reading marks (colour and
 * reading state) can be changed one at a time or restored in a batch.
 */
package mg.rivo.mesvisites;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class PublicationRepository {
    /**
     * Cap on index entries, checked when the index is read, when a document is added and when a
     * batch of marks is restored.
     */
    static final int MAX_DOCUMENTS = 300;
    /**
     * Total size allowed for stored documents, 1024 × 1024 × 1024 bytes. Only files named like
     * stored documents count toward it.
     */
    static final long MAX_LIBRARY_BYTES = 1073741824L;
    private static final int MAX_INDEX_BYTES = 1024 * 1024;
    private static final long MAX_DOCUMENT_BYTES = 192L * 1024 * 1024;
    /**
     * Static, so all instances share one lock for the index and folder. The methods that call find
     * or file while holding it rely on Java monitors being re-entrant.
     */
    private static final Object LOCK = new Object();
    private final File directory;

    PublicationRepository(Context context) {
        directory = new File(context.getFilesDir(), "publications");
    }

    static void language(String value) throws IOException {
        if (!Arrays.asList("fr", "en", "mg").contains(value)) throw PublicationBook.invalid();
    }

    static void category(String value) throws IOException {
        if (!Arrays.asList("study", "meetings", "bible", "other").contains(value)) throw PublicationBook.invalid();
    }

    static void marks(String color, String readingStatus) throws IOException {
        if (!Arrays.asList("none", "green", "blue", "gold", "rose", "violet").contains(color)
                || !Arrays.asList("to_read", "reading", "finished").contains(readingStatus)) {
            throw new IOException("Choisissez une couleur et un état de lecture valides.");
        }
    }

    /**
     * Accepts exactly 64 lowercase hex digits, the form add produces from a SHA-256 digest. This
     * also keeps path separators out of the file names built from identifiers.
     */
    static void identifier(String identifier) throws IOException {
        if (identifier == null || !identifier.matches("[a-f0-9]{64}")) throw PublicationBook.invalid();
    }

    private void ensure() throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Impossible de créer le dossier des documents.");
        }
    }

    /**
     * The temporary file sits in the library folder. Its "incoming-…tmp" name never matches the
     * pattern that add uses to measure library size, and add leaves it in place.
     */
    File temporary() throws IOException {
        synchronized (LOCK) {
            ensure();
            return File.createTempFile("incoming-", ".tmp", directory);
        }
    }

    private AtomicFile index() {
        return new AtomicFile(new File(directory, "index.json"));
    }

    /**
     * With neither the index nor its backup present, the library counts as empty.
     * AtomicFile.openRead restores a leftover backup, so a backup alone still counts as an index.
     */
    private JSONArray readIndex() throws Exception {
        AtomicFile file = index();
        if (!file.getBaseFile().exists() && !new File(file.getBaseFile() + ".bak").exists()) return new JSONArray();
        byte[] raw;
        try (InputStream input = file.openRead()) {
            raw = PublicationBook.readLimited(input, MAX_INDEX_BYTES);
        }
        JSONObject root = new JSONObject(new String(raw, StandardCharsets.UTF_8));
        JSONArray items = root.optJSONArray("items");
        // Any unexpected version, a missing items array or too many entries rejects the whole
        // index rather than a single entry.
        if (root.optInt("version", 0) != 1 || items == null || items.length() > MAX_DOCUMENTS) {
            throw PublicationBook.invalid();
        }
        Set<String> identifiers = new HashSet<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String id = item.getString("id");
            identifier(id);
            if (!identifiers.add(id)) throw PublicationBook.invalid();
            language(item.getString("language"));
            category(item.getString("category"));
            if (!Arrays.asList("PDF", "EPUB", "JWPUB").contains(item.getString("format"))
                    || item.getLong("bytes") < 8 || item.getLong("bytes") > MAX_DOCUMENT_BYTES
                    || item.getString("title").length() > 500) {
                throw PublicationBook.invalid();
            }
            // Only checks that addedAt parses as an ISO instant; the parsed value is discarded.
            Instant.parse(item.getString("addedAt"));
            // Marks may be missing, from entries written without them, but if present they must be
            // strings.
            if (item.has("color") && !(item.opt("color") instanceof String)
                    || item.has("readingStatus") && !(item.opt("readingStatus") instanceof String)) {
                throw PublicationBook.invalid();
            }
            String color = item.optString("color", "none");
            String status = item.optString("readingStatus", "to_read");
            marks(color, status);
            // Writes the defaults back into the in-memory entries, so callers always see both keys
            // even though the file is not rewritten here.
            item.put("color", color).put("readingStatus", status);
        }
        return items;
    }

    private void writeIndex(JSONArray items) throws Exception {
        ensure();
        byte[] raw = new JSONObject().put("version", 1).put("items", items).toString()
                .getBytes(StandardCharsets.UTF_8);
        // The size is checked before the file is touched, so a too-large index leaves the previous
        // file unchanged.
        if (raw.length > MAX_INDEX_BYTES) throw PublicationBook.invalid();
        AtomicFile file = index();
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(raw);
            file.finishWrite(output);
        } catch (Exception issue) {
            // failWrite drops the partial new file and keeps the previous index.
            if (output != null) file.failWrite(output);
            throw issue;
        }
    }

    JSONArray list() throws Exception {
        synchronized (LOCK) {
            // Returns a separate copy, made by serialising and reparsing, so callers cannot change
            // the array this method read.
            return new JSONArray(readIndex().toString());
        }
    }

    JSONObject find(String identifier) throws Exception {
        synchronized (LOCK) {
            identifier(identifier);
            JSONArray items = readIndex();
            for (int i = 0; i < items.length(); i++) {
                if (identifier.equals(items.getJSONObject(i).getString("id"))) {
                    return new JSONObject(items.getJSONObject(i).toString());
                }
            }
            return null;
        }
    }

    /**
     * Rewrites the index only when a value differs. Setting the same marks again returns the entry
     * without any disk write. An unknown identifier throws instead of returning null.
     */
    JSONObject setMarks(String identifier, String color, String readingStatus) throws Exception {
        synchronized (LOCK) {
            identifier(identifier);
            marks(color, readingStatus);
            JSONArray items = readIndex();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                if (!identifier.equals(item.getString("id"))) continue;
                if (!color.equals(item.optString("color")) || !readingStatus.equals(item.optString("readingStatus"))) {
                    item.put("color", color).put("readingStatus", readingStatus);
                    writeIndex(items);
                }
                return new JSONObject(item.toString());
            }
            throw new IOException("Ce document n’est plus disponible.");
        }
    }

    /**
     * The batch is applied all or nothing. Every entry is checked before any entry changes. Each
     * entry must be the five strings id, color, readingStatus, expectedColor and
     * expectedReadingStatus, and the expected pair must equal the stored marks. This rejects a
     * restore made from an outdated preview.
     */
    int restoreMarks(JSONArray marks) throws Exception {
        synchronized (LOCK) {
            if (marks == null || marks.length() > MAX_DOCUMENTS) throw invalidMarksRestore();
            if (marks.length() == 0) return 0;
            JSONArray items = readIndex();
            Map<String, JSONObject> library = new HashMap<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                library.put(item.getString("id"), item);
            }
            Set<String> targets = new HashSet<>();
            List<String[]> prepared = new ArrayList<>();
            int changed = 0;
            for (int i = 0; i < marks.length(); i++) {
                JSONObject mark = marks.optJSONObject(i);
                if (mark == null) throw invalidMarksRestore();
                String[] values = new String[]{"id", "color", "readingStatus", "expectedColor", "expectedReadingStatus"};
                String[] current = new String[values.length];
                for (int field = 0; field < values.length; field++) {
                    Object value = mark.opt(values[field]);
                    if (!(value instanceof String)) throw invalidMarksRestore();
                    current[field] = (String) value;
                }
                try {
                    identifier(current[0]);
                    marks(current[1], current[2]);
                    marks(current[3], current[4]);
                } catch (IOException invalid) {
                    throw invalidMarksRestore();
                }
                // The same identifier may appear only once in a batch, so two entries cannot race
                // for one document.
                if (!targets.add(current[0])) throw invalidMarksRestore();
                JSONObject item = library.get(current[0]);
                if (item == null) {
                    throw new IOException("Certains documents ne sont plus disponibles. Actualisez la bibliothèque avant de restaurer les repères.");
                }
                if (!current[3].equals(item.getString("color")) || !current[4].equals(item.getString("readingStatus"))) {
                    throw new IOException("Les repères ont changé depuis l’aperçu. Relisez l’aperçu avant de les restaurer.");
                }
                // Counts entries whose new marks differ from the expected ones. Because the
                // expected marks already equal the stored ones, this is the number of documents
                // that really change. Three entries with one real difference return 1.
                if (!current[1].equals(current[3]) || !current[2].equals(current[4])) changed++;
                prepared.add(current);
            }
            // If nothing would change, the index is not rewritten. Otherwise every prepared entry
            // is applied and the whole index is written once.
            if (changed == 0) return 0;
            for (String[] mark : prepared) {
                library.get(mark[0]).put("color", mark[1]).put("readingStatus", mark[2]);
            }
            writeIndex(items);
            return changed;
        }
    }

    private static IOException invalidMarksRestore() {
        return new IOException("Les repères de lecture à restaurer sont invalides.");
    }

    File file(String identifier) throws Exception {
        synchronized (LOCK) {
            JSONObject item = find(identifier);
            if (item == null) throw new IOException("Ce document n’est plus disponible.");
            File file = new File(directory, identifier + "." + item.getString("format").toLowerCase(Locale.ROOT));
            // The stored length must equal the recorded "bytes". A missing file or one of a
            // different size is reported as unavailable.
            if (!file.isFile() || file.length() != item.getLong("bytes")) {
                throw new IOException("Ce document n’est plus disponible.");
            }
            return file;
        }
    }

    JSONObject add(File temporary, String originalName, String language, String category, String displayTitle, String sourceUrl) throws Exception {
        language(language);
        category(category);
        // Inspection and hashing happen before the lock, so a large file does not block other
        // library calls while it is read.
        PublicationBook.Info info = PublicationBook.inspect(temporary, originalName);
        // The identifier is the SHA-256 of the content, so the same document is stored only once.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(temporary)) {
            byte[] buffer = new byte[32 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
        }
        StringBuilder hex = new StringBuilder();
        // Masking with 0xff makes negative bytes print as two digits, so -1 becomes "ff" and the
        // result is always 64 characters.
        for (byte value : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        String identifier = hex.toString();

        synchronized (LOCK) {
            ensure();
            JSONArray items = readIndex();
            JSONObject existing = find(identifier);
            // Adding content that is already stored returns the existing entry, with its original
            // title and marks, after file checks that its stored copy is still present and intact.
            if (existing != null) {
                file(identifier);
                return existing;
            }
            if (items.length() >= MAX_DOCUMENTS) {
                throw new IOException("La bibliothèque contient déjà " + MAX_DOCUMENTS + " documents. Supprimez un document pour en ajouter un autre.");
            }
            long used = 0;
            File[] files = directory.listFiles();
            if (files != null) {
                for (File candidate : files) {
                    if (candidate.getName().matches("[a-f0-9]{64}\\.(pdf|epub|jwpub)")) used += candidate.length();
                }
            }
            // Example: 900 MB of stored documents plus a 200 MB incoming file exceeds the cap, so
            // the addition is refused before anything is written.
            if (used + temporary.length() > MAX_LIBRARY_BYTES) {
                throw new IOException("La bibliothèque dépasse 1 Go. Supprimez un document pour libérer de la place.");
            }

            // The content is written before the index. If the copy fails, failWrite discards it
            // and the index never refers to a partial file.
            AtomicFile target = new AtomicFile(new File(directory, identifier + "." + info.format.toLowerCase(Locale.ROOT)));
            FileOutputStream output = null;
            try {
                output = target.startWrite();
                try (InputStream input = new FileInputStream(temporary)) {
                    byte[] buffer = new byte[32 * 1024];
                    int count;
                    while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                }
                target.finishWrite(output);
            } catch (Exception issue) {
                if (output != null) target.failWrite(output);
                throw issue;
            }
            JSONObject item = new JSONObject()
                    .put("id", identifier)
                    .put("title", PublicationBook.cleanTitle(displayTitle == null || displayTitle.trim().isEmpty()
                            ? info.title : displayTitle))
                    .put("language", language)
                    .put("category", category)
                    .put("format", info.format)
                    .put("bytes", temporary.length())
                    .put("addedAt", Instant.now().toString())
                    .put("sourceUrl", sourceUrl == null ? "" : sourceUrl)
                    .put("color", "none").put("readingStatus", "to_read");
            items.put(item);
            try {
                // If the index cannot be written, the newly stored content is deleted, so no file
                // stays on disk without an entry.
                writeIndex(items);
            } catch (Exception issue) {
                target.delete();
                throw issue;
            }
            return item;
        }
    }

    /**
     * Unknown identifiers are ignored. The index entry is removed before the file, so a failed
     * deletion leaves only an unreferenced file, never an entry without its file.
     */
    void remove(String identifier) throws Exception {
        synchronized (LOCK) {
            JSONObject item = find(identifier);
            if (item == null) return;
            JSONArray current = readIndex();
            JSONArray next = new JSONArray();
            for (int i = 0; i < current.length(); i++) {
                JSONObject value = current.getJSONObject(i);
                if (!identifier.equals(value.getString("id"))) next.put(value);
            }
            writeIndex(next);
            new AtomicFile(new File(directory, identifier + "." + item.getString("format").toLowerCase(Locale.ROOT))).delete();
        }
    }

    /**
     * Does not close the input, which stays with the caller. An existing output file is
     * overwritten.
     */
    static void copy(InputStream input, File output) throws Exception {
        if (input == null) throw PublicationBook.invalid();
        try (OutputStream writer = new FileOutputStream(output)) {
            byte[] buffer = new byte[32 * 1024];
            long total = 0;
            int count;
            while ((count = input.read(buffer)) != -1) {
                total += count;
                // The running total is checked before each write, so no more than the per-document
                // limit is ever written. A partial file is left behind when this throws.
                if (total > MAX_DOCUMENT_BYTES) {
                    throw new IOException("Le document dépasse la limite de 192 Mo.");
                }
                writer.write(buffer, 0, count);
            }
        }
    }
}
