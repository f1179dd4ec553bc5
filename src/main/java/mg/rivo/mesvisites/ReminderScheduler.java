/*
 * Keeps the device's wake-up alarms in step with the appointments and agenda items that DataStore
 * holds as JSON. sync and refill both run update, which reads the data, keeps items whose reminder
 * is set and whose contact or objective is active, sorts them by reminder time, caps them at 200
 * and reconciles them against the alarm ids remembered in SharedPreferences. Those preferences
 * also hold the "fired" signatures recorded by markFired and the "notifiedAgenda" signatures whose
 * notifications update later withdraws. eligible and deliveryEligible expose the same checks one
 * item at a time.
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
import android.service.notification.StatusBarNotification;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReminderScheduler {
    static final String ACTION = "mg.rivo.mesvisites.REMINDER";
    static final String CHANNEL_ID = "visites_rappels";
    private static final int MAX_PENDING = 200;
    private static final String PREFS = "mes_visites_alarms";
    private static final String AGENDA_PREFIX = "agenda|";
    private static final String APPOINTMENT_PREFIX = "appointment|";

    private ReminderScheduler() {}

    /**
     * update calls this first, so the channel exists before any alarm can post. Its name and
     * description are looked up through NativeText in the device's language.
     */
    static void createChannel(Context context) {
        String language = NativeText.language(context);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                NativeText.text(language, "Rendez-vous et tâches"),
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(NativeText.text(language, "Rappels discrets des visites, études, tâches et créneaux planifiés."));
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(channel);
    }

    /**
     * On Android 13 and later the runtime permission is checked first, then the app-level switch.
     * A channel that does not exist yet counts as enabled; only a channel the user set to no
     * importance blocks.
     */
    static boolean notificationsEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (!manager.areNotificationsEnabled()) return false;
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL_ID);
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * An empty store gives an empty object, so every array lookup later returns null and nothing
     * is scheduled. Malformed JSON throws to the caller.
     */
    static JSONObject load(Context context) throws Exception {
        String body = DataStore.read(context);
        return body.isEmpty() ? new JSONObject() : new JSONObject(body);
    }

    /**
     * Linear scan that returns the first contact whose id matches. It returns null when the array
     * is absent or nothing matches, and contactActive treats null as inactive.
     */
    static JSONObject contact(JSONObject data, String contactId) {
        JSONArray contacts = data.optJSONArray("contacts");
        if (contacts == null) return null;
        for (int i = 0; i < contacts.length(); i++) {
            JSONObject contact = contacts.optJSONObject(i);
            if (contact != null && contactId.equals(contact.optString("id"))) return contact;
        }
        return null;
    }

    /**
     * Both fields must have the exact shapes yyyy-MM-dd and HH:mm and are read in the device's
     * time zone. Impossible values such as month 13 throw inside parse. Every failure yields -1,
     * the sentinel that reminderActive rejects.
     */
    static long appointmentTime(JSONObject appointment) {
        try {
            String date = appointment.optString("date");
            String time = appointment.optString("time");
            if (!date.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}") || !time.matches("[0-9]{2}:[0-9]{2}")) return -1L;
            return LocalDateTime.parse(date + "T" + time)
                    .atZone(ZoneId.systemDefault())
                    .toInstant()
                    .toEpochMilli();
        } catch (Exception e) {
            return -1L;
        }
    }

    /**
     * The stamp changes whenever the id, date, time or reminder offset changes. An edited item
     * therefore no longer matches its entry in "fired" and gets a new alarm. Because the time
     * itself contains a colon, the date and time are the 16 characters before the last colon.
     */
    static String signature(JSONObject appointment, boolean agenda) {
        return (agenda ? AGENDA_PREFIX : "") + appointment.optString("id") + ":" + appointment.optString("date") + ":"
                + appointment.optString("time") + ":" + appointment.optInt("reminder", 0);
    }

    /**
     * Alarm keys always carry a prefix, but appointment notification tags are the bare id (see
     * notificationTag). cancelInactiveAppointmentNotifications relies on that difference to tell
     * the two kinds apart.
     */
    static String alarmKey(boolean agenda, String id) {
        return (agenda ? AGENDA_PREFIX : APPOINTMENT_PREFIX) + id;
    }

    static String notificationTag(boolean agenda, String id) {
        return agenda ? AGENDA_PREFIX + id : id;
    }

    private static boolean activeStatus(String status) {
        return "planned".equals(status) || "in_progress".equals(status);
    }

    /**
     * An unknown followupStatus rejects any contact. on_hold and done pass that first test, but
     * they only keep a contact active when it is a study with studyStatus "regular". For example,
     * a study that is "active" and has followupStatus "on_hold" is rejected. A study with no
     * followupStatus counts only when its studyStatus is "active". A non-study contact without
     * followupStatus is active.
     */
    static boolean contactActive(JSONObject contact) {
        if (contact == null || contact.optBoolean("archived", false)) return false;
        String followup = contact.optString("followupStatus");
        if (contact.has("followupStatus") && !activeStatus(followup) && !"on_hold".equals(followup) && !"done".equals(followup)) return false;
        if ("study".equals(contact.optString("type"))) {
            String study = contact.optString("studyStatus", "active");
            if ("to_stop".equals(study) || "stopped".equals(study)) return false;
            if ("regular".equals(study)) return true;
            if (!("active".equals(study) || "paused".equals(study) || "completed".equals(study))) return false;
            return contact.has("followupStatus") ? activeStatus(followup) : "active".equals(study);
        }
        return !contact.has("followupStatus") || activeStatus(followup);
    }

    /**
     * Agenda items accept planned or in_progress, while appointments accept planned only. The id
     * must be 1 to 80 characters from the pattern's set, which is the form it takes inside alarm
     * keys, intent data and notification tags. Agenda reminders must be one of the fixed minute
     * offsets; appointment reminders may be any value from 1 to 10,080 minutes.
     */
    private static boolean reminderActive(JSONObject item, boolean agenda) {
        if (item == null || !(agenda ? activeStatus(item.optString("status")) : "planned".equals(item.optString("status")))) {
            return false;
        }
        if (!item.optString("id").matches("[A-Za-z0-9][A-Za-z0-9_.:\\-]{0,79}")) return false;
        long due = appointmentTime(item);
        if (due == -1L) return false;
        int reminder = item.optInt("reminder", 0);
        if (agenda) {
            return reminder == 5 || reminder == 15 || reminder == 30 || reminder == 60 || reminder == 1440;
        }
        return reminder > 0 && reminder <= 10_080;
    }

    private static boolean scheduleActive(JSONObject item, boolean agenda, long now) {
        return reminderActive(item, agenda) && appointmentTime(item) > now;
    }

    /**
     * The window never checks whether the reminder time has passed, so it is open at any moment
     * before the item ends. For example, an appointment at 10:00 with no duration uses the default
     * of 30 minutes and stays open until 10:30. An agenda item at 10:00 with duration 0 gets 15
     * minutes of grace and stays open until 10:15.
     */
    private static boolean deliveryWindowOpen(JSONObject item, boolean agenda, long now) {
        if (!reminderActive(item, agenda)) return false;
        int duration = item.optInt("duration", agenda ? 0 : 30);
        if (duration < (agenda ? 0 : 1) || duration > 1440) return false;
        return now < appointmentTime(item) + (duration == 0 ? 15 : duration) * 60_000L;
    }

    /**
     * An empty id means the item has no objective and always passes. An id that matches no
     * objective counts as inactive, and the first match alone decides.
     */
    private static boolean objectiveActive(JSONObject data, String objectiveId) {
        if (objectiveId.isEmpty()) return true;
        JSONArray objectives = data.optJSONArray("objectives");
        if (objectives == null) return false;
        for (int i = 0; i < objectives.length(); i++) {
            JSONObject objective = objectives.optJSONObject(i);
            if (objective != null && objectiveId.equals(objective.optString("id"))) {
                return activeStatus(objective.optString("status"));
            }
        }
        return false;
    }

    /**
     * Used for scheduling: the item's start must still lie in the future.
     */
    static boolean eligible(JSONObject data, JSONObject item, boolean agenda, long now) {
        if (!scheduleActive(item, agenda, now)) return false;
        if (agenda) return objectiveActive(data, item.optString("objectiveId"));
        return contactActive(contact(data, item.optString("contactId")));
    }

    /**
     * Same tests as eligible, except that the delivery window replaces the future-start check. An
     * item whose start has passed but whose window is still open still qualifies.
     */
    static boolean deliveryEligible(JSONObject data, JSONObject item, boolean agenda, long now) {
        if (!deliveryWindowOpen(item, agenda, now)) return false;
        if (agenda) return objectiveActive(data, item.optString("objectiveId"));
        return contactActive(contact(data, item.optString("contactId")));
    }

    /**
     * Only id-1 notifications on this channel with a tag not starting with the agenda prefix are
     * touched, so agenda notifications are left alone. When reminders are off, the due set is
     * empty and every appointment notification is withdrawn. Failures are swallowed so that
     * rescheduling still goes ahead.
     */
    private static void cancelInactiveAppointmentNotifications(Context context, Set<String> due) {
        try {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            for (StatusBarNotification active : manager.getActiveNotifications()) {
                String tag = active.getTag();
                if (active.getId() == 1 && tag != null && !tag.startsWith(AGENDA_PREFIX)
                        && CHANNEL_ID.equals(active.getNotification().getChannelId()) && !due.contains(tag)) {
                    manager.cancel(tag, 1);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * due is the moment the reminder fires, that is, the start minus the reminder offset. For
     * example, a start at 10:00 with a 15-minute reminder gives 09:45. Entries are built only
     * after reminderActive has accepted the item.
     */
    private static final class Entry {
        final String key;
        final String id;
        final String stamp;
        final long due;

        Entry(JSONObject item, boolean agenda) {
            id = item.optString("id");
            key = alarmKey(agenda, id);
            stamp = signature(item, agenda);
            due = appointmentTime(item) - item.optInt("reminder") * 60_000L;
        }
    }

    /**
     * Expects a key built by alarmKey and strips whichever prefix it carries.
     */
    private static String idFromKey(String key) {
        return key.substring(key.startsWith(AGENDA_PREFIX) ? AGENDA_PREFIX.length() : APPOINTMENT_PREFIX.length());
    }

    /**
     * The request code can collide between ids, but the data URI differs by kind and id, so
     * distinct items never share a PendingIntent. Matching ignores extras, which is why update can
     * pass an empty stamp to look up an existing alarm for cancelling.
     */
    private static PendingIntent pending(Context context, String key, String stamp) {
        boolean agenda = key.startsWith(AGENDA_PREFIX);
        String id = idFromKey(key);
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.setAction(ACTION);
        intent.setData(Uri.parse((agenda ? "mesvisites://agenda-reminder/" : "mesvisites://reminder/") + Uri.encode(id)));
        intent.putExtra(agenda ? "agendaItemId" : "appointmentId", id);
        intent.putExtra("signature", stamp);
        return PendingIntent.getBroadcast(context, id.hashCode(), intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Full rebuild: with fired set to false, update cancels every remembered alarm and arms all
     * wanted ones again.
     */
    static synchronized void sync(Context context) throws Exception {
        update(context, false, Collections.<String>emptySet());
    }

    /**
     * Keeps live alarms that are still wanted and re-arms only those in firedIds or not yet set.
     * firedIds is compared with alarm keys, so it must hold prefixed keys.
     */
    static synchronized void refill(Context context, Set<String> firedIds) throws Exception {
        update(context, true, firedIds);
    }

    private static void update(Context context, boolean fired, Set<String> firedIds) throws Exception {
        createChannel(context);
        SharedPreferences store = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Set<String> oldKeys = new HashSet<>();
        // The preferences store bare ids per kind; they are turned back into prefixed keys so that
        // both kinds share one set.
        for (String id : store.getStringSet("scheduled", new HashSet<String>())) oldKeys.add(alarmKey(false, id));
        for (String id : store.getStringSet("scheduledAgenda", new HashSet<String>())) oldKeys.add(alarmKey(true, id));
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        JSONObject data = load(context);
        JSONObject settings = data.optJSONObject("settings");
        // Copied because the set returned by getStringSet must not be modified.
        Set<String> firedKeys = new HashSet<>(store.getStringSet("fired", new HashSet<String>()));
        long now = System.currentTimeMillis();
        // A fired signature is dropped 24 hours after the item's start, not after its reminder
        // time. For example, a stamp for 10:00 goes on the first update from 10:00 the next day.
        // Stamps that cannot be parsed are dropped at once.
        for (Iterator<String> iterator = firedKeys.iterator(); iterator.hasNext(); ) {
            String key = iterator.next();
            try {
                // The 16 characters before the last ':' are "yyyy-MM-dd:HH:mm" from the signature.
                int separator = key.lastIndexOf(':');
                String fullIso = key.substring(separator - 16, separator);
                long due = LocalDateTime.parse(fullIso.substring(0, 10) + "T" + fullIso.substring(11))
                        .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                if (due + 24L * 60L * 60L * 1000L <= now) iterator.remove();
            } catch (Exception ignored) {
                iterator.remove();
            }
        }
        Set<String> contactKeys = new HashSet<>();
        JSONArray allContacts = data.optJSONArray("contacts");
        if (allContacts != null) {
            for (int i = 0; i < allContacts.length(); i++) {
                JSONObject contact = allContacts.optJSONObject(i);
                if (contactActive(contact)) contactKeys.add(contact.optString("id"));
            }
        }
        Set<String> objectiveKeys = new HashSet<>();
        JSONArray allObjectives = data.optJSONArray("objectives");
        if (allObjectives != null) {
            for (int i = 0; i < allObjectives.length(); i++) {
                JSONObject objective = allObjectives.optJSONObject(i);
                if (objective != null && activeStatus(objective.optString("status"))) objectiveKeys.add(objective.optString("id"));
            }
        }
        List<Entry> entries = new ArrayList<>();
        Set<String> deliveryDueIds = new HashSet<>();
        Set<String> deliveryDueStamps = new HashSet<>();
        // When reminders are off in settings or notifications are blocked, nothing is collected.
        // All old alarms are then cancelled, appointment notifications are withdrawn and the
        // "notifiedAgenda" set is emptied.
        if (settings != null && settings.optBoolean("reminders", false) && notificationsEnabled(context)) {
            JSONArray appointments = data.optJSONArray("appointments");
            if (appointments != null) {
                for (int i = 0; i < appointments.length(); i++) {
                    JSONObject appointment = appointments.optJSONObject(i);
                    if (appointment == null || !contactKeys.contains(appointment.optString("contactId"))) continue;
                    // Collected before the future-start test, so a notification for an appointment
                    // that is under way survives the cleanup.
                    if (deliveryWindowOpen(appointment, false, now)) deliveryDueIds.add(appointment.optString("id"));
                    if (!scheduleActive(appointment, false, now)) continue;
                    Entry entry = new Entry(appointment, false);
                    // A signature already delivered is not armed again until the item is edited or
                    // its stamp expires.
                    if (!firedKeys.contains(entry.stamp)) entries.add(entry);
                }
            }
            JSONArray agendaItems = data.optJSONArray("agendaItems");
            if (agendaItems != null) {
                for (int i = 0; i < agendaItems.length(); i++) {
                    JSONObject item = agendaItems.optJSONObject(i);
                    if (item == null) continue;
                    String objectiveId = item.optString("objectiveId");
                    // Items without an objective pass, while items tied to an inactive or missing
                    // objective are skipped.
                    if (!objectiveId.isEmpty() && !objectiveKeys.contains(objectiveId)) continue;
                    if (deliveryWindowOpen(item, true, now)) {
                        deliveryDueStamps.add(signature(item, true));
                    }
                    if (!scheduleActive(item, true, now)) continue;
                    Entry entry = new Entry(item, true);
                    if (!firedKeys.contains(entry.stamp)) entries.add(entry);
                }
            }
        }
        cancelInactiveAppointmentNotifications(context, deliveryDueIds);

        Set<String> notifiedAgenda = new HashSet<>(store.getStringSet("notifiedAgenda", new HashSet<String>()));
        // Stamps whose item has ended, changed, disappeared or stopped qualifying lose their
        // notification. The 17 characters subtracted are the colon plus the date and time.
        // Malformed stamps are still removed.
        for (Iterator<String> iterator = notifiedAgenda.iterator(); iterator.hasNext(); ) {
            String stamp = iterator.next();
            if (!deliveryDueStamps.contains(stamp)) {
                try {
                    // The id sits between the prefix and the ":yyyy-MM-dd:HH:mm" part of the signature.
                    String id = stamp.substring(AGENDA_PREFIX.length(), stamp.lastIndexOf(':') - 17);
                    context.getSystemService(NotificationManager.class).cancel(notificationTag(true, id), 1);
                } catch (Exception ignored) {
                }
                iterator.remove();
            }
        }

        // The key breaks ties between equal times, so the 200-entry cap keeps a stable set of the
        // earliest reminders. Later ones are picked up by a later update.
        Collections.sort(entries, new Comparator<Entry>() {
            @Override
            public int compare(Entry left, Entry right) {
                int time = Long.compare(left.due, right.due);
                return time == 0 ? left.key.compareTo(right.key) : time;
            }
        });
        if (entries.size() > MAX_PENDING) entries = new ArrayList<>(entries.subList(0, MAX_PENDING));
        Set<String> wanted = new HashSet<>();
        for (Entry entry : entries) wanted.add(entry.key);

        Set<String> newKeys = new HashSet<>(oldKeys);
        try {
            for (String key : oldKeys) {
                // In sync mode every old alarm goes. In refill mode an alarm is kept only if it is
                // still wanted and not among the fired keys. Both the alarm and the PendingIntent
                // are cancelled.
                if (!fired || !wanted.contains(key) || firedIds.contains(key)) {
                    PendingIntent previous = pending(context, key, "");
                    alarms.cancel(previous);
                    previous.cancel();
                    newKeys.remove(key);
                }
            }
            for (Entry entry : entries) {
                // A key still present here already has a live alarm from a refill; in sync mode
                // the set is empty by now.
                if (newKeys.contains(entry.key)) continue;
                // A reminder time that has passed while the start is still ahead fires one second
                // from now. For example, a start 5 minutes away with a 15-minute reminder was due
                // 10 minutes ago, so it fires after one second.
                long triggerAt = Math.max(now + 1000L, entry.due);
                alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending(context, entry.key, entry.stamp));
                newKeys.add(entry.key);
            }
        } finally {
            Set<String> appointments = new HashSet<>();
            Set<String> agenda = new HashSet<>();
            for (String key : newKeys) {
                if (key.startsWith(AGENDA_PREFIX)) agenda.add(idFromKey(key));
                else appointments.add(idFromKey(key));
            }
            store.edit()
                    .putStringSet("scheduled", appointments)
                    .putStringSet("scheduledAgenda", agenda)
                    .putStringSet("fired", firedKeys)
                    .putStringSet("notifiedAgenda", notifiedAgenda)
                    .commit();
        }
    }

    /**
     * The key should be a signature, because update parses the date and time back out of it and
     * drops anything else. Returns false when the stamp is already recorded, so each signature is
     * acted on once. Agenda stamps are also remembered in "notifiedAgenda" so that update can
     * withdraw them later. The commit result is returned as is.
     */
    static synchronized boolean markFired(Context context, String key, boolean agenda) {
        SharedPreferences store = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Set<String> fired = new HashSet<>(store.getStringSet("fired", new HashSet<String>()));
        if (fired.contains(key)) return false;
        fired.add(key);
        SharedPreferences.Editor editor = store.edit().putStringSet("fired", fired);
        if (agenda) {
            Set<String> notifiedAgenda = new HashSet<>(store.getStringSet("notifiedAgenda", new HashSet<String>()));
            notifiedAgenda.add(key);
            editor.putStringSet("notifiedAgenda", notifiedAgenda);
        }
        return editor.commit();
    }
}
