/*
 * Handles the reminder alarm broadcast by finding the agenda item or appointment named in the
 * intent. It checks that the alarm still matches the stored data and is due, then posts one
 * notification that opens that item. Every reminder broadcast is then handed to a shared
 * background loop that asks ReminderScheduler to rebuild the alarms. Broadcasts arriving while a
 * rebuild runs are queued in a static list and served in batches by a single worker thread. That
 * thread finishes each broadcast's PendingResult after its batch, and both the list and the
 * running flag are guarded by the class lock.
 */
package mg.rivo.mesvisites;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Delivers an appointment or agenda reminder, then queues a rebuild of the
 * scheduled reminder alarms.
 */
public final class ReminderReceiver extends BroadcastReceiver {
    /** Pending broadcasts are handled by one worker thread at a time. */
    private static final List<RefillRequest> waiting = new ArrayList<>();
    /**
     * True from the moment a worker thread starts until that thread finds an empty queue under the
     * class lock. While it is true, new requests only join the queue.
     */
    private static boolean refillRunning;

    /**
     * Pairs a broadcast kept open by goAsync with the alarm key it consumed, or null when the
     * intent named no item.
     */
    private static final class RefillRequest {
        final PendingResult pending;
        final String consumedKey;

        RefillRequest(PendingResult pending, String consumedKey) {
            this.pending = pending;
            this.consumedKey = consumedKey;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only reminder broadcasts are handled.
        if (intent == null
                || !ReminderScheduler.ACTION.equals(intent.getAction())) {
            // Returning here skips the try and its finally block, so other actions queue no
            // rebuild.
            return;
        }
        String agendaItemId = intent.getStringExtra("agendaItemId");
        String appointmentId = intent.getStringExtra("appointmentId");
        boolean agendaAlarm = agendaItemId != null;
        String itemId = agendaAlarm ? agendaItemId : appointmentId;
        // Computed before the try so the finally block can pass the key on even when the checks
        // below return early.
        String consumedKey = itemId == null
                ? null : ReminderScheduler.alarmKey(agendaAlarm, itemId);

        // The rebuild is queued even when reading the stored data fails.
        try {
            String alarmSignature = intent.getStringExtra("signature");
            // An intent carrying both extras is rejected, although its key was already built from
            // the agenda id.
            if (itemId == null || agendaItemId != null && appointmentId != null
                    || alarmSignature == null
                    || !ReminderScheduler.notificationsEnabled(context)) {
                return;
            }
            JSONObject root = ReminderScheduler.load(context);
            JSONObject settings = root.optJSONObject("settings");
            if (settings == null
                    || !settings.optBoolean("reminders", false)) return;
            JSONArray items = root.optJSONArray(
                    agendaAlarm ? "agendaItems" : "appointments");
            if (items == null) return;
            JSONObject appointment = null;
            // A linear scan keeps the first entry whose id matches; later duplicates are ignored.
            for (int index = 0; index < items.length(); index++) {
                JSONObject candidate = items.optJSONObject(index);
                if (candidate != null
                        && itemId.equals(candidate.optString("id"))) {
                    appointment = candidate; break;
                }
            }
            if (appointment == null) return;
            long now = System.currentTimeMillis();
            // A signature that differs from the stored item's current one means the item changed
            // after this alarm was set, so the alarm is dropped.
            if (!alarmSignature.equals(ReminderScheduler.signature(
                            appointment, agendaAlarm))
                    || !ReminderScheduler.deliveryEligible(
                            root, appointment, agendaAlarm, now)) return;
            long appointmentTime = ReminderScheduler.appointmentTime(appointment);
            // The reminder is a lead time in minutes, 0 when absent. An appointment at 10:00 with
            // reminder 30 triggers at 9:30, so a delivery at 9:29 returns without notifying.
            long triggerTime = appointmentTime - appointment.optInt("reminder") * 60_000L;
            if (triggerTime > now) return;
            // Nothing is posted unless markFired returns true for this signature.
            if (!ReminderScheduler.markFired(context, alarmSignature, agendaAlarm))
                return;

            ReminderScheduler.createChannel(context);
            Intent open = new Intent(context, MainActivity.class);
            open.setData(Uri.parse((agendaAlarm
                    ? "mesvisites://agenda-item/"
                    : "mesvisites://appointment/") + Uri.encode(itemId)));
            open.putExtra(agendaAlarm ? "agendaItemId" : "appointmentId", itemId);
            open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The same item always yields the same request code, so FLAG_UPDATE_CURRENT refreshes
            // that item's PendingIntent instead of adding another.
            int requestCode = itemId.hashCode();
            PendingIntent pending = PendingIntent.getActivity(
                    context, requestCode, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The notification uses the persisted application language.
            String language = NativeText.language(root);
            String time = NativeText.time(language, appointmentTime);
            // Phrase the message according to the appointment time, which may
            // already have passed when the reminder is delivered.
            String message = now >= appointmentTime
                    ? NativeText.text(language, agendaAlarm
                            ? "Le créneau de votre agenda a commencé le {0}. Vérifiez votre programme."
                            : "Le rendez-vous a commencé le {0}. Vérifiez votre programme.",
                            time)
                    : NativeText.text(language, agendaAlarm
                            ? "Un élément de votre agenda est prévu le {0}."
                            : "Un rendez-vous est prévu le {0}.", time);
            Notification notification = new Notification.Builder(context, ReminderScheduler.CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(NativeText.text(language, "Mon ministère"))
                    .setContentText(message)
                    .setStyle(new Notification.BigTextStyle().bigText(message))
                    .setContentIntent(pending)
                    // Hide the notification content on a secure lock screen.
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setCategory(Notification.CATEGORY_REMINDER)
                    .setAutoCancel(true).setOnlyAlertOnce(true)
                    .setColor(0xFF16736A)
                    .build();
            // The tag is per item and the id is fixed at 1, so a later notification for the same
            // item replaces the earlier one.
            context.getSystemService(NotificationManager.class).notify(
                    ReminderScheduler.notificationTag(
                            agendaAlarm, itemId), 1, notification);
        } catch (Exception exception) {
            // A failure here must not prevent the alarms from being rebuilt.
        } finally {
            // PendingResult exists only while this broadcast is being handled.
            PendingResult pending = goAsync();
            queueRefill(context.getApplicationContext(), pending, consumedKey);
        }
    }

    /**
     * The first caller starts the worker thread; later callers only append while it runs.
     */
    private static synchronized void queueRefill(
            Context context, PendingResult pending, String consumedKey) {
        waiting.add(new RefillRequest(pending, consumedKey));
        if (refillRunning) return;
        refillRunning = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    final List<RefillRequest> batch;
                    synchronized (ReminderReceiver.class) {
                        // The snapshot and clear happen under the lock, so requests added during
                        // the refill wait for the next pass.
                        batch = new ArrayList<>(waiting);
                        waiting.clear();
                    }
                    // Collect the keys of the alarms consumed by this batch.
                    Set<String> consumed = new HashSet<>();
                    for (RefillRequest request : batch) {
                        if (request.consumedKey != null) {
                            consumed.add(request.consumedKey);
                        }
                    }
                    // One refill serves the whole batch and receives every key consumed since the
                    // previous pass.
                    try { ReminderScheduler.refill(context, consumed); }
                    catch (Exception ignored) {
                        // A failed rebuild still finishes the pending broadcasts.
                    } finally {
                        for (RefillRequest request : batch) request.pending.finish();
                    }
                    synchronized (ReminderReceiver.class) {
                        // Checked under the same lock that queueRefill uses. A request added after
                        // the snapshot is therefore either seen here or finds the flag false and
                        // starts a new thread.
                        if (waiting.isEmpty()) {
                            refillRunning = false;
                            return;
                        }
                    }
                }
            }
        }, "visites-refill-reminders").start();
    }
}
