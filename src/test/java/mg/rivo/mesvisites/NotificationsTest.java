/*
 * Drives the app's five scheduled notifications under Robolectric: appointment and agenda
 * reminders, goal-pace alerts, the monthly report reminder, the daily briefing and the Bible
 * reading reminder. The end-to-end tests write a JSON document with DataStore.write and then call
 * a scheduler's sync or send a broadcast to a receiver. They then read back the alarms armed in
 * the shadow AlarmManager and the notifications posted in the shadow NotificationManager. The data
 * is written before the scheduler runs, since sync receives only the context. The other tests call
 * the deciding methods (behind, counts, plan, signature, markFired) directly with fixed dates, so
 * their results do not depend on the real calendar.
 */
package mg.rivo.mesvisites;

import static mg.rivo.mesvisites.Fixtures.app;
import static mg.rivo.mesvisites.Fixtures.await;
import static mg.rivo.mesvisites.Fixtures.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    @Before
    public void allowNotifications() {
        // Grants POST_NOTIFICATIONS before every test so that posting is permitted on platforms
        // that require this runtime permission.
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf(app().getSystemService(AlarmManager.class));
    }

    /** The alarm armed for an action, and for an item when one is named. */
    private static ShadowAlarmManager.ScheduledAlarm alarm(String action, String item) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // The action must match exactly; a named item may appear as either the appointmentId
            // or the agendaItemId extra, so one lookup serves appointments and agenda items, and
            // the first matching alarm wins.
            if (action.equals(intent.getAction()) && (item == null || item.equals(intent.getStringExtra("appointmentId"))
                    || item.equals(intent.getStringExtra("agendaItemId")))) {
                return alarm;
            }
        }
        return null;
    }

    private static Notification posted(String tag, int id) {
        // Looks a notification up by tag and id; a null result is how the tests assert that
        // nothing was posted under that pair.
        return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(tag, id);
    }

    private static Intent opens(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private static long at(LocalDate day, int hour) {
        // Epoch milliseconds for the whole hour on that day in the system zone, comparable with
        // triggerAtTime; tomorrow with hour 9 gives tomorrow at 09:00 local.
        return day.atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * Sends a check's broadcast to its receiver and waits until its sync has armed the next alarm and its thread,
     * which posts after arming, has ended.
     */
    private static ShadowAlarmManager.ScheduledAlarm check(String action, Class<?> receiver) throws Exception {
        app().sendBroadcast(new Intent(action).setClass(app(), receiver));
        // Threads are recognised only by the ministere- name prefix, so work run on a differently
        // named thread would not be waited for.
        await(() -> alarm(action, null) != null && Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().startsWith("ministere-")));
        return alarm(action, null);
    }

    private static JSONObject appointment(String id, LocalDateTime start, int reminder) throws Exception {
        // Builds a planned 30-minute appointment for contact c1, with date and time stored as
        // separate ISO date and HH:mm strings, so seconds are dropped; reminder is the lead time
        // in minutes, as the 09:00 alarm for a 10:00 start with 60 shows below.
        return new JSONObject().put("id", id).put("contactId", "c1").put("date", start.toLocalDate().toString())
                .put("time", start.format(DateTimeFormatter.ofPattern("HH:mm"))).put("duration", 30)
                .put("reminder", reminder).put("status", "planned");
    }

    @Test
    public void anAppointmentReminderIsPostedAndOpensTheAppointment() throws Exception {
        // Ten minutes ahead with a 30-minute lead, a1's reminder moment is already past, yet the
        // test expects an alarm for it that it can fire.
        LocalDateTime soon = LocalDateTime.now().plusMinutes(10);
        JSONObject data = data("reminders", true, "uiLanguage", "en");
        data.getJSONArray("contacts").put(new JSONObject().put("id", "c1").put("type", "interested"));
        data.getJSONArray("appointments").put(appointment("a1", soon, 30))
                .put(appointment("a2", LocalDate.now().plusDays(1).atTime(10, 0), 60));
        DataStore.write(app(), data.toString());
        ReminderScheduler.sync(app());

        // Fires a1's alarm by hand, then idles the main looper so the receiver's work has run
        // before the notification is read.
        alarms().fireAlarm(alarm(ReminderScheduler.ACTION, "a1"));
        shadowOf(Looper.getMainLooper()).idle();
        // Reminder notifications are tagged with the item id and always use id 1.
        Notification notification = posted("a1", 1);
        assertEquals("My ministry", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("You have an appointment on " + soon.format(DateTimeFormatter.ofPattern("dd/MM 'at' HH:mm")) + ".",
                notification.extras.getString(Notification.EXTRA_TEXT));
        Intent open = opens(notification);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("mesvisites://appointment/a1", open.getDataString());
        assertEquals("a1", open.getStringExtra("appointmentId"));
        // The refill keeps the next reminder armed and does not arm the delivered one again.
        await(() -> alarm(ReminderScheduler.ACTION, "a1") == null);
        // a2 starts tomorrow at 10:00 with a 60-minute lead, so its alarm is expected at tomorrow
        // 09:00.
        assertEquals(at(LocalDate.now().plusDays(1), 9), alarm(ReminderScheduler.ACTION, "a2").triggerAtTime);
    }

    @Test
    public void goalAlertsWhenServiceIsBehindThePace() throws Exception {
        DataStore.write(app(), data("uiLanguage", "en", "goalAlerts", true, "goalAlertTime", "00:00").toString());
        ShadowAlarmManager.ScheduledAlarm next = check(GoalScheduler.ACTION, GoalReceiver.class);
        // With goalAlertTime 00:00, the next check is armed for the coming midnight.
        assertEquals(at(LocalDate.now().plusDays(1), 0), next.triggerAtTime);
        LocalDate today = LocalDate.now();
        Notification notification = posted("ministry_goals", 1400);
        // On the service year's first day no alert is expected and the test stops; on any other
        // day the fixture's empty record counts as behind.
        if (today.equals(GoalMath.serviceYearStart(today))) {
            // Nothing is expected yet on the first day of the service year.
            assertNull(notification);
            return;
        }
        assertEquals("Your personal progress", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your recorded hours are behind the planned pace. Check your report and schedule.",
                notification.extras.getString(Notification.EXTRA_TEXT));
        // The alert leads to the goals report link and sets the openGoals extra.
        assertEquals("mesvisites://goals/report", opens(notification).getDataString());
        assertTrue(opens(notification).getBooleanExtra("openGoals", false));
    }

    @Test
    public void theMonthlyReportReminderOpensLastMonthsReport() throws Exception {
        // The Malagasy interface is chosen here, so the expected title below is in that language.
        DataStore.write(app(), data("uiLanguage", "mg", "reportReminder", true, "reportReminderTime", "00:00").toString());
        ShadowAlarmManager.ScheduledAlarm next = check(MonthlyReportScheduler.ACTION, MonthlyReportReceiver.class);
        // The reminder re-arms for the first of next month at the set 00:00 and points at the
        // previous month: a run in March opens the February report.
        assertEquals(at(YearMonth.now().plusMonths(1).atDay(1), 0), next.triggerAtTime);
        String month = YearMonth.now().minusMonths(1).toString();
        Notification notification = posted("ministry_monthly_report", 1500);
        assertEquals("Omano ny tatitra isam-bolana", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("mesvisites://reports/" + month, opens(notification).getDataString());
        assertEquals(month, opens(notification).getStringExtra("reportMonth"));
    }

    @Test
    public void theDailyBriefingCountsWhatIsDue() throws Exception {
        // No uiLanguage is given, and the expected title and text are French.
        JSONObject data = data("dailyBriefing", true, "dailyBriefingTime", "00:00");
        data.getJSONArray("contacts").put(new JSONObject().put("id", "c1").put("type", "interested"));
        // Today's 23:59 appointment plus an objective overdue by three days make the count of 2
        // expected in the text.
        data.getJSONArray("appointments").put(appointment("a1", LocalDate.now().atTime(23, 59), 0));
        data.getJSONArray("objectives").put(new JSONObject().put("id", "o1").put("status", "planned")
                .put("dueDate", LocalDate.now().minusDays(3).toString()));
        DataStore.write(app(), data.toString());
        ShadowAlarmManager.ScheduledAlarm next = check(DailyBriefingScheduler.ACTION, DailyBriefingReceiver.class);
        assertEquals(at(LocalDate.now().plusDays(1), 0), next.triggerAtTime);
        Notification notification = posted("ministry_daily_briefing", 1600);
        assertEquals("Votre programme et vos priorités", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("2 éléments à vérifier dans votre programme. Ouvrez les éléments importants.",
                notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("mesvisites://important/today", opens(notification).getDataString());
        assertTrue(opens(notification).getBooleanExtra("openImportant", false));
    }

    private static JSONObject reading(LocalDate start, JSONArray history, int completed) throws Exception {
        // Builds an enabled, unpaused version-1 reading plan; completed must equal what the
        // history covers, as the last test shows.
        return new JSONObject().put("version", 1).put("enabled", true).put("paused", false).put("completed", completed)
                .put("startDate", start.toString()).put("history", history);
    }

    @Test
    public void theReadingReminderComesWhenTodaysReadingIsNotLogged() throws Exception {
        JSONObject data = data("uiLanguage", "en", "bibleReminder", true, "bibleReminderTime", "00:00");
        // Started yesterday with an empty history, so nothing is logged for today and the reminder
        // is posted.
        data.put("bibleReading", reading(LocalDate.now().minusDays(1), new JSONArray(), 0));
        DataStore.write(app(), data.toString());
        ShadowAlarmManager.ScheduledAlarm next = check(BibleReminderScheduler.ACTION, BibleReminderReceiver.class);
        assertEquals(at(LocalDate.now().plusDays(1), 0), next.triggerAtTime);
        Notification notification = posted("ministry_bible_reading", 1700);
        assertEquals("Your reading moment", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("mesvisites://bible-reading/today", opens(notification).getDataString());
        assertTrue(opens(notification).getBooleanExtra("openBibleReading", false));
    }

    @Test
    public void afterARebootAllFiveAreArmedAgain() throws Exception {
        // All five features are switched on, and the appointment lies two days ahead so its
        // reminder is still in the future at boot.
        JSONObject data = data("reminders", true, "goalAlerts", true, "reportReminder", true, "dailyBriefing", true,
                "bibleReminder", true);
        data.getJSONArray("contacts").put(new JSONObject().put("id", "c1").put("type", "interested"));
        data.getJSONArray("appointments").put(appointment("a1", LocalDate.now().plusDays(2).atTime(10, 0), 60));
        data.put("bibleReading", reading(LocalDate.now(), new JSONArray(), 0));
        DataStore.write(app(), data.toString());
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app(), BootReceiver.class));
        // Exactly five alarms are awaited, then each action is checked by name, so two alarms for
        // one action cannot pass.
        await(() -> alarms().getScheduledAlarms().size() == 5);
        for (String action : new String[]{ReminderScheduler.ACTION, GoalScheduler.ACTION, MonthlyReportScheduler.ACTION,
                DailyBriefingScheduler.ACTION, BibleReminderScheduler.ACTION}) {
            assertNotNull(action, alarm(action, null));
        }
    }

    @Test
    public void remindersFollowTheItemsAsTheyAreNow() throws Exception {
        LocalDateTime soon = LocalDateTime.now().plusMinutes(10);
        // A signature is acted on once.
        String signature = ReminderScheduler.signature(appointment("x1", soon.plusDays(3), 30), false);
        // markFired returns true on the first call and false for the same signature afterwards, so
        // the record outlasts a single call.
        assertTrue(ReminderScheduler.markFired(app(), signature, false));
        assertFalse(ReminderScheduler.markFired(app(), signature, false));
        JSONObject data = data("reminders", true);
        data.getJSONArray("contacts").put(new JSONObject().put("id", "c1").put("type", "interested"))
                .put(new JSONObject().put("id", "c2").put("type", "interested").put("archived", true));
        data.getJSONArray("appointments").put(appointment("a1", soon, 30))
                .put(appointment("a3", soon, 30).put("contactId", "c2"));
        // Agenda items point at objectives: g1 follows the in_progress o1 and g2 the done o2.
        data.getJSONArray("objectives").put(new JSONObject().put("id", "o1").put("status", "in_progress"))
                .put(new JSONObject().put("id", "o2").put("status", "done"));
        data.getJSONArray("agendaItems").put(appointment("g1", soon.plusDays(1), 15).put("objectiveId", "o1"))
                .put(appointment("g2", soon.plusDays(1), 15).put("objectiveId", "o2"));
        DataStore.write(app(), data.toString());
        ReminderScheduler.sync(app());
        // An archived contact and a finished objective arm nothing.
        assertNull(alarm(ReminderScheduler.ACTION, "a3"));
        assertNull(alarm(ReminderScheduler.ACTION, "g2"));
        assertNotNull(alarm(ReminderScheduler.ACTION, "g1"));

        // The appointment is moved after its alarm was set: the old alarm notifies nothing.
        ShadowAlarmManager.ScheduledAlarm stale = alarm(ReminderScheduler.ACTION, "a1");
        // Only the stored copy is moved, by five minutes, after sync armed the alarm; firing the
        // old alarm must then post nothing for a1.
        data.getJSONArray("appointments").getJSONObject(0).put("time", soon.plusMinutes(5).format(DateTimeFormatter.ofPattern("HH:mm")));
        DataStore.write(app(), data.toString());
        alarms().fireAlarm(stale);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(posted("a1", 1));

        // The refill arms the moved appointment again.
        await(() -> alarm(ReminderScheduler.ACTION, "a1") != null);
    }

    @Test
    public void theGoalPaceCountsServiceAndComplementsAgainstTheTargets() throws Exception {
        // A fixed date keeps the pace arithmetic independent of the real calendar.
        LocalDate day = LocalDate.of(2026, 11, 16);
        JSONObject data = data();
        // With no hours recorded at all, mid-November is behind the pace.
        assertTrue(GoalScheduler.behind(data, day));
        // 25 h this month and 125 h since September match the reference pace on the 16th.
        data.put("monthlyTotals", new JSONArray().put(new JSONObject().put("month", "2026-09").put("minutes", 6000))
                .put(new JSONObject().put("month", "2026-11").put("minutes", 1440)));
        // The timer entry is in seconds (3600 s = 1 h) and the others in minutes; 24 h of November
        // totals plus that hour make the 25 h, while the 600 minutes dated the 20th fall after the
        // checked day and are outside the quoted totals.
        data.getJSONArray("service").put(new JSONObject().put("date", "2026-11-02").put("source", "timer").put("seconds", 3600))
                .put(new JSONObject().put("date", "2026-11-20").put("minutes", 600));
        assertFalse(GoalScheduler.behind(data, day));
        // Raising monthlyGoalMinutes to 6000, that is 100 h a month, makes the same hours fall
        // behind.
        data.getJSONObject("settings").put("monthlyGoalMinutes", 6000);
        assertTrue(GoalScheduler.behind(data, day));
        // A direct call with zero amounts dated 1 September reports not behind.
        assertFalse(GoalMath.behind(0, 0, 6000, 0, LocalDate.of(2026, 9, 1)));
        // 1441 minutes is one more than the 1440 in a day, so the whole check must throw with this
        // French message rather than return a result.
        data.getJSONArray("service").put(new JSONObject().put("date", "2026-11-03").put("minutes", 1441));
        try {
            GoalScheduler.behind(data, day);
            throw new AssertionError("more than a day of service in one entry");
        } catch (IllegalArgumentException expected) {
            assertEquals("Temps de service invalide", expected.getMessage());
        }
    }

    @Test
    public void aMonthAlreadyMarkedAsSentGivesNoReminder() throws Exception {
        // A fixed 5 December 2026 at 09:00 makes November the month to report.
        ZonedDateTime now = ZonedDateTime.of(2026, 12, 5, 9, 0, 0, 0, ZoneId.systemDefault());
        JSONObject data = data("reportReminder", true);
        data.put("reportDeliveries", new JSONArray().put(new JSONObject().put("month", "2026-11").put("channel", "email")
                .put("totalSeconds", 3600).put("distinctStudies", 1).put("markedAt", "2026-12-01T10:00:00Z")));
        DataStore.write(app(), data.toString());
        // November is recorded as sent by email with a markedAt, so nothing is posted and the next
        // alarm is 1 January 2027 at 08:00, the time expected when reportReminderTime is not set.
        MonthlyReportScheduler.sync(app(), now);
        assertNull(posted("ministry_monthly_report", 1500));
        assertEquals(ZonedDateTime.of(2027, 1, 1, 8, 0, 0, 0, ZoneId.systemDefault()).toInstant().toEpochMilli(),
                alarm(MonthlyReportScheduler.ACTION, null).triggerAtTime);

        // A record without its time of marking proves nothing; the month is announced once.
        data.getJSONArray("reportDeliveries").getJSONObject(0).remove("markedAt");
        DataStore.write(app(), data.toString());
        MonthlyReportScheduler.sync(app(), now);
        assertNotNull(posted("ministry_monthly_report", 1500));
        // Clearing all notifications first means a null after the third sync proves that nothing
        // was posted again, not that the earlier one was missed.
        app().getSystemService(NotificationManager.class).cancelAll();
        MonthlyReportScheduler.sync(app(), now);
        assertNull(posted("ministry_monthly_report", 1500));
    }

    @Test
    public void theBriefingCountsOnlyActiveItemsDueByToday() throws Exception {
        LocalDate today = LocalDate.of(2026, 6, 10);
        JSONObject data = data();
        data.getJSONArray("contacts").put(new JSONObject().put("id", "c1").put("type", "interested"))
                .put(new JSONObject().put("id", "c2").put("type", "study").put("studyStatus", "stopped"));
        data.getJSONArray("appointments")
                .put(new JSONObject().put("id", "a1").put("contactId", "c1").put("date", "2026-06-01").put("status", "planned"))
                .put(new JSONObject().put("id", "a2").put("contactId", "c1").put("date", "2026-06-11").put("status", "planned"))
                .put(new JSONObject().put("id", "a3").put("contactId", "c2").put("date", "2026-06-10").put("status", "planned"))
                .put(new JSONObject().put("id", "a4").put("contactId", "c1").put("date", "2026-06-10").put("status", "done"));
        data.getJSONArray("agendaItems").put(new JSONObject().put("id", "g1").put("priority", 1))
                .put(new JSONObject().put("id", "g2").put("priority", 3))
                .put(new JSONObject().put("id", "g3").put("date", "2026-06-09"));
        data.getJSONArray("objectives").put(new JSONObject().put("id", "o1").put("dueDate", "2026-06-10"))
                .put(new JSONObject().put("id", "o2").put("dueDate", "2026-06-01").put("status", "done"));
        DailyBriefingScheduler.Counts counts = DailyBriefingScheduler.counts(data, today);
        // On 10 June only a1 counts: a2 is tomorrow, a3 belongs to a study contact whose
        // studyStatus is stopped, and a4 is done.
        assertEquals(1, counts.appointments);
        // Two of the three agenda items count.
        assertEquals(2, counts.agenda);
        // o1, due today, counts; o2 is overdue but done, so it does not.
        assertEquals(1, counts.objectives);
    }

    @Test
    public void theReadingPlanMustBeContiguousAndMatchItsTotal() throws Exception {
        LocalDate today = LocalDate.of(2026, 6, 10);
        // Two history days cover readings 0 to 2 and 3 to 4, contiguous and totalling the 5
        // completed.
        JSONArray history = new JSONArray().put(new JSONObject().put("date", "2026-06-09").put("start", 0).put("count", 3))
                .put(new JSONObject().put("date", "2026-06-10").put("start", 3).put("count", 2));
        JSONObject data = data().put("bibleReading", reading(LocalDate.of(2026, 6, 1), history, 5));
        // readToday follows whether the history has an entry for the given day: true on 10 June,
        // false on the 11th.
        assertTrue(BibleReminderScheduler.plan(data, today).readToday);
        assertFalse(BibleReminderScheduler.plan(data, today.plusDays(1)).readToday);
        // Start 4 leaves reading 3 uncovered, so no plan is returned.
        history.getJSONObject(1).put("start", 4);
        assertNull(BibleReminderScheduler.plan(data, today));
        history.getJSONObject(1).put("start", 3);
        // Completed 6 no longer matches the 3 + 2 in the history.
        data.getJSONObject("bibleReading").put("completed", 6);
        assertNull(BibleReminderScheduler.plan(data, today));
        // A paused plan also yields null, even with a consistent history.
        data.getJSONObject("bibleReading").put("completed", 5).put("paused", true);
        assertNull(BibleReminderScheduler.plan(data, today));
    }
}
