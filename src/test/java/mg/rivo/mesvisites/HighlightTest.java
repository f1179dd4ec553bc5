/*
 * Drives the publication reader's highlight feature end to end, in a Robolectric environment,
 * against one stored two-section EPUB. Each test either feeds selections and taps through the
 * page's JavaScript bridge and WebView client, or seeds highlights directly with
 * ReaderAnnotations. It then checks the reader's dialogs and toasts and what ReaderAnnotations has
 * stored. Selections are built by the same rule for both paths, so the reader and the store
 * receive identical offsets, quotes and context.
 */
package mg.rivo.mesvisites;

import static mg.rivo.mesvisites.Fixtures.app;
import static mg.rivo.mesvisites.Fixtures.file;
import static mg.rivo.mesvisites.Fixtures.find;
import static mg.rivo.mesvisites.Fixtures.stored;
import static mg.rivo.mesvisites.Fixtures.title;
import static mg.rivo.mesvisites.Fixtures.toast;
import static mg.rivo.mesvisites.ReaderTest.dialog;
import static mg.rivo.mesvisites.ReaderTest.open;
import static mg.rivo.mesvisites.ReaderTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.widget.EditText;
import android.widget.RadioGroup;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HighlightTest {
    /**
     * The only paragraph of the first section. Every quote used below must occur in it, because
     * `selection` locates quotes by searching this string.
     */
    private static final String TEXT = "Heureux ceux qui procurent la paix, car ils seront appelés fils de Dieu.";
    /**
     * Reads and writes the same annotation store the reader uses, so a test can seed, change or
     * inspect highlights behind the reader's back.
     */
    private final ReaderAnnotations annotations = new ReaderAnnotations(app());
    private String book;

    /**
     * Runs before each test, so every test starts from a freshly stored book whose id is kept in
     * `book`. The first section holds TEXT and the second holds "Autre section.".
     */
    @Before
    public void store() throws Exception {
        book = stored("livre.epub", Fixtures.epub("Livre", "<p>" + TEXT + "</p>", "<p>Autre section.</p>"), "fr", "study")
                .getString("id");
    }

    /** A selection as the reader's script reports it. */
    static JSONObject selection(String text, String quote) throws Exception {
        // The quote must occur in text. Otherwise indexOf gives -1 and the prefix substring
        // throws. For "procurent la paix" in TEXT, start is 17 and end is 34, and the prefix is
        // the whole "Heureux ceux qui ".
        int start = text.indexOf(quote);
        // Prefix and suffix are each cut to at most 32 characters and clamped at the ends of the
        // text.
        return new JSONObject().put("start", start).put("end", start + quote.length()).put("quote", quote)
                .put("prefix", text.substring(Math.max(0, start - 32), start))
                .put("suffix", text.substring(start + quote.length(), Math.min(text.length(), start + quote.length() + 32)));
    }

    /**
     * Hands the selection to the bridge registered as "Reader", which is the path the page's
     * script uses. The next HIGHLIGHT menu click then acts on this selection.
     */
    private static void select(PublicationReaderActivity reader, String quote) throws Exception {
        ((PublicationReaderActivity.Bridge) shadowOf(reader.web).getJavascriptInterface("Reader"))
                .selected(selection(TEXT, quote).toString());
    }

    /** A tap in the page, as the WebView hands it to the reader. */
    static boolean tap(PublicationReaderActivity reader, String url) {
        // Calls the reader's own WebViewClient with a request shaped like a real user gesture on
        // the main frame. The boolean tells whether the reader claimed the link instead of letting
        // the WebView load it.
        return shadowOf(reader.web).getWebViewClient().shouldOverrideUrlLoading(reader.web, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    /**
     * The colour choice inside whichever dialog is showing. The checked radio id is a 1-based
     * colour position: id 2 is green, 3 blue, 4 pink and 5 violet.
     */
    private static RadioGroup colours() {
        return find(shadowOf(dialog()).getView(), RadioGroup.class);
    }

    /**
     * Fails the test unless the book holds exactly one highlight, and returns it.
     */
    private JSONObject only() throws Exception {
        JSONArray list = annotations.list(book);
        assertEquals(1, list.length());
        return list.getJSONObject(0);
    }

    /**
     * Stores a highlight in the first section with an empty note, bypassing the reader.
     */
    private JSONObject add(String quote, String color) throws Exception {
        return annotations.addNew(book, "OEBPS/ch1.xhtml", selection(TEXT, quote), color, "");
    }

    @Test
    public void aSelectedPassageIsHighlightedAndItsColourKept() throws Exception {
        PublicationReaderActivity reader = open(book, "fr", null);
        shadowOf(reader).clickMenuItem(PublicationReaderActivity.HIGHLIGHT);
        // With no selection yet, HIGHLIGHT only explains how to select.
        assertEquals("Maintenez un mot, étendez la sélection, puis touchez Surligner.", toast());
        // Longer than a highlight may be: the message instead of the dialog.
        AlertDialog before = dialog();
        ((PublicationReaderActivity.Bridge) shadowOf(reader.web).getJavascriptInterface("Reader")).selected(new JSONObject()
                .put("start", 0).put("end", 12_001).put("quote", "a".repeat(12_001)).toString());
        // A 12 001-character selection is one over the limit. It gets the message, and
        // `assertSame` shows that no new dialog opened.
        shadowOf(reader).clickMenuItem(PublicationReaderActivity.HIGHLIGHT);
        assertEquals("Sélectionnez un passage plus court, jusqu’à 12 000 caractères.", toast());
        assertSame(before, dialog());

        select(reader, "procurent la paix");
        shadowOf(reader).clickMenuItem(PublicationReaderActivity.HIGHLIGHT);
        assertEquals("Nouveau surlignage", shadowOf(dialog()).getTitle().toString());
        // With no colour remembered, a new highlight starts at radio id 1.
        assertEquals(1, colours().getCheckedRadioButtonId());
        colours().check(2);
        find(shadowOf(dialog()).getView(), EditText.class).setText("Matthieu 5:9");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Surlignage enregistré.", toast());
        JSONObject saved = only();
        assertEquals("green", saved.getString("color"));
        assertEquals("Matthieu 5:9", saved.getString("note"));
        assertEquals("procurent la paix", saved.getString("quote"));
        // The saved id is embedded in the script the reader injects into the page, so the new
        // highlight is drawn without a reload.
        assertTrue(reader.pageScript().contains(saved.getString("id")));
        assertEquals("Surlignages (1)", title(reader, PublicationReaderActivity.HIGHLIGHTS));

        // The same passage again replaces its colour and note.
        select(reader, "procurent la paix");
        shadowOf(reader).clickMenuItem(PublicationReaderActivity.HIGHLIGHT);
        assertEquals("Modifier le surlignage", shadowOf(dialog()).getTitle().toString());
        colours().check(3);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("blue", only().getString("color"));

        select(reader, "fils de Dieu");
        shadowOf(reader).clickMenuItem(PublicationReaderActivity.HIGHLIGHT);
        // A new passage starts with the colour of the last save (blue, id 3), not with the
        // default.
        assertEquals(3, colours().getCheckedRadioButtonId());

        shadowOf(reader).clickMenuItem(PublicationReaderActivity.COLOR);
        // Item 4 of the COLOR list is violet, which shows as radio id 5 in the next highlight
        // dialog. List index plus one gives the radio id.
        shadowOf(dialog()).clickOnItem(4);
        assertEquals("Couleur mémorisée : Violet", toast());
        shadowOf(reader).clickMenuItem(PublicationReaderActivity.HIGHLIGHT);
        assertEquals(5, colours().getCheckedRadioButtonId());
    }

    @Test
    public void aTappedHighlightIsEditedOrDeleted() throws Exception {
        String id = add("procurent la paix", "yellow").getString("id");
        PublicationReaderActivity reader = open(book, "fr", null);
        // The tap link carries the reader's own action token and the highlight id. Only a link
        // with this token is acted on.
        String action = "ministry-reader://annotation/" + reader.action + "/" + id;
        assertTrue(tap(reader, action));
        assertEquals("Modifier ou supprimer le surlignage", shadowOf(dialog()).getTitle().toString());
        colours().check(4);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("pink", only().getString("color"));

        tap(reader, action);
        // The neutral button asks for deletion. The confirmation is a second dialog whose positive
        // button removes the highlight and its note.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Supprimer ce surlignage et sa note ?", shadowOf(dialog()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Surlignage supprimé.", toast());
        assertEquals(0, annotations.list(book).length());
    }

    @Test
    public void aForgedOrStaleActionChangesNothing() throws Exception {
        JSONObject item = add("procurent la paix", "yellow");
        PublicationReaderActivity reader = open(book, "en", null);
        AlertDialog before = dialog();
        // A token other than the reader's own must leave the dialog unchanged, even though the id
        // is real.
        tap(reader, "ministry-reader://annotation/00000000-0000-4000-8000-000000000000/" + item.getString("id"));
        assertSame(before, dialog());

        // Changed elsewhere while its dialog was open: the edit is refused in the reader's language.
        tap(reader, "ministry-reader://annotation/" + reader.action + "/" + item.getString("id"));
        // Changes the highlight using the updatedAt it had when the dialog opened. The dialog's
        // later save then carries an outdated version and is refused. The message is in English
        // because the reader was opened with "en".
        annotations.update(book, item.getString("id"), item.getString("updatedAt"), "green", "ailleurs");
        colours().check(4);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("This highlight has changed. Open it again before editing.", toast());
        assertEquals("green", only().getString("color"));
    }

    @Test
    public void aSelectionOverHighlightsEditsTheOneThatHoldsIt() throws Exception {
        add("Heureux ceux", "yellow");
        add("procurent la paix", "green");
        PublicationReaderActivity reader = open(book, "fr", null);
        // "la paix" lies wholly inside the green highlight, so HIGHLIGHT edits that one and
        // preselects green (id 2).
        select(reader, "la paix");
        shadowOf(reader).clickMenuItem(PublicationReaderActivity.HIGHLIGHT);
        assertEquals("Modifier ou supprimer le surlignage", shadowOf(dialog()).getTitle().toString());
        assertEquals(2, colours().getCheckedRadioButtonId());

        // This selection reaches into both stored highlights, so the reader refuses it with a
        // toast.
        select(reader, "ceux qui procurent");
        shadowOf(reader).clickMenuItem(PublicationReaderActivity.HIGHLIGHT);
        assertEquals("Sélectionnez un passage sans surlignage ou entièrement dans un seul surlignage.", toast());
        try {
            // The store enforces the same rule on its own. A passage overlapping "procurent la
            // paix" throws an IOException that carries a user-facing message.
            annotations.addNew(book, "OEBPS/ch1.xhtml", selection(TEXT, "qui procurent"), "blue", "");
            fail("overlapping passage");
        } catch (IOException refused) {
            assertEquals("Ce passage chevauche déjà un surlignage. Modifiez ou retirez ce repère d’abord.", refused.getMessage());
        }
    }

    @Test
    public void theListOpensEachPassageWhereItCanBePlaced() throws Exception {
        PublicationReaderActivity reader = open(book, "fr", null);
        shadowOf(reader).clickMenuItem(PublicationReaderActivity.HIGHLIGHTS);
        // An empty book gives a toast instead of a list.
        assertEquals("Aucun surlignage dans ce livre.", toast());
        String id = annotations.addNew(book, "OEBPS/ch2.xhtml", selection("Autre section.", "Autre"), "violet", "vu")
                .getString("id");
        shadowOf(reader).clickMenuItem(PublicationReaderActivity.HIGHLIGHTS);
        assertEquals("Tous les surlignages", shadowOf(dialog()).getTitle().toString());
        // Each list entry is "colour name · quote", then the note on its own line.
        assertEquals("Violet · Autre\nvu", shadowOf(dialog()).getItems()[0].toString());
        shadowOf(dialog()).clickOnItem(0);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(PublicationReaderActivity.ORIGIN + "OEBPS/ch2.xhtml", shadowOf(reader.web).getLastLoadedUrl());
        // After a jump the page script is called with the highlight id and an empty string as its
        // last two arguments.
        assertTrue(reader.pageScript().contains("\"" + id + "\",\"\");"));

        PublicationReaderActivity.Bridge page = (PublicationReaderActivity.Bridge) shadowOf(reader.web).getJavascriptInterface("Reader");
        // Bridge callbacks post their toasts to the main looper. Idling the looper lets each toast
        // appear before it is checked.
        page.notFound();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Impossible de retrouver ce passage dans cette version du livre. Le surlignage est conservé dans la liste.", toast());
        page.unplaced(2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("2 surlignage(s) de cette section ne peuvent pas être replacés. Ils restent dans la liste.", toast());
    }

    @Test
    public void highlightsAreBackedUpAndMergedAfterReview() throws Exception {
        JSONObject item = add("procurent la paix", "yellow");
        PublicationReaderActivity reader = open(book, "fr", null);
        // An empty file that the fake picker answer hands to the reader as the export target, and
        // later as the import source.
        File backup = file("surlignages.json", new byte[0]);
        shadowOf(reader).clickMenuItem(PublicationReaderActivity.EXPORT);
        Fixtures.answer(reader, backup);
        assertEquals("Surlignages sauvegardés.", toast());
        assertEquals(ReaderAnnotations.KIND, new JSONObject(new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8)).getString("kind"));

        // Removing the backed-up highlight and adding another one makes the preview count exactly
        // one highlight to add, with none present or in conflict.
        annotations.remove(book, item.getString("id"), item.getString("updatedAt"));
        add("fils de Dieu", "green");
        shadowOf(reader).clickMenuItem(PublicationReaderActivity.IMPORT);
        Fixtures.answer(reader, backup);
        assertEquals("Vérifier l’importation", shadowOf(dialog()).getTitle().toString());
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("1 à ajouter · 0 déjà présents · 0 en conflit"));
        assertEquals("Ajouter 1 surlignage(s)", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1 surlignage(s) ajouté(s).", toast());
        assertEquals(2, annotations.list(book).length());

        // A merge reviewed before a change is refused.
        JSONObject added = annotations.list(book).getJSONObject(1);
        // Removing the merged highlight again makes the backup once more have something to add. A
        // highlight added after the preview then makes confirming stale.
        annotations.remove(book, added.getString("id"), added.getString("updatedAt"));
        shadowOf(reader).clickMenuItem(PublicationReaderActivity.IMPORT);
        Fixtures.answer(reader, backup);
        add("Heureux", "blue");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Les surlignages ont changé depuis l’aperçu. Vérifiez la fusion avant de confirmer à nouveau.", toast());
        // The refused merge must not have added the backed-up highlight.
        assertNotEquals(3, annotations.list(book).length());

        // A file that is no backup gets the catalogue's message, not the parser's.
        shadowOf(reader).clickMenuItem(PublicationReaderActivity.IMPORT);
        Fixtures.answer(reader, file("notes.txt", "mes notes".getBytes(StandardCharsets.UTF_8)));
        assertEquals("Impossible de lire cette sauvegarde.", toast());
    }
}
