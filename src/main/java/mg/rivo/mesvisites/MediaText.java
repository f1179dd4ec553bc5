/*
 * Translates fixed media and video-library messages into English or Malagasy, with the French text
 * serving as both the lookup key and the French wording. A static initializer fills one shared map
 * once, when the class is first used, and only the private add method writes to it. Callers pass
 * the French message and optional values. text resolves a language, picks the matching template or
 * hands unknown keys on to PublicationText, and then replaces numbered placeholders such as {0}
 * with the given values. Both text overloads end in the same lookup, so a new message needs only
 * one add call carrying all three wordings.
 */
package mg.rivo.mesvisites;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MediaText {

    /**
     * Maps each French message, exactly as callers spell it, to a two-element array holding the
     * English wording at index 0 and the Malagasy at index 1. Keys must match character for
     * character, so the typographic apostrophe and ellipsis characters in the French text are part
     * of the key; a plain ASCII apostrophe would miss and fall through to PublicationText.
     * Insertion order is kept, but lookups use only get, so order has no effect on results.
     */
    private static final Map<String, String[]> TEXT = new LinkedHashMap<>();

    /**
     * Matches braces around one or more decimal digits and captures the digits in group 1, so {0}
     * and {12} match while {} or {a} stay plain text.
     */
    private static final Pattern PARAMETER = Pattern.compile("\\{([0-9]+)\\}");

    /**
     * The private constructor means nothing creates an instance; the class only holds static
     * helpers.
     */
    private MediaText() {
    }

    /**
     * The array order must stay English then Malagasy, because text reads entry[0] and entry[1] by
     * position. Adding the same French key twice keeps only the later translations, since Map.put
     * replaces the earlier value.
     */
    private static void add(String fr, String en, String mg) {
        TEXT.put(fr, new String[]{en, mg});
    }

    static {
        /* Vidéos hors ligne */
        /* Offline video */
        /* Vidéo tsy mila Internet */
        add("Vidéo hors ligne", "Offline video", "Video tsy mila Internet");

        /* Contrôles du lecteur vidéo */
        /* Video player controls */
        /* Fehezina ilay mpitantana video */
        add("Fermer", "Close", "Akatona");

        /* Pause */
        /* Pause */
        /* Pause */
        add("Pause", "Pause", "Pause");

        /* Lire la vidéo */
        /* Play video */
        /* Alefaso ny video */
        add("Lire la vidéo", "Play video", "Alefaso ny video");

        /* Revenir au début */
        /* Go to the start */
        /* Avereno any am-piandohana */
        add("Revenir au début", "Go to the start", "Avereno any am-piandohana");

        /* Préparation de la vidéo… */
        /* Preparing video… */
        /* Eo am-panomanana ny video… */
        add("Préparation de la vidéo…", "Preparing video…", "Eo am-panomanana ny video…");

        /* Enregistrée sur cet appareil. Touchez Lire pour démarrer. */
        /* Saved on this device. Tap Play to start. */
        /* Voatahiry amin’ity fitaovana ity. Tsindrio Alefaso hanombohana. */
        add("Enregistrée sur cet appareil. Touchez Lire pour démarrer.",
                "Saved on this device. Tap Play to start.",
                "Voatahiry amin’ity fitaovana ity. Tsindrio Alefaso hanombohana.");

        /* Cette vidéo ne peut pas être lue sur cet appareil. Revenez à la vidéothèque pour l’exporter ou l’importer à nouveau. */
        /* This video cannot be played on this device. Return to your videos to export or import it again. */
        /* Tsy azo alefa amin’ity fitaovana ity ity video ity. Miverena any amin’ny videonao hanao export na import indray. */
        add("Cette vidéo ne peut pas être lue sur cet appareil. Revenez à la vidéothèque pour l’exporter ou l’importer à nouveau.", "This video cannot be played on this device. Return to your videos to export or import it again.", "Tsy azo alefa amin’ity fitaovana ity ity video ity. Miverena any amin’ny videonao hanao export na import indray.");

        /* Choisissez un fichier MP4 vidéo valide, de 256 Mo maximum. */
        /* Choose a valid MP4 video file, no larger than 256 MB. */
        /* Misafidiana rakitra video MP4 manan-kery, tsy mihoatra ny 256 Mo. */
        add("Choisissez un fichier MP4 vidéo valide, de 256 Mo maximum.", "Choose a valid MP4 video file, no larger than 256 MB.", "Misafidiana rakitra video MP4 manan-kery, tsy mihoatra ny 256 Mo.");

        /* Impossible de créer le dossier des vidéos. */
        /* The videos folder could not be created. */
        /* Tsy afaka mamorona ny fampirimana video. */
        add("Impossible de créer le dossier des vidéos.", "The videos folder could not be created.", "Tsy afaka mamorona ny fampirimana video.");

        /* Cette vidéo n’est plus disponible. */
        /* This video is no longer available. */
        /* Tsy hita intsony ity video ity. */
        add("Cette vidéo n’est plus disponible.", "This video is no longer available.", "Tsy hita intsony ity video ity.");

        /* La vidéothèque contient déjà 200 vidéos. Retirez une copie pour en ajouter une autre. */
        /* Your video library already contains 200 videos. Remove a copy before adding another. */
        /* Efa misy video 200 ny tahirinao. Esory ny kopia iray vao manampy hafa. */
        add("La vidéothèque contient déjà 200 vidéos. Retirez une copie pour en ajouter une autre.", "Your video library already contains 200 videos. Remove a copy before adding another.", "Efa misy video 200 ny tahirinao. Esory ny kopia iray vao manampy hafa.");

        /* La vidéothèque dépasse 1 Go. Retirez une copie pour libérer de la place. */
        /* Your video library exceeds 1 GB. Remove a copy to free up space. */
        /* Mihoatra ny 1 Go ny tahirin-videonao. Esory ny kopia iray mba hahazoana toerana. */
        add("La vidéothèque dépasse 1 Go. Retirez une copie pour libérer de la place.", "Your video library exceeds 1 GB. Remove a copy to free up space.", "Mihoatra ny 1 Go ny tahirin-videonao. Esory ny kopia iray mba hahazoana toerana.");

        /* L’espace libre est insuffisant pour enregistrer cette vidéo. */
        /* There is not enough free space to save this video. */
        /* Tsy ampy ny toerana malalaka hitahirizana ity video ity. */
        add("L’espace libre est insuffisant pour enregistrer cette vidéo.", "There is not enough free space to save this video.", "Tsy ampy ny toerana malalaka hitahirizana ity video ity.");

        /* Ce lien vidéo officiel n’est pas reconnu. Ouvrez jw.org ou importez le fichier MP4 téléchargé. */
        /* This official video link is not recognized. Open jw.org or import the downloaded MP4 file. */
        /* Tsy fantatra ity rohy video ofisialy ity. Sokafy ny jw.org na manaova import an’ilay rakitra MP4 efa nalaina. */
        add("Ce lien vidéo officiel n’est pas reconnu. Ouvrez jw.org ou importez le fichier MP4 téléchargé.", "This official video link is not recognized. Open jw.org or import the downloaded MP4 file.", "Tsy fantatra ity rohy video ofisialy ity. Sokafy ny jw.org na manaova import an’ilay rakitra MP4 efa nalaina.");

        /* Cette vidéo n’est pas disponible dans la langue ou la qualité choisie. Ouvrez jw.org pour vérifier. */
        /* This video is unavailable in the selected language or quality. Open jw.org to check. */
        /* Tsy misy amin’ilay fiteny na qualité nofidinao ity video ity. Sokafy ny jw.org hanamarinana izany. */
        add("Cette vidéo n’est pas disponible dans la langue ou la qualité choisie. Ouvrez jw.org pour vérifier.", "This video is unavailable in the selected language or quality. Open jw.org to check.", "Tsy misy amin’ilay fiteny na qualité nofidinao ity video ity. Sokafy ny jw.org hanamarinana izany.");

        /* Téléchargement vidéo impossible. Vérifiez Internet ou importez le fichier MP4. */
        /* Video download failed. Check your connection or import the MP4 file. */
        /* Tsy azo alaina ilay video. Hamarino ny Internet na manaova import an’ilay rakitra MP4. */
        add("Téléchargement vidéo impossible. Vérifiez Internet ou importez le fichier MP4.", "Video download failed. Check your connection or import the MP4 file.", "Tsy azo alaina ilay video. Hamarino ny Internet na manaova import an’ilay rakitra MP4.");

        /* Le téléchargement vidéo est incomplet ou trop volumineux. Réessayez. */
        /* The video download is incomplete or too large. Try again. */
        /* Tsy feno ilay video nalaina na lehibe loatra. Andramo indray. */
        add("Le téléchargement vidéo est incomplet ou trop volumineux. Réessayez.", "The video download is incomplete or too large. Try again.", "Tsy feno ilay video nalaina na lehibe loatra. Andramo indray.");

        /* Le téléchargement vidéo a pris trop de temps. Réessayez avec une meilleure connexion. */
        /* The video download timed out. Try again with a better connection. */
        /* Ela loatra ny fampidinana an’ilay video. Andramo indray rehefa tsara kokoa ny Internet. */
        add("Le téléchargement vidéo a pris trop de temps. Réessayez avec une meilleure connexion.", "The video download timed out. Try again with a better connection.", "Ela loatra ny fampidinana an’ilay video. Andramo indray rehefa tsara kokoa ny Internet.");

        /* Une vidéo est déjà en cours de traitement. */
        /* A video is already being processed. */
        /* Misy video iray efa karakaraina. */
        add("Une vidéo est déjà en cours de traitement.", "A video is already being processed.", "Misy video iray efa karakaraina.");

        /* Vidéo enregistrée pour une utilisation hors ligne. */
        /* Video saved for offline use. */
        /* Voatahiry ilay video mba hampiasaina tsy mila Internet. */
        add("Vidéo enregistrée pour une utilisation hors ligne.", "Video saved for offline use.", "Voatahiry ilay video mba hampiasaina tsy mila Internet.");

        /* Impossible d’enregistrer cette vidéo. Vérifiez le fichier et l’espace libre. */
        /* This video could not be saved. Check the file and available storage. */
        /* Tsy voatahiry ity video ity. Hamarino ilay rakitra sy ny toerana mbola malalaka. */
        add("Impossible d’enregistrer cette vidéo. Vérifiez le fichier et l’espace libre.", "This video could not be saved. Check the file and available storage.", "Tsy voatahiry ity video ity. Hamarino ilay rakitra sy ny toerana mbola malalaka.");

        /* Impossible d’exporter cette vidéo. */
        /* This video could not be exported. */
        /* Tsy vita ny export an’ity video ity. */
        add("Impossible d’exporter cette vidéo.", "This video could not be exported.", "Tsy vita ny export an’ity video ity.");

        /* Copie de la vidéo enregistrée dans l’emplacement choisi. */
        /* A copy of the video was saved to the selected location. */
        /* Voatahiry ao amin’ny toerana nofidinao ny kopian’ilay video. */
        add("Copie de la vidéo enregistrée dans l’emplacement choisi.", "A copy of the video was saved to the selected location.", "Voatahiry ao amin’ny toerana nofidinao ny kopian’ilay video.");

        /* La liste des vidéos ne peut pas être lue. Les fichiers ont été conservés. */
        /* The video list could not be read. The files have been preserved. */
        /* Tsy azo vakina ny lisitry ny video. Voatahiry ireo rakitra. */
        add("La liste des vidéos ne peut pas être lue. Les fichiers ont été conservés.", "The video list could not be read. The files have been preserved.", "Tsy azo vakina ny lisitry ny video. Voatahiry ireo rakitra.");

        /* Impossible de supprimer cette vidéo. Réessayez. */
        /* This video could not be removed. Try again. */
        /* Tsy voafafa ity video ity. Andramo indray. */
        add("Impossible de supprimer cette vidéo. Réessayez.", "This video could not be removed. Try again.", "Tsy voafafa ity video ity. Andramo indray.");

        /* Cette vidéo ne peut pas être ouverte. Essayez de l’exporter. */
        /* This video could not be opened. Try exporting it. */
        /* Tsy azo sokafana ity video ity. Andramo ny export. */
        add("Cette vidéo ne peut pas être ouverte. Essayez de l’exporter.", "This video could not be opened. Try exporting it.", "Tsy azo sokafana ity video ity. Andramo ny export.");
    }

    /**
     * Resolves the language from the Android context through NativeText and then performs the same
     * lookup as the string overload, so both paths give identical output for the same language
     * code.
     */
    static String text(Context context, String key, Object... values) {
        return text(NativeText.language(context), key, values);
    }

    /**
     * Returns the translated, filled-in message for an explicit language code. Only the exact
     * codes en and mg select a translation; every other code, including null, gets the French key
     * text.
     */
    static String text(String language, String key, Object... values) {
        String[] entry = TEXT.get(key);
        // A key absent from this table is not an error here: the whole call, values included, is
        // passed to PublicationText, so callers can use one entry point for both sets of messages.
        if (entry == null) {
            return PublicationText.text(language, key, values);
        }

        String template;
        // Putting the literal first means a null language yields false instead of throwing, and so
        // lands on the French branch.
        if ("en".equals(language)) template = entry[0];
        else if ("mg".equals(language)) template = entry[1];
        else template = key;

        // None of the messages registered above contains braces, so for them no match is found and
        // the template comes back unchanged. The loop matters only for templates that carry
        // placeholders.
        Matcher matcher = PARAMETER.matcher(template);
        // appendReplacement and appendTail write into this buffer, copying the text between
        // matches, so the final toString holds the whole message.
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            // A digit run longer than an int can hold makes parseInt throw NumberFormatException,
            // which this method does not catch, so it reaches the caller.
            int index = Integer.parseInt(matcher.group(1));
            // An index inside the values array is replaced by String.valueOf of that value, so a
            // null value prints as null; an index past the end keeps the original placeholder
            // text. quoteReplacement stops a dollar sign or backslash in a value from being read
            // as a group reference. Example: the template Fichier {0} sur {1} with the single
            // value 3 gives Fichier 3 sur {1}.
            matcher.appendReplacement(result, Matcher.quoteReplacement(
                    index < values.length ? String.valueOf(values[index]) : matcher.group()));
        }
        // appendTail copies everything after the last placeholder, or the whole template when
        // there was none; without it the message would be cut short.
        matcher.appendTail(result);
        return result.toString();
    }
}
