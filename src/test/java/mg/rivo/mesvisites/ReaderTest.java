/*
 * Exercises PublicationReaderActivity under Robolectric for stored EPUB and PDF publications. Each
 * test stores a fixture file with Fixtures.stored, opens the reader with its id and language, and
 * drives the options menu and its dialogs. Dialog buttons are pressed through press, which runs
 * queued main-thread work before any check. EPUB checks read the JavaScript last evaluated in the
 * reader's web view and its loaded URL. PDF checks read the bitmap drawn into the page view, the
 * position shown in menu titles and any toast.
 */
package mg.rivo.mesvisites;

import static mg.rivo.mesvisites.Fixtures.app;
import static mg.rivo.mesvisites.Fixtures.find;
import static mg.rivo.mesvisites.Fixtures.menu;
import static mg.rivo.mesvisites.Fixtures.stored;
import static mg.rivo.mesvisites.Fixtures.title;
import static mg.rivo.mesvisites.Fixtures.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    static PublicationReaderActivity open(String id, String language, String href) {
        // Carries the id and language, adds chapterHref only when one is given, and setup takes
        // the activity through to resumed and visible.
        Intent intent = new Intent(app(), PublicationReaderActivity.class).putExtra("id", id).putExtra("language", language);
        if (href != null) intent.putExtra("chapterHref", href);
        return Robolectric.buildActivity(PublicationReaderActivity.class, intent).setup().get();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(int button) {
        // Clicks a button of the most recent dialog and idles the main looper so the reader's
        // follow-up work has run before assertions.
        dialog().getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static <T extends View> List<T> all(View view, Class<T> type, List<T> found) {
        // Collects matching views depth-first in child order, so list indexes follow the layout
        // order of the form.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) all(((ViewGroup) view).getChildAt(index), type, found);
        }
        return found;
    }

    private static String script(PublicationReaderActivity reader) {
        // Only the last evaluated script is kept, so each check reads the call made by the most
        // recent action.
        return shadowOf(reader.web).getLastEvaluatedJavascript();
    }

    @Test
    public void readingOptionsAreAppliedKeptAndClamped() throws Exception {
        String id = stored("livre.epub", Fixtures.epub("Livre", "<p>Un</p>"), "fr", "study").getString("id");
        PublicationReaderActivity reader = open(id, "fr", null);
        shadowOf(reader).clickMenuItem(PublicationReaderActivity.OPTIONS);
        assertEquals("Options de lecture", shadowOf(dialog()).getTitle().toString());
        View form = shadowOf(dialog()).getView();
        assertTrue(Fixtures.text(form).contains("Le texte s’adapte à la largeur de l’écran. Vos réglages sont conservés pour les EPUB."));
        List<RadioGroup> choices = all(form, RadioGroup.class, new ArrayList<>());
        // Ids 3 and 2 in the first two radio groups give the night theme and sans font asserted
        // below.
        choices.get(0).check(3);
        choices.get(1).check(2);
        List<SeekBar> sliders = all(form, SeekBar.class, new ArrayList<>());
        // Each slider holds its value minus its minimum: progress 80 is 150 %, 55 gives line
        // height 1.8, and 22 gives margin 30.
        sliders.get(0).setProgress(150 - 70);
        sliders.get(1).setProgress(180 - 125);
        sliders.get(2).setProgress(30 - 8);
        assertTrue(Fixtures.text(form).contains("Taille du texte : 150 %"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(script(reader), script(reader).startsWith("readerApply({\"theme\":\"night\",\"fontFamily\":\"sans\",\"fontScale\":150,\"lineHeight\":1.8,\"margin\":30"));

        // Another screen starts with them.
        PublicationReaderActivity next = open(id, "fr", null);
        // The choices are stored, so a newly opened reader passes them to readerInit.
        assertTrue(next.pageScript().contains("readerInit({\"theme\":\"night\",\"fontFamily\":\"sans\",\"fontScale\":150"));

        // Invalid stored values are replaced on load: the unknown theme falls back to day,
        // fontScale 500 is capped at 220, margin 2 is raised to 8 and a NaN line height becomes
        // 1.6, while the valid sans font is kept.
        app().getSharedPreferences("epub_reader_preferences", 0).edit().putString("theme", "rouge").putInt("fontScale", 500)
                .putInt("margin", 2).putFloat("lineHeight", Float.NaN).commit();
        assertTrue(open(id, "fr", null).pageScript().contains(
                "readerInit({\"theme\":\"day\",\"fontFamily\":\"sans\",\"fontScale\":220,\"lineHeight\":1.6,\"margin\":8"));
    }

    @Test
    public void theTitleIsHiddenAndShownAgain() throws Exception {
        String id = stored("livre.epub", Fixtures.epub("Livre", "<p>Un</p>"), "en", "study").getString("id");
        PublicationReaderActivity reader = open(id, "en", null);
        assertEquals("Hide title", title(reader, PublicationReaderActivity.TITLE));
        shadowOf(reader).clickMenuItem(PublicationReaderActivity.TITLE);
        // Hiding clears DISPLAY_SHOW_TITLE, and the menu label switches to offer the opposite
        // action.
        assertEquals(0, reader.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);
        assertEquals("Show title", title(reader, PublicationReaderActivity.TITLE));
        shadowOf(reader).clickMenuItem(PublicationReaderActivity.TITLE);
        assertTrue((reader.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE) != 0);
    }

    private static void search(PublicationReaderActivity reader, String words) {
        shadowOf(reader).clickMenuItem(PublicationReaderActivity.SEARCH);
        find(shadowOf(dialog()).getView(), EditText.class).setText(words);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void searchStepsThroughTheSectionsMatches() throws Exception {
        // The first section holds paix three times, once capitalised, so the count of 3 shows that
        // matching ignores case and that the second section's match is not counted.
        String id = stored("livre.epub", Fixtures.epub("Livre", "<p>La paix, encore la Paix, toujours la paix.</p>", "<p>paix</p>"),
                "fr", "study").getString("id");
        PublicationReaderActivity reader = open(id, "fr", null);
        search(reader, "paix");
        assertEquals("Résultat 1 / 3", title(reader, PublicationReaderActivity.RESULT));
        assertEquals("readerSearch(\"paix\",0)", script(reader));
        // NEXT and PREVIOUS wrap around: from result 2, two steps back reach result 3, which is
        // sent to the page as the zero-based index 2.
        shadowOf(reader).clickMenuItem(PublicationReaderActivity.NEXT);
        assertEquals("Résultat 2 / 3", title(reader, PublicationReaderActivity.RESULT));
        shadowOf(reader).clickMenuItem(PublicationReaderActivity.PREVIOUS);
        shadowOf(reader).clickMenuItem(PublicationReaderActivity.PREVIOUS);
        assertEquals("Résultat 3 / 3", title(reader, PublicationReaderActivity.RESULT));
        assertEquals("readerSearch(\"paix\",2)", script(reader));
        // Searching keeps the first section loaded.
        assertEquals(PublicationReaderActivity.ORIGIN + "OEBPS/ch1.xhtml", shadowOf(reader.web).getLastLoadedUrl());
        shadowOf(reader).clickMenuItem(PublicationReaderActivity.CLOSE_SEARCH);
        // Closing the search sends an empty query with index -1, and the section position title
        // comes back.
        assertEquals("readerSearch('', -1)", script(reader));
        assertEquals("Section 1 / 2", title(reader, PublicationReaderActivity.POSITION));

        // A query with no match shows a toast and leaves no result item in the menu.
        search(reader, "guerre");
        assertEquals("Aucun résultat dans cette section.", toast());
        assertEquals(null, menu(reader).findItem(PublicationReaderActivity.RESULT));
    }

    private static int width(PublicationReaderActivity reader) {
        // The cast holds only while a page bitmap is drawn.
        Bitmap bitmap = ((BitmapDrawable) reader.page.getDrawable()).getBitmap();
        return bitmap.getWidth();
    }

    @Test
    public void pdfPagesAreDrawnAndSteppedThrough() throws Exception {
        // Three pages whose heights go to the fixture; the last is drawn at width * 396 / 612 in
        // integer arithmetic, for example 698 px when the page is 1080 px wide.
        String id = stored("Cahier.pdf", Fixtures.pdf(792, 792, 396), "fr", "meetings").getString("id");
        PublicationReaderActivity reader = open(id, "fr", null);
        assertEquals("Page 1 / 3", title(reader, PublicationReaderActivity.POSITION));
        assertFalse(menu(reader).findItem(PublicationReaderActivity.PREVIOUS).isEnabled());
        int width = width(reader);
        // At the starting zoom the page fills the screen width, and PREVIOUS is disabled on page
        // 1.
        assertEquals(reader.getResources().getDisplayMetrics().widthPixels, width);
        shadowOf(reader).clickMenuItem(PublicationReaderActivity.NEXT);
        assertEquals("Page 2 / 3", title(reader, PublicationReaderActivity.POSITION));

        shadowOf(reader).clickMenuItem(PublicationReaderActivity.GO_TO_PAGE);
        // 9 lies outside 1 to 3, so a toast is shown and the reader stays on page 2.
        find(shadowOf(dialog()).getView(), EditText.class).setText("9");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Indiquez un numéro entre 1 et 3.", toast());
        assertEquals("Page 2 / 3", title(reader, PublicationReaderActivity.POSITION));
        shadowOf(reader).clickMenuItem(PublicationReaderActivity.GO_TO_PAGE);
        find(shadowOf(dialog()).getView(), EditText.class).setText("3");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Page 3 / 3", title(reader, PublicationReaderActivity.POSITION));
        assertFalse(menu(reader).findItem(PublicationReaderActivity.NEXT).isEnabled());
        assertEquals(width * 396 / 612, ((BitmapDrawable) reader.page.getDrawable()).getBitmap().getHeight());

        shadowOf(reader).clickMenuItem(PublicationReaderActivity.ZOOM_IN);
        // One zoom step multiplies the width by 1.5, rounded; stepping back restores the base
        // width, where ZOOM_OUT is disabled.
        assertEquals(Math.round(width * 1.5f), width(reader));
        shadowOf(reader).clickMenuItem(PublicationReaderActivity.ZOOM_OUT);
        assertEquals(width, width(reader));
        assertFalse(menu(reader).findItem(PublicationReaderActivity.ZOOM_OUT).isEnabled());
    }

    @Test
    @Config(qualifiers = "w360dp-xxhdpi")
    public void theLastZoomStepOfferedStillDrawsThePage() throws Exception {
        String id = stored("Lettre.pdf", Fixtures.pdf(792), "fr", "other").getString("id");
        PublicationReaderActivity reader = open(id, "fr", null);
        // Zooms in at most eight times, stopping once the item is disabled; the last step offered
        // must still draw a page wider than 1080 × 2.25 = 2430 px, with no toast.
        for (int step = 0; step < 8 && menu(reader).findItem(PublicationReaderActivity.ZOOM_IN).isEnabled(); step++) {
            shadowOf(reader).clickMenuItem(PublicationReaderActivity.ZOOM_IN);
        }
        assertFalse(menu(reader).findItem(PublicationReaderActivity.ZOOM_IN).isEnabled());
        assertTrue(width(reader) > 1080 * 2.25f);
        assertEquals(null, toast());
    }

    @Test
    public void aPageTooLargeForTheDeviceIsNotDrawn() throws Exception {
        // A 200000 page size cannot be drawn: the reader shows the English message for language en
        // and leaves the page view without a drawable.
        String id = stored("Plan.pdf", Fixtures.pdf(200000), "fr", "other").getString("id");
        PublicationReaderActivity reader = open(id, "en", null);
        assertEquals("This document is too large to display on this device.", toast());
        assertEquals(null, reader.page.getDrawable());
    }
}
