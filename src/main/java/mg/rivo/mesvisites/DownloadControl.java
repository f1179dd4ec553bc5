/*
 * Coordinates one download between a worker thread and a thread that may cancel it, tracking
 * phase, byte counts and a state that moves from active to either cancelled or committing, and
 * finally to finished. The worker wraps each HttpURLConnection in attach and detach, reports work
 * through phase, start and progress, calls beginCommit before saving and finish at the end. Each
 * of these calls check, so a cancel from another thread surfaces in the worker as
 * CancelledException. Snapshots go to the listener outside the lock, and byte progress is
 * rate-limited.
 */
package mg.rivo.mesvisites;

import java.io.IOException;
import java.net.HttpURLConnection;

final class DownloadControl {
    /**
     * Minimum gap between non-forced emissions: 250,000,000 ns = 250 ms, so there are at most
     * about four byte-progress updates per second.
     */
    private static final long INTERVAL_NANOS = 250_000_000L;
    private static final int ACTIVE = 0;
    private static final int CANCELLED = 1;
    private static final int COMMITTING = 2;
    private static final int FINISHED = 3;

    interface Clock { long nowNanos(); }
    interface Listener { void onProgress(Snapshot snapshot); }

    static final class Snapshot {
        final String phase;
        final long completed;
        final long total;
        final boolean cancellable;
        final boolean cancelRequested;

        Snapshot(String phase, long completed, long total, boolean cancellable, boolean cancelRequested) {
            this.phase = phase;
            this.completed = completed;
            this.total = total;
            this.cancellable = cancellable;
            this.cancelRequested = cancelRequested;
        }
    }

    static final class CancelledException extends IOException {
        CancelledException() { super("download_cancelled"); }
    }

    private final Listener listener;
    private final Clock clock;
    /**
     * Only ACTIVE accepts phase, start and progress updates, and cancel only succeeds from ACTIVE,
     * so once beginCommit moves to COMMITTING the save can no longer be cancelled.
     */
    private int state = ACTIVE;
    private boolean cancellationRequested;
    private HttpURLConnection connection;
    private String phase = "resolving";
    private long completed;
    private long total = -1L;
    /**
     * Long.MIN_VALUE means nothing has been emitted yet, which lets the first non-forced emission
     * through.
     */
    private long lastEmission = Long.MIN_VALUE;

    DownloadControl(Listener listener) { this(listener, System::nanoTime); }

    DownloadControl(Listener listener, Clock clock) {
        this.listener = listener;
        this.clock = clock;
    }

    synchronized Snapshot snapshot() {
        // cancellable is true exactly when cancel would succeed.
        return new Snapshot(phase, completed, total, state == ACTIVE, cancellationRequested);
    }

    synchronized boolean isCancelled() { return cancellationRequested; }

    /**
     * Returns false once the state is cancelled, committing or finished. The connection is taken
     * and cleared under the lock but disconnected on its own daemon thread, so the caller never
     * waits on network teardown, and a worker blocked in I/O gets an exception. The forced emit
     * then reports the phase "cancelling".
     */
    boolean cancel() {
        final HttpURLConnection toDisconnect;
        synchronized (this) {
            if (state != ACTIVE) return false;
            state = CANCELLED;
            cancellationRequested = true;
            phase = "cancelling";
            toDisconnect = connection;
            connection = null;
        }
        if (toDisconnect != null) {
            Thread thread = new Thread(() -> {
                try { toDisconnect.disconnect(); } catch (RuntimeException ignored) { }
            }, "MinistryDownloadCancel");
            thread.setDaemon(true);
            thread.start();
        }
        emit(true);
        return true;
    }

    void check() throws CancelledException {
        // An interrupt of the calling thread is turned into a cancellation, so interruption and
        // cancel take the same path.
        if (Thread.currentThread().isInterrupted()) cancel();
        synchronized (this) {
            if (cancellationRequested) throw new CancelledException();
        }
    }

    /**
     * A connection arriving after the control left ACTIVE is disconnected at once. check then
     * throws CancelledException if that was a cancel; otherwise IllegalStateException signals that
     * a commit or finish is already under way. The later check catches a cancel recorded just
     * after the connection was stored.
     */
    void attach(HttpURLConnection candidate) throws CancelledException {
        final boolean expired;
        synchronized (this) {
            expired = state != ACTIVE;
            if (!expired) connection = candidate;
        }
        if (expired) {
            candidate.disconnect();
            check();
            throw new IllegalStateException("download_closed");
        }
        try {
            check();
        } catch (CancelledException exception) {
            candidate.disconnect();
            throw exception;
        }
    }

    /**
     * Clears only if the same connection is still attached, so a stale detach cannot drop a newer
     * connection.
     */
    synchronized void detach(HttpURLConnection candidate) {
        if (connection == candidate) connection = null;
    }

    /**
     * Checking both before and after the emission means a cancel made during the listener callback
     * is seen immediately. Once the state is no longer ACTIVE, the new phase is silently ignored.
     */
    void phase(String value) throws CancelledException {
        check();
        synchronized (this) {
            if (state != ACTIVE) return;
            phase = value;
        }
        emit(true);
        check();
    }

    void start(long totalBytes) throws CancelledException {
        check();
        synchronized (this) {
            if (state != ACTIVE) return;
            phase = "downloading";
            completed = 0L;
            // A non-positive size, such as -1 for an unknown content length, is stored as -1,
            // meaning the total is unknown.
            total = totalBytes > 0L ? totalBytes : -1L;
        }
        emit(true);
        check();
    }

    void progress(long bytes) throws CancelledException {
        check();
        synchronized (this) {
            if (state != ACTIVE) return;
            // Values are cumulative and must never decrease; for example, 4,096 after 8,192
            // throws.
            if (bytes < completed || bytes < 0L) throw new IllegalArgumentException("download_progress_backwards");
            completed = bytes;
            // If more bytes arrive than announced, for example 1,200 against a total of 1,000, the
            // total reverts to unknown instead of showing more than 100%.
            if (total >= 0L && completed > total) total = -1L;
        }
        emit(false);
        check();
    }

    /**
     * Moves from ACTIVE, or stays in COMMITTING, to COMMITTING with the phase "saving". There is
     * no check after the emission, so from here on the worker goes ahead with the save.
     */
    void beginCommit() throws CancelledException {
        check();
        synchronized (this) {
            if (state == CANCELLED) throw new CancelledException();
            if (state == FINISHED) throw new IllegalStateException("download_closed");
            state = COMMITTING;
            phase = "saving";
        }
        emit(true);
    }

    /**
     * Applies in any state, disconnects any connection still attached on the calling thread, and
     * emits nothing.
     */
    void finish() {
        HttpURLConnection toDisconnect;
        synchronized (this) {
            state = FINISHED;
            phase = "finished";
            toDisconnect = connection;
            connection = null;
        }
        if (toDisconnect != null) toDisconnect.disconnect();
    }

    /**
     * The timestamp and snapshot are taken under the lock, but the listener runs outside it and
     * its runtime exceptions are swallowed, so a slow or failing listener cannot hold up or break
     * the download. For example, a non-forced call 100 ms after the last emission is dropped,
     * while one at 260 ms goes through.
     */
    private void emit(boolean force) {
        Snapshot snapshot;
        synchronized (this) {
            long now = clock.nowNanos();
            if (!force && lastEmission != Long.MIN_VALUE && now - lastEmission < INTERVAL_NANOS) return;
            lastEmission = now;
            snapshot = snapshot();
        }
        if (listener != null) {
            try { listener.onProgress(snapshot); } catch (RuntimeException ignored) { }
        }
    }
}
