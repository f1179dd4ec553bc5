/*
 * Builds test inputs in memory and drives Robolectric for the other tests. The EPUB builders
 * (`epub`, `bible`, `dailyText`) all go through `skeleton`, `page` and `zip`. That way each one
 * has the `mimetype` entry first and a container pointing at `OEBPS/content.opf`. `pdf`, `mp4` and
 * `jwpub` build other file types the same way, from strings or boxes. The screen helpers start
 * `MainActivity`, answer its pickers, and wait for background jobs. `answer` calls `settle`, so
 * anything a picker result starts on the worker has finished and posted its UI work when it
 * returns. `stored` adds a document straight to the library.
 */
package mg.rivo.mesvisites;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Test files made on the spot (EPUB, Bible, daily text, PDF, MP4, JWPUB) and waits. */
final class Fixtures {
    private Fixtures() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lets the main screen's worker finish its jobs, then runs what they posted to the UI. */
    static void settle() throws Exception {
        // The empty job fails the test with a timeout if the worker does not reach it within 20
        // seconds.
        MainActivity.WORK.submit(() -> { }).get(20, TimeUnit.SECONDS);
        // Idling the main looper runs the toasts and page updates that the jobs posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier condition) throws Exception {
        // The deadline is fixed once, so the whole wait is bounded by 30 seconds however often the
        // condition is checked.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            Thread.sleep(20);
            // Each round idles the main looper, so results posted from other threads can make the
            // condition true.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A final idle runs anything posted in the same round that satisfied the condition.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the main screen as the launcher does, with notifications allowed, so that it starts no other screen. */
    static MainActivity start() {
        // The permission must be granted before `setup`, since the screen checks it while
        // starting.
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Answers the picker that a screen opened, with a file or, for null, a cancel; gives the picker's intent. */
    static Intent answer(Activity activity, File file) throws Exception {
        // Takes the oldest pending picker. If the screen started none, this is null and the next
        // line throws.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // A cancel is `RESULT_CANCELED` with no data intent; a chosen file is `RESULT_OK` with a
        // `file:` URI.
        shadowOf(activity).receiveResult(picker.intent, file == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                file == null ? null : picked(file));
        settle();
        return picker.intent;
    }

    static String toast() {
        // Only the latest toast is kept, so tests read it straight after the action that should
        // show it.
        return ShadowToast.getTextOfLatestToast();
    }

    static File file(String name, byte[] content) throws IOException {
        // Files go in the app's cache directory and replace any earlier file of the same name.
        File file = new File(app().getCacheDir(), name);
        Files.write(file.toPath(), content);
        return file;
    }

    static Intent picked(File file) {
        return new Intent().setData(Uri.fromFile(file));
    }

    /** A data document with the settings given as key, value pairs. */
    static JSONObject data(Object... settings) throws Exception {
        // Every call builds a new document with empty lists and settings.
        JSONObject value = new JSONObject("{\"schema\":1,\"app\":\"MesVisites\",\"contacts\":[],\"appointments\":[],"
                + "\"agendaItems\":[],\"objectives\":[],\"service\":[],\"settings\":{}}");
        // Arguments are read in pairs, as key then value. For example, `data("uiLanguage", "en")`
        // gives settings `{"uiLanguage":"en"}`. An odd count throws at the missing value, and a
        // non-String key fails the cast.
        for (int index = 0; index < settings.length; index += 2) {
            value.getJSONObject("settings").put((String) settings[index], settings[index + 1]);
        }
        return value;
    }

    static byte[] zip(Map<String, String> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream writes the zip's central directory, so `toByteArray` must run after
        // the `try` block.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                byte[] data = entry.getValue().getBytes(StandardCharsets.UTF_8);
                ZipEntry item = new ZipEntry(entry.getKey());
                // EPUB wants `mimetype` uncompressed, and `ZipOutputStream` needs the size and CRC
                // of a `STORED` entry before `putNextEntry`.
                if ("mimetype".equals(entry.getKey())) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    item.setMethod(ZipEntry.STORED);
                    item.setSize(data.length);
                    item.setCrc(crc.getValue());
                }
                zip.putNextEntry(item);
                zip.write(data);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static Map<String, String> skeleton(String title, String language, String manifest, String spine) {
        // The `LinkedHashMap` keeps insertion order, so `mimetype` is always the first zip entry.
        Map<String, String> entries = new LinkedHashMap<>();
        entries.put("mimetype", "application/epub+zip");
        entries.put("META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" "
                + "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile "
                + "full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
        // The title and language are inserted as they are, so callers pass text without XML markup
        // characters.
        entries.put("OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"utf-8\"?><package xmlns=\"http://www.idpf.org/2007/opf\" "
                + "version=\"3.0\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + title
                + "</dc:title><dc:language>" + language + "</dc:language></metadata><manifest>" + manifest
                + "</manifest><spine>" + spine + "</spine></package>");
        return entries;
    }

    static String page(String bodyAttributes, String body) {
        // `bodyAttributes` is inserted straight after `<body` and must begin with a space when it
        // is not empty.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>p</title>"
                + "</head><body" + bodyAttributes + ">" + body + "</body></html>";
    }

    /** A book whose sections are OEBPS/ch1.xhtml, ch2.xhtml… with the given bodies. */
    static byte[] epub(String title, String... sections) throws IOException {
        StringBuilder manifest = new StringBuilder();
        StringBuilder spine = new StringBuilder();
        // Sections are numbered from 1, so with two sections the manifest ids are `c1` and `c2`,
        // matching `ch1.xhtml` and `ch2.xhtml`.
        for (int index = 1; index <= sections.length; index++) {
            manifest.append("<item id=\"c").append(index).append("\" href=\"ch").append(index)
                    .append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
            spine.append("<itemref idref=\"c").append(index).append("\"/>");
        }
        // The language is always `fr` here, whatever the title.
        Map<String, String> entries = skeleton(title, "fr", manifest.toString(), spine.toString());
        for (int index = 1; index <= sections.length; index++) {
            entries.put("OEBPS/ch" + index + ".xhtml", page("", sections[index - 1]));
        }
        return zip(entries);
    }

    /** A Bible of 66 books and 1189 chapters with verse anchors 1, 2, 3 and 16 in each chapter. */
    static byte[] bible(String language) throws IOException {
        // The book list page comes first in the spine and the manifest.
        StringBuilder manifest = new StringBuilder("<item id=\"nav\" href=\"biblebooknav.xhtml\" media-type=\"application/xhtml+xml\"/>");
        StringBuilder spine = new StringBuilder("<itemref idref=\"nav\"/>");
        Map<String, String> pages = new LinkedHashMap<>();
        StringBuilder books = new StringBuilder();
        // For each book the spine lists its chapter list page, then its chapters in order, so the
        // spine runs book 1's list, book 1's chapters, book 2's list, and so on.
        for (int book = 1; book <= 66; book++) {
            books.append("<a href=\"biblechapternav").append(book).append(".xhtml\">Livre ").append(book).append("</a>");
            manifest.append("<item id=\"n").append(book).append("\" href=\"biblechapternav").append(book)
                    .append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
            spine.append("<itemref idref=\"n").append(book).append("\"/>");
            StringBuilder chapters = new StringBuilder();
            // The chapter count of each book is taken from `BiblePublication.CHAPTERS`, so the
            // fixture and the app agree on the number of chapters.
            for (int chapter = 1; chapter <= BiblePublication.CHAPTERS[book - 1]; chapter++) {
                String name = book + "-" + chapter + ".xhtml";
                chapters.append("<a href=\"").append(name).append("\">").append(chapter).append("</a>");
                manifest.append("<item id=\"b").append(book).append('_').append(chapter).append("\" href=\"").append(name)
                        .append("\" media-type=\"application/xhtml+xml\"/>");
                spine.append("<itemref idref=\"b").append(book).append('_').append(chapter).append("\"/>");
                StringBuilder verses = new StringBuilder();
                for (int verse : new int[]{1, 2, 3, 16}) {
                    // Each verse span has an id like `chapter3_verse16`, the anchor form the
                    // reader links to.
                    verses.append("<p><span id=\"chapter").append(chapter).append("_verse").append(verse).append("\">")
                            .append(verse).append("</span> Livre ").append(book).append(", chapitre ").append(chapter)
                            .append(", verset ").append(verse).append(".</p>");
                }
                pages.put("OEBPS/" + name, page("", verses.toString()));
            }
            pages.put("OEBPS/biblechapternav" + book + ".xhtml", page("", chapters.toString()));
        }
        Map<String, String> entries = skeleton("Bible", language, manifest.toString(), spine.toString());
        // Only the book list page gets a body class.
        entries.put("OEBPS/biblebooknav.xhtml", page(" class=\"pub-nwt\"", books.toString()));
        // The pages are added after the skeleton's entries, keeping `mimetype` first.
        entries.putAll(pages);
        return zip(entries);
    }

    /**
     * Month rows are French, English, and a third row used for any other language.
     */
    private static final String[][] MONTHS = {
            {"janvier", "février", "mars", "avril", "mai", "juin", "juillet", "août", "septembre", "octobre", "novembre", "décembre"},
            {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"},
            {"Janoary", "Febroary", "Martsa", "Aprily", "Mey", "Jona", "Jolay", "Aogositra", "Septambra", "Oktobra", "Novambra", "Desambra"}};

    /** A year of daily texts as the annual EPUB, one page a day; skip leaves that day out. */
    static byte[] dailyText(int year, String language, LocalDate skip) throws IOException {
        String code = DailyTextBook.code(language);
        // Any language other than `fr` or `en` takes the third row of `MONTHS`.
        String[] months = MONTHS["fr".equals(language) ? 0 : "en".equals(language) ? 1 : 2];
        StringBuilder manifest = new StringBuilder("<item id=\"cover\" href=\"cover.xhtml\" media-type=\"application/xhtml+xml\"/>");
        StringBuilder spine = new StringBuilder("<itemref idref=\"cover\"/>");
        Map<String, String> pages = new LinkedHashMap<>();
        pages.put("OEBPS/cover.xhtml", page("", "<h1>Textes</h1>"));
        // The loop runs until the date rolls into the next year, so it covers 365 or 366 days.
        for (LocalDate day = LocalDate.of(year, 1, 1); day.getYear() == year; day = day.plusDays(1)) {
            // `equals(null)` is false, so a null `skip` leaves out no day. The skipped day is
            // missing from the manifest, the spine and the pages alike.
            if (day.equals(skip)) continue;
            String id = "d" + day.getDayOfYear();
            manifest.append("<item id=\"").append(id).append("\" href=\"").append(id).append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
            spine.append("<itemref idref=\"").append(id).append("\"/>");
            // The `themeScrp` paragraph holds the verse, and the two paragraphs in `bodyTxt` are
            // the commentary that the reading returns.
            pages.put("OEBPS/" + id + ".xhtml", page(" class=\"pub-es\"", "<h2>" + day.getDayOfMonth() + " "
                    + months[day.getMonthValue() - 1] + "</h2><p class=\"themeScrp\">Verset du " + day + ".</p>"
                    + "<div class=\"bodyTxt\"><p>Commentaire du " + day + ".</p><p>Suite.</p></div>"));
        }
        // The title is built from `DailyTextBook.publication(year)` and the language code, so the
        // `es26-MG` seen in the daily-text test comes from these calls.
        Map<String, String> entries = skeleton("Textes " + year + " (" + DailyTextBook.publication(year) + "-" + code + ")",
                language, manifest.toString(), spine.toString());
        entries.putAll(pages);
        return zip(entries);
    }

    /** A PDF of the given page heights (points, 612 wide), its page objects with their MediaBox. */
    static byte[] pdf(int... heights) {
        // Object 1 is the catalog and object 2 the page tree, so page objects are numbered from 3.
        StringBuilder text = new StringBuilder("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n");
        StringBuilder kids = new StringBuilder();
        for (int index = 0; index < heights.length; index++) {
            // For example, `pdf(792, 612)` gives kids `3 0 R 4 0 R` and `/Count 2`.
            kids.append(index + 3).append(" 0 R ");
        }
        text.append("2 0 obj << /Type /Pages /Kids [").append(kids).append("] /Count ").append(heights.length).append(" >> endobj\n");
        for (int index = 0; index < heights.length; index++) {
            text.append(index + 3).append(" 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 612 ")
                    .append(heights[index]).append("] >> endobj\n");
        }
        // ISO-8859-1 turns each character into one byte.
        return text.append("trailer << /Root 1 0 R >>\n%%EOF\n").toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] box(String type, byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The size counts the 8-byte header of length and type plus all parts.
        int size = 8;
        for (byte[] part : parts) size += part.length;
        // The size is written big-endian, as four bytes; `write(int)` keeps only the low 8 bits of
        // each shift.
        out.write(size >>> 24);
        out.write(size >>> 16);
        out.write(size >>> 8);
        out.write(size);
        // Only the first four characters of `type` are written, so box type names must be four
        // ASCII characters.
        out.write(type.getBytes(StandardCharsets.US_ASCII), 0, 4);
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    /** An MP4 with ftyp, moov holding one track of the given handler ("vide" for video), and mdat. */
    static byte[] mp4(String handler, int payload) {
        // The eight zero bytes fill the version, flags and pre-defined fields, so the handler type
        // sits at its standard offset. The 13 trailing zeros cover the three reserved words and an
        // empty, null-terminated name.
        byte[] hdlr = box("hdlr", new byte[8], handler.getBytes(StandardCharsets.US_ASCII), new byte[13]);
        byte[] data = new byte[payload];
        // The payload bytes vary with the index and the length, so different payload sizes give
        // different content.
        for (int index = 0; index < payload; index++) data[index] = (byte) (index * 31 + payload);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The `ftyp` box has major brand `isom`, minor version 1 and `isom` again as its
        // compatible brand.
        for (byte[] part : new byte[][]{box("ftyp", "isom\0\0\0\1isom".getBytes(StandardCharsets.US_ASCII)),
                box("moov", box("trak", box("mdia", hdlr))), box("mdat", data)}) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    static byte[] jwpub(String title) throws IOException {
        Map<String, String> entries = new LinkedHashMap<>();
        // The title is put into the JSON text as it is, so it must not contain quotes.
        entries.put("manifest.json", "{\"name\":\"x.jwpub\",\"publication\":{\"title\":\"" + title + "\"}}");
        entries.put("contents", "data");
        return zip(entries);
    }

    /** Adds a document to the library as the import does, and gives its entry. */
    static JSONObject stored(String name, byte[] content, String language, String category) throws Exception {
        PublicationRepository repository = new PublicationRepository(app());
        File temporary = repository.temporary();
        Files.write(temporary.toPath(), content);
        try {
            // Goes through the repository's own `temporary` and `add`, as an import does, without
            // any picker.
            return repository.add(temporary, name, language, category, null, null);
        } finally {
            // The temporary file is deleted whether `add` succeeds or throws.
            temporary.delete();
        }
    }

    /** The menu as the action bar would show it now. */
    static Menu menu(Activity activity) {
        // A new menu is built on each call, so the enabled state and titles reflect the activity's
        // state at that moment.
        RoboMenu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    static String title(Activity activity, int item) {
        // Throws if the activity did not put the item in the menu.
        return menu(activity).findItem(item).getTitle().toString();
    }

    /** All the text that a view and its children show. */
    static String text(View view) {
        StringBuilder out = new StringBuilder();
        // Children are visited in order, depth first, and each text is followed by a newline.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) out.append(text(((ViewGroup) view).getChildAt(index)));
        }
        return out.toString();
    }

    /** The first view of a type in a hierarchy. */
    static <T extends View> T find(View view, Class<T> type) {
        // The root view is checked first, and the first match in depth-first order wins; null when
        // nothing matches.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                T found = find(((ViewGroup) view).getChildAt(index), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
