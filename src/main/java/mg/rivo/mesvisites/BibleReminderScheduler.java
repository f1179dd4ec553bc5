/*
 * Keeps one daily reading-reminder alarm and posts at most one reminder notification per day. sync
 * cancels the current alarm, loads the stored JSON through ReminderScheduler.load and validates it
 * with plan. When anything is off, it clears the notification and stops; otherwise it arms the
 * next alarm at the configured time. When today's time has already passed and no reading is logged
 * for today, notifyOnce records the date and posts the notification. Each alarm reaches sync again
 * through BibleReminderReceiver, so every firing arms the next one.
 */
package mg.rivo.mesvisites;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class BibleReminderScheduler {
    static final String ACTION = "mg.rivo.mesvisites.BIBLE_READING_CHECK";
    static final String CHANNEL_ID = "ministere_lecture_biblique";
    /**
     * Shared by the alarm broadcast, the notification's activity PendingIntent and the
     * notification id.
     */
    private static final int REQUEST_CODE = 1700;
    private static final String PREFS = "mes_visites_bible_reminder";
    private static final String NOTIFICATION_TAG = "ministry_bible_reading";

    static final class Plan {
        final LocalDate start;
        final boolean readToday;
        Plan(LocalDate start, boolean readToday) {
            this.start = start;
            this.readToday = readToday;
        }
    }

    private BibleReminderScheduler() {}

    static void createChannel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        String language = NativeText.language(context);
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                BibleText.text(language, "Lecture biblique"), NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(BibleText.text(language,
                "Un rappel facultatif pour reprendre votre lecture quotidienne."));
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(channel);
    }

    /**
     * A channel that does not exist yet counts as enabled; only a channel set to IMPORTANCE_NONE
     * blocks.
     */
    static boolean notificationsEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= 33
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null || !manager.areNotificationsEnabled()) return false;
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL_ID);
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    private static PendingIntent pending(Context context) {
        // The fixed action, data and request code rebuild the same PendingIntent each time, so
        // cancel in sync removes the alarm set earlier.
        Intent intent = new Intent(context, BibleReminderReceiver.class)
                .setAction(ACTION).setData(Uri.parse("mesvisites://bible-reading/check"));
        return PendingIntent.getBroadcast(context, REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static LocalDate parseDate(String value) {
        // The pattern limits years to 2000–2100. LocalDate.parse still rejects impossible days
        // such as 2024-02-30, which return null here.
        if (value == null || !value.matches("(?:20[0-9]{2}|2100)-[0-9]{2}-[0-9]{2}")) return null;
        try {
            return LocalDate.parse(value);
        } catch (Exception invalid) {
            return null;
        }
    }

    /**
     * Returns null on any inconsistency. History must be contiguous: entries {start 0, count 3}
     * and {start 3, count 2} give a total of 5, which must equal "completed".
     */
    static Plan plan(JSONObject root, LocalDate today) {
        if (root == null || today == null || today.getYear() < 2000 || today.getYear() > 2100) return null;
        JSONObject reading = root.optJSONObject("bibleReading");
        if (reading == null || reading.optInt("version", -1) != 1
                || !reading.optBoolean("enabled", false)
                || reading.optBoolean("paused", false)) return null;
        int completed = reading.optInt("completed", -1);
        // A value of 1189 or more, the full chapter total, means reading is finished, so no plan
        // is returned.
        if (completed < 0 || completed >= 1189) return null;
        LocalDate start = parseDate(reading.optString("startDate", ""));
        if (start == null) return null;
        JSONArray history = reading.optJSONArray("history");
        if (history == null || history.length() > 1189) return null;
        int total = 0;
        boolean readToday = false;
        for (int index = 0; index < history.length(); index++) {
            JSONObject entry = history.optJSONObject(index);
            if (entry == null) return null;
            LocalDate date = parseDate(entry.optString("date", ""));
            int count = entry.optInt("count", -1);
            if (date == null || date.isBefore(start) || count < 1 || count > 4
                    || entry.optInt("start", -1) != total) return null;
            total += count;
            if (total > 1189) return null;
            if (date.equals(today)) readToday = true;
        }
        if (total != completed) return null;
        return new Plan(start, readToday);
    }

    static synchronized void sync(Context context) throws Exception {
        sync(context, ZonedDateTime.now(ZoneId.systemDefault()));
    }

    static synchronized void sync(Context context, ZonedDateTime now) throws Exception {
        createChannel(context);
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        if (alarms == null || notifications == null) return;
        PendingIntent pending = pending(context);
        // Cancelling first means every early return below leaves no stale alarm behind.
        alarms.cancel(pending);
        JSONObject store = ReminderScheduler.load(context);
        JSONObject settings = store.optJSONObject("settings");
        Plan plan = plan(store, now.toLocalDate());
        if (!"MesVisites".equals(store.optString("app")) || store.optInt("schema", -1) != 1
                || settings == null || !settings.optBoolean("bibleReminder", false)
                || plan == null || !notificationsEnabled(context)) {
            notifications.cancel(NOTIFICATION_TAG, REQUEST_CODE);
            return;
        }
        // Falls back to 07:30 when unset; a malformed value clears the notification and leaves no
        // alarm.
        String value = settings.optString("bibleReminderTime", "07:30");
        if (!value.matches("(?:[01][0-9]|2[0-3]):[0-5][0-9]")) {
            notifications.cancel(NOTIFICATION_TAG, REQUEST_CODE);
            return;
        }
        LocalTime time = LocalTime.parse(value);
        LocalDate today = now.toLocalDate();
        // When the start date lies ahead, the first alarm waits for that day.
        LocalDate firstEligible = plan.start.isAfter(today) ? plan.start : today;
        ZonedDateTime target = firstEligible.atTime(time).atZone(now.getZone());
        // alreadyPassed can only be true when firstEligible is today. Example: at 08:00 with time
        // 07:30, today's target has passed, so the alarm moves to tomorrow at 07:30.
        boolean alreadyPassed = !now.toInstant().isBefore(target.toInstant());
        if (alreadyPassed) target = today.plusDays(1).atTime(time).atZone(now.getZone());
        // Keeps the wake time at least one second in the future.
        long wakeMillis = Math.max(now.toInstant().toEpochMilli() + 1_000L,
                target.toInstant().toEpochMilli());
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, wakeMillis, pending);
        // Once today's reading is logged, a later sync removes a notification that is still
        // showing.
        if (alreadyPassed && !plan.readToday) notifyOnce(context, today);
        else notifications.cancel(NOTIFICATION_TAG, REQUEST_CODE);
    }

    /**
     * Prunes stored dates older than two years and commits today's date before posting, so the
     * same date never produces two notifications. If posting fails, the date is removed and the
     * exception rethrown, so the next sync retries.
     */
    private static void notifyOnce(Context context, LocalDate today) throws Exception {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Works on a copy rather than on the set returned by getStringSet.
        Set<String> notified = new HashSet<>(preferences.getStringSet("notifiedDates", new HashSet<>()));
        String todayText = today.toString();
        if (notified.contains(todayText)) return;
        Set<String> next = new HashSet<>();
        for (String stored : notified) {
            try {
                if (!LocalDate.parse(stored).isBefore(today.minusYears(2))) next.add(stored);
            } catch (Exception ignored) {
                // Ignore les dates illisibles.
            }
        }
        next.add(todayText);
        // commit is synchronous; if the date cannot be saved, nothing is posted.
        if (!preferences.edit().putStringSet("notifiedDates", next).commit()) return;
        try {
            Intent open = new Intent(context, MainActivity.class)
                    .setData(Uri.parse("mesvisites://bible-reading/today"));
            open.putExtra("openBibleReading", true);
            open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent intent = PendingIntent.getActivity(context, REQUEST_CODE, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            String language = NativeText.language(context);
            String body = BibleText.text(language,
                    "Reprenez votre parcours et d\u00e9couvrez un encouragement.");
            Notification notification = new Notification.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(BibleText.text(language, "Votre moment de lecture"))
                    .setContentText(body)
                    .setStyle(new Notification.BigTextStyle().bigText(body))
                    .setContentIntent(intent).setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setCategory(Notification.CATEGORY_REMINDER).setAutoCancel(true)
                    .setColor(0xFF247F76).build();
            context.getSystemService(NotificationManager.class).notify(
                    NOTIFICATION_TAG, REQUEST_CODE, notification);
        } catch (Exception exception) {
            // Permet au prochain déclenchement de réessayer si la notification n’a pas pu être publiée.
            next.remove(todayText);
            preferences.edit().putStringSet("notifiedDates", next).commit();
            throw exception;
        }
    }
}
