/*
 * Tests how Bible, video and other outside links reach publications stored on the device, and how
 * the reader moves between Bible chapters. A Bible EPUB generated by `Fixtures.bible` is added to
 * the library with `Fixtures.stored`. Links tapped on the main page or inside
 * `PublicationReaderActivity` then become a reader intent with a `chapterHref`, a confirmation
 * dialog, a download offer sent to `MainActivity`, or the media player. The last test checks
 * `OfficialLink.bible` on its own, then checks that `BiblePublication.Index` steps from one book
 * into the next.
 */
package mg.rivo.mesvisites;

import static mg.rivo.mesvisites.Fixtures.app;
import static mg.rivo.mesvisites.Fixtures.menu;
import static mg.rivo.mesvisites.Fixtures.stored;
import static mg.rivo.mesvisites.Fixtures.toast;
import static mg.rivo.mesvisites.HighlightTest.tap;
import static mg.rivo.mesvisites.ReaderTest.dialog;
import static mg.rivo.mesvisites.ReaderTest.open;
import static mg.rivo.mesvisites.ReaderTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BibleTest {
    /**
     * The link's path and its `#v` fragment agree, and the tests expect this link to resolve to
     * the chapter file `OEBPS/43-3.xhtml` with the verse anchor.
     */
    private static final String JOHN_3_16 = "https://www.jw.org/fr/biblioth%C3%A8que/bible/bible-d-etude/livres/jean/3/#v43003016";
    /**
     * The generated Bible is built on first use and reused by later calls while this static field
     * keeps it.
     */
    private static byte[] bible;

    private static String storeBible() throws Exception {
        if (bible == null) bible = Fixtures.bible("fr");
        // Stores the Bible as a French publication in the `bible` category and returns its library
        // id.
        return stored("bible.epub", bible, "fr", "bible").getString("id");
    }

    /**
     * Strips the reader's `ORIGIN` prefix, so assertions compare the path inside the EPUB. The
     * last loaded URL must start with `ORIGIN`.
     */
    private static String loaded(PublicationReaderActivity reader) {
        return shadowOf(reader.web).getLastLoadedUrl().substring(PublicationReaderActivity.ORIGIN.length());
    }

    @Test
    public void aBibleLinkFromTheMainPageOpensTheStoredBibleAtTheVerse() throws Exception {
        MainActivity activity = Fixtures.start();
        MainActivity.Bridge bridge = MainScreenTest.bridge(activity);
        // With no Bible stored yet, the link only produces a toast asking for a download or
        // import.
        bridge.openBible(JOHN_3_16);
        assertEquals("Téléchargez ou importez la Bible en édition révisée au format EPUB dans cette langue, dans la catégorie Bible.", toast());

        storeBible();
        bridge.openBible(JOHN_3_16);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals("OEBPS/43-3.xhtml#chapter3_verse16", open.getStringExtra("chapterHref"));
        // Starting the reader from the exact intent the main screen produced shows that the
        // `chapterHref` extra alone is enough to load the verse.
        PublicationReaderActivity reader = Robolectric.buildActivity(PublicationReaderActivity.class, open).setup().get();
        assertEquals("OEBPS/43-3.xhtml#chapter3_verse16", loaded(reader));
        assertEquals("Chapitre suivant", menu(reader).findItem(PublicationReaderActivity.NEXT_CHAPTER).getTitle().toString());
    }

    @Test
    public void linksInASectionOpenTheirTarget() throws Exception {
        // A two-section book whose second section holds an element with id `x`, so the link below
        // has a target.
        String id = stored("livre.epub", Fixtures.epub("Livre", "<p>Un</p>", "<p id=\"x\">Deux</p>"), "fr", "study").getString("id");
        PublicationReaderActivity reader = open(id, "fr", null);
        // `tap` returns true for a link inside the book, which loads in place at its anchor.
        assertTrue(tap(reader, PublicationReaderActivity.ORIGIN + "OEBPS/ch2.xhtml#x"));
        assertEquals("OEBPS/ch2.xhtml#x", loaded(reader));
        // A path under the reader's origin that is not in the EPUB gives a toast instead of a
        // load.
        tap(reader, PublicationReaderActivity.ORIGIN + "OEBPS/images/carte.png");
        assertEquals("Ce lien ou média n’est pas inclus dans le fichier hors ligne.", toast());
        tap(reader, "https://exemple.com/page");
        assertEquals("Ce lien ne peut pas être ouvert. Seuls les liens publics de jw.org sont proposés.", toast());

        // A public page is first offered in a dialog, and only the positive button starts the
        // browser intent.
        tap(reader, "https://www.jw.org/fr/actualites/");
        assertEquals("Lien de jw.org", shadowOf(dialog()).getTitle().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://www.jw.org/fr/actualites/", shadowOf(reader).getNextStartedActivity().getDataString());

        // A Bible passage not stored here: offered for download in the link's language.
        tap(reader, "https://www.jw.org/en/library/bible/study-bible/books/john/3/");
        assertEquals("Lien biblique", shadowOf(dialog()).getTitle().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        // The download offer goes back to `MainActivity` as an intent, and `destination` reads the
        // JSON it carries. Its language comes from the link's `/en/` path, not from the reader's
        // French.
        JSONObject download = MainActivity.destination(shadowOf(reader).getNextStartedActivity()).getJSONObject("download");
        assertEquals("nwt", download.getString("key"));
        assertEquals("en", download.getString("language"));
        // Once a French Bible is stored, the French verse link skips the dialog and starts the
        // reader directly at the chapter anchor.
        storeBible();
        tap(reader, JOHN_3_16);
        assertEquals("OEBPS/43-3.xhtml#chapter3_verse16", shadowOf(reader).getNextStartedActivity().getStringExtra("chapterHref"));

        String video = "https://www.jw.org/finder?wtlocale=F&lank=pub-abc_1_VIDEO";
        tap(reader, video);
        assertEquals("Vidéo liée", shadowOf(dialog()).getTitle().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(video, MainActivity.destination(shadowOf(reader).getNextStartedActivity()).getJSONObject("download").getString("url"));
        // A video whose recorded source is the same link is stored. From then on, tapping that
        // link plays it in `MediaPlayerActivity` instead of offering a download.
        MediaRepository videos = new MediaRepository(app());
        File temporary = videos.temporary();
        Files.write(temporary.toPath(), Fixtures.mp4("vide", 100));
        String stored = videos.add(temporary, "visite.mp4", "fr", null, video).getString("id");
        tap(reader, video);
        Intent play = shadowOf(reader).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(stored, play.getStringExtra("id"));
    }

    @Test
    public void chaptersAreChosenAndSteppedThroughAndResumed() throws Exception {
        String id = storeBible();
        Intent intent = new Intent(app(), PublicationReaderActivity.class).putExtra("id", id).putExtra("language", "fr")
                .putExtra("chapterHref", "OEBPS/1-1.xhtml");
        ActivityController<PublicationReaderActivity> controller = Robolectric.buildActivity(PublicationReaderActivity.class, intent).setup();
        PublicationReaderActivity reader = controller.get();
        // On the first chapter of the first book there is no previous chapter, so that menu item
        // is disabled.
        assertFalse(menu(reader).findItem(PublicationReaderActivity.PREVIOUS_CHAPTER).isEnabled());
        shadowOf(reader).clickMenuItem(PublicationReaderActivity.NEXT_CHAPTER);
        assertEquals("OEBPS/1-2.xhtml", loaded(reader));

        shadowOf(reader).clickMenuItem(PublicationReaderActivity.BOOKS);
        assertEquals("Choisir un livre", shadowOf(dialog()).getTitle().toString());
        // The book list has one entry per book (66). Item 65 counts from zero, so it is the last
        // book.
        assertEquals(66, shadowOf(dialog()).getItems().length);
        shadowOf(dialog()).clickOnItem(65);
        // Choosing a book replaces the dialog with a list of its chapters, and item 21 is labelled
        // chapter 22.
        assertEquals("Chapitre 22", shadowOf(dialog()).getItems()[21].toString());
        shadowOf(dialog()).clickOnItem(21);
        assertEquals("OEBPS/66-22.xhtml", loaded(reader));
        // On the last chapter of the last book, next is disabled.
        assertFalse(menu(reader).findItem(PublicationReaderActivity.NEXT_CHAPTER).isEnabled());
        shadowOf(reader).clickMenuItem(PublicationReaderActivity.PREVIOUS_CHAPTER);
        assertEquals("OEBPS/66-21.xhtml", loaded(reader));

        // After recreation the reader resumes where it was, not at the `chapterHref` of its
        // starting intent.
        controller.recreate();
        assertEquals("OEBPS/66-21.xhtml", loaded(controller.get()));
        shadowOf(controller.get()).clickMenuItem(PublicationReaderActivity.BACK_TO_BOOKS);
        assertEquals("OEBPS/biblebooknav.xhtml", loaded(controller.get()));
        // A section outside the chapters resumes where it was, not at the chapter the reader opened on.
        controller.recreate();
        assertEquals("OEBPS/biblebooknav.xhtml", loaded(controller.get()));
    }

    @Test
    public void linkPartsMustAgreeAndChaptersCrossIntoTheNextBook() throws Exception {
        // The `wtlocale` query value decides the language, so this link resolves to English
        // although French is asked for.
        assertNotNull(OfficialLink.bible("https://www.jw.org/finder?wtlocale=E&bible=43003016", "fr"));
        assertEquals("en", OfficialLink.bible("https://www.jw.org/finder?wtlocale=E&bible=43003016", "fr").language);
        // Same path as `JOHN_3_16` but a different fragment, so the parts disagree and no link is
        // made.
        assertNull(OfficialLink.bible("https://www.jw.org/fr/biblioth%C3%A8que/bible/bible-d-etude/livres/jean/3/#v43004016", "fr"));
        // The `bible` query value and the fragment differ, so this link is refused.
        assertNull(OfficialLink.bible("https://www.jw.org/finder?bible=43003016#v43003017", "fr"));
        assertNull(OfficialLink.bible("https://www.jw.org/finder?bible=43022001", "fr"));

        File file = new File(app().getCacheDir(), "bible.epub");
        if (bible == null) bible = Fixtures.bible("fr");
        Files.write(file.toPath(), bible);
        BiblePublication.Index index = BiblePublication.cached(file, "fr");
        // One step forward from book 1, chapter 50 lands on book 2, chapter 1, so the index steps
        // across book boundaries.
        assertEquals("OEBPS/2-1.xhtml", index.adjacent(index.at(1, 50), 1).href);
    }
}
