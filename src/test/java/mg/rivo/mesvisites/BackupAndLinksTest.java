/*
 * Tests the main screen's bridge for backups, text exports, sending reports and opening outside
 * links, under Robolectric. A fresh `MainActivity` and its bridge are built before each test. Each
 * test then either answers the file picker the bridge opened through `Fixtures.answer`, or reads
 * the next activity the screen started, and checks the written file, the stored data, the intent
 * and the latest toast. Calling `checkActivities(true)` on the application makes Robolectric
 * resolve no activity for any intent, and the tests use it to show the message given when no app
 * can handle the request.
 */
package mg.rivo.mesvisites;

import static mg.rivo.mesvisites.Fixtures.app;
import static mg.rivo.mesvisites.Fixtures.data;
import static mg.rivo.mesvisites.Fixtures.file;
import static mg.rivo.mesvisites.Fixtures.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackupAndLinksTest {
    /**
     * Reset by `start` before every test, so no picker state or started intent carries over
     * between tests.
     */
    private MainActivity activity;
    private MainActivity.Bridge bridge;

    @Before
    public void start() {
        activity = Fixtures.start();
        // The bridge comes from `MainScreenTest`'s helper, so these tests call the same methods
        // that the page's script reaches.
        bridge = MainScreenTest.bridge(activity);
    }

    /**
     * Gives back the picker intent, so a test can check its action or title after the file has
     * been read or written.
     */
    private Intent answer(File file) throws Exception {
        return Fixtures.answer(activity, file);
    }

    @Test
    public void aBackupIsSavedWhereTheUserChooses() throws Exception {
        // Before anything was saved, the new document that the page shows is exported, and it imports.
        File target = file("backup.json", new byte[0]);
        bridge.exportBackup();
        answer(target);
        String first = new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8);
        // The first export holds exactly the text `bridge.load()` returns, so a backup is what the
        // page would load.
        assertEquals(bridge.load(), first);
        DataStore.write(app(), first);

        String saved = data("uiLanguage", "en").toString();
        // From here the stored settings ask for English, and the toast at the end is expected in
        // English, unlike the French messages in the other tests.
        DataStore.write(app(), saved);
        bridge.exportBackup();
        // The same target file is chosen again and overwritten, so the check below cannot pass on
        // leftover content from the first export.
        Intent picker = answer(target);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals(saved, new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        assertEquals("Backup saved in the selected location.", toast());
    }

    @Test
    public void anImportedBackupReplacesTheDataAndReachesThePage() throws Exception {
        String backup = data("uiLanguage", "fr", "note", "importée").toString();
        bridge.importBackup();
        // The backup is given as UTF-8 bytes with an accented note, and the byte-for-byte
        // comparison below shows the non-ASCII text survives the import unchanged.
        Intent picker = answer(file("import.json", backup.getBytes(StandardCharsets.UTF_8)));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals(backup, DataStore.read(app()));
        // After storing, the screen pushes the new data to the page through a `showData(` script
        // call.
        assertTrue(shadowOf(activity.web).getLastEvaluatedJavascript().startsWith("showData("));
    }

    @Test
    public void aTextIsExportedToAFile() throws Exception {
        File target = file("rapport.txt", new byte[0]);
        // The first argument becomes the suggested file name, read back below from the picker's
        // `EXTRA_TITLE`.
        bridge.exportText("rapport-2026-11.txt", "Heures : 12");
        Intent picker = answer(target);
        assertEquals("rapport-2026-11.txt", picker.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("Heures : 12", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        assertEquals("Fichier enregistré.", toast());
    }

    @Test
    public void pickersOpenOneAtATimeAndMayBeMissing() throws Exception {
        bridge.exportBackup();
        // A second picker request while the export picker is still open is refused with a toast,
        // and the export stays pending.
        bridge.importBackup();
        assertEquals("Une sélection de fichier est déjà ouverte.", toast());
        // Cancelling answers the export picker that is still open, which is why the message is
        // about a cancelled backup, not an import.
        answer(null);
        assertEquals("Sauvegarde annulée.", toast());
        // From here no activity resolves, so even a text export finds no picker to open.
        shadowOf(app()).checkActivities(true);
        bridge.exportText("a.txt", "a");
        assertEquals("Aucun sélecteur de fichiers n’est disponible.", toast());
    }

    @Test
    public void backupsOfTheWrongSizeOrShapeAreRefused() throws Exception {
        // The valid data stored here must still be in place at the end, after every refused
        // import.
        String saved = data().toString();
        DataStore.write(app(), saved);
        bridge.importBackup();
        answer(null);
        assertEquals("Import annulé.", toast());
        bridge.importBackup();
        // One zero byte over `MAX_BYTES` is enough to be refused, and the message states the
        // limit.
        answer(file("big.json", new byte[DataStore.MAX_BYTES + 1]));
        assertEquals("Impossible de lire ce fichier (limite : 8 Mo).", toast());
        bridge.importBackup();
        // Valid JSON with schema 1 but an `app` value different from the one `Fixtures.data`
        // writes is refused as the wrong format.
        answer(file("other.json", "{\"schema\":1,\"app\":\"Autre\"}".getBytes(StandardCharsets.UTF_8)));
        assertEquals("Le format de la sauvegarde est incorrect.", toast());
        bridge.importBackup();
        // Text that is not JSON at all gets the same format message as the wrong document above.
        answer(file("text.json", "rapport".getBytes(StandardCharsets.UTF_8)));
        assertEquals("Le format de la sauvegarde est incorrect.", toast());
        assertEquals(saved, DataStore.read(app()));
    }

    @Test
    public void theReportOpensTheChosenAppReady() throws Exception {
        assertTrue(bridge.sendReport("whatsapp", "+261341234567", "Rapport", "Heures : 12"));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        // The leading plus of the number is dropped from the path, and the text is
        // percent-encoded: the space becomes `%20` and the colon `%3A`.
        assertEquals("https://wa.me/261341234567?text=Heures%20%3A%2012", sent.getDataString());
        assertEquals("Le message est préparé. Vérifiez le destinataire et validez l’envoi dans l’application ouverte.", toast());
        assertTrue(bridge.sendReport("email", "frere@exemple.mg", "Rapport", "Heures : 12"));
        // Mail uses `ACTION_SENDTO`, while the other channel is a web link opened with
        // `ACTION_VIEW`.
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());

        // A number without a leading `+` and country code is refused, and `sendReport` returns
        // false without starting anything.
        assertFalse(bridge.sendReport("whatsapp", "0341234567", "Rapport", "Heures"));
        assertEquals("Indiquez le numéro WhatsApp avec son indicatif international, par exemple +261…", toast());
        assertFalse(bridge.sendReport("email", "a@b", "Rapport", "Heures"));
        assertEquals("Indiquez une seule adresse mail valide pour le responsable.", toast());
        // `sms` is not one of the two accepted channels.
        assertFalse(bridge.sendReport("sms", "+261341234567", "Rapport", "Heures"));
        assertEquals("Choisissez WhatsApp ou mail pour préparer l’envoi.", toast());
        // An empty report text is refused even when the address is valid.
        assertFalse(bridge.sendReport("email", "frere@exemple.mg", "Rapport", ""));
        assertEquals("Le texte du rapport est invalide.", toast());

        // With no activity resolvable, each channel reports its own missing-app message instead of
        // starting an intent.
        shadowOf(app()).checkActivities(true);
        assertFalse(bridge.sendReport("email", "frere@exemple.mg", "Rapport", "Heures"));
        assertEquals("Aucune application de mail n’est disponible sur ce téléphone.", toast());
        assertFalse(bridge.sendReport("whatsapp", "+261341234567", "Rapport", "Heures"));
        assertEquals("WhatsApp ou un navigateur est nécessaire pour ouvrir ce message.", toast());
    }

    @Test
    public void outsideLinksOpenTheirApps() throws Exception {
        // An `http` link is opened as `https`.
        bridge.openLink("http://www.jw.org/fr/bibliotheque/");
        assertEquals("https://www.jw.org/fr/bibliotheque/", shadowOf(activity).getNextStartedActivity().getDataString());
        // Only the host counts: a foreign host whose path merely contains the allowed domain
        // starts nothing.
        bridge.openLink("https://exemple.com/jw.org");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Ce lien ne correspond pas à un site officiel autorisé.", toast());
        bridge.openAddress("Lot II A 12, Antananarivo");
        // The address goes into the query of a `geo:0,0` URI, percent-encoded, with spaces as
        // `%20` and the comma as `%2C`.
        assertEquals("geo:0,0?q=Lot%20II%20A%2012%2C%20Antananarivo", shadowOf(activity).getNextStartedActivity().getDataString());
        bridge.call("+261341234567");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        // `ACTION_DIAL` only fills the number into the phone app and does not place the call.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());
        assertEquals("+261341234567", dial.getData().getSchemeSpecificPart());
        bridge.notificationSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        // The settings intent names this app's package, so the system opens this app's
        // notification page.
        assertEquals(app().getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // Each action below now finds no app and shows its own fallback message.
        shadowOf(app()).checkActivities(true);
        bridge.openAddress("Antananarivo");
        assertEquals("Installez une application de cartes pour ouvrir l’adresse.", toast());
        bridge.call("+261341234567");
        assertEquals("Aucune application Téléphone n’est disponible.", toast());
        bridge.notificationSettings();
        assertEquals("Les réglages de notifications ne sont pas disponibles.", toast());
    }
}
