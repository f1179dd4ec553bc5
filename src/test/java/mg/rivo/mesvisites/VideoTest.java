/*
 * Robolectric tests of the app's video features, driven through MainActivity's bridge: downloading
 * a video from a pasted link, refusing a download whose bytes no longer match the host's checksum,
 * importing MP4 files, playing a stored video in MediaPlayerActivity, and exporting and then
 * removing one. Before each test, a fresh activity is started and StubServer is pointed at a new
 * empty folder, so each test serves only the files it writes there. Results are checked through
 * toasts, the JSON that bridge.videos() returns, download statuses from LibraryTest.finished and
 * the files on disk.
 */
package mg.rivo.mesvisites;

import static mg.rivo.mesvisites.Fixtures.app;
import static mg.rivo.mesvisites.Fixtures.file;
import static mg.rivo.mesvisites.Fixtures.settle;
import static mg.rivo.mesvisites.Fixtures.toast;
import static mg.rivo.mesvisites.LibraryTest.finished;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /**
     * The stub's media-item query for language F and key pub-abc_1_VIDEO lists files named
     * pub-abc_1_VIDEO_F_rNNNP.mp4, which is why the tests write files under those names.
     */
    private static final String LINK = "https://www.jw.org/finder?wtlocale=F&lank=pub-abc_1_VIDEO";
    private MainActivity activity;
    private MainActivity.Bridge bridge;
    private File hosts;

    @Before
    public void start() throws Exception {
        activity = Fixtures.start();
        bridge = MainScreenTest.bridge(activity);
        // After its first start, StubServer.start only swaps the folder it serves, so a new
        // temporary folder keeps files written by other tests out of reach.
        hosts = Files.createTempDirectory("hosts").toFile();
        StubServer.start(hosts);
    }

    private Intent answer(File file) throws Exception {
        return Fixtures.answer(activity, file);
    }

    /**
     * Asks the bridge for an import, answers the file pick with a file named Visite.mp4, and
     * returns the toast that results.
     */
    private String importVideo(byte[] content) throws Exception {
        bridge.importVideo("fr");
        answer(file("Visite.mp4", content));
        return toast();
    }

    @Test
    public void aVideoIsDownloadedFromAPastedLinkAtTheChosenQuality() throws Exception {
        // Two qualities are offered, with different content; the final byte comparison proves that
        // only the 480p file was stored.
        Files.write(new File(hosts, "pub-abc_1_VIDEO_F_r480P.mp4").toPath(), Fixtures.mp4("vide", 600));
        Files.write(new File(hosts, "pub-abc_1_VIDEO_F_r720P.mp4").toPath(), Fixtures.mp4("vide", 900));
        assertTrue(bridge.downloadVideo(LINK, "fr", 480, "video-1"));
        // A second download asked while the first is still running returns false, and its toast is
        // read after settle().
        assertFalse(bridge.downloadVideo(LINK, "fr", 720, "video-2"));
        settle();
        assertEquals("Une vidéo est déjà en cours de traitement.", toast());
        assertEquals("ready", finished("media", "video-1").getString("status"));
        // Acknowledging a finished download returns the message that the page shows.
        assertEquals("Vidéo enregistrée pour une utilisation hors ligne.", bridge.acknowledgeDownload("media", "video-1"));
        JSONObject video = new JSONArray(bridge.videos()).getJSONObject(0);
        assertEquals("pub-abc_1_VIDEO", video.getString("title"));
        assertEquals("480p", video.getString("quality"));
        assertEquals(LINK, video.getString("sourceUrl"));
        assertArrayEquals(Fixtures.mp4("vide", 600), Files.readAllBytes(new MediaRepository(app()).file(video.getString("id")).toPath()));
    }

    @Test
    public void aWrongChecksumFromTheHostLeavesNoVideo() throws Exception {
        File served = new File(hosts, "pub-abc_1_VIDEO_F_r480P.mp4");
        byte[] content = Fixtures.mp4("vide", 600);
        Files.write(served.toPath(), content);
        // The host lists the file, recording its checksum; then its copy goes bad.
        try (InputStream metadata = new URL("https://b.jw-cdn.org/apis/mediator/v1/media-items/F/pub-abc_1_VIDEO").openStream()) {
            metadata.readAllBytes();
        }
        // The stub keys its checksum cache by file name plus length. Flipping one bit of the last
        // byte keeps the length, so the host still lists the old MD5 while it serves the changed
        // bytes.
        content[content.length - 1] ^= 1;
        Files.write(served.toPath(), content);
        assertTrue(bridge.downloadVideo(LINK, "fr", 480, "video-1"));
        assertEquals("Le téléchargement vidéo est incomplet ou trop volumineux. Réessayez.",
                finished("media", "video-1").getString("message"));
        bridge.acknowledgeDownload("media", "video-1");
        // A failed download leaves no list entry and no leftover .tmp file in files/videos.
        assertEquals(0, new JSONArray(bridge.videos()).length());
        assertEquals(0, new File(app().getFilesDir(), "videos").list((dir, name) -> name.endsWith(".tmp")).length);
    }

    @Test
    public void anMp4IsImportedOnlyWithAVideoTrack() throws Exception {
        assertEquals("Vidéo enregistrée pour une utilisation hors ligne.", importVideo(Fixtures.mp4("vide", 100)));
        // Only the first argument to Fixtures.mp4 differs, and this file is refused, so the list
        // keeps exactly one entry.
        assertEquals("Choisissez un fichier MP4 vidéo valide, de 256 Mo maximum.", importVideo(Fixtures.mp4("soun", 100)));
        JSONArray list = new JSONArray(bridge.videos());
        assertEquals(1, list.length());
        assertEquals("Visite.mp4", list.getJSONObject(0).getString("title"));

        // A lone '[' makes index.json unparsable: videos() then gives null, and a toast reports
        // that the files were kept.
        Files.write(new File(app().getFilesDir(), "videos/index.json").toPath(), new byte[]{'['});
        assertNull(bridge.videos());
        settle();
        assertEquals("La liste des vidéos ne peut pas être lue. Les fichiers ont été conservés.", toast());
    }

    @Test
    public void aStoredVideoPlaysOffline() throws Exception {
        importVideo(Fixtures.mp4("vide", 100));
        String id = new JSONArray(bridge.videos()).getJSONObject(0).getString("id");
        // playVideo starts an activity; the test builds MediaPlayerActivity from that same intent
        // so it can drive the player directly.
        bridge.playVideo(id);
        Intent play = shadowOf(activity).getNextStartedActivity();
        MediaPlayerActivity player = Robolectric.buildActivity(MediaPlayerActivity.class, play).setup().get();
        ShadowVideoView video = shadowOf(player.video);
        assertEquals("Préparation de la vidéo…", player.status.getText().toString());
        // Calling the prepared listener by hand is how the test signals that the VideoView has
        // finished preparing.
        video.getOnPreparedListener().onPrepared(null);
        assertEquals("Enregistrée sur cet appareil. Touchez Lire pour démarrer.", player.status.getText().toString());
        player.play.performClick();
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals("Pause", player.play.getText().toString());
        player.play.performClick();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        assertEquals("Lire la vidéo", player.play.getText().toString());
        player.restart.performClick();
        assertEquals(0, player.video.getCurrentPosition());
        // Any playback error shows the export hint and disables the play button.
        video.getOnErrorListener().onError(null, 1, 0);
        assertEquals("Cette vidéo ne peut pas être lue sur cet appareil. Revenez à la vidéothèque pour l’exporter ou l’importer à nouveau.",
                player.status.getText().toString());
        assertFalse(player.play.isEnabled());

        // With the stored file deleted, a player built from the same intent reports at start that
        // the video cannot be opened.
        new MediaRepository(app()).file(id).delete();
        MediaPlayerActivity gone = Robolectric.buildActivity(MediaPlayerActivity.class, play).setup().get();
        assertEquals("Cette vidéo ne peut pas être ouverte. Essayez de l’exporter.", gone.status.getText().toString());
    }

    @Test
    public void aCopyIsExportedAndTheVideoRemoved() throws Exception {
        byte[] content = Fixtures.mp4("vide", 100);
        importVideo(content);
        String id = new JSONArray(bridge.videos()).getJSONObject(0).getString("id");
        // The export target starts empty, so after the answer it must hold exactly the imported
        // bytes.
        File target = file("copie.mp4", new byte[0]);
        bridge.exportVideo(id);
        assertEquals("video/mp4", answer(target).getType());
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
        assertEquals("Copie de la vidéo enregistrée dans l’emplacement choisi.", toast());
        assertTrue(bridge.removeVideo(id));
        assertEquals(0, new JSONArray(bridge.videos()).length());
        // After removal the id is unknown, so exporting it fails with a toast.
        bridge.exportVideo(id);
        settle();
        assertEquals("Impossible d’exporter cette vidéo.", toast());
    }
}
