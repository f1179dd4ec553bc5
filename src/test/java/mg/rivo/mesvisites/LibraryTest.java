/*
 * Exercises the document library through the bridge that the main page calls. The tests cover
 * listing, downloading, importing, marks, export, removal and opening of stored publications. Each
 * test gets a started MainActivity and a fresh temporary directory served by StubServer, where
 * catalogue downloads are resolved. Downloads run in the background, so their results are read by
 * polling OfflineDownloads state until the job ends and then acknowledging it. Errors raised while
 * handling a bridge call reach the user as toasts, which `settle` lets through before they are
 * checked.
 */
package mg.rivo.mesvisites;

import static mg.rivo.mesvisites.Fixtures.app;
import static mg.rivo.mesvisites.Fixtures.await;
import static mg.rivo.mesvisites.Fixtures.file;
import static mg.rivo.mesvisites.Fixtures.settle;
import static mg.rivo.mesvisites.Fixtures.stored;
import static mg.rivo.mesvisites.Fixtures.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private MainActivity activity;
    private MainActivity.Bridge bridge;
    private File hosts;

    @Before
    public void start() throws Exception {
        activity = Fixtures.start();
        bridge = MainScreenTest.bridge(activity);
        // Files written here are what the stub server can deliver. A publication with no file here
        // cannot be downloaded.
        hosts = Files.createTempDirectory("hosts").toFile();
        StubServer.start(hosts);
    }

    /** Waits for a download to end, and gives its result. */
    static JSONObject finished(String kind, String requestId) throws Exception {
        // Polls until the job of this kind is the given request and its status is "complete".
        // State that cannot be parsed yet, or that belongs to another request, counts as not
        // finished.
        await(() -> {
            try {
                JSONObject job = new JSONObject(OfflineDownloads.state()).optJSONObject(kind);
                return job != null && requestId.equals(job.getString("requestId")) && "complete".equals(job.getString("status"));
            } catch (Exception unreadable) {
                return false;
            }
        });
        // Reads the state once more to return the finished job's result object.
        return new JSONObject(OfflineDownloads.state()).getJSONObject(kind).getJSONObject("result");
    }

    /**
     * Answers the pending picker request with the file and returns the intent that started the
     * picker.
     */
    private Intent answer(File file) throws Exception {
        return Fixtures.answer(activity, file);
    }

    @Test
    public void theListShowsEachDocumentWithItsMarks() throws Exception {
        stored("Notes.pdf", Fixtures.pdf(792), "mg", "other");
        stored("livre.epub", Fixtures.epub("Vivez heureux", "<p>Un</p>"), "fr", "study");
        JSONArray list = new JSONArray(bridge.publications());
        assertEquals(2, list.length());
        // The list keeps storing order, so the EPUB stored second is at index 1. Marks start as
        // colour "none" and status "to_read".
        JSONObject book = list.getJSONObject(1);
        assertEquals("Vivez heureux", book.getString("title"));
        assertEquals("fr", book.getString("language"));
        assertEquals("study", book.getString("category"));
        assertEquals("EPUB", book.getString("format"));
        assertEquals("none", book.getString("color"));
        assertEquals("to_read", book.getString("readingStatus"));

        // Corrupting the index makes `publications()` return null, and the user is told the files
        // were kept.
        Files.write(new File(app().getFilesDir(), "publications/index.json").toPath(), "{".getBytes(StandardCharsets.UTF_8));
        assertNull(bridge.publications());
        settle();
        assertEquals("La liste des documents ne peut pas être lue. Les fichiers ont été conservés.", toast());
    }

    @Test
    public void anOfficialPublicationIsDownloadedFromTheCatalogue() throws Exception {
        Files.write(new File(hosts, "lff_F.epub").toPath(), Fixtures.epub("Vivez heureux pour toujours", "<p>Un</p>"));
        Files.write(new File(hosts, "w_E_202403.pdf").toPath(), Fixtures.pdf(792, 792));
        assertTrue(bridge.downloadPublication("lff", "fr", "", "", "req-1"));
        // Only one document download runs at a time. A second request while req-1 is running
        // returns false and raises a toast.
        assertFalse(bridge.downloadPublication("w", "en", "202403", "PDF", "req-2"));
        settle();
        assertEquals("Un document est déjà en cours de traitement.", toast());
        assertEquals("ready", finished("publication", "req-1").getString("status"));
        // Acknowledging a finished job returns its message and clears it, which leaves the
        // download state as an empty object.
        assertEquals("Document enregistré pour une utilisation hors ligne.", bridge.acknowledgeDownload("publication", "req-1"));
        assertEquals("{}", bridge.downloads());

        // A PDF is checked with the renderer before it is kept.
        assertTrue(bridge.downloadPublication("w", "en", "202403", "PDF", "req-3"));
        assertEquals("ready", finished("publication", "req-3").getString("status"));
        bridge.acknowledgeDownload("publication", "req-3");
        JSONArray list = new JSONArray(bridge.publications());
        assertEquals("lff", list.getJSONObject(0).getString("title"));
        assertEquals("study", list.getJSONObject(0).getString("category"));
        assertEquals("EPUB", list.getJSONObject(0).getString("format"));
        assertEquals("meetings", list.getJSONObject(1).getString("category"));
        assertEquals("https://www.jw.org/finder?wtlocale=E&pub=w&issue=202403&srcid=share", list.getJSONObject(1).getString("sourceUrl"));

        assertTrue(bridge.downloadPublication("cl", "fr", "", "", "req-4"));
        // "cl" has no file on the stub server, so the job completes with this message instead of a
        // document.
        assertEquals("Cette publication n’est pas disponible dans ce format, cette langue ou cette édition. Choisissez une autre édition ou importez le fichier officiel.",
                finished("publication", "req-4").getString("message"));
        bridge.acknowledgeDownload("publication", "req-4");
    }

    @Test
    public void aCancelledDownloadLeavesNoDocument() throws Exception {
        Files.write(new File(hosts, "nwt_F.epub").toPath(), Fixtures.epub("Bible", "<p>Un</p>"));
        assertTrue(bridge.downloadPublication("nwt", "fr", "", "EPUB", "req-1"));
        assertTrue(bridge.cancelDownload("publication", "req-1"));
        assertEquals("cancelled", finished("publication", "req-1").getString("status"));
        bridge.acknowledgeDownload("publication", "req-1");
        assertEquals(0, new JSONArray(bridge.publications()).length());
        // A cancelled download must leave no temporary ".tmp" file in the publications directory.
        assertEquals(0, new File(app().getFilesDir(), "publications").list((dir, name) -> name.endsWith(".tmp")).length);
    }

    @Test
    public void aFileIsImportedThroughThePicker() throws Exception {
        bridge.importPublication("en", "other");
        Intent picker = answer(file("Notes.pdf", Fixtures.pdf(792)));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("Document enregistré pour une utilisation hors ligne.", toast());
        JSONObject item = new JSONArray(bridge.publications()).getJSONObject(0);
        // The title comes from the file name without its extension. Language and category come
        // from the importPublication call.
        assertEquals("Notes", item.getString("title"));
        assertEquals("en", item.getString("language"));
        assertEquals("other", item.getString("category"));
        assertEquals("PDF", item.getString("format"));

        bridge.importPublication("fr", "study");
        // The name ends in .pdf but the content is not a PDF, so the import is refused and the
        // list keeps its single document.
        answer(file("texte.pdf", "Ceci n’est pas un document".getBytes(StandardCharsets.UTF_8)));
        assertEquals("Choisissez un fichier PDF, EPUB ou JWPUB valide.", toast());
        assertEquals(1, new JSONArray(bridge.publications()).length());
    }

    @Test
    public void marksAreSetAndRestoredOnlyFromTheirPreview() throws Exception {
        String id = stored("livre.epub", Fixtures.epub("Livre", "<p>Un</p>"), "fr", "study").getString("id");
        assertEquals("green", new JSONObject(bridge.setMarks(id, "green", "reading")).getString("color"));
        // An invalid colour returns null and the reason is shown as a toast.
        assertNull(bridge.setMarks(id, "black", "reading"));
        settle();
        assertEquals("Choisissez une couleur et un état de lecture valides.", toast());

        // Each restore entry names the marks it expects to find. Here they are the defaults, while
        // the document already has green and reading.
        JSONObject stale = new JSONObject().put("id", id).put("color", "blue").put("readingStatus", "finished")
                .put("expectedColor", "none").put("expectedReadingStatus", "to_read");
        // A mismatch refuses the whole restore with -1. Once the expectations match the current
        // marks, the same entry restores and the count 1 is returned.
        assertEquals(-1, bridge.restoreMarks(new JSONArray().put(stale).toString()));
        settle();
        assertEquals("Les repères ont changé depuis l’aperçu. Relisez l’aperçu avant de les restaurer.", toast());
        stale.put("expectedColor", "green").put("expectedReadingStatus", "reading");
        assertEquals(1, bridge.restoreMarks(new JSONArray().put(stale).toString()));
        assertEquals("blue", new JSONArray(bridge.publications()).getJSONObject(0).getString("color"));
    }

    @Test
    public void aCopyIsExportedAndTheDocumentRemoved() throws Exception {
        byte[] content = Fixtures.epub("Livre", "<p>Un</p>");
        String id = stored("livre.epub", content, "fr", "study").getString("id");
        File target = file("copie.epub", new byte[0]);
        bridge.exportPublication(id);
        Intent picker = answer(target);
        // The picker suggests a file name from the document's title plus its format's extension.
        assertEquals("Livre.epub", picker.getStringExtra(Intent.EXTRA_TITLE));
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
        assertEquals("Copie du document enregistrée dans l’emplacement choisi.", toast());
        assertTrue(bridge.removePublication(id));
        assertEquals(0, new JSONArray(bridge.publications()).length());
        // Exporting a removed id fails with a toast instead of opening a picker.
        bridge.exportPublication(id);
        settle();
        assertEquals("Impossible d’exporter ce document.", toast());
    }

    @Test
    public void documentsOpenInTheReaderOrTheirOutsideApp() throws Exception {
        String pdf = stored("Notes.pdf", Fixtures.pdf(792), "fr", "other").getString("id");
        bridge.openPublication(pdf);
        // A PDF opens in the app's own reader, with the document id passed as an extra.
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(PublicationReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(pdf, reader.getStringExtra("id"));

        byte[] content = Fixtures.jwpub("Livre");
        String jwpub = stored("livre.jwpub", content, "fr", "study").getString("id");
        bridge.openPublication(jwpub);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // A JWPUB is handed to an outside viewer through the app's content provider. The intent
        // grants read access to the URI, and reading it yields the stored bytes.
        assertEquals("content://mg.rivo.mesvisites.publications/" + jwpub + "/publication.jwpub", view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream input = app().getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(content, input.readAllBytes());
        }
        // From here the shadow package manager resolves activities strictly, so no viewer exists
        // and opening ends in the toast instead.
        shadowOf(app()).checkActivities(true);
        bridge.openPublication(jwpub);
        assertEquals("JW Library n’est pas disponible pour ouvrir ce fichier. Exportez-le, puis importez-le dans JW Library.", toast());
    }

    @Test
    public void aCatalogueNamingTwoApprovedFilesIsRefused() throws Exception {
        JSONObject entry = new JSONObject().put("filesize", 100)
                .put("file", new JSONObject().put("url", "https://cfp2.jw-cdn.org/a/x1/1/o/lff_F.epub"));
        JSONObject root = new JSONObject().put("pub", "lff").put("files", new JSONObject().put("F",
                new JSONObject().put("EPUB", new JSONArray().put(entry))));
        // A single approved file entry for the language is selected by its file name.
        assertEquals("lff_F.epub", PublicationDownload.select(root, "lff", "fr", "", null).filename);
        root.getJSONObject("files").getJSONObject("F").getJSONArray("EPUB")
                .put(new JSONObject(entry.toString().replace("x1", "x2")));
        try {
            PublicationDownload.select(root, "lff", "fr", "", null);
            fail("two approved files");
        } catch (IOException refused) {
            assertEquals("L’adresse officielle du document n’a pas pu être vérifiée.", refused.getMessage());
        }
    }
}
