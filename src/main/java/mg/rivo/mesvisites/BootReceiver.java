/*
 * After a broadcast, re-arms every local reminder by calling sync on five schedulers in turn on a
 * background thread. goAsync keeps the broadcast open until that thread finishes. The intent's
 * action is not checked, so any broadcast delivered to this receiver triggers the full resync.
 */
package mg.rivo.mesvisites;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Recreates local reminder alarms after Android clears them.
 */
public final class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        // The PendingResult must be finished once the work ends; finish sits in the finally of the
        // last call, so it runs after all five syncs have been tried.
        PendingResult pendingResult = goAsync();
        // Running the syncs on a new thread lets onReceive return at once instead of blocking the
        // main thread.
        new Thread(new Runnable() {
            @Override public void run() {
                // Each scheduler is restored independently; a failure does not stop the others.
                try {
                    ReminderScheduler.sync(context);
                } catch (Exception ignored) {
                }
                try {
                    GoalScheduler.sync(context);
                } catch (Exception ignored) {
                }
                try {
                    MonthlyReportScheduler.sync(context);
                } catch (Exception ignored) {
                }
                try {
                    DailyBriefingScheduler.sync(context);
                } catch (Exception ignored) {
                }
                try {
                    BibleReminderScheduler.sync(context);
                } catch (Exception ignored) {
                } finally {
                    pendingResult.finish();
                }
            }
        }, "visites-reboot-reminders").start();
    }
}
