/*
 * Holds the reader's interface strings in three languages and resolves them with numbered
 * placeholders. A static initializer fills one map, keyed by the French wording, with an English
 * and a Malagasy value for each entry. text() picks the value for the requested language code and
 * falls back to the French key for any other code. Keys it does not hold go to BibleText.text with
 * the same arguments. Placeholders such as {0} are then replaced from the argument array by
 * position, and contains() answers only for this table.
 */
package mg.rivo.mesvisites;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static-only lookup table; the map is filled once during class initialization and only read
 * afterwards.
 */
final class ReaderText {
    /**
     * Maps each French string to a two-element array, English at index 0 and Malagasy at index 1;
     * add() writes that order and text() reads it. Adding the same French key twice makes put
     * replace the earlier pair, so only the last translations survive. Insertion order is kept,
     * but only lookups by key use the map.
     */
    private static final Map<String, String[]> TEXT = new LinkedHashMap<>();
    /**
     * Matches a brace-wrapped run of decimal digits such as {0} or {12} and captures the digits as
     * group 1. Braces around anything else, like {a} or { 0 }, stay literal in the output.
     */
    private static final Pattern PARAMETER = Pattern.compile("\\{([0-9]+)\\}");

    static {
        // Each first argument must equal the caller's literal exactly, including the typographic
        // apostrophe ’ and the space French puts before a colon or percent sign. A key that
        // differs by one character misses this table and is passed on to BibleText.
        add(
                "Apparence de lecture",
                "Reading appearance",
                "Endriky ny famakiana"
        );
        // Where the third value repeats the French wording, as here, Malagasy output shows that
        // French term; it is still returned through the mg branch of text(), not through the
        // fallback.
        add("Surligner", "Highlight", "Surligner");
        add("Surlignages", "Highlights", "Surlignages");
        // The count goes in as argument 0, so text("en", this key, 5) yields Highlights (5).
        add(
                "Surlignages ({0})",
                "Highlights ({0})",
                "Surlignages ({0})"
        );
        add(
                "Options de lecture",
                "Reading options",
                "Options famakiana"
        );
        add(
                "Rechercher dans la section",
                "Search this section",
                "Mitady ao amin’ity fizarana ity"
        );
        add("Afficher le titre", "Show title", "Asehoy ny lohateny");
        add("Masquer le titre", "Hide title", "Afeno ny lohateny");
        add("Thème", "Theme", "Thème");
        add("Jour", "Day", "Andro");
        add("Sépia", "Sepia", "Sépia");
        add("Nuit", "Night", "Alina");
        add("Police", "Font", "Police");
        // The font-style labels keep the English serif terms in the Malagasy column.
        add("Avec empattements", "Serif", "Serif");
        add("Sans empattements", "Sans serif", "Sans serif");
        // Each language places the percent sign its own way, so the spacing lives in the value,
        // not in the argument. text("en", key, 120) gives Text size: 120%, while text("fr", key,
        // 120) returns the key itself filled in as Taille du texte : 120 %.
        add(
                "Taille du texte : {0} %",
                "Text size: {0}%",
                "Haben’ny soratra: {0} %"
        );
        add(
                "Interligne : {0}",
                "Line spacing: {0}",
                "Interligne: {0}"
        );
        add("Marges : {0}", "Margins: {0}", "Marges: {0}");
        add("Appliquer", "Apply", "Ampiharo");
        add(
                "Le texte s’adapte à la largeur de l’écran. Vos réglages sont conservés pour les EPUB.",
                "Text fits the screen width. Your preferences are saved for EPUB reading.",
                "Mifanaraka amin’ny sakan’ny écran ny soratra. Voatahiry ho an’ny EPUB ny réglages fidinao."
        );
        add(
                "Maintenez un mot, étendez la sélection, puis touchez Surligner.",
                "Touch and hold a word, extend the selection, then tap Highlight.",
                "Tsindrio maharitra ny teny iray, ampitomboy ny sélection, avy eo tsindrio Surligner."
        );
        add(
                "Maintenez un mot, étendez la sélection, puis touchez une couleur.",
                "Touch and hold a word, extend the selection, then tap a colour.",
                "Tsindrio maharitra ny teny iray, ampitomboy ny sélection, avy eo tsindrio ny loko tianao."
        );
        add(
                "Sélectionnez un passage sans surlignage ou entièrement dans un seul surlignage.",
                "Select unhighlighted text or a passage entirely within one highlight.",
                "Misafidiana andalan-teny mbola tsy misy surlignage, na ao anatin’ny surlignage iray ihany."
        );
        // The 12 000 figure is plain text in every language and in the key itself. Changing it
        // means editing the key and every caller literal that names it.
        add(
                "Sélectionnez un passage plus court, jusqu’à 12 000 caractères.",
                "Select a shorter passage, up to 12,000 characters.",
                "Misafidiana andalan-teny fohy kokoa, hatramin’ny 12 000 caractères."
        );
        add(
                "La sélection a changé. Sélectionnez à nouveau le passage.",
                "The selection changed. Select the passage again.",
                "Niova ny sélection. Safidio indray ilay andalan-teny."
        );
        add(
                "Le lecteur prépare cette section. Réessayez dans un instant.",
                "The reader is preparing this section. Try again in a moment.",
                "Mbola manomana ity fizarana ity ny lecteur. Andramo indray afaka kelikely."
        );
        add(
                "Les outils de lecture ne sont pas disponibles pour cette page.",
                "Reading tools are unavailable for this page.",
                "Tsy misy ireo outils famakiana amin’ity pejy ity."
        );
        add(
                "Nouveau surlignage",
                "New highlight",
                "Surlignage vaovao"
        );
        add(
                "Modifier le surlignage",
                "Edit highlight",
                "Ovay ny surlignage"
        );
        add(
                "Modifier ou supprimer le surlignage",
                "Edit or delete highlight",
                "Ovay na fafao ny surlignage"
        );
        add(
                "Choisir le surlignage à modifier",
                "Choose a highlight to edit",
                "Safidio ny surlignage hovaina"
        );
        add(
                "Couleur du surlignage",
                "Highlight colour",
                "Lokon’ny surlignage"
        );
        add(
                "Couleur des prochains surlignages",
                "Colour for next highlights",
                "Lokon’ny surlignages manaraka"
        );
        // Argument 0 is inserted as given, because text() never looks arguments up in this table.
        // A colour name therefore has to be translated before it is passed.
        add(
                "Couleur mémorisée : {0}",
                "Saved colour: {0}",
                "Loko voatahiry: {0}"
        );
        add(
                "Surligner en {0}",
                "Highlight in {0}",
                "Surligner amin’ny loko {0}"
        );
        add("Ajouter une note", "Add a note", "Ampio fanamarihana");
        add(
                "Modifier la note",
                "Edit note",
                "Ovay ny fanamarihana"
        );
        add(
                "Enregistrer la note",
                "Save note",
                "Tehirizo ny fanamarihana"
        );
        add(
                "Note enregistrée.",
                "Note saved.",
                "Voatahiry ny fanamarihana."
        );
        add(
                "Impossible d’enregistrer la note. Réessayez.",
                "The note could not be saved. Try again.",
                "Tsy voatahiry ilay fanamarihana. Andramo indray."
        );
        // Colour names used as labels; these entries carry only text, no colour values.
        add("Jaune", "Yellow", "Mavo");
        add("Vert", "Green", "Maitso");
        add("Bleu", "Blue", "Manga");
        add("Rose", "Pink", "Mavokely");
        add("Violet", "Purple", "Volomparasy");
        add(
                "Note personnelle (facultative)",
                "Personal note (optional)",
                "Fanamarihana manokana (azo atao)"
        );
        add(
                "2 000 caractères maximum",
                "Up to 2,000 characters",
                "2 000 caractères raha be indrindra"
        );
        add(
                "Enregistrer le surlignage",
                "Save highlight",
                "Tehirizo ny surlignage"
        );
        add("Enregistrer", "Save", "Tehirizo");
        add(
                "Surlignage enregistré.",
                "Highlight saved.",
                "Voatahiry ny surlignage."
        );
        add(
                "Surlignage supprimé.",
                "Highlight deleted.",
                "Voafafa ny surlignage."
        );
        add(
                "Aucun surlignage dans ce livre.",
                "No highlights in this book.",
                "Mbola tsy misy surlignage ato amin’ity boky ity."
        );
        add(
                "Tous les surlignages",
                "All highlights",
                "Ny surlignages rehetra"
        );
        add(
                "Afficher le passage",
                "Show passage",
                "Asehoy ilay andalan-teny"
        );
        add(
                "Couleur et note",
                "Colour and note",
                "Loko sy fanamarihana"
        );
        add(
                "Supprimer le surlignage",
                "Delete highlight",
                "Fafao ny surlignage"
        );
        add("Supprimer", "Delete", "Fafao");
        add(
                "Supprimer ce surlignage et sa note ?",
                "Delete this highlight and its note?",
                "Hofafana ve ity surlignage ity sy ny fanamarihana miaraka aminy?"
        );
        add(
                "Impossible de retrouver ce passage dans cette version du livre. Le surlignage est conservé dans la liste.",
                "This passage could not be located in this version of the book. The highlight is kept in the list.",
                "Tsy hita ilay andalan-teny ao amin’ity version an’ilay boky ity. Voatahiry ao amin’ny lisitra ilay surlignage."
        );
        // Counted messages write (s) in each language rather than choosing between singular and
        // plural, because text() has no plural selection.
        add(
                "{0} surlignage(s) de cette section ne peuvent pas être replacés. Ils restent dans la liste.",
                "{0} highlight(s) in this section could not be placed. They remain in the list.",
                "Tsy azo napetraka ny surlignage {0} amin’ity fizarana ity. Mbola ao amin’ny lisitra izy ireo."
        );
        add(
                "Sauvegarder les surlignages",
                "Back up highlights",
                "Manaova sauvegarde ny surlignages"
        );
        add(
                "Importer des surlignages",
                "Import highlights",
                "Manaova import ny surlignages"
        );
        add(
                "Cette sauvegarde contient les surlignages et leurs notes pour ce fichier EPUB. Gardez aussi le livre pour pouvoir les réutiliser.",
                "This backup contains the highlights and notes for this EPUB file. Keep the book too so you can use them again.",
                "Ity sauvegarde ity dia misy ny surlignages sy fanamarihana ho an’ity rakitra EPUB ity. Tehirizo koa ilay boky mba hahafahanao mampiasa azy ireo indray."
        );
        add(
                "Choisir un emplacement",
                "Choose a location",
                "Misafidiana toerana"
        );
        add(
                "Choisir une sauvegarde",
                "Choose a backup",
                "Misafidiana sauvegarde"
        );
        add(
                "Surlignages sauvegardés.",
                "Highlights backed up.",
                "Vita ny sauvegarde an’ireo surlignages."
        );
        add(
                "Impossible de sauvegarder ce fichier. Choisissez un autre emplacement.",
                "This file could not be saved. Choose another location.",
                "Tsy voatahiry ilay rakitra. Misafidiana toerana hafa."
        );
        add(
                "Impossible de lire cette sauvegarde.",
                "This backup could not be read.",
                "Tsy azo vakina ity sauvegarde ity."
        );
        add(
                "La sauvegarde dépasse la limite de 8 Mo.",
                "The backup exceeds the 8 MB limit.",
                "Mihoatra ny fetra 8 Mo ilay sauvegarde."
        );
        add(
                "Vérifier l’importation",
                "Review import",
                "Hamarino ny import"
        );
        // Three placeholders: argument 0 is the number to add, 1 the number already present and 2
        // the number in conflict, in the same order in every language. For example, text("en",
        // key, 4, 2, 1) yields 4 to add · 2 already present · 1 conflicting. Passing only two
        // arguments leaves {2} unchanged in the output.
        add(
                "{0} à ajouter · {1} déjà présents · {2} en conflit",
                "{0} to add · {1} already present · {2} conflicting",
                "{0} hampiana · {1} efa misy · {2} misy conflit"
        );
        add(
                "Vos surlignages actuels sont conservés. Les doublons et les passages en conflit ne les remplacent pas.",
                "Your current highlights are kept. Duplicates and conflicting passages do not replace them.",
                "Tehirizina ireo surlignages efa misy. Tsy soloina amin’ny doublons na andalan-teny misy conflit izy ireo."
        );
        // The Malagasy value puts {0} after the noun; positions may differ between languages as
        // long as the index stays the same.
        add(
                "Ajouter {0} surlignage(s)",
                "Add {0} highlight(s)",
                "Ampio surlignage {0}"
        );
        add(
                "{0} surlignage(s) ajouté(s).",
                "{0} highlight(s) added.",
                "Surlignage {0} no nampiana."
        );
        add(
                "Aucun nouveau surlignage à ajouter.",
                "No new highlights to add.",
                "Tsy misy surlignage vaovao hampiana."
        );
        add(
                "Impossible d’enregistrer le surlignage. Réessayez.",
                "The highlight could not be saved. Try again.",
                "Tsy voatahiry ilay surlignage. Andramo indray."
        );
        add(
                "Impossible de supprimer le surlignage. Réessayez.",
                "The highlight could not be deleted. Try again.",
                "Tsy voafafa ilay surlignage. Andramo indray."
        );
        add(
                "Impossible de lire les surlignages. Réessayez.",
                "The highlights could not be read. Try again.",
                "Tsy azo vakina ireo surlignages. Andramo indray."
        );
        add(
                "Aucune application n’est disponible pour choisir un fichier.",
                "No app is available to choose a file.",
                "Tsy misy application ahafahana misafidy rakitra."
        );
        add(
                "Choisissez une couleur de surlignage proposée.",
                "Choose an available highlight colour.",
                "Misafidiana loko amin’ireo lokon’ny surlignage atolotra."
        );
        add(
                "Les annotations de lecture sont invalides.",
                "The reading annotations are invalid.",
                "Tsy mety ireo annotations famakiana."
        );
        add(
                "Ce surlignage a changé. Rouvrez-le avant de le modifier.",
                "This highlight has changed. Open it again before editing.",
                "Niova ity surlignage ity. Sokafy indray alohan’ny hanovana azy."
        );
        add(
                "Sélectionnez un passage de 1 à 12 000 caractères.",
                "Select a passage of 1 to 12,000 characters.",
                "Misafidiana andalan-teny misy 1 ka hatramin’ny 12 000 caractères."
        );
        add(
                "Cette sauvegarde appartient à un autre fichier de livre.",
                "This backup belongs to a different book file.",
                "Ho an’ny rakitry ny boky hafa ity sauvegarde ity."
        );
        add(
                "Les annotations de ce livre ne peuvent pas être lues. Elles ont été conservées.",
                "This book’s annotations cannot be read. They have been preserved.",
                "Tsy azo vakina ireo annotations an’ity boky ity. Mbola voatahiry izy ireo."
        );
        // The same 2 000 figure appears in the merge message further down. Both are plain text, so
        // each changes only together with its key.
        add(
                "Ce livre contient déjà 2 000 surlignages. Retirez-en un avant d’en ajouter un autre.",
                "This book already has 2,000 highlights. Remove one before adding another.",
                "Efa misy surlignage 2 000 ato amin’ity boky ity. Esory ny iray alohan’ny hanampiana vaovao."
        );
        add(
                "Les annotations de ce livre dépassent la limite de 8 Mo.",
                "This book’s annotations exceed the 8 MB limit.",
                "Mihoatra ny fetra 8 Mo ireo annotations an’ity boky ity."
        );
        add(
                "Impossible de créer le dossier des annotations.",
                "The annotations folder could not be created.",
                "Tsy voaforona ilay dossier ho an’ireo annotations."
        );
        add(
                "Impossible de lire le dossier des annotations.",
                "The annotations folder could not be read.",
                "Tsy azo vakina ilay dossier misy ireo annotations."
        );
        // The 8 Mo and 64 Mo figures in these messages are text only; nothing here checks a size.
        add(
                "Les annotations dépassent la limite totale de 64 Mo.",
                "Annotations exceed the total 64 MB limit.",
                "Mihoatra ny fetra ankapobeny 64 Mo ireo annotations."
        );
        add(
                "La note ne doit pas dépasser 2 000 caractères.",
                "The note must not exceed 2,000 characters.",
                "Tsy tokony hihoatra ny 2 000 caractères ny fanamarihana."
        );
        add(
                "Ce passage chevauche déjà un surlignage. Modifiez ou retirez ce repère d’abord.",
                "This passage overlaps an existing highlight. Edit or remove that highlight first.",
                "Mifanindry amin’ny surlignage efa misy ity andalan-teny ity. Ovay na esory aloha ilay surlignage."
        );
        add(
                "Ce surlignage n’est plus disponible.",
                "This highlight is no longer available.",
                "Tsy misy intsony ity surlignage ity."
        );
        add(
                "Ce passage est déjà surligné. Touchez-le pour le modifier.",
                "This passage is already highlighted. Tap it to edit.",
                "Efa misy surlignage ity andalan-teny ity. Tsindrio izy io raha hanova azy."
        );
        add(
                "La fusion dépasserait la limite de 2 000 surlignages pour ce livre.",
                "Merging would exceed the limit of 2,000 highlights for this book.",
                "Hihoatra ny fetra surlignage 2 000 ho an’ity boky ity ny fusion."
        );
        // Last entry; any new pair added after it still has to sit inside this static block so it
        // exists before the first lookup.
        add(
                "Les surlignages ont changé depuis l’aperçu. Vérifiez la fusion avant de confirmer à nouveau.",
                "The highlights changed after the preview. Review the merge before confirming again.",
                "Niova ireo surlignages taorian’ny aperçu. Hamarino indray ny fusion alohan’ny hanekena azy."
        );
    }

    /**
     * Private so the table cannot be instantiated; all access goes through the static methods.
     */
    private ReaderText() {}

    /**
     * Stores only the English and Malagasy values, because the French text is the key. text()
     * returns that key for any language other than en or mg.
     */
    private static void add(String french, String english, String malagasy) {
        TEXT.put(french, new String[]{ english, malagasy });
    }

    /**
     * Reports membership in this table only and never consults BibleText. A false result therefore
     * does not mean text() would fail to produce a string for the key.
     */
    static boolean contains(String key) {
        return TEXT.containsKey(key);
    }

    /**
     * Looks up the key, selects one language's value, then rebuilds it piece by piece, swapping
     * each {n} for the matching argument.
     */
    static String text(String language, String key, Object... arguments) {
        String[] candidates = TEXT.get(key);
        // The fallback happens before any substitution, so BibleText receives the raw arguments
        // and does its own formatting.
        if (candidates == null) return BibleText.text(language, key, arguments);
        // A null or unknown language fails both equals checks and gets the French key, because the
        // literal is the receiver of equals.
        String value = "en".equals(language)
                ? candidates[0]
                : "mg".equals(language) ? candidates[1] : key;
        Matcher matcher = PARAMETER.matcher(value);
        // appendReplacement copies the text between matches into this buffer, followed by each
        // replacement.
        StringBuffer resolved = new StringBuffer();
        while (matcher.find()) {
            int index = Integer.parseInt(matcher.group(1));
            // An index past the end of the arguments leaves the placeholder as written: with one
            // argument, {1} stays {1}. A null argument becomes the word null through
            // String.valueOf.
            String replacement = index < arguments.length
                    ? String.valueOf(arguments[index]) : matcher.group();
            // quoteReplacement makes $ and \ in an argument literal; otherwise an argument such as
            // $5 would be read as a group reference and throw or be altered.
            matcher.appendReplacement(
                    resolved, Matcher.quoteReplacement(replacement));
        }
        // appendTail copies everything after the last placeholder. When a value has no placeholder
        // the loop never runs, and this copies the whole value.
        matcher.appendTail(resolved);
        return resolved.toString();
    }
}
