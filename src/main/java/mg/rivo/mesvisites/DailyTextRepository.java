/*
 * Keeps a compact cache of one year's daily texts per language under the app's files directory,
 * one zip per year and language. Each zip holds a book.meta entry and one "yyyy-MM-dd.day" entry
 * per date, all written with DataOutputStream modified UTF-8 and read back with matching size caps
 * and strict format checks. Reads and writes go through AtomicFile and share one static lock.
 * After a save, files for other years in the same language are pruned to the single most recently
 * modified one.
 */
package mg.rivo.mesvisites;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

final class DailyTextRepository {
    /**
     * Cap of 16 MiB applied both to the built archive before it is written and to the stored file
     * before it is opened.
     */
    private static final int MAX_CACHE_BYTES = 16 * 1024 * 1024;
    /**
     * Static, so every instance, not just one repository object, is serialized on the same files.
     */
    private static final Object LOCK = new Object();
    private final File directory;

    DailyTextRepository(Context context) {
        directory = new File(context.getFilesDir(), "daily-text");
    }

    private AtomicFile file(int year, String language) {
        // Its result is unused and the path takes the language as given; any exception it throws
        // stops the call before a file is touched.
        DailyTextBook.code(language);
        return new AtomicFile(new File(directory, year + "-" + language + ".book"));
    }

    Reading read(LocalDate date, String language) throws Exception {
        synchronized (LOCK) {
            AtomicFile atomic = file(date.getYear(), language);
            File source = atomic.getBaseFile();
            File backup = new File(source.getPath() + ".bak");
            // A leftover .bak still counts, because opening the AtomicFile can restore it as the
            // base file.
            if (!source.exists() && !backup.exists()) return null;
            try (FileInputStream ignored = atomic.openRead()) {
                // Opening lets the AtomicFile recover from an interrupted write.
            }
            if (source.length() > MAX_CACHE_BYTES) throw DailyTextBook.invalid();
            try (ZipFile archive = new ZipFile(source)) {
                ZipEntry meta = archive.getEntry("book.meta");
                ZipEntry day = archive.getEntry(date.toString() + ".day");
                if (meta == null || day == null) throw DailyTextBook.invalid();
                String title;
                String downloadedAt;
                try (DataInputStream data = new DataInputStream(new ByteArrayInputStream(
                        DailyTextBook.readLimited(archive.getInputStream(meta), 8192)))) {
                    // The meta entry must hold, in order, the format tag, the year and the
                    // language asked for, then the title and timestamp.
                    if (!DailyTextBook.FORMAT.equals(data.readUTF()) ||
                            data.readInt() != date.getYear() ||
                            !language.equals(data.readUTF())) {
                        throw DailyTextBook.invalid();
                    }
                    title = data.readUTF();
                    downloadedAt = data.readUTF();
                    // The stored entry count must equal the days in the requested year (365, or
                    // 366 for e.g. 2024), and any trailing byte is rejected.
                    if (!DailyTextBook.validText(title, 500) || data.readInt() != date.lengthOfYear() ||
                            data.read() != -1) {
                        throw DailyTextBook.invalid();
                    }
                    // Only validates the timestamp; a malformed value throws
                    // DateTimeParseException.
                    Instant.parse(downloadedAt);
                }
                DailyTextBook.Entry entry;
                try (DataInputStream data = new DataInputStream(new ByteArrayInputStream(
                        DailyTextBook.readLimited(archive.getInputStream(day), 400000)))) {
                    if (!date.toString().equals(data.readUTF())) throw DailyTextBook.invalid();
                    String verse = data.readUTF();
                    int paragraphs = data.readInt();
                    // A day must have between 1 and 32 commentary paragraphs, and nothing may
                    // follow the last one.
                    if (paragraphs < 1 || paragraphs > DailyTextBook.MAX_PARAGRAPHS) throw DailyTextBook.invalid();
                    List<String> comments = new ArrayList<>();
                    for (int i = 0; i < paragraphs; i++) comments.add(data.readUTF());
                    if (data.read() != -1) throw DailyTextBook.invalid();
                    entry = new DailyTextBook.Entry(verse, comments);
                }
                return new Reading(title, downloadedAt, entry);
            }
        }
    }

    /**
     * downloadedAt must be an ISO instant. The archive is built in memory outside the lock, so
     * only the file swap and pruning run while holding it.
     */
    void save(DailyTextBook book, String downloadedAt) throws Exception {
        Instant.parse(downloadedAt);
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(compressed)) {
            zip.putNextEntry(new ZipEntry("book.meta"));
            // Not closed separately; closing the zip in the try statement finishes the stream.
            // Each writeUTF throws UTFDataFormatException if a string's encoded form exceeds 65535
            // bytes.
            DataOutputStream data = new DataOutputStream(zip);
            data.writeUTF(DailyTextBook.FORMAT);
            data.writeInt(book.year);
            data.writeUTF(book.language);
            data.writeUTF(book.title);
            data.writeUTF(downloadedAt);
            data.writeInt(book.entries.size());
            // Pushes the written fields into the current entry before it is closed.
            data.flush();
            zip.closeEntry();
            for (Map.Entry<String, DailyTextBook.Entry> item : book.entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(item.getKey() + ".day"));
                data.writeUTF(item.getKey());
                data.writeUTF(item.getValue().verse);
                data.writeInt(item.getValue().commentary.size());
                for (String paragraph : item.getValue().commentary) data.writeUTF(paragraph);
                data.flush();
                zip.closeEntry();
            }
        }
        byte[] archive = compressed.toByteArray();
        if (archive.length > MAX_CACHE_BYTES) throw DailyTextBook.invalid();
        synchronized (LOCK) {
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Impossible de créer le dossier de lecture.");
            }
            AtomicFile atomic = file(book.year, book.language);
            FileOutputStream out = null;
            try {
                out = atomic.startWrite();
                out.write(archive);
                atomic.finishWrite(out);
            } catch (Exception error) {
                // failWrite discards the partial write and leaves the previous file in place; the
                // error is then rethrown.
                if (out != null) atomic.failWrite(out);
                throw error;
            }
            // Matches files for years 2000 to 2100 in this language, leaving out the file just
            // written.
            File[] old = directory.listFiles((dir, name) ->
                    name.matches("(?:20[0-9]{2}|2100)-" + book.language + "\\.book")
                            && !name.equals(atomic.getBaseFile().getName()));
            if (old == null) return;
            Arrays.sort(old, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            // After sorting newest first, index 0 is kept and the rest are deleted. Saving 2026
            // when 2024 and 2025 exist keeps whichever of those two was modified last.
            for (int i = 1; i < old.length; i++) new AtomicFile(old[i]).delete();
        }
    }

    static final class Reading {
        final String title;
        final String downloadedAt;
        final DailyTextBook.Entry entry;

        Reading(String title, String downloadedAt, DailyTextBook.Entry entry) {
            this.title = title;
            this.downloadedAt = downloadedAt;
            this.entry = entry;
        }
    }
}
