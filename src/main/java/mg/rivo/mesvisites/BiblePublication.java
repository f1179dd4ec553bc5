/*
 * Checks that an EPUB has a Bible layout in a given language and maps every book and chapter to an
 * href. inspect goes from container.xml to the OPF, then to the biblebooknav page, then to each
 * book's chapter links. It requires 66 books, chapter counts equal to CHAPTERS, and hrefs that are
 * distinct and in the spine; any deviation throws unsupported(). Index keeps the result and
 * supports lookup by href and stepping between chapters. cached keeps the three most recently used
 * indexes, and verseHref narrows a chapter href to a single verse anchor.
 */
package mg.rivo.mesvisites;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class BiblePublication {
    /**
     * Chapter count per book, indexed by book number minus one; the 66 entries sum to 1189, the
     * total that inspect checks for.
     */
    static final int[] CHAPTERS = {50, 40, 27, 36, 34, 24, 21, 4, 31, 24, 22, 25, 29, 36, 10,
            13, 10, 42, 150, 31, 12, 8, 66, 52, 5, 48, 12, 14, 3, 9, 1, 4, 7, 3, 3, 3, 2, 14, 4, 28,
            16, 24, 21, 28, 16, 16, 13, 6, 6, 4, 4, 5, 3, 6, 4, 3, 1, 13, 5, 5, 3, 5, 1, 1, 1, 22};

    private BiblePublication() {}

    /**
     * One chapter position. canResume and adjacent compare these by identity, so only instances
     * held by the same Index match.
     */
    static final class Reference {
        final int book;
        final int chapter;
        final String bookTitle;
        final String href;

        private Reference(int book, int chapter, String bookTitle, String href) {
            this.book = book;
            this.chapter = chapter;
            this.bookTitle = bookTitle;
            this.href = href;
        }

        String label() {
            return bookTitle + " " + chapter;
        }
    }

    static final class Index {
        final String language;
        final PublicationBook.Epub epub;
        final List<String> books;
        final List<List<String>> chapters;
        /**
         * byHref answers exact href lookups; byPath ignores fragments and holds null for a path
         * used by more than one chapter.
         */
        private final Map<String, Reference> byHref = new HashMap<>();
        private final Map<String, Reference> byPath = new HashMap<>();

        Index(String language, PublicationBook.Epub epub, List<String> books,
                List<List<String>> chapters) {
            this.language = language;
            this.epub = epub;
            this.books = books;
            this.chapters = chapters;
            // Book and chapter numbers are 1-based throughout; list positions are those numbers
            // minus one.
            for (int bookNumber = 1; bookNumber <= chapters.size(); bookNumber++) {
                for (int chapterNumber = 1; chapterNumber <= chapters.get(bookNumber - 1).size();
                        chapterNumber++) {
                    String href = chapters.get(bookNumber - 1).get(chapterNumber - 1);
                    String path = PublicationBook.pathOnly(href);
                    Reference reference = new Reference(bookNumber, chapterNumber,
                            books.get(bookNumber - 1), href);
                    byHref.put(href, reference);
                    // A path shared by several chapters cannot identify a single one.
                    byPath.put(path, byPath.containsKey(path) ? null : reference);
                }
            }
        }

        String href(int book, int chapter) throws IOException {
            // Validates the numbers first, so an out-of-range request raises the IOException from
            // reference() rather than an index error.
            reference(book, chapter);
            return chapters.get(book - 1).get(chapter - 1);
        }

        Reference at(int book, int chapter) throws IOException {
            return byHref.get(href(book, chapter));
        }

        /**
         * Tries the exact href first, then the fragment-free path. For example, "x.xhtml#p5" that
         * is not stored falls back to "x.xhtml" only when exactly one chapter uses that path.
         */
        Reference find(String href) {
            if (href == null) return null;
            Reference exact = byHref.get(href);
            return exact != null ? exact : byPath.get(PublicationBook.pathOnly(href));
        }

        /**
         * True only when the href resolves to the very same Reference object that was saved.
         */
        boolean canResume(Reference saved, String href) {
            return saved != null && find(href) == saved;
        }

        Reference adjacent(Reference current, int direction) {
            // Rejects references not owned by this index (identity check) and any direction other
            // than -1 or 1.
            if (current == null || byHref.get(current.href) != current
                    || direction != -1 && direction != 1) return null;
            int book = current.book, chapter = current.chapter + direction;
            // Crossing a book boundary: stepping back from book 2 chapter 1 gives book 1 chapter
            // CHAPTERS[0] = 50. Stepping forward from book 66 chapter 22 gives null.
            if (chapter < 1) {
                if (book == 1) return null;
                book--;
                chapter = CHAPTERS[book - 1];
            } else if (chapter > CHAPTERS[book - 1]) {
                if (book == CHAPTERS.length) return null;
                book++;
                chapter = 1;
            }
            return byHref.get(chapters.get(book - 1).get(chapter - 1));
        }
    }

    /**
     * Access-ordered map (third constructor argument true); removeEldestEntry keeps at most three
     * entries and evicts the least recently used one.
     */
    private static final Map<String, Index> CACHE = new LinkedHashMap<String, Index>(4, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Index> eldest) {
            return size() > 3;
        }
    };

    /**
     * synchronized guards CACHE, which the map does not guard itself. Length and modification time
     * in the key give a replaced file a fresh entry. If inspect throws, nothing is cached.
     */
    static synchronized Index cached(File file, String language) throws Exception {
        String key = file.getCanonicalPath() + ":" + file.length() + ":" + file.lastModified() + ":" + language;
        Index index = CACHE.get(key);
        if (index == null) {
            index = inspect(file, language);
            CACHE.put(key, index);
        }
        return index;
    }

    static Index inspect(File file, String language) throws Exception {
        language(language);
        PublicationBook.Epub epub = PublicationBook.inspectEpub(file);
        Set<String> spine = new HashSet<>();
        // Spine paths are stored without fragments; every nav and chapter href is checked against
        // this set.
        for (PublicationBook.Chapter chapter : epub.chapters) spine.add(PublicationBook.pathOnly(chapter.href));
        try (ZipFile zip = new ZipFile(file)) {
            NodeList rootfiles = PublicationBook.xml(PublicationBook.entry(zip,
                    "META-INF/container.xml", 262_144)).getElementsByTagNameNS("*", "rootfile");
            if (rootfiles.getLength() != 1) throw unsupported();
            Element root = (Element) rootfiles.item(0);
            String opfPath = PublicationBook.safeEntry(root.getAttribute("full-path"));
            Document opf = PublicationBook.xml(PublicationBook.entry(zip, opfPath, 4_194_304));
            // The OPF's first language element must equal the requested code exactly.
            if (!language.equals(PublicationBook.firstText(opf, "language"))) throw unsupported();
            NodeList manifest = opf.getElementsByTagNameNS("*", "item");
            String navPath = null;
            for (int index = 0; index < manifest.getLength(); index++) {
                Element item = (Element) manifest.item(index);
                String href = PublicationBook.resolve(opfPath, item.getAttribute("href"));
                // Accepts the nav file at the archive root or in any folder; a second match is
                // rejected rather than chosen between.
                if (PublicationBook.pathOnly(href).endsWith("/biblebooknav.xhtml")
                        || "biblebooknav.xhtml".equals(PublicationBook.pathOnly(href))) {
                    if (navPath != null) throw unsupported();
                    navPath = PublicationBook.pathOnly(href);
                }
            }
            if (navPath == null || !spine.contains(navPath)) throw unsupported();
            Document nav = PublicationBook.xml(PublicationBook.entry(zip, navPath, 524_288));
            NodeList bodies = nav.getElementsByTagNameNS("*", "body");
            // The single body's class list, split on whitespace, must contain the token "pub-nwt".
            if (bodies.getLength() != 1 || !Arrays.asList(((Element) bodies.item(0))
                    .getAttribute("class").split("\\s+")).contains("pub-nwt")) throw unsupported();
            NodeList books = nav.getElementsByTagNameNS("*", "a");
            // Every anchor in the nav page counts, and they are taken in order as books 1 to 66.
            if (books.getLength() != CHAPTERS.length) throw unsupported();
            List<List<String>> chapters = new ArrayList<>();
            List<String> bookTitles = new ArrayList<>();
            Set<String> allChapters = new HashSet<>();
            for (int book = 1; book <= CHAPTERS.length; book++) {
                Element link = (Element) books.item(book - 1);
                String title = PublicationBook.cleanTitle(link.getTextContent());
                if (title.isEmpty()) throw unsupported();
                bookTitles.add(title);
                String bookHref = PublicationBook.resolve(navPath, link.getAttribute("href"));
                if (!spine.contains(PublicationBook.pathOnly(bookHref))) throw unsupported();
                List<String> bookChapters = new ArrayList<>();
                // A one-chapter book whose link does not point to its biblechapternav page uses
                // the book link itself as its only chapter. Every other book reads its chapter
                // links from the linked page.
                if (CHAPTERS[book - 1] == 1 && !PublicationBook.pathOnly(bookHref)
                        .endsWith("/biblechapternav" + book + ".xhtml")) {
                    bookChapters.add(bookHref);
                } else {
                    NodeList links = PublicationBook.xml(PublicationBook.entry(zip,
                            PublicationBook.pathOnly(bookHref), 524_288)).getElementsByTagNameNS("*", "a");
                    Map<Integer, String> found = new HashMap<>();
                    for (int index = 0; index < links.getLength(); index++) {
                        Element chapterLink = (Element) links.item(index);
                        String label = chapterLink.getTextContent().trim();
                        // Only link text from 1 to 999 without a leading zero counts; any other
                        // link text is ignored.
                        if (!label.matches("[1-9][0-9]{0,2}")) continue;
                        int number = Integer.parseInt(label);
                        // Throws when a number exceeds the book's count; for example, a link
                        // labelled "51" in book 1 fails because CHAPTERS[0] is 50.
                        reference(book, number);
                        String chapterHref = PublicationBook.resolve(PublicationBook.pathOnly(bookHref),
                                chapterLink.getAttribute("href"));
                        if (found.put(number, chapterHref) != null) throw unsupported();
                    }
                    // The numbers are distinct and each lies between 1 and the count, so an equal
                    // size means every chapter from 1 upward was found.
                    if (found.size() != CHAPTERS[book - 1]) throw unsupported();
                    for (int number = 1; number <= CHAPTERS[book - 1]; number++) {
                        bookChapters.add(found.get(number));
                    }
                }
                for (String chapterHref : bookChapters) {
                    // allChapters.add returns false for an href already used by any earlier
                    // chapter, so two chapters can never share an href.
                    if (chapterHref == null || !spine.contains(PublicationBook.pathOnly(chapterHref))
                            || !allChapters.add(chapterHref)) throw unsupported();
                }
                chapters.add(Collections.unmodifiableList(bookChapters));
            }
            if (allChapters.size() != 1189) throw unsupported();
            return new Index(language, epub, Collections.unmodifiableList(bookTitles),
                    Collections.unmodifiableList(chapters));
        }
    }

    /**
     * Verse 0 returns the chapter href unchanged. Otherwise the chapter file must contain exactly
     * one element with the id "chapterN_verseM"; for example, chapter 3 verse 16 gives
     * "chapter3_verse16". The result is the path plus that fragment, and any fragment in the
     * stored href is dropped.
     */
    static String verseHref(File file, Index index, int book, int chapter, int verse) throws Exception {
        String chapterHref = index.href(book, chapter);
        if (verse == 0) return chapterHref;
        if (verse < 1 || verse > 176) throw new IOException("La r\u00e9f\u00e9rence biblique est invalide.");
        String path = PublicationBook.pathOnly(chapterHref);
        String anchor = "chapter" + chapter + "_verse" + verse;
        try (ZipFile zip = new ZipFile(file)) {
            Document document = PublicationBook.xml(PublicationBook.entry(zip, path, PublicationBook.MAX_ENTRY_BYTES));
            NodeList nodes = document.getElementsByTagName("*");
            int count = 0;
            for (int node = 0; node < nodes.getLength(); node++) {
                if (anchor.equals(((Element) nodes.item(node)).getAttribute("id"))) count++;
            }
            if (count != 1) throw new IOException("La r\u00e9f\u00e9rence biblique est invalide.");
            return path + "#" + anchor;
        }
    }

    /**
     * Returns the exception rather than throwing it, so callers write "throw unsupported()".
     */
    static IOException unsupported() {
        return new IOException("Cette Bible EPUB ne permet pas l\u2019ouverture directe du chapitre. T\u00e9l\u00e9chargez la Bible en \u00e9dition r\u00e9vis\u00e9e dans la langue choisie.");
    }

    static void reference(int book, int chapter) throws IOException {
        if (book < 1 || book > CHAPTERS.length || chapter < 1 || chapter > CHAPTERS[book - 1]) {
            throw new IOException("La r\u00e9f\u00e9rence biblique est invalide.");
        }
    }

    static void language(String language) throws IOException {
        if (!Arrays.asList("fr", "en", "mg").contains(language)) {
            throw new IOException("La langue de lecture est invalide.");
        }
    }
}
