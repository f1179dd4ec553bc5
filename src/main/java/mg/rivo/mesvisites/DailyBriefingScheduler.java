/*
 * Keeps one wake-up alarm set for the configured daily time and, at most once per calendar day,
 * posts a summary of due or overdue schedule items. sync cancels the pending alarm, loads the
 * saved JSON through ReminderScheduler.load, validates its shape and settings, re-arms the alarm,
 * then counts planned appointments, active agenda items and active objectives due on or before
 * today. Only once the configured time has passed and the count is nonzero does notifyOnce post,
 * guarded by a SharedPreferences set of dates already notified. Both sync overloads are static
 * synchronized, so boot and alarm threads never run them at the same time.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Creates one local daily summary when the user has active schedule items.
 */
final class DailyBriefingScheduler {
    /**
     * createChannel re-registers this channel id on every sync.
     */
    static final String CHANNEL_ID = "ministere_programme_quotidien";
    static final String ACTION = "mg.rivo.mesvisites.DAILY_BRIEFING_CHECK";

    /**
     * Holds the "notifiedDates" set that notifyOnce uses to post at most once per day.
     */
    private static final String PREFS = "mes_visites_daily_briefing";
    private static final String NOTIFICATION_TAG = "ministry_daily_briefing";
    /**
     * Also the notification id paired with NOTIFICATION_TAG, and the request code for both the
     * alarm broadcast and the notification's activity PendingIntent.
     */
    private static final int REQUEST_CODE = 1600;

    private DailyBriefingScheduler() {
    }

    /**
     * Runs on every sync, so the channel's name and description follow the current app language.
     */
    static void createChannel(Context context) {
        String language = NativeText.language(context);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                NativeText.text(language, "Programme et priorités"),
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(NativeText.text(language, "Un bilan quotidien des rendez-vous, tâches et objectifs à vérifier."));
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(channel);
    }

    /**
     * False when the API 33+ runtime permission is denied, app notifications are off, or this
     * channel is blocked; a channel not yet created counts as enabled.
     */
    static boolean notificationsEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null || !manager.areNotificationsEnabled()) {
            return false;
        }
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL_ID);
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * Same component, action, data and request code on every call, so each call yields a
     * PendingIntent matching the one already scheduled, and alarmManager.cancel in sync removes
     * it.
     */
    private static PendingIntent pending(Context context) {
        Intent intent = new Intent(context, DailyBriefingReceiver.class);
        intent.setAction(ACTION);
        intent.setData(Uri.parse("mesvisites://important/check"));
        return PendingIntent.getBroadcast(context, REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static synchronized void sync(Context context) throws Exception {
        sync(context, ZonedDateTime.now(ZoneId.systemDefault()));
    }

    /**
     * Takes the current time as a parameter so the timing decisions can be computed for any given
     * moment.
     */
    static synchronized void sync(Context context, ZonedDateTime now) throws Exception {
        createChannel(context);
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (alarmManager == null || manager == null) {
            return;
        }
        PendingIntent pending = pending(context);
        // Cancelling first means every early return below leaves no alarm set; an alarm exists
        // again only after all checks pass.
        alarmManager.cancel(pending);
        JSONObject data = ReminderScheduler.load(context);
        JSONObject settings = data.optJSONObject("settings");
        // Any failed check disables the feature: wrong app marker, schema other than 1, missing
        // settings, contacts or appointments arrays, dailyBriefing off, or notifications not
        // allowed. A stale notification is also removed.
        if (!"MesVisites".equals(data.optString("app"))
                || data.optInt("schema", -1) != 1
                || settings == null
                || data.optJSONArray("contacts") == null
                || data.optJSONArray("appointments") == null
                || !settings.optBoolean("dailyBriefing", false)
                || !notificationsEnabled(context)) {
            manager.cancel(NOTIFICATION_TAG, REQUEST_CODE);
            return;
        }
        String configuredTime = settings.optString("dailyBriefingTime", "07:00");
        LocalDate today = now.toLocalDate();
        // The time must be strict 24-hour HH:mm, so "7:00" or "24:00" is rejected. The year bounds
        // match the range date() accepts.
        if (!configuredTime.matches("(?:[01][0-9]|2[0-3]):[0-5][0-9]") || today.getYear() < 1900 || today.getYear() > 2199) {
            manager.cancel(NOTIFICATION_TAG, REQUEST_CODE);
            return;
        }
        LocalTime time = LocalTime.parse(configuredTime);
        ZonedDateTime todayAt = today.atTime(time).atZone(now.getZone());
        // True when now is at or after today's configured time. With 07:00 and now 06:30 it is
        // false, so the alarm targets today 07:00 and nothing is posted; at exactly 07:00 it is
        // true and the alarm targets tomorrow 07:00.
        boolean afterTodaysTime = !now.toInstant().isBefore(todayAt.toInstant());
        // The alarm time is clamped to at least one second after now so it is never in the past.
        // The alarm fires once, so every run must set the next one.
        ZonedDateTime next = afterTodaysTime ? today.plusDays(1).atTime(time).atZone(now.getZone()) : todayAt;
        // Once today's configured time has passed, the next check is tomorrow at the same time.
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                Math.max(now.toInstant().toEpochMilli() + 1_000L, next.toInstant().toEpochMilli()), pending);
        Counts counts = counts(data, today);
        // Before the configured time any notification still shown, such as yesterday's, is
        // cleared; after it, zero items clears it too.
        if (!afterTodaysTime || counts.total() == 0) {
            manager.cancel(NOTIFICATION_TAG, REQUEST_CODE);
            return;
        }
        // sync can run many times a day, from boot, alarms and other calls, but notifyOnce limits
        // posting to one per date.
        notifyOnce(context, today, counts);
    }

    private static boolean active(String status) {
        return "planned".equals(status) || "in_progress".equals(status);
    }

    private static boolean validId(String id) {
        // Ids are 1 to 80 characters: a leading letter or digit, then letters, digits, underscore,
        // dot, colon or hyphen.
        return id != null && id.matches("[A-Za-z0-9][A-Za-z0-9_.:\\-]{0,79}");
    }

    private static LocalDate date(String value) {
        // The pattern limits years to 1900–2199. LocalDate.parse is strict, so impossible days
        // such as February 30 also give null.
        if (value == null || !value.matches("(?:19[0-9]{2}|20[0-9]{2}|21[0-9]{2})-[0-9]{2}-[0-9]{2}")) {
            return null;
        }
        try {
            return LocalDate.parse(value);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * An array longer than limit yields an empty map, so that whole category counts as absent.
     * Non-object entries and invalid ids are skipped, and for duplicate ids the first entry wins.
     */
    private static Map<String, JSONObject> index(JSONArray array, int limit) {
        Map<String, JSONObject> result = new HashMap<>();
        if (array == null || array.length() > limit) {
            return result;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            String id = item == null ? "" : item.optString("id");
            if (item != null && validId(id) && !result.containsKey(id)) {
                result.put(id, item);
            }
        }
        return result;
    }

    static Counts counts(JSONObject data, LocalDate today) {
        Counts counts = new Counts();
        // Returns all-zero counts for null input or a year outside 1900–2199.
        if (data == null || today == null || today.getYear() < 1900 || today.getYear() > 2199) {
            return counts;
        }
        Map<String, JSONObject> contacts = index(data.optJSONArray("contacts"), 5_000);
        Map<String, JSONObject> objectives = index(data.optJSONArray("objectives"), 5_000);
        Map<String, JSONObject> appointments = index(data.optJSONArray("appointments"), 20_000);
        Map<String, JSONObject> agendaItems = index(data.optJSONArray("agendaItems"), 20_000);

        for (JSONObject item : appointments.values()) {
            // The contact found by contactId, or null when none is indexed, decides via
            // ReminderScheduler.contactActive. Overdue planned appointments count along with
            // today's.
            if ("planned".equals(item.optString("status"))
                    && ReminderScheduler.contactActive(contacts.get(item.optString("contactId")))) {
                LocalDate date = date(item.optString("date"));
                if (date != null && !date.isAfter(today)) {
                    counts.appointments++;
                }
            }
        }
        for (JSONObject item : agendaItems.values()) {
            // A missing status defaults to "planned", so items without one count as active.
            if (!active(item.optString("status", "planned"))) {
                continue;
            }
            String objectiveId = item.optString("objectiveId");
            JSONObject objective = objectives.get(objectiveId);
            // Items linked to an objective are skipped when that objective is missing from the
            // index or inactive. Items with an empty objectiveId are not filtered here.
            if (!objectiveId.isEmpty() && (objective == null || !active(objective.optString("status", "planned")))) {
                continue;
            }
            // A missing priority defaults to 2; values outside 1–4 exclude the item.
            int priority = item.optInt("priority", 2);
            if (priority < 1 || priority > 4) {
                continue;
            }
            String value = item.optString("date");
            if (value.isEmpty()) {
                // Only the more urgent undated entries enter the overview.
                boolean optional = priority > 2
                        || "ministry".equals(item.optString("category"))
                        || !item.optString("time").isEmpty()
                        || item.optInt("duration", 0) != 0
                        || item.optInt("reminder", 0) != 0;
                // An undated item counts only with priority 1 or 2, no "ministry" category, and no
                // time, duration or reminder set. A priority 3 item, or one with a time, is left
                // out.
                if (!optional) {
                    counts.agenda++;
                }
            } else {
                // A dated item whose date fails to parse is skipped, not treated as undated.
                LocalDate date = date(value);
                if (date != null && !date.isAfter(today)) {
                    counts.agenda++;
                }
            }
        }
        for (JSONObject item : objectives.values()) {
            if (!active(item.optString("status", "planned"))) {
                continue;
            }
            // Objectives without a valid dueDate are never counted, however urgent.
            LocalDate date = date(item.optString("dueDate"));
            if (date != null && !date.isAfter(today)) {
                counts.objectives++;
            }
        }
        return counts;
    }

    private static void notifyOnce(Context context, LocalDate today, Counts counts) throws Exception {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Copied because the set returned by getStringSet must not be modified in place.
        Set<String> notified = new HashSet<>(preferences.getStringSet("notifiedDates", new HashSet<String>()));
        String key = today.toString();
        if (notified.contains(key)) {
            return;
        }
        Set<String> retained = new HashSet<>();
        for (String value : notified) {
            try {
                // Markers more than two years before today are dropped, which keeps the stored set
                // small.
                if (!LocalDate.parse(value).isBefore(today.minusYears(2))) {
                    retained.add(value);
                }
            } catch (Exception ignored) {
                // Corrupt local preference entries are removed silently.
            }
        }
        retained.add(key);
        // The marker is committed before posting. A failed commit posts nothing, so a marker that
        // was not saved can never lead to a repeat notification.
        if (!preferences.edit().putStringSet("notifiedDates", retained).commit()) {
            return;
        }
        try {
            Intent open = new Intent(context, MainActivity.class);
            open.setData(Uri.parse("mesvisites://important/today"));
            open.putExtra("openImportant", true);
            open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The same request code with FLAG_UPDATE_CURRENT reuses one activity PendingIntent
            // across days.
            PendingIntent contentIntent = PendingIntent.getActivity(context, REQUEST_CODE, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            int total = counts.total();
            String language = NativeText.language(context);
            // A total of exactly 1 uses the singular sentence; any other total fills {0} in the
            // plural one.
            String message = total == 1
                    ? NativeText.text(language, "Un élément à vérifier dans votre programme. Ouvrez les éléments importants.")
                    : NativeText.text(language, "{0} éléments à vérifier dans votre programme. Ouvrez les éléments importants.", total);
            Notification notification = new Notification.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(NativeText.text(language, "Votre programme et vos priorités"))
                    .setContentText(message)
                    .setStyle(new Notification.BigTextStyle().bigText(message))
                    .setContentIntent(contentIntent)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setCategory(Notification.CATEGORY_REMINDER)
                    .setAutoCancel(true)
                    .setColor(0xFF255B4A)
                    .build();
            context.getSystemService(NotificationManager.class).notify(NOTIFICATION_TAG, REQUEST_CODE, notification);
        } catch (Exception e) {
            // Remove today's marker so a later check can retry.
            retained.remove(key);
            // After rolling back, the exception is rethrown to sync's caller; both receivers catch
            // it.
            preferences.edit().putStringSet("notifiedDates", retained).commit();
            throw e;
        }
    }

    /**
     * Mutable tallies filled by counts; total adds the three categories, and zero means nothing to
     * post.
     */
    static final class Counts {
        int appointments;
        int agenda;
        int objectives;

        int total() {
            return appointments + agenda + objectives;
        }
    }
}
