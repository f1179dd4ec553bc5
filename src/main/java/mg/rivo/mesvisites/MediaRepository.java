/*
 * Keeps validated MP4 videos in a "videos" folder under the app's files directory, each stored
 * under the SHA-256 of its content, together with a version-1 JSON index written through
 * AtomicFile. Incoming data goes into a temporary file from temporary() and copy(). add() then
 * checks its MP4 box structure with inspect(), hashes it, copies it into place and appends an
 * index entry. list, find, findSource, file and remove read or rewrite that index. All index and
 * folder work runs under one static LOCK, so reads and rewrites never interleave, and one
 * malformed entry makes readIndex reject the whole index.
 */
package mg.rivo.mesvisites;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class MediaRepository {
  /**
   * MAX_BYTES caps one video at 256 MiB, and MAX_LIBRARY_BYTES caps the total of hash-named .mp4
   * files at 1 GiB, which add checks.
   */
  static final long MAX_BYTES = 256L * 1024 * 1024, MAX_LIBRARY_BYTES = 1024L * 1024 * 1024;
  static final int MAX_ITEMS = 200;
  /**
   * Static, so every instance shares it, and re-entrant, which lets file() call find() while
   * already holding it.
   */
  private static final Object LOCK = new Object();
  private final File directory;

  /**
   * The same message is used for corrupt index entries and bad ids, not only for rejected uploads.
   */
  static IOException invalid() {
    return new IOException("Choisissez un fichier MP4 vidéo valide, de 256 Mo maximum.");
  }

  /**
   * Exactly 64 lowercase hex digits, the form add builds from the digest, so id + ".mp4" cannot
   * contain a path separator.
   */
  static void identifier(String value) throws IOException {
    if (value == null || !value.matches("[a-f0-9]{64}")) throw invalid();
  }

  /**
   * A null value is not in the list and is rejected the same way as an unknown code.
   */
  static void language(String value) throws IOException {
    if (!Arrays.asList("fr", "en", "mg").contains(value)) throw invalid();
  }

  MediaRepository(Context context) { directory = new File(context.getFilesDir(), "videos"); }

  private void ensure() throws IOException {
    if (!directory.isDirectory() && !directory.mkdirs())
      throw new IOException("Impossible de créer le dossier des vidéos.");
  }

  /**
   * The temporary file sits in the video folder, and its "incoming-" name never matches the hash
   * pattern that add counts toward library usage.
   */
  File temporary() throws IOException {
    synchronized (LOCK) { ensure(); return File.createTempFile("incoming-", ".tmp", directory); }
  }

  private AtomicFile index() { return new AtomicFile(new File(directory, "index.json")); }

  private JSONArray readIndex() throws Exception {
    AtomicFile file = index();
    // With neither the base file nor its .bak backup present, the library is new and empty.
    if (!file.getBaseFile().exists() && !new File(file.getBaseFile() + ".bak").exists()) return new JSONArray();
    JSONObject root;
    try (InputStream input = file.openRead()) {
      // The 1 MiB read cap matches the size limit that writeIndex enforces.
      root = new JSONObject(new String(readLimited(input, 1024 * 1024), StandardCharsets.UTF_8));
    }
    JSONArray items = root.optJSONArray("items");
    // Any failing entry throws, so list, find and add all fail until the index is replaced.
    if (root.optInt("version") != 1 || items == null || items.length() > MAX_ITEMS) throw invalid();
    Set<String> ids = new HashSet<>();
    for (int i = 0; i < items.length(); i += 1) {
      JSONObject o = items.getJSONObject(i);
      identifier(o.getString("id"));
      if (!ids.add(o.getString("id")))
        throw invalid();
      language(o.getString("language"));
      // The 32-byte minimum matches the one in inspect.
      if (!"MP4".equals(o.getString("format")) || o.getLong("bytes") < 32
          || o.getLong("bytes") > MAX_BYTES || o.getString("title").length() > 500) throw invalid();
      String source = o.optString("sourceUrl", "");
      // Quality must be empty or digits plus "p", such as "720p".
      if (source.length() > 2048 || o.optString("sourceKey", "").length() > 2200
          || !o.optString("quality", "").matches("(?:[0-9]{2,4}p)?"))
        throw invalid();
      // A malformed timestamp throws DateTimeParseException rather than IOException.
      Instant.parse(o.getString("addedAt"));
    }
    return items;
  }

  private void writeIndex(JSONArray items) throws Exception {
    ensure();
    byte[] data = new JSONObject().put("version", 1).put("items", items).toString()
        .getBytes(StandardCharsets.UTF_8);
    if (data.length > 1024 * 1024) throw invalid();
    AtomicFile file = index();
    FileOutputStream output = null;
    // failWrite discards the partly written new file, which leaves the previous index readable.
    try { output = file.startWrite(); output.write(data); file.finishWrite(output); }
    catch (Exception error) { if (output != null) file.failWrite(output); throw error; }
  }

  JSONArray list() throws Exception {
    // Round-tripping through text hands the caller a separate object.
    synchronized (LOCK) { return new JSONArray(readIndex().toString()); }
  }

  JSONObject find(String id) throws Exception {
    synchronized (LOCK) {
      // The id is validated before the index is read, so null or malformed ids throw instead of
      // returning null.
      identifier(id); JSONArray items = readIndex();
      for (int i = 0; i < items.length(); i += 1)
        if (id.equals(items.getJSONObject(i).getString("id"))) return new JSONObject(items.getJSONObject(i).toString());
      return null;
    }
  }

  /**
   * Returns null when MediaDownload.identity rejects the URL. Otherwise it scans from the newest
   * entry and skips entries whose file is missing or has the wrong size, because file() throws
   * IOException for those.
   */
  JSONObject findSource(String rawUrl, String language) throws Exception {
    final String key; try { key = MediaDownload.identity(rawUrl, language); }
    catch (Exception ignored) { return null; }
    synchronized (LOCK) {
      JSONArray items = readIndex();
      for (int i = items.length() - 1; i >= 0; i -= 1) {
        JSONObject item = items.getJSONObject(i);
        if (key.equals(item.optString("sourceKey", ""))) try {
          file(item.getString("id"));
          return new JSONObject(item.toString());
        } catch (IOException ignored) { }
      }
      return null;
    }
  }

  /**
   * A file that is missing, or whose length differs from the recorded bytes, is reported as
   * unavailable.
   */
  File file(String id) throws Exception {
    synchronized (LOCK) {
      JSONObject item = find(id);
      if (item == null) throw new IOException("Cette vidéo n’est plus disponible.");
      File file = new File(directory, id + ".mp4");
      if (!file.isFile() || file.length() != item.getLong("bytes"))
        throw new IOException("Cette vidéo n’est plus disponible.");
      return file;
    }
  }

  JSONObject add(File source, String displayName, String language, String requestedTitle,
      String sourceUrl) throws Exception {
    language(language);
    inspect(source, displayName);
    String normalizedSource = sourceUrl == null ? "" : sourceUrl.trim(), sourceKey = normalizedSource.isEmpty() ? "" :
        MediaDownload.identity(normalizedSource, language);
    if (!normalizedSource.isEmpty()) normalizedSource = MediaDownload.canonical(normalizedSource, language);
    // Hashing runs before taking LOCK, so reading a large file does not block other callers.
    // Identical bytes always give the same id, so a second add returns the existing entry with its
    // original title and source, once file() confirms the stored copy.
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(source)) {
      byte[] buffer = new byte[32768]; int read;
      while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
    }
    StringBuilder id = new StringBuilder();
    // "b & 255" yields the unsigned value and "%02x" keeps leading zeros, so 32 digest bytes
    // become the 64 characters identifier() expects.
    for (byte b : digest.digest()) id.append(String.format(Locale.ROOT, "%02x", b & 255));

    synchronized (LOCK) {
      ensure();
      JSONObject existing = find(id.toString());
      if (existing != null) { file(id.toString()); return existing; }
      JSONArray items = readIndex();
      if (items.length() >= MAX_ITEMS) throw new IOException("La vidéothèque contient déjà 200 vidéos. Retirez une copie pour en ajouter une autre.");
      File[] previous = directory.listFiles();
      // Only hash-named videos count, so temporary files and the index are left out.
      long used = 0; if (previous != null) for (File file : previous)
        if (file.getName().matches("[a-f0-9]{64}\\.mp4")) used += file.length();
      // For example, 900 MiB already used plus a 200 MiB video gives 1100 MiB, which exceeds 1024
      // MiB and is rejected.
      if (used + source.length() > MAX_LIBRARY_BYTES)
        throw new IOException("La vidéothèque dépasse 1 Go. Retirez une copie pour libérer de la place.");
      // A usable space of 0 skips the check. Otherwise the free space must exceed the video's size
      // by 8 MiB.
      if (directory.getUsableSpace() > 0 && source.length() + 8L * 1024 * 1024 > directory.getUsableSpace())
        throw new IOException("L’espace libre est insuffisant pour enregistrer cette vidéo.");
      File target = new File(directory, id + ".mp4");
      // Writing through AtomicFile means a failed copy leaves no partial file under the final
      // name.
      AtomicFile atomic = new AtomicFile(target); FileOutputStream output = null;
      try {
        output = atomic.startWrite();
        try (InputStream input = new FileInputStream(source)) {
          byte[] buffer = new byte[32768]; int read;
          while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
        }
        atomic.finishWrite(output);
      } catch (Exception error) { if (output != null) atomic.failWrite(output); throw error; }
      // A display name such as "clip_r720P.mp4" gives quality "720p", and the match ignores case.
      Matcher quality = Pattern.compile("_r([0-9]{2,4})P\\.mp4$",
          Pattern.CASE_INSENSITIVE).matcher(displayName == null ? "" : displayName);
      // The requested title is used first, then the display name, then "MP4", and the result is
      // passed through cleanTitle.
      String title = requestedTitle == null || requestedTitle.trim().isEmpty() ? displayName : requestedTitle,
          cleanTitle = cleanTitle(title == null || title.trim().isEmpty() ? "MP4" : title);
      JSONObject item = new JSONObject().put("id", id.toString()).put("title", cleanTitle).put("language",
          language).put("format", "MP4").put("bytes", source.length()).put("addedAt",
          Instant.now().toString()).put("sourceUrl", normalizedSource).put("sourceKey", sourceKey).put("quality",
          quality.find() ? quality.group(1) + "p" : "");
      items.put(item);
      // If the index cannot be written, the copied video is deleted so it does not count against
      // library usage.
      try { writeIndex(items); } catch (Exception error) { atomic.delete(); throw error; }
      return item;
    }
  }

  void remove(String id) throws Exception {
    synchronized (LOCK) {
      // An unknown id returns without change, while a malformed one throws from find.
      if (find(id) == null) return; JSONArray items = readIndex(), next = new JSONArray();
      for (int i = 0; i < items.length(); i += 1)
        if (!id.equals(items.getJSONObject(i).getString("id"))) next.put(items.getJSONObject(i));
      writeIndex(next);
      // The index is rewritten before the video is deleted, so a failed index write leaves the
      // video both stored and listed.
      new AtomicFile(new File(directory, id + ".mp4")).delete();
    }
  }

  // The caller owns and closes the supplied input stream.
  static void copy(InputStream input, File target) throws Exception {
    if (input == null) throw invalid();
    try (OutputStream output = new FileOutputStream(target)) {
      byte[] buffer = new byte[32768]; long total = 0; int read;
      while ((read = input.read(buffer)) != -1) {
        // The copy stops as soon as the running total passes MAX_BYTES, before the chunk that
        // crossed it is written.
        total += read; if (total > MAX_BYTES) throw invalid(); output.write(buffer, 0, read);
      }
    }
  }

  static String cleanTitle(String value) {
    // Control and format characters, such as zero-width marks, become spaces, and runs of
    // whitespace collapse to one space.
    String safe = (value == null ? "" : value).replaceAll("[\\p{Cc}\\p{Cf}]", " ")
        .replaceAll("\\s+", " ").trim();
    // The 500-character cut matches the title limit that readIndex enforces.
    if (safe.length() > 500) safe = safe.substring(0, 500);
    return safe.isEmpty() ? "MP4" : safe;
  }

  static byte[] readLimited(InputStream input, int maximum) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream(); byte[] buffer = new byte[8192];
    // A total of exactly maximum bytes is accepted; one byte more throws.
    int total = 0, read; while ((read = input.read(buffer)) != -1) {
      total += read; if (total > maximum) throw invalid(); bytes.write(buffer, 0, read);
    }
    return bytes.toByteArray();
  }

  static void inspect(File file, String name) throws IOException {
    // Walks the top-level boxes, which must tile the file exactly. It needs one ftyp with 8 to
    // 4096 bytes, a non-empty mdat, and one moov of at most 16 MiB containing a video track.
    if (file == null || !file.isFile() || file.length() < 32 || file.length() > MAX_BYTES
        || name == null || !name.toLowerCase(Locale.ROOT).endsWith(".mp4")) throw invalid();
    try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
      long end = input.length(), cursor = 0; int seen = 0; boolean ftyp = false, mdat = false, moov = false, video = false;
      while (cursor < end) {
        // The 10,000-box cap bounds the loop on files made of many tiny boxes.
        if (++seen > 10_000) throw invalid();
        Box box = box(input, cursor, end);
        if ("ftyp".equals(box.type)) {
          if (ftyp || box.size - box.header < 8 || box.size > 4096) throw invalid(); ftyp = true;
        } else if ("mdat".equals(box.type)) { if (box.size > box.header) mdat = true; }
        else if ("moov".equals(box.type)) {
          if (moov || box.size > 16 * 1024 * 1024) throw invalid(); moov = true;
          // The one-element array serves as a visit counter shared by every recursive call.
          video = hasVideo(input, cursor + box.header, cursor + box.size, 0, new int[] { 0 });
        }
        // box() guarantees a size of at least 8, so the cursor always advances.
        cursor += box.size;
      }
      if (cursor != end || !ftyp || !mdat || !moov || !video) throw invalid();
    }
  }

  private static Box box(RandomAccessFile input, long start, long limit) throws IOException {
    if (start < 0 || limit - start < 8) throw invalid();
    // readInt is signed, so the mask restores the unsigned 32-bit size; for example, 0x80000000
    // becomes 2147483648.
    input.seek(start); long size = input.readInt() & 0xffffffffL; byte[] bytes = new byte[4];
    input.readFully(bytes); long header = 8;
    // Size 1 means a 64-bit size follows; size 0 means the box runs to the limit.
    if (size == 1) { if (limit - start < 16) throw invalid(); size = input.readLong(); header = 16; }
    else if (size == 0) size = limit - start;
    // A negative 64-bit size falls below header and is rejected, as is any box that runs past the
    // limit.
    if (size < header || size > limit - start) throw invalid();
    // Type bytes must be printable ASCII, from 32 to 126.
    for (byte value : bytes) if (value < 32 || value > 126) throw invalid();
    return new Box(new String(bytes, StandardCharsets.US_ASCII), size, header);
  }

  /**
   * Descends from moov into trak at depth 0 and from trak into mdia at depth 1. At depth 2 it
   * reads the hdlr handler type, which is "vide" for video tracks in ISO base media files.
   */
  private static boolean hasVideo(RandomAccessFile input, long start, long end, int depth, int[] seen)
      throws IOException {
    if (depth > 5) throw invalid(); boolean video = false; long cursor = start;
    while (cursor < end) {
      if (++seen[0] > 10_000) throw invalid();
      Box box = box(input, cursor, end);
      if (depth == 2 && "hdlr".equals(box.type)) {
        // The handler type sits after 4 bytes of version and flags and 4 pre-defined bytes, so the
        // payload needs at least 12 bytes.
        if (box.size - box.header < 12) throw invalid();
        input.seek(cursor + box.header + 8); byte[] value = new byte[4]; input.readFully(value);
        video |= "vide".equals(new String(value, StandardCharsets.US_ASCII));
      } else if ((depth == 0 && "trak".equals(box.type)) || (depth == 1 && "mdia".equals(box.type)))
        video |= hasVideo(input, cursor + box.header, cursor + box.size, depth + 1, seen);
      cursor += box.size;
    }
    if (cursor != end) throw invalid(); return video;
  }

  private static final class Box {
    /**
     * The size includes the header, which is 8 bytes, or 16 when a 64-bit size follows.
     */
    final String type; final long size, header;
    Box(String type, long size, long header) { this.type = type; this.size = size; this.header = header; }
  }
}
