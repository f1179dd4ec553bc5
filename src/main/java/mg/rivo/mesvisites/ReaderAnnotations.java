/*
 * Stores each book's reading highlights as one JSON envelope in an AtomicFile named after the
 * book's 64-hex id. Every entry point holds one static lock and reads the whole file. Reading
 * validates every row through document, rows and clean, and any failure aborts before anything is
 * written. The entry point then edits the array in memory and writes it back after checking count,
 * per-book size and total-size limits. Edits and removals compare updatedAt as an optimistic
 * check. Imports run in two calls: previewImport returns a merge summary with a SHA-256 token, and
 * mergeImport recomputes that token and applies the merge only if it still matches.
 */
package mg.rivo.mesvisites;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReaderAnnotations {
    static final String KIND = "mon-ministere-epub-annotations";
    static final int MAX_ITEMS = 2000;
    /**
     * MAX_TEXT bounds start and end offsets, MAX_QUOTE bounds the quote length in chars, and
     * MAX_BYTES bounds one book's serialized file or export in UTF-8 bytes.
     */
    static final int MAX_TEXT = 16_777_216, MAX_QUOTE = 12_000, MAX_BYTES = 8 * 1024 * 1024;
    /**
     * Quota over all books' annotation files together, enforced in write.
     */
    static final long MAX_TOTAL_BYTES = 64L * 1024 * 1024;
    /**
     * Static, so all instances in the process share it and every read-modify-write sequence runs
     * one at a time.
     */
    private static final Object LOCK = new Object();
    private final File directory;

    ReaderAnnotations(Context context) { directory = new File(context.getFilesDir(), "reading-annotations"); }

    /**
     * The id is also the file name, so allowing only exactly 64 lowercase hex chars keeps
     * separators and dots out of the path.
     */
    static void bookId(String id) throws IOException { if (id == null || !id.matches("[a-f0-9]{64}")) throw invalid(); }
    static void path(String value) throws IOException {
        // Accepts only a relative reference of at most 2048 chars with no backslash, fragment or
        // query, and rejects broken surrogates or NUL.
        if (value == null || value.isEmpty() || value.length() > 2048 || value.startsWith("/") || value.indexOf('\\') >= 0
                || value.indexOf('#') >= 0 || value.indexOf('?') >= 0 || !wellFormed(value)) throw invalid();
        // Rejects control characters below 32 and DEL (127).
        for (int i = 0; i < value.length(); i++) if (value.charAt(i) < 32 || value.charAt(i) == 127) throw invalid();
        // The -1 limit keeps trailing empty segments, so "a/", "a//b" and any "." or ".." segment
        // are rejected, and the path cannot climb out of its root.
        for (String part : value.split("/", -1)) if (part.isEmpty() || ".".equals(part) || "..".equals(part)) throw invalid();
    }
    static void color(String value) throws IOException {
        // A null or unknown value is simply absent from the list and fails the same way.
        if (!Arrays.asList("yellow", "green", "blue", "pink", "violet").contains(value))
            throw new IOException("Choisissez une couleur de surlignage proposée.");
    }
    private static IOException invalid() { return new IOException("Les annotations de lecture sont invalides."); }
    private static IOException stale() { return new IOException("Ce surlignage a changé. Rouvrez-le avant de le modifier."); }
    private static boolean wellFormed(String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isHighSurrogate(c)) {
                if (++i >= value.length() || !Character.isLowSurrogate(value.charAt(i))) return false;
            } else if (Character.isLowSurrogate(c) || c == 0) return false;
        }
        return true;
    }
    private static String string(JSONObject item, String key, int max) throws IOException {
        Object value = item.opt(key);
        // Only a real String passes, so numbers, nested objects and JSONObject.NULL are rejected
        // rather than converted.
        if (!(value instanceof String) || ((String) value).length() > max || !wellFormed((String) value)) throw invalid();
        return (String) value;
    }
    private static int integer(JSONObject item, String key) throws IOException {
        Object value = item.opt(key);
        // Only integral boxed types are accepted, so a Double such as 3.0 is rejected.
        if (!(value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte))
            throw invalid();
        long number = ((Number) value).longValue();
        // The 0..MAX_TEXT range makes the int cast below lossless.
        if (number < 0 || number > MAX_TEXT) throw invalid();
        return (int) number;
    }
    private static String annotationId(String value) throws IOException {
        // Matches the lowercase form produced by UUID.randomUUID().toString().
        if (value == null || !value.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")) throw invalid();
        return value;
    }
    private static String instant(String value) throws IOException {
        // Re-serializing stores the instant in Instant's own canonical text, so the later string
        // comparisons of updatedAt are exact.
        try { return Instant.parse(value).toString(); } catch (Exception ignored) { throw invalid(); }
    }
    /**
     * Makes stamps strictly increasing: if the clock has not passed the previous value, the result
     * is previous plus 1 ms. Every real change therefore alters updatedAt, which is what the stale
     * checks compare. previous must be parseable, and values coming from read have already passed
     * instant().
     */
    private static String nextStamp(String previous) {
        Instant now = Instant.now();
        if (previous != null) {
            Instant old = Instant.parse(previous);
            if (!now.isAfter(old)) now = old.plusMillis(1);
        }
        return now.toString();
    }

    /**
     * Builds an anchor from whitelisted keys only. Offsets are UTF-16 units and must span exactly
     * the quote, so start 10 and end 15 need a 5-char quote. prefix and suffix are capped at 64
     * chars.
     */
    private static JSONObject selection(String requestedPath, JSONObject source) throws Exception {
        path(requestedPath);
        if (source == null) throw invalid();
        int start = integer(source, "start"), end = integer(source, "end");
        String quote = string(source, "quote", MAX_QUOTE);
        // Also rejects a quote made only of whitespace.
        if (end <= start || end - start != quote.length() || quote.trim().isEmpty()) throw new IOException("Sélectionnez un passage de 1 à 12 000 caractères.");
        return new JSONObject().put("path", requestedPath).put("start", start).put("end", end).put("quote", quote)
                .put("prefix", string(source, "prefix", 64)).put("suffix", string(source, "suffix", 64));
    }

    /**
     * Rebuilds a stored or imported row from known keys only, so extra keys are dropped, and
     * requires updatedAt to be no earlier than createdAt.
     */
    private static JSONObject clean(JSONObject source) throws Exception {
        if (source == null) throw invalid();
        JSONObject result = selection(string(source, "path", 2048), source);
        String created = instant(string(source, "createdAt", 64)), updated = instant(string(source, "updatedAt", 64));
        if (Instant.parse(updated).isBefore(Instant.parse(created))) throw invalid();
        String itemColor = string(source, "color", 16);
        color(itemColor);
        return result.put("id", annotationId(string(source, "id", 36))).put("color", itemColor)
                .put("note", string(source, "note", 2000)).put("createdAt", created).put("updatedAt", updated);
    }

    /**
     * prefix, suffix, color and note are ignored, so two rows on the same text range and quote
     * count as the same passage.
     */
    private static boolean sameAnchor(JSONObject left, JSONObject right) throws Exception {
        return left.getString("path").equals(right.getString("path")) && left.getInt("start") == right.getInt("start")
                && left.getInt("end") == right.getInt("end") && left.getString("quote").equals(right.getString("quote"));
    }

    /**
     * Ranges are half-open: [10,15) and [15,20) on the same path do not overlap, but [10,15) and
     * [14,20) do.
     */
    private static boolean overlaps(JSONObject left, JSONObject right) throws Exception {
        return left.getString("path").equals(right.getString("path")) && left.getInt("start") < right.getInt("end")
                && right.getInt("start") < left.getInt("end");
    }

    /**
     * Output keeps the source order. With enforceOrder, rows are also grouped per path so
     * overlapping ranges can be rejected, while import previews skip this so overlaps become
     * conflicts instead of errors.
     */
    private static JSONArray rows(JSONArray source, boolean enforceOrder) throws Exception {
        if (source == null || source.length() > MAX_ITEMS) throw invalid();
        JSONArray output = new JSONArray(); HashSet<String> ids = new HashSet<>(); HashMap<String, ArrayList<JSONObject>> paths = new HashMap<>();
        for (int index = 0; index < source.length(); index++) {
            JSONObject item = clean(source.optJSONObject(index));
            // A repeated id anywhere in the array makes the whole document invalid.
            if (!ids.add(item.getString("id"))) throw invalid();
            if (enforceOrder) {
                String itemPath = item.getString("path");
                ArrayList<JSONObject> values = paths.get(itemPath);
                if (values == null) paths.put(itemPath, values = new ArrayList<JSONObject>());
                values.add(item);
            }
            output.put(item);
        }
        if (enforceOrder) for (ArrayList<JSONObject> values : paths.values()) {
            Collections.sort(values, new Comparator<JSONObject>() {
                public int compare(JSONObject left, JSONObject right) { return Integer.compare(left.optInt("start"), right.optInt("start")); }
            });
            // After sorting by start, any start below the previous end is an overlap. For example,
            // [0,10) then [5,8) fails because 5 < 10.
            int previousEnd = -1;
            for (JSONObject item : values) { if (item.getInt("start") < previousEnd) throw invalid(); previousEnd = item.getInt("end"); }
        }
        return output;
    }

    /**
     * AtomicFile also uses sibling ".bak" and ".new" files next to this base file, which write
     * excludes by prefix.
     */
    private AtomicFile file(String bookId) { return new AtomicFile(new File(directory, bookId + ".json")); }

    private static byte[] readLimited(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192]; int size, total = 0;
        // Stops as soon as the running total passes MAX_BYTES instead of buffering an oversized
        // file first.
        while ((size = input.read(buffer)) != -1) { total += size; if (total > MAX_BYTES) throw invalid(); output.write(buffer, 0, size); }
        return output.toByteArray();
    }

    private static JSONObject parse(String text) throws Exception {
        // The char-length test is a cheap early bound, and the UTF-8 byte count is the real limit.
        if (text == null || text.length() > MAX_BYTES || !wellFormed(text) || text.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) throw invalid();
        return new JSONObject(text);
    }

    private static JSONArray document(JSONObject root, String bookId, boolean enforceOrder) throws Exception {
        // version must be the Integer 1, so a Long or Double 1 is rejected.
        if (!KIND.equals(string(root, "kind", 80)) || !(root.opt("version") instanceof Integer) || root.getInt("version") != 1)
            throw invalid();
        String storedBookId = string(root, "bookId", 64);
        bookId(storedBookId);
        // An envelope for another book is refused even if its rows are valid.
        if (!bookId.equals(storedBookId)) throw new IOException("Cette sauvegarde appartient à un autre fichier de livre.");
        return rows(root.optJSONArray("items"), enforceOrder);
    }

    private JSONArray read(String bookId) throws Exception {
        bookId(bookId); AtomicFile store = file(bookId);
        // With neither the base file nor its backup present, the book has no annotations yet.
        // Otherwise openRead reads from the backup when one exists.
        if (!store.getBaseFile().exists() && !new File(store.getBaseFile() + ".bak").exists()) return new JSONArray();
        try (InputStream input = store.openRead()) {
            // A strict decoder makes malformed UTF-8 fail instead of being replaced silently.
            JSONObject root = parse(StandardCharsets.UTF_8.newDecoder()
                    .onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(readLimited(input))).toString());
            return document(root, bookId, true);
        } catch (Exception error) {
            throw new IOException("Les annotations de ce livre ne peuvent pas être lues. Elles ont été conservées.", error);
        }
    }

    private static JSONObject envelope(String bookId, JSONArray items) throws Exception {
        return new JSONObject().put("kind", KIND).put("version", 1).put("bookId", bookId).put("items", items);
    }

    /**
     * The envelope is serialized first so its exact byte length can be checked against the
     * per-book limit, keeping 256 bytes of margin.
     */
    private void write(String bookId, JSONArray items) throws Exception {
        byte[] encoded = envelope(bookId, items).toString().getBytes(StandardCharsets.UTF_8);
        if (items.length() > MAX_ITEMS) throw new IOException("Ce livre contient déjà 2 000 surlignages. Retirez-en un avant d’en ajouter un autre.");
        if (encoded.length > MAX_BYTES - 256) throw new IOException("Les annotations de ce livre dépassent la limite de 8 Mo.");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Impossible de créer le dossier des annotations.");
        File[] existing = directory.listFiles();
        if (existing == null) throw new IOException("Impossible de lire le dossier des annotations.");
        long total = 0;
        for (File file : existing) {
            // Counts only files named like book annotation files, and skips this book's own base,
            // .bak and .new files because they are about to be replaced.
            if (!file.isFile() || !file.getName().matches("[a-f0-9]{64}\\.json(\\.bak|\\.new)?")
                    || file.getName().startsWith(bookId + ".json")) continue;
            total += file.length();
            // Stopping once over the quota is enough, since the check below fails anyway.
            if (total > MAX_TOTAL_BYTES) break;
        }
        if (total + encoded.length > MAX_TOTAL_BYTES) throw new IOException("Les annotations dépassent la limite totale de 64 Mo.");
        AtomicFile store = file(bookId); FileOutputStream output = null;
        // On any failure, failWrite discards the partial new file and the previous contents stay
        // in place.
        try { output = store.startWrite(); output.write(encoded); store.finishWrite(output); }
        catch (Exception error) { if (output != null) store.failWrite(output); throw error; }
    }

    /**
     * The string round trip returns a separate copy, so callers cannot change cached or shared
     * objects.
     */
    JSONArray list(String bookId) throws Exception { synchronized (LOCK) { return new JSONArray(read(bookId).toString()); } }

    /**
     * If the same passage is already highlighted, its color and note are replaced instead of
     * failing.
     */
    JSONObject add(String bookId, String selectedPath, JSONObject source, String selectedColor, String note) throws Exception {
        return addInternal(bookId, selectedPath, source, selectedColor, note, true);
    }

    /**
     * Fails if the same passage is already highlighted.
     */
    JSONObject addNew(String bookId, String selectedPath, JSONObject source, String selectedColor, String note) throws Exception {
        return addInternal(bookId, selectedPath, source, selectedColor, note, false);
    }

    private JSONObject addInternal(String bookId, String selectedPath, JSONObject source, String selectedColor, String note,
            boolean replaceSameRange) throws Exception {
        synchronized (LOCK) {
            bookId(bookId); color(selectedColor); if (note == null) note = "";
            if (note.length() > 2000 || !wellFormed(note)) throw new IOException("La note ne doit pas dépasser 2 000 caractères.");
            JSONObject item = selection(selectedPath, source); JSONArray items = read(bookId);
            for (int i = 0; i < items.length(); i++) {
                JSONObject existing = items.getJSONObject(i);
                // Same-anchor is tested before overlap, because a matching range also overlaps and
                // would otherwise always be rejected.
                if (sameAnchor(existing, item)) {
                    if (!replaceSameRange) throw new IOException("Ce passage est déjà surligné. Touchez-le pour le modifier.");
                    // If nothing changed, this returns a copy without writing and without moving
                    // updatedAt.
                    if (selectedColor.equals(existing.getString("color")) && note.equals(existing.getString("note"))) return new JSONObject(existing.toString());
                    existing.put("color", selectedColor).put("note", note)
                            .put("updatedAt", nextStamp(existing.getString("updatedAt")));
                    write(bookId, items); return new JSONObject(existing.toString());
                }
                if (overlaps(existing, item)) throw new IOException("Ce passage chevauche déjà un surlignage. Modifiez ou retirez ce repère d’abord.");
            }
            // Only a genuinely new row is counted against the limit, because replacements exit
            // earlier.
            if (items.length() >= MAX_ITEMS) throw new IOException("Ce livre contient déjà 2 000 surlignages. Retirez-en un avant d’en ajouter un autre.");
            // A fresh row gets the same value for createdAt and updatedAt.
            String stamp = nextStamp(null);
            item.put("id", UUID.randomUUID().toString()).put("color", selectedColor).put("note", note)
                    .put("createdAt", stamp).put("updatedAt", stamp);
            items.put(item); write(bookId, items); return new JSONObject(item.toString());
        }
    }

    /**
     * expectedUpdatedAt must equal the stored stamp exactly, so an edit based on an older read
     * fails as stale.
     */
    JSONObject update(String bookId, String annotationId, String expectedUpdatedAt, String selectedColor, String note)
            throws Exception {
        synchronized (LOCK) {
            annotationId(annotationId); color(selectedColor); if (note == null) note = "";
            if (note.length() > 2000 || !wellFormed(note)) throw new IOException("La note ne doit pas dépasser 2 000 caractères.");
            JSONArray items = read(bookId);
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.getJSONObject(index);
                if (!annotationId.equals(item.getString("id"))) continue;
                if (!item.getString("updatedAt").equals(expectedUpdatedAt)) throw stale();
                // If color and note are unchanged, returns the stored row with no write and no new
                // stamp.
                if (selectedColor.equals(item.getString("color")) && note.equals(item.getString("note"))) return new JSONObject(item.toString());
                item.put("color", selectedColor).put("note", note).put("updatedAt", nextStamp(item.getString("updatedAt")));
                write(bookId, items); return new JSONObject(item.toString());
            }
            throw new IOException("Ce surlignage n’est plus disponible.");
        }
    }

    void remove(String bookId, String annotationId, String expectedUpdatedAt) throws Exception {
        synchronized (LOCK) {
            // Rebuilds the list without the matching id and checks the stamp before anything is
            // written.
            annotationId(annotationId); JSONArray items = read(bookId), output = new JSONArray(); boolean removed = false;
            for (int index = 0; index < items.length(); index++) { JSONObject item = items.getJSONObject(index);
                if (annotationId.equals(item.getString("id"))) { if (!item.getString("updatedAt").equals(expectedUpdatedAt)) throw stale(); removed = true; }
                else output.put(item); }
            if (!removed) throw new IOException("Ce surlignage n’est plus disponible.");
            write(bookId, output);
        }
    }

    String exportJson(String bookId) throws Exception { synchronized (LOCK) {
        // bookId is validated inside read. exportedAt is extra and is ignored by document on
        // import.
        String value = envelope(bookId, read(bookId)).put("exportedAt", Instant.now().toString()).toString();
        if (value.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) throw new IOException("Les annotations de ce livre dépassent la limite de 8 Mo.");
        return value;
    } }

    /**
     * Uses a fixed key order, so the digest does not depend on how JSONObject orders its keys.
     */
    private static String canonical(JSONArray items) throws Exception {
        JSONArray output = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i); JSONArray row = new JSONArray();
            for (String key : new String[] { "id", "path", "start", "end", "quote", "prefix", "suffix", "color", "note", "createdAt", "updatedAt" })
                row.put(item.get(key));
            output.put(row);
        }
        return output.toString();
    }

    // SHA-256 of both lists, so a merge only applies to the state shown in the preview.
    private static String token(String bookId, JSONArray current, JSONArray imported) throws Exception {
        // Newlines separate the book id and the two lists, so content cannot shift from one part
        // to another and still give the same input.
        byte[] bytes = (bookId + "\n" + canonical(current) + "\n" + canonical(imported)).getBytes(StandardCharsets.UTF_8);
        StringBuilder output = new StringBuilder();
        // Two lowercase hex digits per byte give 64 chars, the form mergeImport checks.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) output.append(String.format(Locale.ROOT, "%02x", b & 255));
        return output.toString();
    }

    private static final class Merge { final JSONArray items; final JSONObject summary; Merge(JSONArray i, JSONObject s) { items = i; summary = s; }}

    /**
     * Each imported row is compared with the growing result, which includes rows already added
     * from this import. A second imported row overlapping an earlier one is therefore a conflict.
     * A matching anchor counts as a duplicate even with a different id. A matching id or any
     * overlap is a conflict, but the scan continues in case a later row is a duplicate.
     */
    private static Merge plan(String bookId, JSONArray current, JSONArray imported) throws Exception {
        JSONArray result = new JSONArray(current.toString()); int added = 0, duplicates = 0, conflicts = 0;
        for (int importedIndex = 0; importedIndex < imported.length(); importedIndex++) {
            JSONObject item = imported.getJSONObject(importedIndex); boolean conflict = false, duplicate = false;
            for (int index = 0; index < result.length(); index++) { JSONObject existing = result.getJSONObject(index);
                if (sameAnchor(existing, item)) { duplicates++; duplicate = true; break; }
                if (existing.getString("id").equals(item.getString("id")) || overlaps(existing, item)) { conflict = true; } }
            if (duplicate) continue;
            if (conflict) conflicts++; else { result.put(new JSONObject(item.toString())); added++; }
        }
        // Limits are checked on the merged result before the summary is built, so preview and
        // merge fail the same way.
        if (result.length() > MAX_ITEMS) throw new IOException("La fusion dépasserait la limite de 2 000 surlignages pour ce livre.");
        if (envelope(bookId, result).toString().getBytes(StandardCharsets.UTF_8).length > MAX_BYTES - 256)
            throw new IOException("Les annotations de ce livre dépassent la limite de 8 Mo.");
        JSONObject summary = new JSONObject().put("total", imported.length()).put("added", added).put("duplicates", duplicates)
                .put("conflicts", conflicts).put("currentTotal", current.length()).put("resultTotal", result.length())
                .put("token", token(bookId, current, imported));
        return new Merge(result, summary);
    }

    /**
     * Imported rows skip the per-path overlap check so overlaps show up as conflicts in the
     * summary.
     */
    JSONObject previewImport(String bookId, String text) throws Exception { synchronized (LOCK) {
        bookId(bookId); JSONArray imported = document(parse(text), bookId, false);
        return plan(bookId, read(bookId), imported).summary;
    } }

    JSONObject mergeImport(String bookId, String text, String expectedToken) throws Exception { synchronized (LOCK) {
        bookId(bookId); JSONArray imported = document(parse(text), bookId, false), current = read(bookId);
        // The token is recomputed from the current file and the same text, so any change to either
        // since the preview refuses the merge.
        if (expectedToken == null || !expectedToken.matches("[a-f0-9]{64}") || !expectedToken.equals(token(bookId, current, imported)))
            throw new IOException("Les surlignages ont changé depuis l’aperçu. Vérifiez la fusion avant de confirmer à nouveau.");
        Merge merge = plan(bookId, current, imported);
        // With nothing added, the file is left untouched.
        if (merge.summary.getInt("added") > 0) write(bookId, merge.items);
        return merge.summary.put("applied", true);
    } }
}
