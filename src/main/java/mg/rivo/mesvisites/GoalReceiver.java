/*
 * Handles the goal-check alarm by running GoalScheduler.sync on a background thread. goAsync keeps
 * the broadcast alive until that work ends; errors are dropped, and pending.finish always runs.
 */
package mg.rivo.mesvisites;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class GoalReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!GoalScheduler.ACTION.equals(intent.getAction())) return;
        PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                GoalScheduler.sync(context.getApplicationContext());
            } catch (Exception ignored) {
            } finally {
                pending.finish();
            }
        }, "ministere-goal-check").start();
    }
}
