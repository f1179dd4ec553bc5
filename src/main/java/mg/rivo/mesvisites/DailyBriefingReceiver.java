/*
 * Reacts to the daily-briefing alarm by running DailyBriefingScheduler.sync on a background thread
 * under goAsync, and ignores a null intent or any other action. That sync both posts the day's
 * summary and arms the next alarm, so each firing keeps the daily alarm chain going.
 */
package mg.rivo.mesvisites;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class DailyBriefingReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (intent == null || !DailyBriefingScheduler.ACTION.equals(intent.getAction())) {
            return;
        }
        PendingResult pendingResult = goAsync();
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    DailyBriefingScheduler.sync(context.getApplicationContext());
                } catch (Exception ignored) {
                } finally {
                    // Runs whether sync succeeds or throws, so the broadcast is always released.
                    pendingResult.finish();
                }
            }
        }, "ministere-daily-briefing").start();
    }
}
