/*
 * Keeps one alarm at the user's daily alert time and, when a check runs after that time, posts a
 * notification if recorded service time is below the expected pace. sync is the entry point: it
 * refreshes the channel, cancels the pending alarm and reloads data through
 * ReminderScheduler.load. It then either clears everything, when alerts are off or the data lacks
 * the expected shape, or schedules the next alarm and may notify. behind totals service entries
 * and monthly complements and hands them to GoalMath. notifyOnce records notified dates in shared
 * preferences so that a day gets at most one alert.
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
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class GoalScheduler {
    static final String CHANNEL_ID = "ministere_objectifs";
    static final String ACTION = "mg.rivo.mesvisites.GOAL_CHECK";
    private static final String PREFS = "mes_visites_goal_alerts";
    private static final String NOTIFICATION_TAG = "ministry_goals";
    /**
     * The same value serves as the alarm request code, the notification's content request code and
     * the notification id.
     */
    private static final int REQUEST_CODE = 1400;

    private GoalScheduler() {
    }

    /**
     * Runs on every sync, so the channel's name and description follow the current language;
     * creating a channel with an existing id only updates those texts.
     */
    static void createChannel(Context context) {
        String language = NativeText.language(context);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                NativeText.text(language, "Suivi des objectifs"), NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(NativeText.text(language,
                "Une alerte quotidienne lorsque les heures saisies sont sous le rythme prévu."));
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(channel);
    }

    /**
     * Needs the runtime permission on API 33 and above, notifications enabled for the app, and the
     * channel not turned off; a channel not yet created counts as enabled.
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
        Intent intent = new Intent(context, GoalReceiver.class);
        intent.setAction(ACTION);
        // The fixed action, data URI and request code make every call match the same
        // PendingIntent, so cancel in sync removes the alarm scheduled last time.
        intent.setData(Uri.parse("mesvisites://goals/check"));
        return PendingIntent.getBroadcast(context, REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Synchronized so that overlapping calls cannot each schedule or notify. Cancelling first
     * means every call leaves at most one alarm pending.
     */
    static synchronized void sync(Context context) throws Exception {
        createChannel(context);
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        PendingIntent pending = pending(context);
        alarmManager.cancel(pending);

        JSONObject data = ReminderScheduler.load(context);
        JSONObject settings = data.optJSONObject("settings");
        // Any missing field or disabled alert clears a shown alert and returns with no alarm set;
        // goalAlerts counts as on when absent.
        if (!"MesVisites".equals(data.optString("app")) || data.optInt("schema", -1) != 1
                || settings == null || data.optJSONArray("service") == null
                || !settings.optBoolean("goalAlerts", true) || !notificationsEnabled(context)) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager != null) manager.cancel(NOTIFICATION_TAG, REQUEST_CODE);
            return;
        }

        String timeValue = settings.optString("goalAlertTime", "20:00");
        // Accepts only zero-padded 24-hour times: "07:30" passes, but "7:30" and "24:00" do not.
        if (!timeValue.matches("(?:[01][0-9]|2[0-3]):[0-5][0-9]")) return;
        ZoneId zone = ZoneId.systemDefault();
        ZonedDateTime zonedNow = ZonedDateTime.now(zone);
        LocalDate today = zonedNow.toLocalDate();
        LocalTime alertTime = LocalTime.parse(timeValue);
        ZonedDateTime todayAlert = today.atTime(alertTime).atZone(zone);
        boolean beforeAlert = zonedNow.toInstant().isBefore(todayAlert.toInstant());
        boolean behind = behind(data, today);
        // Removes an alert that is still shown once the user has caught up.
        if (!behind) context.getSystemService(NotificationManager.class).cancel(NOTIFICATION_TAG, REQUEST_CODE);

        // At 18:00 with a 20:00 alert, the trigger is today at 20:00 and nothing is posted now. At
        // 21:15, the trigger is tomorrow at 20:00 and a notification may post now. The max keeps
        // the trigger at least one second ahead.
        ZonedDateTime trigger = beforeAlert ? todayAlert : today.plusDays(1).atTime(alertTime).atZone(zone);
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                Math.max(System.currentTimeMillis() + 1_000L, trigger.toInstant().toEpochMilli()), pending);
        // Notifies only after today's alert time, when data has no "timer" object, and when
        // behind.
        if (!beforeAlert && data.optJSONObject("timer") == null && behind) notifyOnce(context, today);
    }

    /**
     * Entries after today or before the start of the service year are skipped. Timer entries use
     * seconds, while other entries use minutes × 60. A value outside 0 to 86,400 seconds throws,
     * which aborts the whole sync.
     */
    static boolean behind(JSONObject data, LocalDate today) throws Exception {
        String todayMonth = YearMonth.from(today).toString();
        LocalDate serviceStart = GoalMath.serviceYearStart(today);
        String startMonth = YearMonth.from(serviceStart).toString();
        long elapsedMonth = 0L;
        long elapsedYear = 0L;
        JSONArray values = data.optJSONArray("service");
        if (values != null) {
            for (int index = 0; index < values.length(); index++) {
                JSONObject visit = values.getJSONObject(index);
                LocalDate date = LocalDate.parse(visit.getString("date"));
                if (date.isAfter(today) || date.isBefore(serviceStart)) continue;
                long seconds = "timer".equals(visit.optString("source"))
                        ? visit.getLong("seconds") : visit.getLong("minutes") * 60L;
                if (seconds < 0L || seconds > 24L * 3_600L) {
                    throw new IllegalArgumentException("Temps de service invalide");
                }
                elapsedYear += seconds;
                if (String.valueOf(YearMonth.from(date)).equals(todayMonth)) elapsedMonth += seconds;
            }
        }
        JSONArray monthlyTotals = data.optJSONArray("monthlyTotals");
        if (monthlyTotals != null) {
            for (int index = 0; index < monthlyTotals.length(); index++) {
                JSONObject complement = monthlyTotals.getJSONObject(index);
                YearMonth month = YearMonth.parse(complement.getString("month"));
                String monthValue = month.toString();
                // Comparing strings works because YearMonth.toString gives zero-padded "yyyy-MM"
                // for four-digit years; with today in March 2024, "2023-09" through "2024-03" are
                // counted.
                if (monthValue.compareTo(startMonth) < 0 || monthValue.compareTo(todayMonth) > 0) {
                    continue;
                }
                long minutes = complement.getLong("minutes");
                // A complement must be at least one minute and at most the whole month, for
                // example 30 × 24 × 60 = 43,200 minutes for a 30-day month.
                if (minutes < 1L || minutes > month.lengthOfMonth() * 24L * 60L) {
                    throw new IllegalArgumentException("Complément mensuel invalide");
                }
                long seconds = minutes * 60L;
                elapsedYear += seconds;
                if (todayMonth.equals(monthValue)) elapsedMonth += seconds;
            }
        }

        JSONObject settings = data.getJSONObject("settings");
        long monthTarget = settings.optLong("monthlyGoalMinutes", 0L);
        long annualTarget = settings.optLong("annualGoalMinutes", 0L);
        // Upper limits are 30,000 minutes a month (500 h) and 360,000 minutes a year (6,000 h);
        // zero means no personal target.
        if (monthTarget < 0L || monthTarget > 500L * 60L
                || annualTarget < 0L || annualTarget > 6_000L * 60L) {
            throw new IllegalArgumentException("Objectif invalide");
        }
        return GoalMath.behind(elapsedMonth, elapsedYear, monthTarget, annualTarget, today);
    }

    private static void notifyOnce(Context context, LocalDate today) throws Exception {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Copied into a new set because the set returned by getStringSet must not be modified.
        Set<String> notifiedDates = new HashSet<>(preferences.getStringSet("notifiedDates", new HashSet<>()));
        String todayKey = today.toString();
        if (notifiedDates.contains(todayKey)) return;
        // Dates more than two years old and entries that fail to parse are dropped, so the stored
        // set stays bounded.
        Set<String> retained = new HashSet<>();
        for (String value : notifiedDates) {
            try {
                if (!LocalDate.parse(value).isBefore(today.minusYears(2))) retained.add(value);
            } catch (Exception ignored) {
            }
        }
        retained.add(todayKey);
        // commit writes synchronously and reports success; if the date cannot be recorded, nothing
        // is posted, which avoids repeated alerts on later syncs.
        if (!preferences.edit().putStringSet("notifiedDates", retained).commit()) return;

        try {
            Intent intent = new Intent(context, MainActivity.class);
            intent.setData(Uri.parse("mesvisites://goals/report"));
            intent.putExtra("openGoals", true);
            // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity instead of stacking a
            // new one, and the openGoals extra is passed along.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent content = PendingIntent.getActivity(context, REQUEST_CODE, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            String language = NativeText.language(context);
            String message = NativeText.text(language,
                    "Vos heures enregistrées sont sous le rythme prévu. Consultez votre rapport et votre planning.");
            Notification notification = new Notification.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(NativeText.text(language, "Votre suivi personnel"))
                    .setContentText(message).setStyle(new Notification.BigTextStyle().bigText(message))
                    .setContentIntent(content).setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setCategory(Notification.CATEGORY_REMINDER).setAutoCancel(true)
                    .setColor(0xFFB13E42).build();
            context.getSystemService(NotificationManager.class).notify(NOTIFICATION_TAG, REQUEST_CODE, notification);
        } catch (Exception exception) {
            // If building or posting fails, today's date is removed again so a later sync can
            // retry, then the exception is rethrown.
            retained.remove(todayKey);
            preferences.edit().putStringSet("notifiedDates", retained).commit();
            throw exception;
        }
    }
}
