/*
 * Handles the monthly check broadcast by running MonthlyReportScheduler.sync on a background
 * thread, holding the broadcast open through goAsync until that work ends.
 */
package mg.rivo.mesvisites;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class MonthlyReportReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored, so unrelated broadcasts never trigger a check.
        if (intent == null || !MonthlyReportScheduler.ACTION.equals(intent.getAction())) {
            return;
        }
        final PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                MonthlyReportScheduler.sync(context.getApplicationContext());
            } catch (Exception ignored) {
            } finally {
                pending.finish();
            }
        }, "ministere-monthly-report").start();
    }
}
