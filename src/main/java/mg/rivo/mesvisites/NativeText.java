/*
 * Translates the app's French user-facing messages into English or Malagasy and formats short
 * date-time labels for notifications and toasts. Each French sentence is its own lookup key, and
 * the catalogue maps it to an English and Malagasy pair. The display language comes from the
 * stored app state's settings.uiLanguage, and anything other than "en" or "mg" falls back to
 * French. A lookup picks the variant, then fills numbered {n} placeholders from the caller's
 * arguments. A key missing from the catalogue is returned as given, still with its placeholders
 * filled.
 */
package mg.rivo.mesvisites;

import android.content.Context;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class NativeText {
  /**
   * Keyed by the exact French sentence; index 0 of each array is English and index 1 is Malagasy.
   * It is filled once by the static initializer. LinkedHashMap keeps the order of the add calls,
   * so catalogue() iterates in that order. Adding the same French key twice would silently replace
   * the earlier pair.
   */
  private static final Map<String, String[]> MESSAGES = new LinkedHashMap<>();
  /**
   * Matches the French book-year prompt only after a caller has already put the year into it, so
   * text() can still translate it. Group 1 captures the four digits, for example 1234 from
   * "Choisissez le texte du jour de 1234 dans la langue sélectionnée.". Anything other than
   * exactly four digits, or any change to the surrounding wording or the final period, makes the
   * match fail.
   */
  private static final Pattern BOOK_YEAR = Pattern.compile("^Choisissez le texte du jour de ([0-9]{4}) dans la langue sélectionnée\\.$");
  /**
   * Group 1 is the decimal index of the argument to insert. A digit run too long for an int makes
   * Integer.parseInt in text() throw NumberFormatException.
   */
  private static final Pattern PARAMETER = Pattern.compile("\\{([0-9]+)\\}");

  /**
   * Static-only helper; instances are never created.
   */
  private NativeText(){}

  /**
   * Argument order matters: text() reads English from slot 0 and Malagasy from slot 1, so swapping
   * them here would swap the displayed languages.
   */
  private static void add(String french, String english, String malagasy) {
    MESSAGES.put(french, new String[]{english, malagasy});
  }

  static {
    // Keys must equal the French strings callers pass, character for character, including the
    // typographic apostrophe ’, non-breaking spacing and final punctuation. A key that differs by
    // one character is not found, and the French text is shown in every language.
    add("Mon ministère", "My ministry", "Ny fanompoako");
    add("Rendez-vous et tâches", "Appointments and tasks", "Fotoana ifanaovana sy asa");
    add("Rappels discrets des visites, études, tâches et créneaux planifiés.", "Private reminders for visits, Bible studies, tasks and scheduled time slots.", "Fampahatsiahivana manaja ny fiainana manokana momba ny fitsidihana, fampianarana Baiboly, asa ary fotoana voalahatra.");
    add("Suivi des objectifs", "Goal progress", "Fandrosoana amin’ny tanjona");
    add("Une alerte quotidienne lorsque les heures saisies sont sous le rythme prévu.", "A daily alert when your recorded hours fall behind the planned pace.", "Fanairana isan’andro rehefa latsaka noho ny tokony ho vita ny ora voarakitrao.");
    add("Rapports mensuels", "Monthly reports", "Tatitra isam-bolana");
    add("Un rappel après la fin de chaque mois pour vérifier puis envoyer votre rapport.", "A reminder after each month ends to review and send your report.", "Fampahatsiahivana rehefa tapitra ny volana mba hijerena sy handefasana ny tatitrao.");
    add("Programme et priorités", "Schedule and priorities", "Fandaharam-potoana sy laharam-pahamehana");
    add("Un bilan quotidien des rendez-vous, tâches et objectifs à vérifier.", "A daily overview of appointments, tasks and goals to check.", "Topimaso isan’andro momba ny fotoana ifanaovana, asa ary tanjona tokony hojerena.");
    add("Votre suivi personnel", "Your personal progress", "Ny fandrosoanao");
    add("Vos heures enregistrées sont sous le rythme prévu. Consultez votre rapport et votre planning.", "Your recorded hours are behind the planned pace. Check your report and schedule.", "Latsaka noho ny tokony ho vita ny ora voarakitrao. Jereo ny tatitrao sy ny fandaharananao.");
    add("Rapport mensuel à préparer", "Prepare your monthly report", "Omano ny tatitra isam-bolana");
    add("Le mois est terminé. Vérifiez votre rapport, puis ouvrez WhatsApp ou le mail pour l’envoyer.", "The month has ended. Review your report, then open WhatsApp or email to send it.", "Tapitra ny volana. Jereo ny tatitrao, ary sokafy ny WhatsApp na ny mailaka handefasana azy.");
    add("Votre programme et vos priorités", "Your schedule and priorities", "Ny fandaharam-potoananao sy ny laharam-pahamehanao");
    // The singular sentence is a separate key from the "{0} éléments" plural below, so the caller
    // chooses which key to pass according to the count.
    add("Un élément à vérifier dans votre programme. Ouvrez les éléments importants.", "One item in your schedule needs attention. Open your important items.", "Misy zavatra iray tokony hojerena ao amin’ny fandaharam-potoananao. Sokafy ny zava-dehibe.");
    add("{0} éléments à vérifier dans votre programme. Ouvrez les éléments importants.", "{0} items in your schedule need attention. Open your important items.", "Misy zavatra {0} tokony hojerena ao amin’ny fandaharam-potoananao. Sokafy ny zava-dehibe.");
    // Substitution goes by index, not by position, so the Malagasy variant can put {0} in the
    // middle of the sentence while the French puts it near the end.
    add("Le créneau de votre agenda a commencé le {0}. Vérifiez votre programme.", "Your scheduled time slot started on {0}. Check your schedule.", "Nanomboka tamin’ny {0} ny fotoana voalahatra ao amin’ny agenda. Jereo ny fandaharam-potoananao.");
    add("Le rendez-vous a commencé le {0}. Vérifiez votre programme.", "Your appointment started on {0}. Check your schedule.", "Nanomboka tamin’ny {0} ny fotoana nifanaovanao. Jereo ny fandaharam-potoananao.");
    add("Un élément de votre agenda est prévu le {0}.", "You have a scheduled item on {0}.", "Misy asa voalahatra ao amin’ny agenda amin’ny {0}.");
    add("Un rendez-vous est prévu le {0}.", "You have an appointment on {0}.", "Manana fotoana ifanaovana ianao amin’ny {0}.");
    add("Les réglages de notifications ne sont pas disponibles.", "Notification settings are unavailable.", "Tsy misy ny fikirakirana notification.");
    add("Sauvegarde annulée.", "Backup cancelled.", "Nofoanana ny sauvegarde.");
    add("Export annulé.", "Export cancelled.", "Nofoanana ny export.");
    add("Import annulé.", "Import cancelled.", "Nofoanana ny import.");
    add("Veuillez relancer l’export.", "Please start the export again.", "Avereno ny export.");
    add("Impossible d’écrire le fichier.", "The file could not be written.", "Tsy azo nosoratana ilay rakitra.");
    add("Sauvegarde enregistrée dans l’emplacement choisi.", "Backup saved in the selected location.", "Voatahiry ao amin’ny toerana nofidina ny sauvegarde.");
    add("Fichier enregistré.", "File saved.", "Voatahiry ny rakitra.");
    add("Impossible d’enregistrer ce fichier. Réessayez dans un autre dossier.", "The file could not be saved. Try another folder.", "Tsy azo notehirizina ilay rakitra. Andramo lahatahiry hafa.");
    add("Impossible de lire ce fichier (limite : 8 Mo).", "The file could not be read (limit: 8 MB).", "Tsy azo novakina ilay rakitra (fetra: 8 Mo).");
    add("La demande de lecture est invalide.", "The reading request is invalid.", "Tsy manankery ny fangatahana famakiana.");
    add("Le livret EPUB original n’est pas enregistré. Téléchargez ou importez à nouveau le livret pour ouvrir ses liens.", "The original EPUB booklet is not saved. Download or import it again to open its links.", "Tsy voatahiry ilay bokikely EPUB original. Ampidino na ampidiro indray ilay bokikely mba hahafahana manokatra ny lien ao aminy.");
    add("Impossible d’ouvrir le livret EPUB à la date demandée. Téléchargez ou importez à nouveau le fichier.", "The EPUB booklet could not be opened at the requested date. Download or import the file again.", "Tsy azo sokafana amin’ny daty nangatahana ilay bokikely EPUB. Ampidino na ampidiro indray ilay fichier.");
    add("Impossible de lire cet EPUB. Choisissez la publication annuelle correspondant à la langue et à l’année.", "This EPUB could not be read. Select the annual publication for the chosen language and year.", "Tsy azo vakina ity EPUB ity. Fidio ny bokikely mifanaraka amin’ny fiteny sy taona nofidina.");
    add("Téléchargement impossible. Vérifiez Internet, puis réessayez ou importez le fichier EPUB officiel.", "Download failed. Check your internet connection, then try again or import the official EPUB file.", "Tsy vita ny fampidinana. Jereo ny fifandraisana amin’ny Internet, dia andramo indray na manaova import an’ilay rakitra EPUB ofisialy.");
    add("Un téléchargement ou un import est déjà en cours.", "A download or import is already in progress.", "Efa misy fampidinana na import mandeha.");
    add("Publication téléchargée pour une lecture hors ligne.", "Publication downloaded for offline reading.", "Voasintona ny bokikely mba hovakina tsy mila Internet.");
    add("Une opération de fichier ou de lecture est déjà en cours.", "A file or reading operation is already in progress.", "Efa misy asa atao amin’ny rakitra na famakiana mandeha.");
    add("Le sélecteur de fichiers ne peut pas être ouvert.", "The file picker could not be opened.", "Tsy azo nosokafana ny mpifidy rakitra.");
    add("Publication importée pour une lecture hors ligne.", "Publication imported for offline reading.", "Vita ny import an’ilay bokikely mba hovakina tsy mila Internet.");
    add("Le fichier dépasse la limite de 8 Mo.", "The file exceeds the 8 MB limit.", "Mihoatra ny fetra 8 Mo ilay rakitra.");
    add("Une opération de fichier est déjà en cours.", "A file operation is already in progress.", "Efa misy asa atao amin’ny rakitra mandeha.");
    add("Aucun sélecteur de fichiers n’est disponible.", "No file picker is available.", "Tsy misy mpifidy rakitra azo ampiasaina.");
    add("Le sélecteur de fichiers n’est pas autorisé.", "Permission to open the file picker was denied.", "Tsy nahazoana alalana ny fanokafana ny mpifidy rakitra.");
    add("La sauvegarde locale ne peut pas être lue. Vos fichiers ont été conservés.", "The local backup could not be read. Your files have been kept.", "Tsy azo novakina ny sauvegarde eto amin’ny fitaovana. Voatahiry hatrany ny rakitrao.");
    add("Impossible d’enregistrer les données. Vérifiez l’espace libre et le format (8 Mo maximum).", "Your data could not be saved. Check the available space and file format (8 MB maximum).", "Tsy azo notehirizina ny angona. Jereo ny toerana malalaka sy ny endriky ny rakitra (8 Mo raha be indrindra).");
    add("Données enregistrées. Rouvrez l’application pour réactiver les rappels.", "Data saved. Reopen the app to reactivate reminders.", "Voatahiry ny angona. Sokafy indray ny fampiharana mba hampandeha indray ny fampahatsiahivana.");
    add("Données enregistrées. Rouvrez l’application pour réactiver les alertes d’objectifs.", "Data saved. Reopen the app to reactivate goal alerts.", "Voatahiry ny angona. Sokafy indray ny fampiharana mba hampandeha indray ny fanairana momba ny tanjona.");
    add("Données enregistrées. Rouvrez l’application pour réactiver le rappel du rapport.", "Data saved. Reopen the app to reactivate the report reminder.", "Voatahiry ny angona. Sokafy indray ny fampiharana mba hampandeha indray ny fampahatsiahivana ny tatitra.");
    add("Données enregistrées. Rouvrez l’application pour réactiver le bilan quotidien.", "Data saved. Reopen the app to reactivate the daily overview.", "Voatahiry ny angona. Sokafy indray ny fampiharana mba hampandeha indray ny topimaso isan’andro.");
    add("Téléchargez ou importez la publication de cette année.", "Download or import this year’s publication.", "Ampidino na manaova import an’ilay bokikely ho an’ity taona ity.");
    add("La copie locale ne peut pas être lue. Téléchargez ou importez à nouveau la publication.", "The local copy could not be read. Download or import the publication again.", "Tsy azo novakina ny dika eto amin’ny fitaovana. Ampidino na manaova import an’ilay bokikely indray.");
    add("Le message est préparé. Vérifiez le destinataire et validez l’envoi dans l’application ouverte.", "Your message is ready. Check the recipient and confirm sending in the app that opens.", "Vonona ny hafatra. Hamarino ny mpandray ary hamafiso ny fandefasana ao amin’ilay fampiharana misokatra.");
    add("WhatsApp ou un navigateur est nécessaire pour ouvrir ce message.", "WhatsApp or a browser is needed to open this message.", "Mila WhatsApp na mpitety tranonkala hanokafana ity hafatra ity.");
    add("Aucune application de mail n’est disponible sur ce téléphone.", "No email app is available on this phone.", "Tsy misy fampiharana mailaka amin’ity finday ity.");
    add("Cette application ne peut pas être ouverte. Vous pouvez exporter le rapport en texte.", "This app could not be opened. You can export the report as text.", "Tsy azo nosokafana ity fampiharana ity. Azonao atao ny manao export an’ilay tatitra ho rakitra lahatsoratra.");
    add("Ce lien ne correspond pas à un site officiel autorisé.", "This link does not lead to an approved official website.", "Tsy mitondra mankany amin’ny tranonkala ofisialy nekena ity rohy ity.");
    add("Un navigateur et une connexion Internet sont nécessaires pour ouvrir cette lecture.", "A browser and internet connection are needed to open this reading.", "Mila mpitety tranonkala sy fifandraisana amin’ny Internet hanokafana ity famakiana ity.");
    add("Une sélection de fichier est déjà ouverte.", "A file picker is already open.", "Efa misokatra ny mpifidy rakitra.");
    add("Installez une application de cartes pour ouvrir l’adresse.", "Install a maps app to open this address.", "Mametraha fampiharana sarintany mba hanokafana ity adiresy ity.");
    add("Aucune application Téléphone n’est disponible.", "No phone app is available.", "Tsy misy fampiharana fanaovana antso.");
    add("Le texte du rapport est invalide.", "The report text is invalid.", "Tsy manankery ny lahatsoratry ny tatitra.");
    add("Indiquez le numéro WhatsApp avec son indicatif international, par exemple +261…", "Enter the WhatsApp number with its country code, for example +261…", "Ampidiro miaraka amin’ny kaodim-pirenena ny laharana WhatsApp, ohatra +261…");
    add("Indiquez une seule adresse mail valide pour le responsable.", "Enter one valid email address for the brother responsible.", "Ampidiro adiresy mailaka manankery iray ho an’ilay rahalahy tompon’andraikitra.");
    add("Choisissez WhatsApp ou mail pour préparer l’envoi.", "Choose WhatsApp or email to prepare your message.", "Fidio ny WhatsApp na mailaka hanomanana ny fandefasana.");
    add("La date du texte est invalide.", "The daily text date is invalid.", "Tsy manankery ny datin’ny teny vakina.");
    add("Choisissez Malagasy, Français ou English.", "Choose Malagasy, Français or English.", "Fidio ny Malagasy, Français na English.");
    add("Cette année de publication n’est pas disponible.", "This publication year is unavailable.", "Tsy misy ny bokikely ho an’io taona io.");
    // Target of the BOOK_YEAR redirect in text(). If this key were edited without updating the
    // redirect, the lookup would miss, and the redirect would return this exact French template
    // with the year in place of {0}, untranslated.
    add("Choisissez le texte du jour de {0} dans la langue sélectionnée.", "Choose the daily text publication for {0} in the selected language.", "Fidio ny bokikely teny vakina isan’andro ho an’ny {0} amin’ny fiteny nofidina.");
    add("Le fichier ne contient pas tous les jours de l’année sélectionnée.", "The file does not contain every day of the selected year.", "Tsy ao amin’ilay rakitra ny andro rehetra amin’ny taona nofidina.");
    add("Le fichier est trop volumineux.", "The file is too large.", "Lehibe loatra ilay rakitra.");
    add("Le fichier de texte du jour est incomplet ou incompatible.", "The daily text file is incomplete or incompatible.", "Tsy feno na tsy mifanaraka amin’ny fampiharana ny rakitry ny teny vakina isan’andro.");
    add("Impossible de créer le dossier de lecture.", "The reading folder could not be created.", "Tsy azo noforonina ny lahatahiry famakiana.");
    add("Cette publication EPUB n’est pas disponible dans la langue choisie.", "This EPUB publication is unavailable in the selected language.", "Tsy misy amin’ny fiteny nofidina ity bokikely EPUB ity.");
    add("Le téléchargement a pris trop de temps.", "The download took too long.", "Ela loatra ny fampidinana.");
    add("La publication n’a pas pu être téléchargée. Réessayez ou importez son fichier EPUB.", "The publication could not be downloaded. Try again or import its EPUB file.", "Tsy azo nampidinina ilay bokikely. Andramo indray na manaova import an’ilay rakitra EPUB.");
    add("Le fichier proposé est trop volumineux.", "The offered file is too large.", "Lehibe loatra ilay rakitra atolotra.");
    add("L’adresse de téléchargement officielle n’a pas pu être vérifiée.", "The official download address could not be verified.", "Tsy azo nohamarinina ny adiresy ofisialy fampidinana.");
    add("Sauvegarde vide.", "The backup is empty.", "Foana ny sauvegarde.");
    add("La sauvegarde dépasse 8 Mo.", "The backup exceeds 8 MB.", "Mihoatra ny 8 Mo ny sauvegarde.");
    add("Le format de la sauvegarde est incorrect.", "The backup format is invalid.", "Tsy mety ny endriky ny sauvegarde.");
    add("Le fichier ne peut pas être ouvert.", "The file could not be opened.", "Tsy azo nosokafana ilay rakitra.");
    add("Le fichier dépasse 8 Mo.", "The file exceeds 8 MB.", "Mihoatra ny 8 Mo ilay rakitra.");
  }

  /**
   * Only the exact lowercase codes "en" and "mg" pass through. null, "", "EN" and "fr-FR" all
   * become "fr". Calling equals on the literal avoids a NullPointerException when language is
   * null.
   */
  static String normalize(String language) {
    return "en".equals(language) || "mg".equals(language) ? language : "fr";
  }

  static String language(JSONObject state) {
    // A null state, a missing "settings" entry, or a "settings" value that is not an object gives
    // null, which normalize turns into "fr". A missing uiLanguage gives "fr" directly. A
    // non-string value is converted by optString, so 5 becomes "5" and then "fr".
    return normalize(state == null ? null : state.optJSONObject("settings") == null ? null : state.optJSONObject("settings").optString("uiLanguage", "fr"));
  }

  /**
   * Reads and parses the stored state on every call, with no caching.
   */
  static String language(Context context) {
    try {
      String raw = DataStore.read(context);
      // An empty store means nothing has been saved yet, so French is used without attempting to
      // parse.
      return raw.isEmpty() ? "fr" : language(new JSONObject(raw));
    } catch (Exception unused) {
      return "fr";
    }
  }

  /**
   * Each call re-reads storage to learn the language. When building several strings together,
   * resolve the language once and use the String overload instead.
   */
  static String text(Context context, String key, Object... parameters) {
    return text(language(context), key, parameters);
  }

  static String text(String language, String key, Object... parameters) {
    // A null key yields an empty string rather than an exception, so callers can pass an optional
    // message directly.
    if (key == null) return "";
    String normalized = normalize(language);
    String[] translations = MESSAGES.get(key);
    // The year fallback is tried only when the literal key is absent from the catalogue.
    if (translations == null) {
      Matcher book = BOOK_YEAR.matcher(key);
      // The captured year becomes argument 0 of the template, and any arguments the caller passed
      // are ignored. Example: the key with 1234 in English gives "Choose the daily text
      // publication for 1234 in the selected language.".
      if (book.matches()) return text(normalized, "Choisissez le texte du jour de {0} dans la langue sélectionnée.", book.group(1));
    }
    // French, and any key not in the catalogue, return the key itself, so French text needs no
    // translation entry. Otherwise slot 0 is used for "en" and slot 1 for "mg".
    String result = translations == null || "fr".equals(normalized) ? key : translations["en".equals(normalized) ? 0 : 1];
    Matcher matcher = PARAMETER.matcher(result);
    StringBuffer output = new StringBuffer();
    // Each {n} is replaced in one left-to-right pass. The inserted text is not scanned again, so a
    // parameter that itself contains "{0}" stays literal.
    while (matcher.find()) {
      int index = Integer.parseInt(matcher.group(1));
      // quoteReplacement keeps a "$" or "\" inside an argument from being read as a group
      // reference. An index without a matching argument leaves the placeholder as written. For
      // example, "{0} items…" with no arguments stays "{0} items…", while with the argument 3 it
      // becomes "3 items in your schedule need attention. Open your important items.". A null
      // argument is inserted as "null".
      matcher.appendReplacement(output, Matcher.quoteReplacement(index < parameters.length ? String.valueOf(parameters[index]) : matcher.group()));
    }
    // Copies everything after the last placeholder. Without it, the sentence would be cut off
    // after the final {n}. It is also the only copy made when the text has no placeholders.
    matcher.appendTail(output);
    return output.toString();
  }

  /**
   * The value is epoch milliseconds shown in the device's current time zone, as day/month and
   * 24-hour time with no year. The same instant can therefore read differently after a time-zone
   * change.
   */
  static String time(String language, long value) {
    String normalized = normalize(language);
    // Words inside single quotes are literal text in the pattern. The Malagasy word's ’ is a
    // typographic apostrophe, not the quote character, so it does not end the literal. Example: in
    // English, 14:07 on the fifth of March prints as "05/03 at 14:07"; in French, the same instant
    // prints as "05/03 à 14:07".
    String pattern = "en".equals(normalized) ? "dd/MM 'at' HH:mm" : "mg".equals(normalized) ? "dd/MM 'amin’ny' HH:mm" : "dd/MM 'à' HH:mm";
    // The pattern contains only numeric fields, so the locale would only change the output if a
    // month or weekday name field were added to the patterns.
    Locale locale = "en".equals(normalized) ? Locale.UK : "mg".equals(normalized) ? Locale.forLanguageTag("mg-MG") : Locale.FRANCE;
    return Instant.ofEpochMilli(value).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern(pattern, locale));
  }

  /**
   * Returns a read-only view of the live catalogue in insertion order. Calling put or remove on it
   * throws UnsupportedOperationException.
   */
  static Map<String, String[]> catalogue() {
    return Collections.unmodifiableMap(MESSAGES);
  }
}
