/*
 * Translates fixed interface text from French into English or Malagasy, using the French wording
 * itself as the lookup key. A static initializer fills one table once; both `text` overloads read
 * it, the `Context` one after resolving the language code through `NativeText`. Keys missing from
 * the table are handed to `NativeText.text` unchanged. After a string is chosen, numbered `{n}`
 * placeholders are filled from the call's arguments by position.
 */
package mg.rivo.mesvisites;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** French, English and Malagasy interface text for publication screens. */
final class PublicationText {
    /**
     * Keyed by the exact French string. Each value holds the English text at index 0 and the
     * Malagasy text at index 1. Only the static initializer writes to it, through `add`, so
     * lookups later only read.
     */
    private static final Map<String, String[]> TEXT = new LinkedHashMap<>();
    /**
     * Matches a brace pair around one or more decimal digits, such as `{0}` or `{12}`. Group 1
     * holds the digits, which `text` reads as an argument index.
     */
    private static final Pattern PARAMETER = Pattern.compile("\\{([0-9]+)\\}");

    static {
        // Callers must pass these keys character for character, including the typographic
        // apostrophes and the single ellipsis character. Any other spelling misses the table and
        // falls through to `NativeText`. A repeated French key would silently replace the earlier
        // pair.
        add("Lecture hors ligne", "Offline reading", "Famakiana tsy mila Internet");
        add("Fermer", "Close", "Akatona");
        add("Chargement du document…", "Loading document…", "Eo am-panokafana ny tahirin-kevitra…");
        add("Impossible d’ouvrir ce document. Revenez à la bibliothèque pour l’importer à nouveau.",
                "This document could not be opened. Return to the library and import it again.",
                "Tsy azo sokafana ity tahirin-kevitra ity. Miverena any amin’ny famakiam-boky dia manaova import indray.");
        add("Cette page ne peut pas être affichée. Essayez une autre page.",
                "This page could not be displayed. Try another page.",
                "Tsy azo aseho ity pejy ity. Andramo pejy hafa.");
        add("Le document est trop volumineux pour être affiché sur cet appareil.",
                "This document is too large to display on this device.",
                "Lehibe loatra ity tahirin-kevitra ity ka tsy azo aseho amin’ity fitaovana ity.");
        add("Sommaire", "Contents", "Fizahan-takelaka");
        add("Précédent", "Previous", "Teo aloha");
        add("Suivant", "Next", "Manaraka");
        // Placeholders are numbered rather than positional, so a translation could reorder them.
        // For example, arguments 3 and 10 give "Page 3 / 10" in French and English, and "Pejy 3 /
        // 10" in Malagasy.
        add("Page {0} / {1}", "Page {0} / {1}", "Pejy {0} / {1}");
        add("Section {0} / {1}", "Section {0} / {1}", "Fizarana {0} / {1}");
        add("Aller à la page", "Go to page", "Mandehana amin’ny pejy");
        add("Numéro de page", "Page number", "Laharan’ny pejy");
        // The only placeholder here is `{0}`, so a single argument fills it. For 250 the English
        // result is "Enter a number from 1 to 250."
        add("Indiquez un numéro entre 1 et {0}.", "Enter a number from 1 to {0}.",
                "Ampidiro ny isa manomboka amin’ny 1 ka hatramin’ny {0}.");
        add("Afficher", "Show", "Asehoy");
        add("Annuler", "Cancel", "Foano");
        add("Agrandir", "Zoom in", "Halehibiazina");
        add("Réduire", "Zoom out", "Hahenana");
        add("Rechercher", "Search", "Hitady");
        add("Rechercher dans cette section", "Search this section", "Hitady ato amin’ity fizarana ity");
        add("Mot ou expression", "Word or phrase", "Teny na andian-teny");
        add("Recherche en cours…", "Searching…", "Eo am-pitadiavana…");
        add("Aucun résultat dans cette section.", "No matches in this section.",
                "Tsy misy hita ato amin’ity fizarana ity.");
        add("Résultat {0} / {1}", "Match {0} / {1}", "Valiny {0} / {1}");
        add("Fermer la recherche", "Close search", "Akatona ny fikarohana");
        add("Ce lien ou média n’est pas inclus dans le fichier hors ligne.",
                "This link or media is not included in the offline file.",
                "Tsy tafiditra ao amin’ilay rakitra azo ampiasaina tsy mila Internet ity rohy na haino aman-jery ity.");
        add("Choisissez un fichier PDF, EPUB ou JWPUB valide.", "Choose a valid PDF, EPUB or JWPUB file.",
                "Misafidiana rakitra PDF, EPUB na JWPUB manan-kery.");
        add("Impossible de créer le dossier des documents.", "The documents folder could not be created.",
                "Tsy afaka mamorona ny fampirimana tahirin-kevitra.");
        add("Ce document n’est plus disponible.", "This document is no longer available.",
                "Tsy hita intsony ity tahirin-kevitra ity.");
        add("La bibliothèque contient déjà 300 documents. Supprimez un document pour en ajouter un autre.",
                "The library already contains 300 documents. Remove a document before adding another.",
                "Efa misy tahirin-kevitra 300 ao amin’ny famakiam-boky. Fafao ny iray vao manampy hafa.");
        add("La bibliothèque dépasse 1 Go. Supprimez un document pour libérer de la place.",
                "The library exceeds 1 GB. Remove a document to free up space.",
                "Mihoatra ny 1 Go ny famakiam-boky. Fafao ny tahirin-kevitra iray mba hahazoana toerana.");
        add("Le document dépasse la limite de 192 Mo.", "The document exceeds the 192 MB limit.",
                "Mihoatra ny fetra 192 Mo ity tahirin-kevitra ity.");
        add("Choisissez un mois d’édition valide.", "Choose a valid publication month.",
                "Misafidiana volana namoahana manan-kery.");
        add("Téléchargement impossible. Vérifiez Internet ou importez le fichier officiel.",
                "Download failed. Check your connection or import the official file.",
                "Tsy azo alaina ilay rakitra. Hamarino ny Internet na manaova import an’ilay rakitra ofisialy.");
        add("Le téléchargement a pris trop de temps. Réessayez avec une meilleure connexion.",
                "The download timed out. Try again with a better connection.",
                "Ela loatra ny fampidinana. Andramo indray rehefa tsara kokoa ny Internet.");
        add("Cette publication n’est pas disponible dans ce format, cette langue ou cette édition. Choisissez une autre édition ou importez le fichier officiel.",
                "This publication is unavailable in this format, language or issue. Choose another issue or import the official file.",
                "Tsy misy amin’ity format, fiteny na fanontana ity ilay boky. Misafidiana fanontana hafa na manaova import an’ilay rakitra ofisialy.");
        add("L’adresse officielle du document n’a pas pu être vérifiée.",
                "The official document address could not be verified.",
                "Tsy voamarina ny adiresy ofisialin’ilay tahirin-kevitra.");
        add("Impossible d’enregistrer ce document. Vérifiez le fichier et l’espace libre.",
                "This document could not be saved. Check the file and available storage.",
                "Tsy voatahiry ity tahirin-kevitra ity. Hamarino ilay rakitra sy ny toerana mbola malalaka.");
        add("Un document est déjà en cours de traitement.", "A document is already being processed.",
                "Misy tahirin-kevitra iray efa karakaraina.");
        add("Document enregistré pour une utilisation hors ligne.", "Document saved for offline use.",
                "Voatahiry ny tahirin-kevitra mba hampiasaina tsy mila Internet.");
        add("JW Library n’est pas disponible pour ouvrir ce fichier. Exportez-le, puis importez-le dans JW Library.",
                "JW Library is unavailable to open this file. Export it, then import it into JW Library.",
                "Tsy afaka manokatra ity rakitra ity ny JW Library. Manaova export, dia import ao amin’ny JW Library.");
        add("Impossible d’ouvrir ce document. Vous pouvez exporter le fichier pour l’ouvrir dans une autre application.",
                "This document could not be opened. You can export the file and open it in another app.",
                "Tsy azo sokafana ity tahirin-kevitra ity. Azonao atao ny manao export an’ilay rakitra ary manokatra azy amin’ny rindranasa hafa.");
        add("Impossible d’exporter ce document.", "This document could not be exported.",
                "Tsy vita ny export an’ity tahirin-kevitra ity.");
        add("Copie du document enregistrée dans l’emplacement choisi.",
                "A copy of the document was saved to the selected location.",
                "Voatahiry ao amin’ny toerana nofidinao ny kopian’ilay tahirin-kevitra.");
        add("La liste des documents ne peut pas être lue. Les fichiers ont été conservés.",
                "The document list could not be read. The files have been preserved.",
                "Tsy azo vakina ny lisitry ny tahirin-kevitra. Voatahiry ireo rakitra.");
        add("Impossible de supprimer ce document. Réessayez.", "This document could not be removed. Try again.",
                "Tsy voafafa ity tahirin-kevitra ity. Andramo indray.");
        add("Choisissez une couleur et un état de lecture valides.", "Choose a valid color and reading status.",
                "Misafidiana loko sy toetry ny famakiana manan-kery.");
        add("Impossible d’enregistrer le repère de lecture. Réessayez.",
                "The reading marker could not be saved. Try again.",
                "Tsy voatahiry ny marika momba ny famakiana. Andramo indray.");
        add("Ce lien ne peut pas être ouvert. Seuls les liens publics de jw.org sont proposés.",
                "This link cannot be opened. Only public jw.org links are supported.",
                "Tsy azo sokafana ity rohy ity. Ny rohy ampahibemaso ao amin’ny jw.org ihany no azo ampiasaina.");
        add("Vidéo liée", "Linked video", "Vidéo mifandray");
        add("Lien biblique", "Bible link", "Rohy mankany amin’ny Baiboly");
        add("Lien de jw.org", "jw.org link", "Rohy ao amin’ny jw.org");
        add("Cette vidéo n’est pas enregistrée ici. Vous pouvez la télécharger pour la regarder sans Internet.",
                "This video is not saved here. Download it to watch without Internet.",
                "Mbola tsy voatahiry eto ity vidéo ity. Azonao ampidinina izy io mba hojerena tsy mila Internet.");
        add("Ce passage n’est pas disponible ici. Téléchargez la Bible EPUB dans la langue du lien pour le lire hors ligne.",
                "This passage is not available here. Download the Bible EPUB in the link’s language to read it offline.",
                "Tsy misy eto io andinin-teny io. Ampidino ny Baiboly EPUB amin’ny fitenin’ilay rohy mba hamakiana azy tsy mila Internet.");
        add("Une connexion Internet est nécessaire pour ouvrir cette page officielle.",
                "An Internet connection is needed to open this official page.",
                "Mila Internet mba hanokafana io pejy ofisialy io.");
        add("Ouvrir sur jw.org", "Open on jw.org", "Sokafy ao amin’ny jw.org");
        add("Mes vidéos / Télécharger", "My videos / Download", "Ny vidéo / Télécharger");
        add("Télécharger la Bible", "Download the Bible", "Ampidino ny Baiboly");
        add("Le document n’a pas pu être téléchargé. Vérifiez la langue et le format.",
                "The document could not be downloaded. Check the language and format.",
                "Tsy azo nampidinina ilay tahirin-kevitra. Hamarino ny fiteny sy ny format.");
        add("Aucune application n’est disponible pour ouvrir ce lien.", "No app is available to open this link.",
                "Tsy misy rindranasa afaka manokatra ity rohy ity.");
    }

    /**
     * The class only has static members, so no instance is ever needed.
     */
    private PublicationText() {
    }

    /**
     * The French text is not stored in the array because it is the key itself; `text` returns the
     * key when French is wanted.
     */
    private static void add(String fr, String en, String mg) {
        TEXT.put(fr, new String[]{en, mg});
    }

    /**
     * Resolves the language code from the `Context` through `NativeText.language`, then uses the
     * same lookup and substitution as the `String` overload.
     */
    static String text(Context context, String key, Object... parameters) {
        return text(NativeText.language(context), key, parameters);
    }

    /**
     * Looks up the entry, picks the translation for the language code, then substitutes
     * placeholders in a single pass from left to right.
     */
    static String text(String language, String key, Object... parameters) {
        String[] entry = TEXT.get(key);
        // Unregistered keys go to `NativeText.text` with the same language and arguments, so this
        // method returns that result untouched and skips substitution.
        if (entry == null) return NativeText.text(language, key, parameters);
        // Only "en" and "mg" select a translation. Every other code, including null (because
        // `equals` is called on the literal), gets the French key back.
        String value = "en".equals(language) ? entry[0]
                : "mg".equals(language) ? entry[1] : key;
        Matcher matcher = PARAMETER.matcher(value);
        // `StringBuffer` is the type that `Matcher.appendReplacement` and `appendTail` accept
        // here.
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            int index = Integer.parseInt(matcher.group(1));
            // An index with no matching argument leaves the placeholder as written. For example,
            // `text("en", "Page {0} / {1}", 3)` gives "Page 3 / {1}". A null argument becomes the
            // text "null" through `String.valueOf`.
            String replacement = index < parameters.length ? String.valueOf(parameters[index]) : matcher.group();
            // Quoting makes a `$` or `\` inside an argument appear literally, instead of being
            // read as a group reference or an escape.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        // Copies everything after the last placeholder. When the string has no placeholders, this
        // copies the whole string.
        matcher.appendTail(result);
        return result.toString();
    }
}
