/*
 * Reads one stored document (extra "id") without the network. An EPUB is shown a section at a
 * time, in spine order, in a WebView whose every request is answered from the EPUB itself under
 * the private origin https://publication.local/ (the host PublicationBook.resolve uses too); the
 * small script assets/reader.js applies ReaderSettings, marks search matches, reports selections
 * and paints the highlights of ReaderAnnotations, whose taps come back as action URLs of the
 * reader's own scheme. A PDF is drawn a page at a time by PdfRenderer into an image view. Commands
 * sit in the action bar's menu, labelled from PublicationText, ReaderText and BibleText in the
 * language of the extra "language". Links in a section open the book's own sections, a stored
 * Bible at the verse, a stored video, or offer jw.org; a Bible EPUB also gets book and chapter
 * navigation through BiblePublication.
 */
package mg.rivo.mesvisites;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * onCreate chooses one of two display paths from the stored record's format and sets format to
 * null on any failure, which shrinks the menu to Fermer. For an EPUB, openSection is the one way a
 * section is shown: it resets the per-section state, loads the section's URL, lets Client answer
 * the request through serve, and injects pageScript when the page finishes, so settings,
 * highlights and the focus target are applied again on each load. The script reports back through
 * Bridge and through action URLs, and each saved highlight change ends in repaint, which reloads
 * the current section. For a PDF, showPage is the single drawing path, and zoom is clamped per
 * page against maxZoom. onPrepareOptionsMenu rebuilds the menu from the current state after each
 * invalidateOptionsMenu call.
 */
public final class PublicationReaderActivity extends Activity {
    /**
     * openSection builds section URLs from this string, but serve recognises them by scheme and
     * host separately, so a change here must be matched there.
     */
    static final String ORIGIN = "https://publication.local/";
    /** Pages above this many pixels are refused rather than risking the app's memory. */
    private static final long MAX_PIXELS = 4096L * 4096L;
    /**
     * Parallel to COLOR_LABELS: index i of one labels index i of the other. colorLabel,
     * chooseColor and highlightForm all rely on the two arrays having the same length and order.
     */
    private static final String[] COLORS = {"yellow", "green", "blue", "pink", "violet"};
    private static final String[] COLOR_LABELS = {"Jaune", "Vert", "Bleu", "Rose", "Violet"};
    /**
     * Request codes for onActivityResult. They share values with the menu ids below, but the two
     * sets are never compared with each other.
     */
    private static final int EXPORT_ANNOTATIONS = 1, IMPORT_ANNOTATIONS = 2;
    /**
     * Besides being ids, add uses each value as the item's order, so the menu lists items by these
     * numbers rather than by the order of the add calls.
     */
    static final int CONTENTS = 1, PREVIOUS = 2, NEXT = 3, POSITION = 4, OPTIONS = 5, TITLE = 6, SEARCH = 7,
            RESULT = 8, CLOSE_SEARCH = 9, HIGHLIGHT = 10, HIGHLIGHTS = 11, COLOR = 12, EXPORT = 13, IMPORT = 14,
            GO_TO_PAGE = 15, ZOOM_IN = 16, ZOOM_OUT = 17, BOOKS = 18, PREVIOUS_CHAPTER = 19, NEXT_CHAPTER = 20,
            BACK_TO_BOOKS = 21, CLOSE = 22;

    String language;
    String id;
    private File file;
    private String format;
    private ZipFile zip;
    PublicationBook.Epub epub;
    /**
     * Index into epub.chapters of the section on screen; path(), the menu position and saved state
     * all read it.
     */
    int section;
    /**
     * Anchor for the current load, passed to the script by pageScript and reset on each
     * openSection.
     */
    private String fragment;
    WebView web;
    ReaderSettings settings;
    private boolean titleShown = true;
    /**
     * Plain body text of the current section, used only to count search matches. It is empty when
     * the section could not be parsed, so search then finds nothing.
     */
    private String sectionText = "";
    /**
     * A non-null query means search mode: the menu shows result navigation, and Précédent/Suivant
     * step through matches instead of sections.
     */
    String query;
    int matches;
    /**
     * Zero-based index of the highlighted match, or −1 just before the first step.
     */
    int match;
    private ReaderAnnotations annotations;
    /** A fresh action per screen, so an action URL made by anything but this page is ignored. */
    final String action = UUID.randomUUID().toString();
    /** The selection that the script reported last, in the current section's text. */
    private JSONObject selection;
    /**
     * Id of a highlight to focus on the next load. pageScript reads it once and clears it.
     */
    private String showAnnotation;
    /**
     * Stays null unless BiblePublication could index this EPUB; all Bible menu items depend on it.
     */
    BiblePublication.Index bible;
    private ParcelFileDescriptor descriptor;
    private PdfRenderer renderer;
    ImageView page;
    int pageIndex;
    int pageCount;
    /**
     * Multiplier on the screen width for the rendered PDF page, kept between 1 and maxZoom.
     */
    float zoom = 1f;
    /** The largest zoom at which the current PDF page still fits MAX_PIXELS, 4 at most. */
    float maxZoom = 4f;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        language = NativeText.normalize(getIntent().getStringExtra("language"));
        id = getIntent().getStringExtra("id");
        settings = new ReaderSettings(this, "dark".equals(getIntent().getStringExtra("theme")), 100);
        annotations = new ReaderAnnotations(this);
        // Restored before the action bar is set up at the end of onCreate, so the choice survives
        // rotation on both the reader and the error screen.
        if (saved != null) titleShown = saved.getBoolean("titleShown", true);
        try {
            PublicationRepository repository = new PublicationRepository(this);
            JSONObject record = repository.find(id);
            // A missing record goes through the same catch as an unreadable file.
            if (record == null) throw PublicationBook.invalid();
            file = repository.file(id);
            format = record.getString("format");
            setTitle(record.getString("title"));
            // Each opener sets its own content view; an exception from either one is replaced by
            // the message view below.
            if ("PDF".equals(format)) openPdf(saved);
            else if ("EPUB".equals(format)) openEpub(record, saved);
            else throw PublicationBook.invalid();
        } catch (Exception failure) {
            // A null format is the failure marker: onPrepareOptionsMenu then offers only Fermer.
            format = null;
            TextView message = new TextView(this);
            message.setPadding(32, 32, 32, 32);
            message.setText(PublicationText.text(language,
                    "Impossible d’ouvrir ce document. Revenez à la bibliothèque pour l’importer à nouveau."));
            setContentView(message);
        }
        ActionBar bar = getActionBar();
        // Applied after both branches, so the title setting also holds on the error screen.
        if (bar != null) bar.setDisplayShowTitleEnabled(titleShown);
    }

    private void openEpub(JSONObject record, Bundle saved) throws Exception {
        // The inspected chapter list is what section indexes into. The zip stays open so serve can
        // answer requests until onDestroy closes it.
        epub = PublicationBook.inspectEpub(file);
        zip = new ZipFile(file);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // File access is off because each resource comes through Client.serve from the zip
        // instead.
        web.getSettings().setAllowFileAccess(false);
        // Exposed to the page's script as the Reader object. Its methods run off the UI thread,
        // which is why they go through runOnUiThread or toast.
        web.addJavascriptInterface(new Bridge(), "Reader");
        web.setWebViewClient(new Client());
        setContentView(web);
        // The chapterHref extra is the starting target; saved state below can replace it.
        String href = getIntent().getStringExtra("chapterHref");
        String bibleLanguage = getIntent().getStringExtra("bibleLanguage");
        // An index is tried for a Bible-category record or when the caller passes bibleLanguage;
        // that extra's language takes precedence over the record's.
        if ("bible".equals(record.getString("category")) || bibleLanguage != null) {
            try {
                bible = BiblePublication.cached(file, bibleLanguage != null ? bibleLanguage : record.getString("language"));
            } catch (Exception unsupported) {
                // Only a reader opened for a Bible passage says why chapters can't open.
                if (bibleLanguage != null) toast(BibleText.text(language, unsupported.getMessage()));
            }
        }
        if (saved != null && bible != null) {
            // Resumes at the saved chapter only while it is still the same chapter of this index.
            try {
                BiblePublication.Reference chapter = bible.at(saved.getInt("bibleBook"), saved.getInt("bibleChapter"));
                // When canResume rejects the saved chapter, href keeps the chapterHref extra
                // rather than the saved section.
                if (bible.canResume(chapter, saved.getString("href"))) href = chapter.href;
            } catch (Exception ignored) {
                // No saved chapter (the books page, an introduction): resume at the saved section.
                href = saved.getString("href", href);
            }
        } else if (saved != null) {
            href = saved.getString("href", href);
        }
        // An unknown path gives −1, which opens the first section and drops the anchor, since that
        // anchor belongs to a section that was not found. For example, a known path at index 2
        // with the anchor v5 opens openSection(2, "v5"), while an unknown one opens openSection(0,
        // null).
        int index = href == null ? -1 : sectionOf(PublicationBook.pathOnly(href));
        int hash = href == null ? -1 : href.indexOf('#');
        openSection(Math.max(index, 0), index >= 0 && hash >= 0 ? href.substring(hash + 1) : null);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putBoolean("titleShown", titleShown);
        // Page and zoom are written for both formats, but only openPdf reads them back.
        out.putInt("page", pageIndex);
        out.putFloat("zoom", zoom);
        // The keys below are EPUB-only; a PDF or the error screen stops here.
        if (epub == null) return;
        // Saves the chapter entry's href, not the current fragment, so a restored reader reopens
        // at that entry.
        out.putString("href", epub.chapters.get(section).href);
        BiblePublication.Reference chapter = bibleChapter();
        // bibleChapter is null outside a Bible chapter, such as the books page or an introduction,
        // so no chapter keys are written and openEpub resumes at the saved href.
        if (chapter != null) {
            out.putInt("bibleBook", chapter.book);
            out.putInt("bibleChapter", chapter.chapter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (zip != null) zip.close();
            // The renderer is closed before the descriptor it reads from.
            if (renderer != null) renderer.close();
            if (descriptor != null) descriptor.close();
        } catch (Exception ignored) {
            // Nothing is left to release.
        }
    }

    private String text(String key, Object... arguments) {
        // Looks up the key in ReaderText for the current language and fills the {0}, {1}
        // placeholders from the arguments.
        return ReaderText.text(language, key, arguments);
    }

    /** A failure's own message when the catalogue holds it, else the fallback: no technical text reaches the user. */
    private String text(Exception failure, String fallback) {
        // For example, a failure whose message is itself a catalogue key is shown translated; any
        // other message, or none, shows the fallback instead.
        return text(ReaderText.contains(failure.getMessage()) ? failure.getMessage() : fallback);
    }

    private void toast(String message) {
        // Posted to the UI thread, so Bridge methods called from a WebView thread can use it
        // directly.
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    }

    // ----- EPUB sections -----

    int sectionOf(String path) {
        // Linear search comparing each chapter's href, reduced by pathOnly, with the given path.
        // The first match wins, and −1 means the path is not a section of this book.
        for (int index = 0; index < epub.chapters.size(); index++) {
            if (PublicationBook.pathOnly(epub.chapters.get(index).href).equals(path)) return index;
        }
        return -1;
    }

    String path() {
        return path(section);
    }

    void openSection(int index, String anchor) {
        // Selection, search state and the fragment all belong to the previous section's text, so
        // they are reset before the new load.
        section = index;
        fragment = anchor;
        selection = null;
        query = null;
        matches = 0;
        try {
            // The body's text content, read within MAX_ENTRY_BYTES, is what count searches. Any
            // failure leaves it empty, so search reports no result instead of failing.
            sectionText = PublicationBook.xml(PublicationBook.entry(zip, path(), PublicationBook.MAX_ENTRY_BYTES))
                    .getElementsByTagNameNS("*", "body").item(0).getTextContent();
        } catch (Exception unreadable) {
            sectionText = "";
        }
        // Uri.encode keeps the "/" separators but escapes other characters; serve reads the path
        // back through getPath, which decodes it.
        web.loadUrl(ORIGIN + Uri.encode(path(), "/") + (anchor == null ? "" : "#" + anchor));
        ActionBar bar = getActionBar();
        if (bar != null) bar.setSubtitle(epub.chapters.get(section).title);
        // Rebuilds the menu for the new position and its enabled arrows.
        invalidateOptionsMenu();
    }

    private String asset(String name) throws Exception {
        try (InputStream input = getAssets().open(name)) {
            // Assets are read with a 256 KiB cap.
            return new String(PublicationBook.readLimited(input, 256 * 1024), StandardCharsets.UTF_8);
        }
    }

    /** Everything the page's script needs after a section has loaded. */
    String pageScript() throws Exception {
        // Keeps only the highlights whose saved path equals the current section's path; highlights
        // of other sections stay out of this page.
        JSONArray marks = new JSONArray();
        JSONArray all = annotations.list(id);
        for (int index = 0; index < all.length(); index++) {
            if (path().equals(all.getJSONObject(index).getString("path"))) marks.put(all.getJSONObject(index));
        }
        // Read and cleared here, so the focus applies to exactly one load and a later repaint does
        // not jump back to it.
        String focus = showAnnotation;
        showAnnotation = null;
        // reader.js is sent first so that readerInit exists, then called with the settings config,
        // this section's marks, the action token, the focus id and the fragment. An empty string
        // stands for no focus or no fragment, and JSONObject.quote makes each value a valid script
        // string literal.
        return asset("reader.js") + "\nreaderInit(" + settings.config(path(), asset("reader.css")) + "," + marks
                + "," + JSONObject.quote(action) + "," + JSONObject.quote(focus == null ? "" : focus) + ","
                + JSONObject.quote(fragment == null ? "" : fragment) + ");";
    }

    private final class Client extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // serve returns a response for each request, including the top-level page, so the
            // WebView never loads a resource on its own.
            return serve(request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Every link navigation is cancelled by returning true and handled in link, including
            // links within the book, which link reopens through openSection.
            link(request.getUrl().toString());
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            try {
                // Runs after each load, so settings, highlights and the search reset are reapplied
                // every time a section is reloaded.
                view.evaluateJavascript(pageScript(), null);
            } catch (Exception failure) {
                toast(text("Les outils de lecture ne sont pas disponibles pour cette page."));
            }
        }
    }

    /** Answers a request from the EPUB's own files; anything else gets an empty refusal. */
    WebResourceResponse serve(Uri uri) {
        // The leading slash is dropped, so "/OEBPS/a.xhtml" becomes "OEBPS/a.xhtml"; a missing
        // path or "/" alone becomes an empty path, which the entry lookup then fails on.
        String path = uri.getPath() == null || uri.getPath().length() < 2 ? "" : uri.getPath().substring(1);
        if ("https".equals(uri.getScheme()) && "publication.local".equals(uri.getHost())) {
            try {
                byte[] data = PublicationBook.entry(zip, path, PublicationBook.MAX_ENTRY_BYTES);
                // A null encoding lets the WebView take the character set from the content itself.
                return new WebResourceResponse(mime(path), null, new ByteArrayInputStream(data));
            } catch (Exception missing) {
                // Falls through to the refusal.
            }
        }
        // An explicit 404 with an empty body covers other hosts and schemes and missing entries;
        // returning null instead would let the WebView fetch the URL itself.
        return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null, new ByteArrayInputStream(new byte[0]));
    }

    private static String mime(String path) {
        // The type is chosen from the extension only, compared in lower case with Locale.ROOT; any
        // other extension is sent as application/octet-stream.
        String name = path.toLowerCase(Locale.ROOT);
        if (name.endsWith(".xhtml") || name.endsWith(".xht")) return "application/xhtml+xml";
        if (name.endsWith(".html") || name.endsWith(".htm")) return "text/html";
        if (name.endsWith(".css")) return "text/css";
        if (name.endsWith(".js")) return "text/javascript";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".gif")) return "image/gif";
        if (name.endsWith(".svg")) return "image/svg+xml";
        return "application/octet-stream";
    }

    /** A link tapped in a section. */
    void link(String url) {
        // Action URLs are checked first, because they are not links to follow.
        if (ReaderAnnotationActions.isActionUrl(url)) {
            String annotation = ReaderAnnotationActions.annotationId(url, action);
            // A forged or stale action URL names another action and is ignored.
            if (annotation != null) editAnnotation(annotation);
            return;
        }
        Uri uri = Uri.parse(url);
        // A link within the book is matched to a section by its path without the leading slash; a
        // path that is not in the spine is reported as not included.
        if ("publication.local".equals(uri.getHost()) && uri.getPath() != null) {
            int index = sectionOf(uri.getPath().substring(1));
            if (index < 0) toast(PublicationText.text(language, "Ce lien ou média n’est pas inclus dans le fichier hors ligne."));
            else openSection(index, uri.getFragment());
            return;
        }
        // Checked in this order: a Bible passage, then a video, then a general jw.org page;
        // anything else is refused with a toast.
        OfficialLink.BibleReference reference = OfficialLink.bible(url, language);
        if (reference != null) {
            bibleLink(url, reference);
        } else if (OfficialLink.video(url)) {
            videoLink(url);
        } else if (OfficialLink.safeWebUrl(url) != null) {
            // The dialog opens this value returned by safeWebUrl, not the raw url.
            String safe = OfficialLink.safeWebUrl(url);
            new AlertDialog.Builder(this).setTitle(PublicationText.text(language, "Lien de jw.org"))
                    .setMessage(PublicationText.text(language, "Une connexion Internet est nécessaire pour ouvrir cette page officielle."))
                    .setPositiveButton(PublicationText.text(language, "Ouvrir sur jw.org"), (dialog, which) -> {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(safe)));
                        } catch (ActivityNotFoundException missing) {
                            toast(PublicationText.text(language, "Aucune application n’est disponible pour ouvrir ce lien."));
                        }
                    })
                    .setNegativeButton(PublicationText.text(language, "Annuler"), null).show();
        } else {
            toast(PublicationText.text(language, "Ce lien ne peut pas être ouvert. Seuls les liens publics de jw.org sont proposés."));
        }
    }

    private void bibleLink(String url, OfficialLink.BibleReference reference) {
        Intent intent;
        try {
            // Both a null intent and an exception lead to the download offer below.
            intent = BibleLink.intent(this, language, url, getIntent().getStringExtra("theme"));
        } catch (Exception unreadable) {
            intent = null;
        }
        if (intent != null) {
            startActivity(intent);
            return;
        }
        new AlertDialog.Builder(this).setTitle(PublicationText.text(language, "Lien biblique"))
                .setMessage(PublicationText.text(language, "Ce passage n’est pas disponible ici. Téléchargez la Bible EPUB dans la langue du lien pour le lire hors ligne."))
                .setPositiveButton(PublicationText.text(language, "Télécharger la Bible"), (dialog, which) ->
                        startActivity(new Intent(this, MainActivity.class).setData(Uri.parse("mesvisites://publications/download"))
                                .putExtra("publicationKey", "nwt").putExtra("publicationLanguage", reference.language)
                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)))
                .setNegativeButton(PublicationText.text(language, "Annuler"), null).show();
    }

    private void videoLink(String url) {
        JSONObject video = null;
        try {
            // Looks for a stored video by this url and the reader's language; a match plays
            // directly, and any failure or no match falls to the download offer.
            video = new MediaRepository(this).findSource(url, language);
        } catch (Exception unreadable) {
            // Offered for download below.
        }
        if (video != null) {
            startActivity(new Intent(this, MediaPlayerActivity.class).putExtra("id", video.optString("id"))
                    .putExtra("language", language));
            return;
        }
        new AlertDialog.Builder(this).setTitle(PublicationText.text(language, "Vidéo liée"))
                .setMessage(PublicationText.text(language, "Cette vidéo n’est pas enregistrée ici. Vous pouvez la télécharger pour la regarder sans Internet."))
                .setPositiveButton(PublicationText.text(language, "Mes vidéos / Télécharger"), (dialog, which) ->
                        startActivity(new Intent(this, MainActivity.class).setData(Uri.parse("mesvisites://videos/download"))
                                .putExtra("videoUrl", url).putExtra("videoLanguage", language)
                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)))
                .setNegativeButton(PublicationText.text(language, "Annuler"), null).show();
    }

    // ----- Bible navigation -----

    BiblePublication.Reference bibleChapter() {
        // Null when there is no Bible index, no EPUB, or the current section is not a known
        // chapter.
        return bible == null || epub == null ? null : bible.find(epub.chapters.get(section).href);
    }

    void openHref(String href) {
        int index = sectionOf(PublicationBook.pathOnly(href));
        if (index < 0) {
            toast(BibleText.text(language, "Le chapitre n’a pas pu être ouvert. Réessayez depuis votre bibliothèque."));
            return;
        }
        // Everything after the first '#' is the anchor; with no '#' the section opens at its top.
        int hash = href.indexOf('#');
        openSection(index, hash < 0 ? null : href.substring(hash + 1));
    }

    private void chooseBook() {
        new AlertDialog.Builder(this).setTitle(BibleText.text(language, "Choisir un livre"))
                .setItems(bible.books.toArray(new String[0]), (dialog, book) -> {
                    // CHAPTERS is indexed by the zero-based book position from the list and gives
                    // that book's chapter count.
                    String[] chapters = new String[BiblePublication.CHAPTERS[book]];
                    for (int index = 0; index < chapters.length; index++) {
                        chapters[index] = BibleText.text(language, "Chapitre {0}", index + 1);
                    }
                    new AlertDialog.Builder(this).setTitle(bible.books.get(book))
                            .setItems(chapters, (inner, chapter) -> {
                                try {
                                    // The dialog indexes are zero-based but href takes 1-based
                                    // values: tapping the first book and its third chapter calls
                                    // href(1, 3).
                                    openHref(bible.href(book + 1, chapter + 1));
                                } catch (Exception invalid) {
                                    toast(BibleText.text(language, "Le chapitre n’a pas pu être ouvert. Réessayez depuis votre bibliothèque."));
                                }
                            }).show();
                }).show();
    }

    private int booksSection() {
        for (int index = 0; index < epub.chapters.size(); index++) {
            // The first section whose path ends with biblebooknav.xhtml is the books page; −1
            // disables Retour aux livres in the menu.
            if (path(index).endsWith("biblebooknav.xhtml")) return index;
        }
        return -1;
    }

    private String path(int index) {
        return PublicationBook.pathOnly(epub.chapters.get(index).href);
    }

    // ----- Menu -----

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true so that the menu exists; its items are built in onPrepareOptionsMenu each
        // time it is shown.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Cleared and rebuilt each time, so every invalidateOptionsMenu call shows the current
        // state.
        menu.clear();
        if (format == null) {
            add(menu, CLOSE, PublicationText.text(language, "Fermer"), true);
            return true;
        }
        if ("PDF".equals(format)) {
            // Position and result items are added disabled, so they serve only as labels.
            add(menu, POSITION, PublicationText.text(language, "Page {0} / {1}", pageIndex + 1, pageCount), false);
            add(menu, PREVIOUS, PublicationText.text(language, "Précédent"), pageIndex > 0);
            add(menu, NEXT, PublicationText.text(language, "Suivant"), pageIndex < pageCount - 1);
            add(menu, GO_TO_PAGE, PublicationText.text(language, "Aller à la page"), true);
            add(menu, ZOOM_IN, PublicationText.text(language, "Agrandir"), zoom < maxZoom);
            add(menu, ZOOM_OUT, PublicationText.text(language, "Réduire"), zoom > 1f);
        } else if (query != null) {
            add(menu, RESULT, PublicationText.text(language, "Résultat {0} / {1}", match + 1, matches), false);
            add(menu, PREVIOUS, PublicationText.text(language, "Précédent"), true);
            add(menu, NEXT, PublicationText.text(language, "Suivant"), true);
            add(menu, CLOSE_SEARCH, PublicationText.text(language, "Fermer la recherche"), true);
        } else {
            add(menu, CONTENTS, PublicationText.text(language, "Sommaire"), true);
            add(menu, POSITION, PublicationText.text(language, "Section {0} / {1}", section + 1, epub.chapters.size()), false);
            add(menu, PREVIOUS, PublicationText.text(language, "Précédent"), section > 0);
            add(menu, NEXT, PublicationText.text(language, "Suivant"), section < epub.chapters.size() - 1);
            if (bible != null) {
                BiblePublication.Reference chapter = bibleChapter();
                add(menu, BOOKS, BibleText.text(language, "Choisir un livre"), true);
                add(menu, PREVIOUS_CHAPTER, BibleText.text(language, "Chapitre précédent"), bible.adjacent(chapter, -1) != null);
                add(menu, NEXT_CHAPTER, BibleText.text(language, "Chapitre suivant"), bible.adjacent(chapter, 1) != null);
                add(menu, BACK_TO_BOOKS, BibleText.text(language, "Retour aux livres"), booksSection() >= 0);
            }
            add(menu, SEARCH, PublicationText.text(language, "Rechercher dans cette section"), true);
            add(menu, OPTIONS, text("Options de lecture"), true);
            add(menu, HIGHLIGHT, text("Surligner"), true);
            add(menu, HIGHLIGHTS, text("Surlignages ({0})", highlightCount()), true);
            add(menu, COLOR, text("Couleur des prochains surlignages"), true);
            add(menu, EXPORT, text("Sauvegarder les surlignages"), true);
            add(menu, IMPORT, text("Importer des surlignages"), true);
        }
        // These last two items appear in every mode except the error screen, which returned
        // earlier with Fermer alone.
        add(menu, TITLE, text(titleShown ? "Masquer le titre" : "Afficher le titre"), true);
        add(menu, CLOSE, PublicationText.text(language, "Fermer"), true);
        return true;
    }

    private static void add(Menu menu, int itemId, String title, boolean enabled) {
        menu.add(Menu.NONE, itemId, itemId, title).setEnabled(enabled);
    }

    private int highlightCount() {
        try {
            // Counts the highlights of the whole book, not just this section; a read failure shows
            // 0.
            return annotations.list(id).length();
        } catch (Exception unreadable) {
            return 0;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean pdf = "PDF".equals(format);
        switch (item.getItemId()) {
            case CONTENTS:
                String[] titles = new String[epub.chapters.size()];
                for (int index = 0; index < titles.length; index++) titles[index] = epub.chapters.get(index).title;
                new AlertDialog.Builder(this).setTitle(PublicationText.text(language, "Sommaire"))
                        .setItems(titles, (dialog, which) -> openSection(which, null)).show();
                break;
            case PREVIOUS:
            case NEXT:
                // One step value serves three modes: a PDF page, a search match or a section. At
                // section 0, Précédent is ignored by the bounds check.
                int step = item.getItemId() == NEXT ? 1 : -1;
                if (pdf) showPage(pageIndex + step);
                else if (query != null) step(step);
                else if (section + step >= 0 && section + step < epub.chapters.size()) openSection(section + step, null);
                break;
            case OPTIONS:
                options();
                break;
            case TITLE:
                titleShown = !titleShown;
                if (getActionBar() != null) getActionBar().setDisplayShowTitleEnabled(titleShown);
                invalidateOptionsMenu();
                break;
            case SEARCH:
                search();
                break;
            case CLOSE_SEARCH:
                query = null;
                // An empty query with index −1 asks the script to clear its search marks.
                web.evaluateJavascript("readerSearch('', -1)", null);
                invalidateOptionsMenu();
                break;
            case HIGHLIGHT:
                highlight();
                break;
            case HIGHLIGHTS:
                highlights();
                break;
            case COLOR:
                chooseColor();
                break;
            case EXPORT:
                pick(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/json").putExtra(Intent.EXTRA_TITLE, "surlignages.json"), EXPORT_ANNOTATIONS);
                break;
            case IMPORT:
                pick(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/json"), IMPORT_ANNOTATIONS);
                break;
            case GO_TO_PAGE:
                goToPage();
                break;
            case ZOOM_IN:
            case ZOOM_OUT:
                // Multiplies or divides by 1.5 within 1 to 4, so 1 becomes 1.5, then 2.25, 3.375
                // and finally 4. showPage then clamps the result again to the page's maxZoom.
                zoom = Math.max(1f, Math.min(4f, zoom * (item.getItemId() == ZOOM_IN ? 1.5f : 1 / 1.5f)));
                showPage(pageIndex);
                break;
            case BOOKS:
                chooseBook();
                break;
            case PREVIOUS_CHAPTER:
            case NEXT_CHAPTER:
                BiblePublication.Reference next = bible.adjacent(bibleChapter(), item.getItemId() == NEXT_CHAPTER ? 1 : -1);
                if (next != null) openHref(next.href);
                break;
            case BACK_TO_BOOKS:
                // The menu enables this item only when booksSection is 0 or more.
                openSection(booksSection(), null);
                break;
            case CLOSE:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // ----- Options and search -----

    private void options() {
        // The dialog edits a copy: settings is replaced only on Appliquer, so Annuler discards the
        // changes.
        ReaderSettings draft = new ReaderSettings(settings);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(48, 16, 48, 16);
        form.addView(label(text("Thème")));
        form.addView(choices(new String[]{text("Jour"), text("Sépia"), text("Nuit")},
                new String[]{"day", "sepia", "night"}, draft.theme, value -> draft.theme = value));
        form.addView(label(text("Police")));
        form.addView(choices(new String[]{text("Avec empattements"), text("Sans empattements")},
                new String[]{"serif", "sans"}, draft.fontFamily, value -> draft.fontFamily = value));
        TextView size = label(text("Taille du texte : {0} %", draft.fontScale));
        form.addView(size);
        form.addView(slider(70, 220, draft.fontScale, value -> {
            draft.fontScale = value;
            size.setText(text("Taille du texte : {0} %", value));
        }));
        TextView line = label(text("Interligne : {0}", String.format(Locale.ROOT, "%.2f", draft.lineHeight)));
        form.addView(line);
        // The slider works in hundredths of line height, so 125 to 210 covers 1.25 to 2.10 and a
        // height of 1.5 starts at 150.
        form.addView(slider(125, 210, (int) Math.round(draft.lineHeight * 100), value -> {
            draft.lineHeight = value / 100.0;
            line.setText(text("Interligne : {0}", String.format(Locale.ROOT, "%.2f", draft.lineHeight)));
        }));
        TextView margin = label(text("Marges : {0}", draft.margin));
        form.addView(margin);
        form.addView(slider(8, 40, draft.margin, value -> {
            draft.margin = value;
            margin.setText(text("Marges : {0}", value));
        }));
        form.addView(label(text("Le texte s’adapte à la largeur de l’écran. Vos réglages sont conservés pour les EPUB.")));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        new AlertDialog.Builder(this).setTitle(text("Options de lecture")).setView(scroll)
                .setPositiveButton(text("Appliquer"), (dialog, which) -> {
                    // Saved, then applied through readerApply without reloading the section,
                    // unlike highlight changes.
                    draft.save(this);
                    settings = draft;
                    try {
                        web.evaluateJavascript("readerApply(" + settings.config(path(), asset("reader.css")) + ")", null);
                    } catch (Exception failure) {
                        toast(text("Les outils de lecture ne sont pas disponibles pour cette page."));
                    }
                })
                .setNegativeButton(text("Annuler"), null).show();
    }

    private interface Choice {
        void set(String value);
    }

    private interface Level {
        void set(int value);
    }

    private TextView label(String value) {
        TextView view = new TextView(this);
        view.setText(value);
        return view;
    }

    private RadioGroup choices(String[] labels, String[] values, String current, Choice choice) {
        RadioGroup group = new RadioGroup(this);
        for (int index = 0; index < labels.length; index++) {
            RadioButton button = new RadioButton(this);
            // Ids start at 1, so checked − 1 indexes values in the listener below.
            button.setId(index + 1);
            button.setText(labels[index]);
            group.addView(button);
            if (values[index].equals(current)) group.check(index + 1);
        }
        // Attached after the initial check, so preselecting the current value does not write it
        // back.
        group.setOnCheckedChangeListener((radio, checked) -> choice.set(values[checked - 1]));
        return group;
    }

    private SeekBar slider(int minimum, int maximum, int value, Level level) {
        SeekBar bar = new SeekBar(this);
        bar.setMax(maximum - minimum);
        // Progress is stored relative to the minimum and clamped into the range: for 70 to 220
        // with a value of 100, the maximum is 150 and the progress 30.
        bar.setProgress(Math.max(0, Math.min(maximum - minimum, value - minimum)));
        // Attached after setProgress, so the starting value is not reported back through level.
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean user) {
                level.set(minimum + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        return bar;
    }

    private void search() {
        EditText input = new EditText(this);
        input.setHint(PublicationText.text(language, "Mot ou expression"));
        new AlertDialog.Builder(this).setTitle(PublicationText.text(language, "Rechercher dans cette section")).setView(input)
                .setPositiveButton(PublicationText.text(language, "Rechercher"), (dialog, which) -> {
                    String wanted = input.getText().toString().trim();
                    // The count runs over the section text read by openSection, not over the
                    // rendered page.
                    matches = count(sectionText, wanted);
                    if (matches == 0) {
                        query = null;
                        toast(PublicationText.text(language, "Aucun résultat dans cette section."));
                    } else {
                        query = wanted;
                        // Starting at −1, the step(1) below lands on match 0, the first one.
                        match = -1;
                        step(1);
                    }
                    invalidateOptionsMenu();
                })
                .setNegativeButton(PublicationText.text(language, "Annuler"), null).show();
    }

    /** Non-overlapping matches of a word or phrase, whatever its case. */
    static int count(String text, String wanted) {
        if (wanted == null || wanted.isEmpty()) return 0;
        String haystack = text.toLowerCase(Locale.ROOT);
        String needle = wanted.toLowerCase(Locale.ROOT);
        int found = 0;
        // The search resumes after each whole match, so "aaaa" searched for "aa" counts 2, at
        // positions 0 and 2.
        for (int at = haystack.indexOf(needle); at >= 0; at = haystack.indexOf(needle, at + needle.length())) found++;
        return found;
    }

    private void step(int direction) {
        // Adding matches before the modulo keeps the index non-negative: with 3 matches, stepping
        // back from 0 gives (0 − 1 + 3) % 3 = 2, and stepping forward from −1 gives 0.
        match = (match + direction + matches) % matches;
        web.evaluateJavascript("readerSearch(" + JSONObject.quote(query) + "," + match + ")", null);
        invalidateOptionsMenu();
    }

    // ----- Highlights -----

    /** What the page's script tells the reader. */
    final class Bridge {
        @JavascriptInterface
        public void selected(String value) {
            runOnUiThread(() -> {
                try {
                    // Moved onto the UI thread before it touches selection. An empty or null value
                    // means nothing is selected, and invalid JSON is treated the same way.
                    selection = value == null || value.isEmpty() ? null : new JSONObject(value);
                } catch (Exception invalid) {
                    selection = null;
                }
            });
        }

        @JavascriptInterface
        public void unplaced(int count) {
            toast(text("{0} surlignage(s) de cette section ne peuvent pas être replacés. Ils restent dans la liste.", count));
        }

        @JavascriptInterface
        public void notFound() {
            toast(text("Impossible de retrouver ce passage dans cette version du livre. Le surlignage est conservé dans la liste."));
        }
    }

    private String rememberedColor() {
        // The stored colour is checked against COLORS; any value not in the list falls back to
        // yellow.
        String color = getSharedPreferences("epub_reader_preferences", MODE_PRIVATE).getString("highlightColor", "yellow");
        for (String known : COLORS) if (known.equals(color)) return color;
        return "yellow";
    }

    private String colorLabel(String color) {
        for (int index = 0; index < COLORS.length; index++) {
            if (COLORS[index].equals(color)) return text(COLOR_LABELS[index]);
        }
        // A colour that is not in COLORS is shown as its raw name.
        return color;
    }

    private void chooseColor() {
        String[] labels = new String[COLORS.length];
        for (int index = 0; index < labels.length; index++) labels[index] = text(COLOR_LABELS[index]);
        new AlertDialog.Builder(this).setTitle(text("Couleur des prochains surlignages"))
                .setItems(labels, (dialog, which) -> {
                    // Uses the same preference key that highlightDialog updates after a save.
                    getSharedPreferences("epub_reader_preferences", MODE_PRIVATE).edit()
                            .putString("highlightColor", COLORS[which]).apply();
                    toast(text("Couleur mémorisée : {0}", labels[which]));
                }).show();
    }

    private void highlight() {
        if (selection == null) {
            toast(text("Maintenez un mot, étendez la sélection, puis touchez Surligner."));
            return;
        }
        // The length is checked before the stored highlights are read.
        if (selection.optString("quote").length() > ReaderAnnotations.MAX_QUOTE) {
            toast(text("Sélectionnez un passage plus court, jusqu’à 12 000 caractères."));
            return;
        }
        JSONObject chosen = selection;
        JSONArray touched;
        try {
            // Finds the saved highlights of this path that overlap the selection.
            touched = ReaderAnnotationActions.intersecting(annotations.list(id), path(), chosen);
        } catch (Exception failure) {
            toast(text(failure, "Impossible de lire les surlignages. Réessayez."));
            return;
        }
        if (touched.length() == 0) {
            highlightDialog(text("Nouveau surlignage"), rememberedColor(), "", (color, note) ->
                    annotations.addNew(id, path(), chosen, color, note));
            return;
        }
        JSONObject existing = touched.optJSONObject(0);
        // More than one overlap, or a selection that reaches outside the single one, is refused.
        // For an existing highlight at 10 to 50, a selection from 20 to 30 opens its editor, while
        // one from 5 to 30 is refused.
        if (touched.length() > 1 || chosen.optInt("start") < existing.optInt("start")
                || chosen.optInt("end") > existing.optInt("end")) {
            toast(text("Sélectionnez un passage sans surlignage ou entièrement dans un seul surlignage."));
        } else if (chosen.optInt("start") == existing.optInt("start") && chosen.optInt("end") == existing.optInt("end")) {
            // The same passage again: add replaces its colour and note.
            highlightDialog(text("Modifier le surlignage"), existing.optString("color"), existing.optString("note"),
                    (color, note) -> annotations.add(id, path(), chosen, color, note));
        } else {
            editAnnotation(existing.optString("id"));
        }
    }

    private interface Save {
        void save(String color, String note) throws Exception;
    }

    /** Colour choices and the note field, shared by the new and edit dialogs. */
    private LinearLayout highlightForm(String color, String note, String[] chosen, EditText noteField) {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(48, 16, 48, 16);
        String[] labels = new String[COLORS.length];
        for (int index = 0; index < labels.length; index++) labels[index] = text(COLOR_LABELS[index]);
        form.addView(label(text("Couleur du surlignage")));
        // chosen is a one-element array, so the radio listener can pass the picked colour back to
        // the dialog that reads it on save.
        form.addView(choices(labels, COLORS, color, value -> chosen[0] = value));
        noteField.setHint(text("Note personnelle (facultative)"));
        noteField.setText(note);
        noteField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        form.addView(noteField);
        form.addView(label(text("2 000 caractères maximum")));
        return form;
    }

    private void highlightDialog(String title, String color, String note, Save save) {
        String[] chosen = {color};
        EditText noteField = new EditText(this);
        new AlertDialog.Builder(this).setTitle(title).setView(highlightForm(color, note, chosen, noteField))
                .setPositiveButton(text("Enregistrer le surlignage"), (dialog, which) -> {
                    try {
                        save.save(chosen[0], noteField.getText().toString());
                        // The remembered colour is updated only after the save succeeds.
                        getSharedPreferences("epub_reader_preferences", MODE_PRIVATE).edit()
                                .putString("highlightColor", chosen[0]).apply();
                        toast(text("Surlignage enregistré."));
                        repaint();
                    } catch (Exception failure) {
                        toast(text(failure, "Impossible d’enregistrer le surlignage. Réessayez."));
                    }
                })
                .setNegativeButton(text("Annuler"), null).show();
    }

    /** Opens a saved highlight of this section for its colour and note, or its removal. */
    void editAnnotation(String annotationId) {
        JSONObject item;
        try {
            item = ReaderAnnotationActions.find(annotations.list(id), path(), annotationId);
        } catch (Exception failure) {
            toast(text(failure, "Impossible de lire les surlignages. Réessayez."));
            return;
        }
        if (item == null) {
            toast(text("Ce surlignage n’est plus disponible."));
            return;
        }
        String[] chosen = {item.optString("color")};
        EditText noteField = new EditText(this);
        // The updatedAt value read when the dialog opens is what update and remove are given, not
        // a value read at the time of the tap.
        String stamp = item.optString("updatedAt");
        new AlertDialog.Builder(this).setTitle(text("Modifier ou supprimer le surlignage"))
                .setView(highlightForm(chosen[0], item.optString("note"), chosen, noteField))
                .setPositiveButton(text("Enregistrer"), (dialog, which) -> {
                    try {
                        annotations.update(id, annotationId, stamp, chosen[0], noteField.getText().toString());
                        toast(text("Surlignage enregistré."));
                        repaint();
                    } catch (Exception failure) {
                        toast(text(failure, "Impossible d’enregistrer le surlignage. Réessayez."));
                    }
                })
                .setNeutralButton(text("Supprimer"), (dialog, which) ->
                        new AlertDialog.Builder(this).setMessage(text("Supprimer ce surlignage et sa note ?"))
                                .setPositiveButton(text("Supprimer"), (confirm, button) -> {
                                    try {
                                        annotations.remove(id, annotationId, stamp);
                                        toast(text("Surlignage supprimé."));
                                        repaint();
                                    } catch (Exception failure) {
                                        toast(text(failure, "Impossible de supprimer le surlignage. Réessayez."));
                                    }
                                })
                                .setNegativeButton(text("Annuler"), null).show())
                .setNegativeButton(text("Annuler"), null).show();
    }

    /** Reloads the section so that the script paints the saved highlights again. */
    private void repaint() {
        // The old selection refers to the text as it was before the change, so it is dropped
        // before the reload.
        selection = null;
        openSection(section, null);
    }

    private void highlights() {
        JSONArray all;
        try {
            all = annotations.list(id);
        } catch (Exception failure) {
            toast(text(failure, "Impossible de lire les surlignages. Réessayez."));
            return;
        }
        if (all.length() == 0) {
            toast(text("Aucun surlignage dans ce livre."));
            return;
        }
        List<JSONObject> items = new ArrayList<>();
        String[] labels = new String[all.length()];
        for (int index = 0; index < labels.length; index++) {
            JSONObject item = all.optJSONObject(index);
            items.add(item);
            // Each entry reads "colour · quote", with the note on a second line when there is one.
            labels[index] = colorLabel(item.optString("color")) + " · " + item.optString("quote")
                    + (item.optString("note").isEmpty() ? "" : "\n" + item.optString("note"));
        }
        new AlertDialog.Builder(this).setTitle(text("Tous les surlignages"))
                .setItems(labels, (dialog, which) -> {
                    JSONObject item = items.get(which);
                    new AlertDialog.Builder(this).setTitle(text("Couleur et note")).setMessage(labels[which])
                            .setPositiveButton(text("Afficher le passage"), (inner, button) -> showPassage(item))
                            .setNegativeButton(PublicationText.text(language, "Fermer"), null).show();
                }).show();
    }

    void showPassage(JSONObject item) {
        int index = sectionOf(item.optString("path"));
        if (index < 0) {
            toast(text("Impossible de retrouver ce passage dans cette version du livre. Le surlignage est conservé dans la liste."));
            return;
        }
        // Set before openSection, so the pageScript of that load focuses this highlight.
        showAnnotation = item.optString("id");
        openSection(index, null);
    }

    private void pick(Intent intent, int request) {
        try {
            startActivityForResult(intent, request);
        } catch (RuntimeException missing) {
            toast(text("Aucune application n’est disponible pour choisir un fichier."));
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled picker or missing data leaves nothing to do; so does a reader without an
        // EPUB.
        Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
        if (uri == null || epub == null) return;
        if (request == EXPORT_ANNOTATIONS) {
            // The "wt" mode truncates, so a shorter export does not leave old bytes at the end of
            // the file.
            try (OutputStream output = getContentResolver().openOutputStream(uri, "wt")) {
                output.write(annotations.exportJson(id).getBytes(StandardCharsets.UTF_8));
                toast(text("Surlignages sauvegardés."));
            } catch (Exception failure) {
                toast(text("Impossible de sauvegarder ce fichier. Choisissez un autre emplacement."));
            }
        } else if (request == IMPORT_ANNOTATIONS) {
            String backup;
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                backup = new String(PublicationBook.readLimited(input, ReaderAnnotations.MAX_BYTES), StandardCharsets.UTF_8);
            } catch (Exception failure) {
                // A failure message starting with "Choisissez un fichier" is taken as the size
                // limit being exceeded; any other failure is reported as unreadable.
                toast(text(failure.getMessage() != null && failure.getMessage().startsWith("Choisissez un fichier")
                        ? "La sauvegarde dépasse la limite de 8 Mo." : "Impossible de lire cette sauvegarde."));
                return;
            }
            previewImport(backup);
        }
    }

    private void previewImport(String backup) {
        JSONObject preview;
        try {
            // The preview counts what would change, and its token is handed to mergeImport so the
            // merge follows the counts the user approved.
            preview = annotations.previewImport(id, backup);
        } catch (Exception failure) {
            toast(text(failure, "Impossible de lire cette sauvegarde."));
            return;
        }
        int added = preview.optInt("added");
        new AlertDialog.Builder(this).setTitle(text("Vérifier l’importation"))
                .setMessage(text("{0} à ajouter · {1} déjà présents · {2} en conflit", added,
                        preview.optInt("duplicates"), preview.optInt("conflicts")) + "\n\n"
                        + text("Vos surlignages actuels sont conservés. Les doublons et les passages en conflit ne les remplacent pas."))
                .setPositiveButton(text("Ajouter {0} surlignage(s)", added), (dialog, which) -> {
                    try {
                        JSONObject merged = annotations.mergeImport(id, backup, preview.optString("token"));
                        int count = merged.optInt("added");
                        toast(count == 0 ? text("Aucun nouveau surlignage à ajouter.") : text("{0} surlignage(s) ajouté(s).", count));
                        repaint();
                    } catch (Exception failure) {
                        toast(text(failure, "Impossible d’enregistrer le surlignage. Réessayez."));
                    }
                })
                .setNegativeButton(text("Annuler"), null).show();
    }

    // ----- PDF pages -----

    private void openPdf(Bundle saved) throws Exception {
        // The descriptor and renderer stay open in fields for later page renders and are closed in
        // onDestroy.
        descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        renderer = new PdfRenderer(descriptor);
        pageCount = renderer.getPageCount();
        // A document with no pages is handled like an unreadable file.
        if (pageCount < 1) throw PublicationBook.invalid();
        page = new ImageView(this);
        page.setAdjustViewBounds(true);
        // A horizontal scroller inside a vertical one lets a zoomed page be panned in both
        // directions.
        HorizontalScrollView across = new HorizontalScrollView(this);
        across.addView(page);
        ScrollView down = new ScrollView(this);
        down.addView(across);
        setContentView(down);
        // The saved zoom is clamped to 1 to 4 here, and showPage later clamps it to the page's own
        // limit.
        if (saved != null) zoom = Math.max(1f, Math.min(4f, saved.getFloat("zoom", 1f)));
        showPage(saved == null ? 0 : saved.getInt("page"));
    }

    void showPage(int index) {
        // Out-of-range indexes are ignored before any state changes.
        if (index < 0 || index >= pageCount) return;
        pageIndex = index;
        // The menu is refreshed before rendering, so even a page that fails to draw updates the
        // position and arrows.
        invalidateOptionsMenu();
        try (PdfRenderer.Page current = renderer.openPage(index)) {
            int screen = Math.max(1, getResources().getDisplayMetrics().widthPixels);
            // The widest bitmap of this page within MAX_PIXELS bounds the zoom, so every step the menu offers draws.
            maxZoom = (float) Math.min(4, Math.floor(Math.sqrt((double) MAX_PIXELS * Math.max(1, current.getWidth())
                    / Math.max(1, current.getHeight()))) / screen);
            // A taller page can lower zoom here, and it stays lowered for the following pages.
            zoom = Math.max(1f, Math.min(zoom, maxZoom));
            int width = Math.round(screen * zoom);
            // Height follows the page's aspect ratio and is computed in long: at 1080 pixels wide,
            // a 612×792 page gives 1080 × 792 / 612 = 1397.
            long height = Math.max(1L, (long) width * current.getHeight() / Math.max(1, current.getWidth()));
            // When even zoom 1 exceeds the limit, because maxZoom is below 1 for a very tall page,
            // the clamp keeps zoom at 1 and this check refuses the page.
            if ((long) width * height > MAX_PIXELS) {
                page.setImageDrawable(null);
                toast(PublicationText.text(language, "Le document est trop volumineux pour être affiché sur cet appareil."));
                return;
            }
            Bitmap bitmap = Bitmap.createBitmap(width, (int) height, Bitmap.Config.ARGB_8888);
            // The bitmap is filled with white first, so areas the page leaves transparent show
            // white.
            bitmap.eraseColor(Color.WHITE);
            current.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            page.setImageBitmap(bitmap);
        } catch (OutOfMemoryError tooLarge) {
            toast(PublicationText.text(language, "Le document est trop volumineux pour être affiché sur cet appareil."));
        } catch (Exception failure) {
            page.setImageDrawable(null);
            toast(PublicationText.text(language, "Cette page ne peut pas être affichée. Essayez une autre page."));
        }
    }

    private void goToPage() {
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setHint(PublicationText.text(language, "Numéro de page"));
        new AlertDialog.Builder(this).setTitle(PublicationText.text(language, "Aller à la page")).setView(input)
                .setPositiveButton(PublicationText.text(language, "Afficher"), (dialog, which) -> {
                    int number;
                    try {
                        // Empty or non-numeric input becomes 0, which the range check below
                        // refuses; "12" shows index 11.
                        number = Integer.parseInt(input.getText().toString().trim());
                    } catch (NumberFormatException invalid) {
                        number = 0;
                    }
                    if (number < 1 || number > pageCount) {
                        toast(PublicationText.text(language, "Indiquez un numéro entre 1 et {0}.", pageCount));
                    } else {
                        showPage(number - 1);
                    }
                })
                .setNegativeButton(PublicationText.text(language, "Annuler"), null).show();
    }
}
