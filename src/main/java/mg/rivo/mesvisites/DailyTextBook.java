/*
 * Loads one year of daily texts from an EPUB held in memory and keeps them as an immutable map
 * from ISO date to verse and commentary. parse reads the zip once under caps on entry count, sizes
 * and paths, and keeps only the mimetype and markup files. It then parses the container, the
 * package document that the container's rootfile points to, and each spine page in spine order. A
 * page becomes an entry when its body has class pub-es and a direct themeScrp paragraph; its key
 * is the date read from its single h2 heading. The book is accepted only if the package language
 * and title match the requested year and language and every day of that year appears exactly once.
 */
package mg.rivo.mesvisites;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

final class DailyTextBook {
  static final String FORMAT = "MonMinDailyText1";
  /**
   * Text limits are counted in chars through String.length; the EPUB, XML and uncompressed limits
   * are counted in bytes.
   */
  static final int MAX_PARAGRAPHS = 32;
  static final int MAX_VERSE = 8000;
  static final int MAX_PARAGRAPH = 16000;
  static final int MAX_COMMENTARY = 100000;
  /**
   * Although the name says bytes, parse adds verse and paragraph lengths in chars against this
   * cap.
   */
  static final int MAX_BOOK_TEXT = 4 * 1024 * 1024;
  static final int MAX_EPUB_BYTES = 12 * 1024 * 1024;
  static final int MAX_XML_BYTES = 1024 * 1024;
  static final int MAX_UNCOMPRESSED_BYTES = 40 * 1024 * 1024;

  static final class Entry {
    final String verse;
    final List<String> commentary;
    final String href;

    Entry(String verse, List<String> commentary) throws IOException {
      this(verse, commentary, "");
    }

    /**
     * Every entry is checked here, so an Entry that exists always has a verse, one to
     * MAX_PARAGRAPHS valid paragraphs and a non-null href.
     */
    Entry(String verse, List<String> commentary, String href) throws IOException {
      if (!validText(verse, MAX_VERSE)
          || commentary == null
          || commentary.isEmpty()
          || commentary.size() > MAX_PARAGRAPHS
          || href == null) throw invalid();
      // There are at most 32 paragraphs of 16000 chars, so the sum stays near 512000 and cannot
      // overflow an int before the 100000 check.
      int size = 0;
      for (String paragraph : commentary) {
        if (!validText(paragraph, MAX_PARAGRAPH)) throw invalid();
        size += paragraph.length();
      }
      if (size > MAX_COMMENTARY) throw invalid();
      this.verse = verse;
      // The list is copied before it is wrapped, so later changes to the caller's list do not
      // reach the entry.
      this.commentary = Collections.unmodifiableList(new ArrayList<>(commentary));
      // An empty href stays empty; any other value must pass the same path rules as the zip entry
      // names.
      this.href = href.isEmpty() ? "" : safePath(href);
    }
  }

  final int year;
  final String language;
  final String title;
  final Map<String, Entry> entries;

  private DailyTextBook(int year, String language, String title, Map<String, Entry> entries) {
    this.year = year;
    this.language = language;
    this.title = title;
    // LinkedHashMap keeps the order in which parse inserted entries, which is the spine order.
    this.entries = Collections.unmodifiableMap(new LinkedHashMap<>(entries));
  }

  static LocalDate date(String value) {
    // The pattern limits the year to 2000 through 2100 and fixes the shape; LocalDate.parse still
    // rejects impossible days such as 2025-02-30, and that failure becomes the same message.
    if (value == null || !value.matches("(?:20[0-9]{2}|2100)-[0-9]{2}-[0-9]{2}")) {
      throw new IllegalArgumentException("La date du texte est invalide.");
    }
    try {
      return LocalDate.parse(value);
    } catch (RuntimeException error) {
      throw new IllegalArgumentException("La date du texte est invalide.");
    }
  }

  static String code(String language) {
    if ("mg".equals(language)) return "MG";
    if ("fr".equals(language)) return "F";
    if ("en".equals(language)) return "E";
    throw new IllegalArgumentException("Choisissez Malagasy, Français ou English.");
  }

  static String publication(int year) {
    if (year < 2000 || year > 2100)
      throw new IllegalArgumentException("Cette année de publication n’est pas disponible.");
    // The year is zero-padded to two digits, so 2025 gives "es25" and 2007 gives "es07".
    return String.format(Locale.ROOT, "es%02d", year % 100);
  }

  static String source(LocalDate date, String language) {
    // Rejects unsupported languages.
    code(language);
    // code has already rejected other languages, so any value that is not mg or fr here is en.
    String root =
        "mg".equals(language)
            ? "r26/lp-mg"
            : "fr".equals(language) ? "r30/lp-f" : "r1/lp-e";
    // Month and day are not padded, so 2025-03-07 ends in /2025/3/7.
    return "https://wol.jw.org/" + language + "/wol/dt/" + root + "/"
        + date.getYear() + "/" + date.getMonthValue() + "/" + date.getDayOfMonth();
  }

  static DailyTextBook parse(InputStream stream, int year, String language) throws Exception {
    // The whole stream is read into memory first, up to the EPUB size cap.
    return parse(readLimited(stream, MAX_EPUB_BYTES), year, language);
  }

  static DailyTextBook parse(byte[] epub, int year, String language) throws Exception {
    // Year and language are checked before any byte of the archive is looked at.
    String publication = publication(year);
    String code = code(language);
    // A zip archive starts with the bytes P and K, so anything else is rejected before the zip is
    // read.
    if (epub == null
        || epub.length > MAX_EPUB_BYTES
        || epub.length < 4
        || epub[0] != 'P'
        || epub[1] != 'K') throw invalid();
    Map<String, byte[]> files = new HashMap<>();
    // This total covers every entry, kept or drained, and guards against archives that expand far
    // beyond their compressed size.
    int uncompressed = 0;
    int xml = 0;
    int fileCount = 0;
    // Names are recorded for directories as well, so a file and a directory entry cannot share a
    // name.
    Map<String, Boolean> names = new HashMap<>();
    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(epub))) {
      ZipEntry entry;
      while ((entry = zip.getNextEntry()) != null) {
        if (++fileCount > 2000) throw invalid();
        String name = safePath(entry.getName());
        // Duplicate names are rejected so that a later entry cannot replace one that was already
        // read.
        if (names.put(name, true) != null) throw invalid();
        if (entry.isDirectory()) {
          // A directory entry must carry no data, either by its declared size or by an actual
          // read.
          if (entry.getSize() > 0 || zip.read() != -1) throw invalid();
          zip.closeEntry();
          continue;
        }
        // The declared size may be -1 when it is unknown, so the bytes actually read are counted
        // again below.
        if (entry.getSize() > MAX_UNCOMPRESSED_BYTES) throw invalid();
        // Only the files needed to read the book are kept in memory; the rest is drained.
        boolean keep =
            name.equals("mimetype")
                || name.endsWith(".xml")
                || name.endsWith(".opf")
                || name.endsWith(".xhtml");
        ByteArrayOutputStream buffer = keep ? new ByteArrayOutputStream() : null;
        byte[] chunk = new byte[8192];
        int read;
        int fileBytes = 0;
        while ((read = zip.read(chunk)) != -1) {
          uncompressed += read;
          fileBytes += read;
          // These limits apply to the decompressed bytes as they arrive, and each kept file may
          // hold at most MAX_XML_BYTES.
          if (uncompressed > MAX_UNCOMPRESSED_BYTES
              || (keep && fileBytes > MAX_XML_BYTES)) throw invalid();
          if (buffer != null) buffer.write(chunk, 0, read);
        }
        if (buffer != null) {
          xml += fileBytes;
          // The kept files together may hold no more than MAX_EPUB_BYTES.
          if (xml > MAX_EPUB_BYTES) throw invalid();
          files.put(name, buffer.toByteArray());
        }
        zip.closeEntry();
      }
    }
    byte[] mimetype = files.get("mimetype");
    if (mimetype == null
        || !"application/epub+zip".equals(new String(mimetype, StandardCharsets.US_ASCII).trim())) {
      throw invalid();
    }
    Document container = document(required(files, "META-INF/container.xml"));
    NodeList rootfiles = container.getElementsByTagNameNS("*", "rootfile");
    // Exactly one rootfile is required, so the package document to read is never ambiguous.
    if (rootfiles.getLength() != 1) throw invalid();
    String opfName = safePath(((Element) rootfiles.item(0)).getAttribute("full-path"));
    Document opf = document(required(files, opfName));
    String opfLanguage = metadata(opf, "language");
    String opfTitle = metadata(opf, "title");
    // For 2025 in French the marker is "(es25-F)", and the title must contain both that marker and
    // "2025".
    String marker = "(" + publication + "-" + code + ")";
    if (!language.equals(opfLanguage)
        || !validText(opfTitle, 500)
        || !opfTitle.contains(marker)
        || !opfTitle.contains(String.valueOf(year))) {
      throw new IOException(
          "Choisissez le texte du jour de " + year + " dans la langue sélectionnée.");
    }
    // Manifest hrefs are relative to the package document, so "OEBPS/content.opf" gives the base
    // "OEBPS/"; safePath still rejects any ".." in the joined path.
    String base = opfName.contains("/") ? opfName.substring(0, opfName.lastIndexOf('/') + 1) : "";
    Map<String, String> manifest = new HashMap<>();
    NodeList items = opf.getElementsByTagNameNS("*", "item");
    for (int index = 0; index < items.getLength(); index++) {
      Element item = (Element) items.item(index);
      // Only XHTML items go into the map; an empty or repeated id rejects the book.
      if ("application/xhtml+xml".equals(item.getAttribute("media-type"))) {
        String id = item.getAttribute("id");
        String href = item.getAttribute("href");
        if (id.isEmpty() || manifest.put(id, safePath(base + href)) != null) throw invalid();
      }
    }
    Map<String, Entry> entries = new LinkedHashMap<>();
    int bookTextBytes = 0;
    NodeList spine = opf.getElementsByTagNameNS("*", "itemref");
    for (int index = 0; index < spine.getLength(); index++) {
      // An itemref whose idref is not an XHTML manifest id rejects the whole book instead of being
      // skipped.
      String href = manifest.get(((Element) spine.item(index)).getAttribute("idref"));
      if (href == null) throw invalid();
      Document page = document(required(files, href));
      Element body = first(page.getDocumentElement(), "body");
      // Pages without the pub-es class or a themeScrp paragraph, such as cover or contents pages,
      // are skipped silently. Once a verse is found, bodyTxt and exactly one h2 are mandatory.
      if (body == null || !hasClass(body, "pub-es")) continue;
      Element verseElement = directClass(body, "p", "themeScrp");
      if (verseElement == null) continue;
      Element bodyText = directClass(body, "div", "bodyTxt");
      NodeList headings = body.getElementsByTagNameNS("*", "h2");
      if (bodyText == null || headings.getLength() != 1) throw invalid();
      LocalDate date = headingDate(text((Element) headings.item(0)), year, language);
      List<String> paragraphs = new ArrayList<>();
      NodeList nested = bodyText.getElementsByTagNameNS("*", "p");
      for (int paragraph = 0; paragraph < nested.getLength(); paragraph++) {
        String value = text((Element) nested.item(paragraph));
        // Empty paragraphs are dropped, but Entry still needs at least one paragraph to remain.
        if (!value.isEmpty()) paragraphs.add(value);
      }
      Entry entry = new Entry(text(verseElement), paragraphs, href);
      bookTextBytes += entry.verse.length();
      for (String paragraph : entry.commentary) bookTextBytes += paragraph.length();
      // Two pages that give the same date reject the book.
      if (bookTextBytes > MAX_BOOK_TEXT || entries.put(date.toString(), entry) != null)
        throw invalid();
    }
    LocalDate start = LocalDate.of(year, 1, 1);
    // headingDate only builds dates in the chosen year and keys are unique, so a count of 365 or
    // 366 (366 for 2024) should already mean full coverage; the loop below checks each day
    // explicitly.
    if (entries.size() != start.lengthOfYear()) {
      throw new IOException("Le fichier ne contient pas tous les jours de l’année sélectionnée.");
    }
    for (int index = 0; index < start.lengthOfYear(); index++) {
      if (!entries.containsKey(start.plusDays(index).toString())) throw invalid();
    }
    return new DailyTextBook(year, language, opfTitle, entries);
  }

  static byte[] readLimited(InputStream stream, int limit) throws IOException {
    if (stream == null) throw invalid();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] chunk = new byte[8192];
    int total = 0;
    int read;
    while ((read = stream.read(chunk)) != -1) {
      total += read;
      // The check comes before the write, so a stream of exactly limit bytes is accepted and one
      // more byte fails.
      if (total > limit) throw new IOException("Le fichier est trop volumineux.");
      out.write(chunk, 0, read);
    }
    return out.toByteArray();
  }

  private static byte[] required(Map<String, byte[]> files, String name) throws IOException {
    byte[] data = files.get(name);
    if (data == null) throw invalid();
    return data;
  }

  /**
   * The path is rejected if it is absolute or contains a backslash, colon, percent escape, query,
   * fragment, NUL, or a "." or ".." segment. Empty segments such as "a//b" still pass.
   */
  private static String safePath(String path) throws IOException {
    if (path == null
        || path.length() > 300
        || path.startsWith("/")
        || path.contains("\\")
        || path.contains(":")
        || path.contains("%")
        || path.contains("#")
        || path.contains("?")
        || path.indexOf(0) >= 0) throw invalid();
    for (String segment : path.split("/")) {
      if (segment.equals(".") || segment.equals("..")) throw invalid();
    }
    return path;
  }

  private static Document document(byte[] data) throws Exception {
    // Strict UTF-8 decoding throws on malformed bytes instead of replacing them.
    String xml =
        StandardCharsets.UTF_8
            .newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(data))
            .toString();
    // Only the plain HTML doctype is tolerated; any other DTD or entity declaration is rejected.
    xml = xml.replaceFirst("(?i)<!DOCTYPE\\s+html\\s*>", "");
    String upper = xml.toUpperCase(Locale.ROOT);
    // The checks run on an uppercased copy, so declarations written in any letter case are caught.
    if (xml.indexOf(0) >= 0 || upper.contains("<!DOCTYPE") || upper.contains("<!ENTITY")) {
      throw invalid();
    }
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    factory.setExpandEntityReferences(false);
    DocumentBuilder builder = factory.newDocumentBuilder();
    // Any external entity lookup fails instead of fetching content.
    builder.setEntityResolver(
        new EntityResolver() {
          @Override
          public InputSource resolveEntity(String publicId, String systemId)
              throws SAXException {
            throw new SAXException("External XML entities are disabled");
          }
        });
    // Recoverable errors are thrown like fatal ones, so a page that is not valid markup always
    // aborts the parse; warnings keep the default handling.
    builder.setErrorHandler(
        new DefaultHandler() {
          @Override
          public void error(SAXParseException exception) throws SAXException {
            throw exception;
          }

          @Override
          public void fatalError(SAXParseException exception) throws SAXException {
            throw exception;
          }
        });
    try {
      return builder.parse(new InputSource(new StringReader(xml)));
    } catch (StackOverflowError error) {
      throw invalid();
    }
  }

  private static String metadata(Document document, String name) throws IOException {
    NodeList values =
        document.getElementsByTagNameNS("http://purl.org/dc/elements/1.1/", name);
    if (values.getLength() != 1) throw invalid();
    return text((Element) values.item(0));
  }

  private static Element first(Element root, String name) {
    // The search covers descendants in document order and ignores namespace, so the first body
    // found anywhere is returned.
    NodeList values = root.getElementsByTagNameNS("*", name);
    return values.getLength() == 0 ? null : (Element) values.item(0);
  }

  private static boolean hasClass(Element element, String required) {
    // A missing class attribute yields "", which matches no required class.
    String[] values = element.getAttribute("class").split("\\s+");
    for (String value : values) if (required.equals(value)) return true;
    return false;
  }

  /**
   * Only direct children whose local name matches are considered; none gives null and more than
   * one rejects the page.
   */
  private static Element directClass(Element parent, String tag, String required)
      throws IOException {
    Element result = null;
    for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (!(child instanceof Element) || !tag.equals(child.getLocalName())) continue;
      Element element = (Element) child;
      if (!hasClass(element, required)) continue;
      if (result != null) throw invalid();
      result = element;
    }
    return result;
  }

  private static String text(Element element) throws IOException {
    StringBuilder builder = new StringBuilder();
    appendText(element, builder, 0);
    return builder
        .toString()
        .replace('\u00a0', ' ')
        .replace('\u202f', ' ')
        .replace("\u200b", "")
        .replaceAll("[\\s\\u2007]+", " ")
        .trim();
  }

  private static void appendText(Node node, StringBuilder builder, int depth) throws IOException {
    // Recursion deeper than 64 levels rejects the file, which bounds stack use on deeply nested
    // markup.
    if (depth > 64) throw invalid();
    if (node instanceof Element) {
      String tag = node.getLocalName();
      if ("script".equals(tag)
          || "style".equals(tag)
          || "noscript".equals(tag)
          || "svg".equals(tag)
          || "iframe".equals(tag)
          || "object".equals(tag)) return;
      // A line break adds a space so that words on either side do not run together.
      if ("br".equals(tag)) builder.append(' ');
    }
    if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
      builder.append(node.getNodeValue());
    }
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      appendText(child, builder, depth + 1);
    }
  }

  private static LocalDate headingDate(String heading, int year, String language)
      throws IOException {
    // Decomposing and then removing marks turns "février" into "fevrier" and "août" into "aout",
    // matching the month tables.
    String value = Normalizer.normalize(heading, Normalizer.Form.NFD);
    value = value.replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
    String[] months =
        "mg".equals(language)
            ? new String[] {
              "janoary", "febroary", "martsa", "aprily", "mey", "jona", "jolay", "aogositra",
              "septambra", "oktobra", "novambra", "desambra"
            }
            : "fr".equals(language)
                ? new String[] {
                  "janvier", "fevrier", "mars", "avril", "mai", "juin", "juillet", "aout",
                  "septembre", "octobre", "novembre", "decembre"
                }
                : new String[] {
                  "january", "february", "march", "april", "may", "june", "july", "august",
                  "september", "october", "november", "december"
                };
    int month = 0;
    for (int index = 0; index < months.length; index++) {
      // Word boundaries prevent a month from matching inside a longer word; if two different month
      // names both appear, the heading is rejected.
      Pattern pattern = Pattern.compile("\\b" + months[index] + "\\b");
      if (!pattern.matcher(value).find()) continue;
      if (month != 0) throw invalid();
      month = index + 1;
    }
    // Exactly one digit run is allowed, so "1er fevrier" gives day 1 and a heading that also shows
    // the year is rejected.
    Matcher numbers = Pattern.compile("[0-9]+").matcher(value);
    if (month == 0 || !numbers.find()) throw invalid();
    int day;
    try {
      // An overlong digit run overflows int and is reported as an invalid file.
      day = Integer.parseInt(numbers.group());
    } catch (RuntimeException error) {
      throw invalid();
    }
    if (numbers.find()) throw invalid();
    try {
      // LocalDate.of rejects a day that does not exist in that month, such as April 31.
      return LocalDate.of(year, month, day);
    } catch (RuntimeException error) {
      throw invalid();
    }
  }

  static boolean validText(String value, int maximum) {
    if (value == null || value.trim().isEmpty() || value.length() > maximum) return false;
    for (int index = 0; index < value.length(); index++) {
      char character = value.charAt(index);
      // Tab, newline and carriage return are the only control characters allowed; DEL is rejected.
      if ((character < 0x20 && character != '\n' && character != '\r' && character != '\t')
          || character == 0x7F) return false;
      // A high surrogate must be followed by a low one, and the index skips the pair; a lone low
      // surrogate is rejected.
      if (Character.isHighSurrogate(character)) {
        if (++index >= value.length() || !Character.isLowSurrogate(value.charAt(index))) {
          return false;
        }
      } else if (Character.isLowSurrogate(character)) {
        return false;
      }
    }
    return true;
  }

  /**
   * The exception is returned rather than thrown, so callers write "throw invalid()" and the
   * compiler sees that the branch ends.
   */
  static IOException invalid() {
    return new IOException("Le fichier de texte du jour est incomplet ou incompatible.");
  }
}
