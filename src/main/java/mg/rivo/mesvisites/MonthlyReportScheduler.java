/*
 * Keeps one monthly reminder alarm armed and, once the reminder time on the first of a month has
 * passed, shows a single notification asking the user to send the previous month's report. sync
 * always cancels the existing alarm, reads saved data through ReminderScheduler.load and validates
 * it, re-arms the alarm and then decides whether to notify. alreadyMarked looks for a valid
 * delivery record for the month. notifyOnce stores the months already announced in
 * SharedPreferences so that no month is announced twice. Both sync overloads are synchronized on
 * the class, so concurrent checks run one after another.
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

import java.time.Instant;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class MonthlyReportScheduler {

    static final String ACTION = "mg.rivo.mesvisites.MONTHLY_REPORT_CHECK";
    static final String CHANNEL_ID = "ministere_rapports_mensuels";
    private static final String PREFS = "mes_visites_monthly_reports";
    private static final String NOTIFICATION_TAG = "ministry_monthly_report";
    /**
     * One value serves as the alarm request code, the content PendingIntent request code and,
     * together with NOTIFICATION_TAG, the notification id. Every cancel in sync uses this same tag
     * and id, so it removes the notification that notifyOnce posted.
     */
    private static final int REQUEST_CODE = 1500;

    private MonthlyReportScheduler() {}

    /**
     * Called at the start of every sync. Creating a channel whose id already exists is allowed;
     * Android then updates its name and description but keeps the importance the user chose.
     */
    static void createChannel(Context context) {
        String language = NativeText.language(context);
        NotificationManager manager =
                context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                NativeText.text(language, "Rapports mensuels"),
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(NativeText.text(language,
                "Un rappel après la fin de chaque mois pour vérifier puis envoyer votre rapport."));
        channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(channel);
    }

    /**
     * On API 33 and later the runtime notification permission must be granted. In addition, app
     * notifications must be on and the channel must not be set to no importance. A channel that
     * does not exist yet counts as enabled.
     */
    static boolean notificationsEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= 33
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        NotificationManager manager =
                context.getSystemService(NotificationManager.class);
        if (manager == null || !manager.areNotificationsEnabled()) return false;
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL_ID);
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * Every call builds the same action, data, component and request code, so each call yields a
     * PendingIntent matching the earlier one. This is what lets alarms.cancel in sync remove an
     * alarm set by a previous run.
     */
    private static PendingIntent pending(Context context) {
        Intent intent = new Intent(context, MonthlyReportReceiver.class);
        intent.setAction(ACTION);
        intent.setData(Uri.parse("mesvisites://reports/monthly-check"));
        return PendingIntent.getBroadcast(context, REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static synchronized void sync(Context context) throws Exception {
        sync(context, ZonedDateTime.now(ZoneId.systemDefault()));
    }

    static synchronized void sync(Context context, ZonedDateTime now) throws Exception {
        createChannel(context);
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        NotificationManager notifications =
                context.getSystemService(NotificationManager.class);
        if (alarms == null || notifications == null) return;
        PendingIntent pending = pending(context);
        // Cancelling before any check means every early return below leaves no alarm armed. The
        // alarm is set again only after all checks pass, so turning the reminder off stops future
        // alarms at the next sync.
        alarms.cancel(pending);

        JSONObject body = ReminderScheduler.load(context);
        JSONObject settings = body.optJSONObject("settings");
        if (!"MesVisites".equals(body.optString("app"))
                || body.optInt("schema", -1) != 1
                || settings == null
                || body.optJSONArray("service") == null
                || !settings.optBoolean("reportReminder", false)
                || !notificationsEnabled(context)) {
            notifications.cancel(NOTIFICATION_TAG, REQUEST_CODE);
            return;
        }
        String timeText = settings.optString("reportReminderTime", "08:00");
        // Only two-digit 24-hour HH:mm passes, so 8:00 or 24:00 is rejected and the
        // LocalTime.parse below cannot fail.
        if (!timeText.matches("(?:[01][0-9]|2[0-3]):[0-5][0-9]")) {
            // A corrupted setting must fail closed.
            notifications.cancel(NOTIFICATION_TAG, REQUEST_CODE);
            return;
        }

        YearMonth current = YearMonth.from(now);
        if (current.isBefore(YearMonth.of(2000, 1))
                || current.isAfter(YearMonth.of(2101, 1))) {
            notifications.cancel(NOTIFICATION_TAG, REQUEST_CODE);
            return;
        }
        // The report always concerns the month before the current one, as a yyyy-MM string;
        // minusMonths carries January back into December of the previous year.
        String reportMonth = current.minusMonths(1).toString();
        LocalTime localTime = LocalTime.parse(timeText);
        ZonedDateTime firstSlot = current.atDay(1).atTime(localTime).atZone(now.getZone());
        boolean beforeFirst = now.toInstant().isBefore(firstSlot.toInstant());
        // Example with a reminder time of 08:00: at 07:30 on the 1st, beforeFirst is true, the
        // alarm goes to 08:00 that day and no notification is shown. At 09:00 on the 1st, or on
        // the 15th, the alarm goes to 08:00 on the 1st of next month and the report check below
        // runs.
        ZonedDateTime next = beforeFirst
                ? firstSlot
                : current.plusMonths(1).atDay(1).atTime(localTime).atZone(now.getZone());
        // Math.max keeps the trigger at least one second after now. setAndAllowWhileIdle is
        // inexact but may fire while the device is idle, and each firing runs sync again, which
        // re-arms the alarm for the following month.
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                Math.max(now.toInstant().toEpochMilli() + 1000L,
                        next.toInstant().toEpochMilli()), pending);

        // The year check excludes the month just before the lower bound, which the bound on
        // current lets through when current is the first allowed month.
        if (!beforeFirst && YearMonth.parse(reportMonth).getYear() >= 2000
                && !alreadyMarked(body, reportMonth)) {
            notifyOnce(context, reportMonth);
            return;
        }
        // Not yet due, or the month is already reported.
        notifications.cancel(NOTIFICATION_TAG, REQUEST_CODE);
    }

    /**
     * Returns true for the first record of the month whose channel is whatsapp, email or other and
     * whose totalSeconds and distinctStudies are present and non-negative. The recipient must not
     * exceed 254 characters, the displayName must not exceed 120, and markedAt must parse as an
     * ISO-8601 instant. A missing array, or one with more than 1200 entries, counts as not
     * reported.
     */
    static boolean alreadyMarked(JSONObject body, String month) {
        JSONArray deliveries = body.optJSONArray("reportDeliveries");
        if (deliveries == null || deliveries.length() > 1200) return false;
        for (int i = 0; i < deliveries.length(); i++) {
            JSONObject delivery = deliveries.optJSONObject(i);
            if (delivery == null || !month.equals(delivery.optString("month"))) continue;
            String channel = delivery.optString("channel");
            if (!("whatsapp".equals(channel) || "email".equals(channel)
                    || "other".equals(channel))
                    || delivery.optLong("totalSeconds", -1) < 0
                    || delivery.optInt("distinctStudies", -1) < 0
                    || delivery.optString("recipient").length() > 254
                    || delivery.optString("displayName").length() > 120) {
                continue;
            }
            try {
                Instant.parse(delivery.optString("markedAt"));
                return true;
            } catch (Exception ignored) {
                // Ignore an individual corrupt record; valid records elsewhere
                // can still prove the month is complete.
            }
        }
        return false;
    }

    private static void notifyOnce(Context context, String reportMonth)
            throws Exception {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The set returned by getStringSet must not be modified, so it is copied before any
        // change.
        Set<String> notified = new HashSet<>(prefs.getStringSet("notifiedMonths", new HashSet<>()));
        if (notified.contains(reportMonth)) return;

        Set<String> bounded = new HashSet<>();
        // Only months no older than two years before reportMonth are kept, so the stored set stays
        // small; entries that fail to parse are dropped.
        for (String month : notified) {
            try {
                if (!YearMonth.parse(month).isBefore(YearMonth.parse(reportMonth).minusYears(2))) {
                    bounded.add(month);
                }
            } catch (Exception ignored) {
                // Drop only corrupt local bookkeeping.
            }
        }
        bounded.add(reportMonth);
        // The month is saved synchronously before posting. If the write fails, nothing is shown
        // and a later sync tries again.
        if (!prefs.edit().putStringSet("notifiedMonths", bounded).commit()) return;

        try {
            Intent open = new Intent(context, MainActivity.class);
            open.setData(Uri.parse("mesvisites://reports/" + reportMonth));
            open.putExtra("reportMonth", reportMonth);
            open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(context,
                    REQUEST_CODE, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            String language = NativeText.language(context);
            String text = NativeText.text(language,
                    "Le mois est terminé. Vérifiez votre rapport, puis ouvrez WhatsApp ou le mail pour l’envoyer.");
            android.app.Notification notification = new android.app.Notification.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(NativeText.text(language, "Rapport mensuel à préparer"))
                    .setContentText(text)
                    .setStyle(new android.app.Notification.BigTextStyle().bigText(text))
                    .setContentIntent(contentIntent)
                    .setVisibility(android.app.Notification.VISIBILITY_PRIVATE)
                    .setCategory(android.app.Notification.CATEGORY_REMINDER)
                    .setAutoCancel(true)
                    .setColor(0xFF255B4A)
                    .build();
            context.getSystemService(NotificationManager.class)
                    .notify(NOTIFICATION_TAG, REQUEST_CODE, notification);
        } catch (Exception exception) {
            // On failure the month is removed from the saved set again, so the next sync can retry
            // the notification, and the exception still reaches the caller.
            bounded.remove(reportMonth);
            prefs.edit().putStringSet("notifiedMonths", bounded).commit();
            throw exception;
        }
    }
}
