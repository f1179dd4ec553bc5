/*
 * Builds an Intent that opens a downloaded Bible EPUB at a given book, chapter and verse.
 * OfficialLink.bible turns the language and book into a reference, or null when it cannot. The
 * repository's publication list is then scanned for EPUB Bibles in that language. The first one
 * whose chapter index and verse anchor both resolve through BiblePublication supplies the href
 * passed to PublicationReaderActivity.
 */
package mg.rivo.mesvisites;

import android.content.Context;
import android.content.Intent;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

final class BibleLink {
    private BibleLink() {}

    static Intent intent(Context context, String language, String book, String theme) throws Exception {
        OfficialLink.BibleReference reference = OfficialLink.bible(book, language);
        if (reference == null) return null;
        PublicationRepository repository = new PublicationRepository(context);
        JSONArray publications = repository.list();
        // Walks the list from its end, so the last matching entry in repository order wins.
        for (int index = publications.length() - 1; index >= 0; index--) {
            JSONObject publication = publications.getJSONObject(index);
            if (!"EPUB".equals(publication.optString("format"))
                    || !"bible".equals(publication.optString("category"))
                    || !reference.language.equals(publication.optString("language"))) continue;
            String id = publication.getString("id");
            String href;
            try {
                File file = repository.file(id);
                href = BiblePublication.verseHref(file, BiblePublication.cached(file, reference.language),
                        reference.book, reference.chapter, reference.verse);
            } catch (Exception invalid) {
                // A publication that fails validation or lacks the verse anchor is skipped, so the
                // next candidate can still be tried.
                continue;
            }
            return new Intent(context, PublicationReaderActivity.class)
                    .putExtra("id", id)
                    .putExtra("language", NativeText.language(context))
                    .putExtra("theme", theme)
                    .putExtra("chapterHref", href)
                    .putExtra("bibleLanguage", reference.language)
                    .putExtra("bibleBook", reference.book)
                    .putExtra("bibleChapter", reference.chapter)
                    .putExtra("bibleVerse", reference.verse);
        }
        // Reached when no candidate resolved, as well as when the list is empty.
        return null;
    }
}
