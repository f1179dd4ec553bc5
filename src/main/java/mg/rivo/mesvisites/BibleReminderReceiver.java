/*
 * Handles the reading-check alarm and ignores every other action. goAsync keeps the broadcast
 * alive while BibleReminderScheduler.sync runs on a background thread. finish in the finally block
 * releases it even when sync throws.
 */
package mg.rivo.mesvisites;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class BibleReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !BibleReminderScheduler.ACTION.equals(intent.getAction())) return;
        PendingResult pendingResult = goAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BibleReminderScheduler.sync(context.getApplicationContext());
                } catch (Exception ignored) {
                    // Échec de synchronisation ignoré.
                } finally {
                    pendingResult.finish();
                }
            }
        }, "ministere-bible-reading").start();
    }
}
