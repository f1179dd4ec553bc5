/*
 * Plays one stored video (extra "id") from MediaRepository, offline, with three controls: Lire la
 * vidéo / Pause, Revenir au début and Fermer. Labels and messages come from MediaText in the
 * language of the extra "language". A video whose file is gone says so and offers only Fermer.
 */
package mg.rivo.mesvisites;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;

/**
 * Builds its whole screen in code, with a VideoView taking the free height above a status line and
 * a row of three buttons. The play and restart controls start disabled and are turned on only by
 * the VideoView's prepared callback; an error callback turns them off again, so they follow the
 * player's state rather than the file lookup. If the lookup fails, setup returns before any player
 * listener is registered or any URI is set, and only Fermer does anything. The play button's label
 * is derived from isPlaying on each tap, and the completion callback resets it.
 */
public final class MediaPlayerActivity extends Activity {
    String language;
    VideoView video;
    TextView status;
    Button play;
    Button restart;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        language = NativeText.normalize(getIntent().getStringExtra("language"));
        setTitle(MediaText.text(language, "Vidéo hors ligne"));
        video = new VideoView(this);
        status = new TextView(this);
        status.setPadding(24, 16, 24, 16);
        play = button("Lire la vidéo");
        restart = button("Revenir au début");
        Button close = button("Fermer");
        LinearLayout controls = new LinearLayout(this);
        controls.addView(play);
        controls.addView(restart);
        controls.addView(close);
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        // A height of 0 with weight 1 gives the video whatever vertical space the status text and
        // the control row leave.
        screen.addView(video, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        screen.addView(status);
        screen.addView(controls);
        setContentView(screen);
        close.setOnClickListener(view -> finish());
        // Kept disabled until the prepared callback, so a tap cannot call start or seekTo before
        // the media is loaded.
        play.setEnabled(false);
        restart.setEnabled(false);

        File file;
        try {
            // Any exception from the lookup, whatever its cause, ends setup here with only the
            // close button active.
            file = new MediaRepository(this).file(getIntent().getStringExtra("id"));
        } catch (Exception missing) {
            status.setText(MediaText.text(language, "Cette vidéo ne peut pas être ouverte. Essayez de l’exporter."));
            return;
        }
        status.setText(MediaText.text(language, "Préparation de la vidéo…"));
        video.setOnPreparedListener(player -> {
            status.setText(MediaText.text(language, "Enregistrée sur cet appareil. Touchez Lire pour démarrer."));
            play.setEnabled(true);
            restart.setEnabled(true);
        });
        video.setOnErrorListener((player, what, extra) -> {
            status.setText(MediaText.text(language,
                    "Cette vidéo ne peut pas être lue sur cet appareil. Revenez à la vidéothèque pour l’exporter ou l’importer à nouveau."));
            play.setEnabled(false);
            restart.setEnabled(false);
            // Returning true marks the error as handled, so VideoView shows no dialog of its own
            // and does not call the completion listener.
            return true;
        });
        video.setOnCompletionListener(player -> play.setText(MediaText.text(language, "Lire la vidéo")));
        play.setOnClickListener(view -> {
            // The label is chosen from the player's real state instead of a toggled flag, so it
            // stays correct after completion has reset it.
            if (video.isPlaying()) {
                video.pause();
                play.setText(MediaText.text(language, "Lire la vidéo"));
            } else {
                video.start();
                play.setText(MediaText.text(language, "Pause"));
            }
        });
        restart.setOnClickListener(view -> video.seekTo(0));
        // Set last, after every listener, so the prepared and error callbacks find their handlers
        // in place.
        video.setVideoURI(Uri.fromFile(file));
    }

    /**
     * Labels are translated with the language field, so this helper only gives the right language
     * after onCreate has set language.
     */
    private Button button(String label) {
        Button button = new Button(this);
        button.setText(MediaText.text(language, label));
        return button;
    }
}
