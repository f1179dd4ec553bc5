/*
 * Tests the daily-text bridge calls: importing a year's EPUB through the file picker, reading one
 * day back as JSON, downloading a year from a `StubServer` in the background, refusing unsuitable
 * files, and opening a day in the reader or online. Each day is requested by date string and
 * language. `dailyText` returns a JSON object with `title`, `verse` and `commentary`, or one with
 * an `error` message. The test books come from `Fixtures.dailyText`, which writes one page per day
 * with a verse paragraph and two commentary paragraphs.
 */
package mg.rivo.mesvisites;

import static mg.rivo.mesvisites.Fixtures.app;
import static mg.rivo.mesvisites.Fixtures.await;
import static mg.rivo.mesvisites.Fixtures.file;
import static mg.rivo.mesvisites.Fixtures.settle;
import static mg.rivo.mesvisites.Fixtures.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DailyTextTest {
    private MainActivity activity;
    private MainActivity.Bridge bridge;

    @Before
    public void start() {
        activity = Fixtures.start();
        bridge = MainScreenTest.bridge(activity);
    }

    /**
     * Requests the import for a year and language, then answers the picker with the given bytes.
     * `answer` settles the worker, so the import has finished on return.
     */
    private void importYear(int year, String language, byte[] epub) throws Exception {
        bridge.importDailyText(year, language);
        Fixtures.answer(activity, file("textes.epub", epub));
    }

    /**
     * Reads the `error` key; if the call succeeded, `getString` throws and the test fails.
     */
    private String error(String date, String language) throws Exception {
        return new JSONObject(bridge.dailyText(date, language)).getString("error");
    }

    @Test
    public void aDayIsShownFromTheStoredYear() throws Exception {
        assertEquals("Téléchargez ou importez la publication de cette année.", error("2026-03-05", "fr"));
        // The Malagasy year is imported with no day skipped.
        importYear(2026, "mg", Fixtures.dailyText(2026, "mg", null));
        assertEquals("Publication importée pour une lecture hors ligne.", toast());
        JSONObject day = new JSONObject(bridge.dailyText("2026-03-05", "mg"));
        // The title is the book's own EPUB title, as `Fixtures.dailyText` writes it: the year,
        // then the publication code and the language code.
        assertEquals("Textes 2026 (es26-MG)", day.getString("title"));
        assertEquals("Verset du 2026-03-05.", day.getString("verse"));
        assertEquals("Commentaire du 2026-03-05.", day.getJSONArray("commentary").getString(0));
        // Both paragraphs of the generated page's `bodyTxt` block come back as commentary entries.
        assertEquals(2, day.getJSONArray("commentary").length());

        // A thirtieth of February does not parse as a date and is reported as invalid, not as
        // missing.
        assertEquals("La date du texte est invalide.", error("2026-02-30", "mg"));
        assertEquals("Choisissez Malagasy, Français ou English.", error("2026-03-05", "de"));
        assertEquals("La demande de lecture est invalide.", error(null, "mg"));
        // Overwriting the stored copy with three arbitrary bytes shows that a damaged local file
        // gets its own message.
        Files.write(new File(app().getFilesDir(), "daily-text/2026-mg.book").toPath(), new byte[]{1, 2, 3});
        assertEquals("La copie locale ne peut pas être lue. Téléchargez ou importez à nouveau la publication.",
                error("2026-03-05", "mg"));
    }

    @Test
    public void aYearIsDownloadedInTheBackground() throws Exception {
        // The temporary directory acts as the download host, and `StubServer` is given it to serve
        // the file named below.
        File hosts = Files.createTempDirectory("hosts").toFile();
        Files.write(new File(hosts, "es26_F.epub").toPath(), Fixtures.dailyText(2026, "fr", null));
        StubServer.start(hosts);
        assertTrue(bridge.downloadDailyText(2026, "fr"));
        // While the first download runs, a second request returns false. Its toast appears only
        // after `settle` runs the posted UI work.
        assertFalse(bridge.downloadDailyText(2026, "en"));
        settle();
        assertEquals("Un téléchargement ou un import est déjà en cours.", toast());
        await(() -> "Publication téléchargée pour une lecture hors ligne.".equals(toast()));
        // The last day of the year can be read, so the downloaded book was stored whole.
        assertEquals("Verset du 2026-12-31.", new JSONObject(bridge.dailyText("2026-12-31", "fr")).getString("verse"));

        // The host's file is of another year: the parse's own message.
        Files.write(new File(hosts, "es27_F.epub").toPath(), Fixtures.dailyText(2026, "fr", null));
        assertTrue(bridge.downloadDailyText(2027, "fr"));
        await(() -> "Choisissez le texte du jour de 2027 dans la langue sélectionnée.".equals(toast()));
    }

    @Test
    public void anEpubForAnotherYearLanguageOrWithADayMissingIsRefused() throws Exception {
        // A book for another year is refused even though the language matches.
        importYear(2026, "fr", Fixtures.dailyText(2027, "fr", null));
        assertEquals("Choisissez le texte du jour de 2026 dans la langue sélectionnée.", toast());
        // Leaving out one day is enough to refuse the whole year.
        importYear(2026, "fr", Fixtures.dailyText(2026, "fr", LocalDate.of(2026, 7, 14)));
        assertEquals("Le fichier ne contient pas tous les jours de l’année sélectionnée.", toast());
        importYear(2026, "fr", "pas un EPUB".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        assertEquals("Impossible de lire cet EPUB. Choisissez la publication annuelle correspondant à la langue et à l’année.", toast());
        // None of the three refused imports stored anything, so a day is still reported as not
        // downloaded.
        assertEquals("Téléchargez ou importez la publication de cette année.", error("2026-07-13", "fr"));
    }

    @Test
    public void theDayOpensInTheReaderOrOnline() throws Exception {
        // Before any import there is no EPUB to open, so only a toast appears.
        bridge.openDailyTextInReader("2026-03-05", "en");
        assertEquals("Le livret EPUB original n’est pas enregistré. Téléchargez ou importez à nouveau le livret pour ouvrir ses liens.", toast());
        importYear(2026, "en", Fixtures.dailyText(2026, "en", null));
        bridge.openDailyTextInReader("2026-03-05", "en");
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(PublicationReaderActivity.class.getName(), reader.getComponent().getClassName());
        // `Fixtures.dailyText` names each page after the day of the year. The fifth of March in a
        // non-leap year is day 31 + 28 + 5 = 64, so its page is `d64.xhtml`.
        assertEquals("OEBPS/d64.xhtml", reader.getStringExtra("chapterHref"));

        bridge.readDailyTextOnline("2026-03-05", "fr");
        // Reading online starts a browser intent whose path carries the language and the year,
        // month and day without leading zeros.
        assertEquals("https://wol.jw.org/fr/wol/dt/r30/lp-f/2026/3/5", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(app()).checkActivities(true);
        bridge.readDailyTextOnline("2026-03-05", "fr");
        assertEquals("Un navigateur et une connexion Internet sont nécessaires pour ouvrir cette lecture.", toast());
    }
}
