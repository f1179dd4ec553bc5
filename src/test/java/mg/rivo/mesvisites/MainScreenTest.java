/*
 * Tests MainActivity, which hosts the main WebView page and its "Android" bridge, and the
 * publication reader's EPUB loading. The activity tests cover data loading and saving, scheduling
 * reminder alarms, and handing destinations from notification intents to the page. They also cover
 * keeping the WebView across a rotation and deciding when the page should show the daily text.
 * Values queued for the page are read through `pending()` at start, or pushed later as an
 * `appPending(...)` script that the tests parse back.
 */
package mg.rivo.mesvisites;

import static mg.rivo.mesvisites.Fixtures.app;
import static mg.rivo.mesvisites.Fixtures.data;
import static mg.rivo.mesvisites.Fixtures.settle;
import static mg.rivo.mesvisites.Fixtures.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The bridge the page script sees. The tests call it directly, as the page would.
     */
    static MainActivity.Bridge bridge(MainActivity activity) {
        return (MainActivity.Bridge) shadowOf(activity.web).getJavascriptInterface("Android");
    }

    @Test
    public void startLoadsThePageWithItsBridgeAndAsksToNotify() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("file:///android_asset/index.html", shadowOf(activity.web).getLastLoadedUrl());
        // With nothing saved, `load()` returns an empty schema-1 document with empty contacts and
        // appointments and a settings object.
        JSONObject data = new JSONObject(bridge(activity).load());
        assertEquals(1, data.getInt("schema"));
        assertEquals("MesVisites", data.getString("app"));
        assertEquals(0, data.getJSONArray("contacts").length());
        assertEquals(0, data.getJSONArray("appointments").length());
        assertTrue(data.get("settings") instanceof JSONObject);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void saveWritesTheDataAndArmsTheComingAppointment() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        JSONObject data = data("reminders", true);
        data.getJSONArray("contacts").put(new JSONObject().put("id", "c1").put("type", "interested"));
        data.getJSONArray("appointments").put(new JSONObject().put("id", "a1").put("contactId", "c1")
                .put("date", tomorrow.toString()).put("time", "10:00").put("duration", 30).put("reminder", 60)
                .put("status", "planned"));
        assertTrue(bridge(activity).save(data.toString()));
        settle();
        assertEquals(data.toString(), DataStore.read(app()));
        ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm reminder = null;
        // The alarm is found by the appointment id stored in its pending intent. Other alarms may
        // also be scheduled.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if ("a1".equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("appointmentId"))) reminder = alarm;
        }
        assertEquals(tomorrow.atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), reminder.triggerAtTime);
    }

    @Test
    public void refusedDataIsReportedAndTheSavedDataStays() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String saved = data().toString();
        assertTrue(bridge(activity).save(saved));
        // A schema the app does not accept makes `save` return false, and the previously saved
        // data stays as it was.
        assertFalse(bridge(activity).save(saved.replace("\"schema\":1", "\"schema\":2")));
        settle();
        assertEquals("Impossible d’enregistrer les données. Vérifiez l’espace libre et le format (8 Mo maximum).", toast());
        assertEquals(saved, DataStore.read(app()));
    }

    @Test
    public void notificationIntentsReachThePageAsDestinations() throws Exception {
        DataStore.write(app(), data("uiLanguage", "en").toString());
        Intent open = new Intent(app(), MainActivity.class).putExtra("appointmentId", "a1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, open).setup();
        JSONObject pending = new JSONObject(bridge(controller.get()).pending());
        assertEquals("appointments", pending.getJSONObject("destination").getString("section"));
        assertEquals("a1", pending.getJSONObject("destination").getString("id"));
        // A start toward a destination is not a startup that shows the daily text.
        assertFalse(pending.getBoolean("dailyText"));

        // A new intent reaches the running activity and is pushed to the page as a script once the
        // main looper runs.
        controller.newIntent(new Intent(app(), MainActivity.class).putExtra("reportMonth", "2026-11"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        String script = shadowOf(controller.get().web).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("appPending("));
        // The first 11 characters are "appPending(" and the last is ")". The argument left between
        // them is a JSON string literal, which is wrapped in an array to unquote it before it is
        // parsed as an object.
        JSONObject pushed = new JSONObject(new JSONArray("[" + script.substring(11, script.length() - 1) + "]").getString(0));
        assertEquals("report", pushed.getJSONObject("destination").getString("section"));
        assertEquals("2026-11", pushed.getJSONObject("destination").getString("month"));
    }

    @Test
    public void turningTheScreenKeepsThePageWithItsUnsavedEdits() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView page = controller.get().web;
        Configuration turned = new Configuration(controller.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(turned);
        // Rotation must keep the same WebView instance, so edits the page has not saved survive.
        assertSame(page, controller.get().web);
    }

    @Test
    public void dailyTextIsAskedOnAClaimedStartupAndAFreshReturnOnly() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(new JSONObject(bridge(activity).pending()).getBoolean("dailyText"));

        // Back from a screen that this one started: not a fresh return.
        activity.launch(new Intent(Intent.ACTION_VIEW));
        controller.pause().stop().restart().start().resume();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity.web).getLastEvaluatedJavascript());

        // The user left the app and came back.
        controller.pause().stop().restart().start().resume();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("appPending(\"{\\\"dailyText\\\":true}\")", shadowOf(activity.web).getLastEvaluatedJavascript());

        // A re-created screen does not claim the startup again.
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(new Bundle()).get();
        assertFalse(new JSONObject(bridge(restored).pending()).getBoolean("dailyText"));
    }

    @Test
    public void theReaderOpensAnEpubAtTheNamedSectionAndStepsOn() throws Exception {
        JSONObject book = Fixtures.stored("livre.epub", Fixtures.epub("Livre",
                "<h1>Un</h1>", "<h1>Deux</h1><p id=\"p2\">Ici.</p>", "<h1>Trois</h1>"), "fr", "study");
        Intent open = new Intent(app(), PublicationReaderActivity.class).putExtra("id", book.getString("id"))
                .putExtra("chapterHref", "OEBPS/ch2.xhtml#p2").putExtra("language", "fr");
        PublicationReaderActivity reader = Robolectric.buildActivity(PublicationReaderActivity.class, open).setup().get();
        // The named section is loaded with its fragment. The position title counts sections from
        // 1.
        assertEquals(PublicationReaderActivity.ORIGIN + "OEBPS/ch2.xhtml#p2", shadowOf(reader.web).getLastLoadedUrl());
        assertEquals("Section 2 / 3", Fixtures.title(reader, PublicationReaderActivity.POSITION));
        shadowOf(reader).clickMenuItem(PublicationReaderActivity.NEXT);
        // NEXT steps to the following section's file, without a fragment.
        assertEquals(PublicationReaderActivity.ORIGIN + "OEBPS/ch3.xhtml", shadowOf(reader.web).getLastLoadedUrl());
        // Section files come from the EPUB itself; nothing else is fetched.
        assertTrue(new String(reader.serve(android.net.Uri.parse(PublicationReaderActivity.ORIGIN + "OEBPS/ch3.xhtml"))
                .getData().readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Trois</h1>"));
        // Any URL outside the reader's origin is answered with 404.
        assertEquals(404, reader.serve(android.net.Uri.parse("https://www.jw.org/fr/")).getStatusCode());
    }

    @Test
    public void aMissingDocumentSaysSoInTheReader() {
        // No stored document has this id, so the reader shows its English failure text in the
        // content view.
        Intent open = new Intent(app(), PublicationReaderActivity.class).putExtra("id", "0".repeat(64)).putExtra("language", "en");
        PublicationReaderActivity reader = Robolectric.buildActivity(PublicationReaderActivity.class, open).setup().get();
        assertTrue(Fixtures.text(reader.findViewById(android.R.id.content)).contains("This document could not be opened. Return to the library and import it again."));
    }
}
