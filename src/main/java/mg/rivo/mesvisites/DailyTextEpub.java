/*
 * Places a downloaded daily-text EPUB in the shared PublicationRepository and finds stored copies
 * again later by year and language. save() writes the archive to a temporary cache file and adds
 * it under the name publication_code.epub with a source URL built by source(). has() and reading()
 * scan the stored list for candidates, and only reading() opens and parses the file.
 */
package mg.rivo.mesvisites;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;

final class DailyTextEpub {
    private final Context context;
    private final PublicationRepository publications;

    DailyTextEpub(Context context) {
        this.context = context;
        publications = new PublicationRepository(context);
    }

    static String source(int year, String language) {
        return "https://www.jw.org/finder?wtlocale=" + DailyTextBook.code(language) +
                "&pub=" + DailyTextBook.publication(year);
    }

    JSONObject save(DailyTextDownload.Source source) throws Exception {
        if (source == null) throw DailyTextBook.invalid();
        DailyTextBook book = source.book;
        File cache = context.getCacheDir();
        // Creation is tried only when the cache directory is missing, and a failed mkdirs() stops
        // the save.
        if (cache == null || !cache.isDirectory() && !cache.mkdirs()) {
            throw new IOException("Impossible de créer le dossier de lecture.");
        }
        File temp = File.createTempFile("daily-epub-", ".tmp", cache);
        try {
            source.writeOriginal(temp);
            String file = DailyTextBook.publication(book.year) + "_" +
                    DailyTextBook.code(book.language) + ".epub";
            return publications.add(temp, file, book.language, "other",
                    book.title, source(book.year, book.language));
        } finally {
            // The temporary copy is removed whether or not add() succeeds, so failures leave
            // nothing in the cache.
            temp.delete();
        }
    }

    /**
     * A stored item matches when its format is EPUB, its language is exactly the requested one,
     * and either its source URL equals source() or its title contains "(publication-code)".
     */
    private static boolean candidate(JSONObject item, int year, String language) {
        if (item == null || !"EPUB".equals(item.optString("format")) || !language.equals(item.optString("language"))) {
            return false;
        }
        String marker = "(" + DailyTextBook.publication(year) + "-" +
                DailyTextBook.code(language) + ")";
        return source(year, language).equals(item.optString("sourceUrl")) || item.optString("title").contains(marker);
    }

    /**
     * Returns false instead of throwing for any failure, including a language or year that code()
     * or publication() reject.
     */
    boolean has(LocalDate date, String language) {
        try {
            DailyTextBook.code(language);
            DailyTextBook.publication(date.getYear());
            JSONArray list = publications.list();
            // The list is scanned from the last item back to the first, and the first candidate
            // whose file() call succeeds answers true without the EPUB being parsed.
            for (int i = list.length() - 1; i >= 0; i--) {
                JSONObject item = list.getJSONObject(i);
                if (candidate(item, date.getYear(), language)) {
                    try {
                        publications.file(item.getString("id"));
                        return true;
                    } catch (Exception ignored) {
                        // Try the next candidate.
                    }
                }
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns the id and in-book link for the date's entry from the first candidate, scanning from
     * the end, that parses and has a non-empty href for date.toString(), or null if none
     * qualifies.
     */
    Reading reading(LocalDate date, String language) throws Exception {
        // These calls sit outside the per-item try, so a language or year they reject throws to
        // the caller instead of producing null.
        DailyTextBook.code(language);
        DailyTextBook.publication(date.getYear());
        JSONArray list = publications.list();
        for (int i = list.length() - 1; i >= 0; i--) {
            JSONObject item = list.getJSONObject(i);
            if (!candidate(item, date.getYear(), language)) continue;
            try {
                String id = item.getString("id");
                try (FileInputStream input = new FileInputStream(publications.file(id))) {
                    DailyTextBook book = DailyTextBook.parse(input, date.getYear(), language);
                    DailyTextBook.Entry entry = book.entries.get(date.toString());
                    if (entry != null && !entry.href.isEmpty()) {
                        return new Reading(id, entry.href);
                    }
                }
            } catch (Exception ignored) {
                // Skip unreadable publications and try the next candidate.
            }
        }
        return null;
    }

    static final class Reading {
        final String id;
        final String href;

        Reading(String id, String href) {
            this.id = id;
            this.href = href;
        }
    }
}
