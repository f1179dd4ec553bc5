/*
 * Translates the fixed French strings of the Bible reading feature into English or Malagasy and
 * fills numbered {n} placeholders with call arguments. A static table maps each French sentence to
 * an English and Malagasy pair. The Context overload takes the language from NativeText.language
 * and delegates to the String overload. The String overload hands any French text missing from the
 * table to PublicationText.text, and gives every language other than "en" or "mg" the French key
 * itself as its template.
 */
package mg.rivo.mesvisites;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class BibleText {
    /**
     * Keyed by the exact French sentence, so a caller's string must match character for character,
     * typographic apostrophes included, or the lookup misses and falls through to PublicationText.
     * A second add with the same French key would replace the earlier pair.
     */
    private static final Map<String, String[]> TEXT = new LinkedHashMap<>();
    /**
     * Matches placeholders such as {0} or {12}; group 1 holds the decimal digits used as an index
     * into the args array.
     */
    private static final Pattern PARAMETER = Pattern.compile("\\{([0-9]+)\\}");

    static {
        add("Lecture biblique", "Bible reading", "Famakiana Baiboly");
        add("Un rappel facultatif pour reprendre votre lecture quotidienne.", "An optional reminder to return to your daily reading.", "Fampahatsiahivana azo fidina mba hanohizana ny famakiana isan’andro.");
        add("Votre moment de lecture", "Your reading moment", "Fotoana hamakianao");
        add("Reprenez votre parcours et découvrez un encouragement.", "Continue your reading journey and find some encouragement.", "Tohizo ny famakianao ary makà fampaherezana.");
        add("Données enregistrées. Rouvrez l’application pour réactiver le rappel de lecture.", "Data saved. Reopen the app to reactivate the reading reminder.", "Voatahiry ny angona. Sokafy indray ny rindranasa mba hamerenana ny Notification momba ny famakiana.");
        add("La référence biblique est invalide.", "The Bible reference is invalid.", "Tsy mety ny boky na ny toko nofidina ao amin’ny Baiboly.");
        add("La langue de lecture est invalide.", "The reading language is invalid.", "Tsy mety ny fiteny nofidina hamakiana.");
        add("Téléchargez ou importez la Bible en édition révisée au format EPUB dans cette langue, dans la catégorie Bible.", "Download or import the revised Bible as an EPUB in this language, in the Bible category.", "Ampidino na manaova import an’ny Baiboly fanontana nohavaozina amin’ny format EPUB amin’io fiteny io, ao amin’ny sokajy Baiboly.");
        add("Cette Bible EPUB ne permet pas l’ouverture directe du chapitre. Téléchargez la Bible en édition révisée dans la langue choisie.", "This Bible EPUB cannot open the chapter directly. Download the revised Bible in the selected language.", "Tsy azo sokafana mivantana ilay toko ao amin’ity Baiboly EPUB ity. Ampidino ny Baiboly fanontana nohavaozina amin’ilay fiteny nofidina.");
        add("Le chapitre n’a pas pu être ouvert. Réessayez depuis votre bibliothèque.", "The chapter could not be opened. Try again from your library.", "Tsy azo nosokafana ilay toko. Andramo indray avy ao amin’ny tranombokinao.");
        add("Choisir un livre", "Choose a Bible book", "Misafidiana boky ao amin’ny Baiboly");
        // The only entry with a placeholder, so it is the only one whose output depends on args.
        add("Chapitre {0}", "Chapter {0}", "Toko {0}");
        add("Chapitre précédent", "Previous chapter", "Toko teo aloha");
        add("Chapitre suivant", "Next chapter", "Toko manaraka");
        add("Retour aux livres", "Back to books", "Miverina amin’ny lisitry ny boky");
    }

    private BibleText() {
    }

    /**
     * Array slot order is fixed, English at index 0 and Malagasy at index 1, and text(String, ...)
     * reads the slots by those positions.
     */
    private static void add(String fr, String en, String mg) {
        TEXT.put(fr, new String[]{en, mg});
    }

    static String text(Context context, String fr, Object... args) {
        return text(NativeText.language(context), fr, args);
    }

    /**
     * Looks up the template, then rebuilds it by replacing each {n} in order. For example,
     * "Chapitre {0}" with language "en" and args {5} yields "Chapter 5".
     */
    static String text(String language, String fr, Object... args) {
        String[] values = TEXT.get(fr);
        if (values == null) {
            return PublicationText.text(language, fr, args);
        }
        // The French key is the default template, so a null or unknown language code still returns
        // readable French text.
        String template = fr;
        if ("en".equals(language)) {
            template = values[0];
        } else if ("mg".equals(language)) {
            template = values[1];
        }
        Matcher matcher = PARAMETER.matcher(template);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            // Only table templates reach this loop, and their indexes are single digits, so
            // parseInt sees small numbers.
            int index = Integer.parseInt(matcher.group(1));
            // quoteReplacement makes any $ or \ in an argument literal text instead of a group
            // reference. An index with no matching argument keeps the placeholder text, so
            // "Chapter {0}" with no args stays "Chapter {0}".
            matcher.appendReplacement(result, Matcher.quoteReplacement(index < args.length
                    ? String.valueOf(args[index])
                    : matcher.group()));
        }
        // Copies everything after the last match; a template without placeholders is copied whole
        // here.
        matcher.appendTail(result);
        return result.toString();
    }
}
