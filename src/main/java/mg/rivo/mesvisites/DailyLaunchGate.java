/*
 * Tracks an activity's start, stop, resume and outgoing launches to decide when a resume counts as
 * a fresh return. claimStartup reports a cold, untargeted start once. resumed returns true only
 * after a stop, when no launched activity is returning, no destination was requested and startup
 * was already claimed. The first resume always returns false. activityStarting and activityFailed
 * bracket a launch, and every method synchronizes on the instance.
 */
package mg.rivo.mesvisites;

/**
 * Tracks Activity start, stop and resume events to decide when a resume
 * counts as a fresh return to the app.
 */
final class DailyLaunchGate {
    private boolean startupAvailable;
    private boolean hasResumed;
    private boolean wasStopped;
    private boolean returningFromActivity;
    private boolean targetedDestination;

    /**
     * Startup is claimable only when neither restoring saved state nor started toward a specific
     * destination.
     */
    DailyLaunchGate(boolean restoringActivity, boolean targetedStart) {
        startupAvailable = !restoringActivity && !targetedStart;
        targetedDestination = targetedStart;
    }

    /**
     * One-shot: only the first call can return true.
     */
    synchronized boolean claimStartup() {
        boolean result = startupAvailable;
        startupAvailable = false;
        return result;
    }

    /**
     * A destination requested mid-session cancels the startup claim and makes the next resume
     * return false.
     */
    synchronized void destinationRequested() {
        startupAvailable = false;
        targetedDestination = true;
    }

    synchronized void stopped() {
        wasStopped = true;
    }

    synchronized boolean resumed() {
        // The first resume clears pending flags and returns false, so the initial onResume after
        // creation is never a return.
        if (!hasResumed) {
            hasResumed = true;
            wasStopped = false;
            targetedDestination = false;
            return false;
        }
        // Example: the user leaves the app (stopped) and comes back, with nothing else pending, so
        // the result is true. If activityStarting ran before leaving, the result is false.
        boolean result = wasStopped && !returningFromActivity && !targetedDestination && !startupAvailable;
        wasStopped = false;
        returningFromActivity = false;
        targetedDestination = false;
        return result;
    }

    synchronized boolean activityStarting() {
        // Returns the earlier flag so the caller can hand it to activityFailed if the launch
        // throws.
        boolean previous = returningFromActivity;
        returningFromActivity = true;
        return previous;
    }

    synchronized void activityFailed(boolean previous) {
        // Restores the flag saved by activityStarting, so a failed launch does not hide the next
        // genuine return.
        returningFromActivity = previous;
    }
}
