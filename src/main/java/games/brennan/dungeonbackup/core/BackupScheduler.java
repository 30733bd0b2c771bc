package games.brennan.dungeonbackup.core;

import games.brennan.dungeonbackup.api.BackupSettings;
import games.brennan.dungeonbackup.api.Registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Schedules restore-point archives per mod on one shared daemon worker thread.
 *
 * <p>A 2-minute <em>minimum interval</em> between archives collapses a rapid burst of requests
 * into one, and {@link BackupArchiver} reports whether an archive was actually written.
 */
public final class BackupScheduler {

    private static final Logger LOGGER = LoggerFactory.getLogger("DungeonBackup");

    /** Minimum spacing between archives. */
    static final long MIN_INTERVAL_MS = 2 * 60 * 1000;

    /** One shared daemon worker for every mod. */
    private static final ScheduledExecutorService WORKER =
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "DungeonBackup-Worker");
            t.setDaemon(true);
            return t;
        });

    private static final class State {
        long lastBackupAt = 0;
        ScheduledFuture<?> scheduled = null;
        String pendingReason = null;
    }

    private static final Map<String, State> STATES = new ConcurrentHashMap<>();

    private BackupScheduler() {}

    private static State stateOf(Registration registration) {
        return STATES.computeIfAbsent(registration.modId(), id -> new State());
    }

    /**
     * Asks for a restore-point archive, throttled: at most one goes to disk per
     * {@link #MIN_INTERVAL_MS} on the shared worker. A request that arrives while one is
     * already scheduled coalesces into it, replacing its reason.
     */
    public static void request(Registration registration, String reason) {
        State state = stateOf(registration);
        synchronized (state) {
            if (state.scheduled != null && !state.scheduled.isDone()) {
                state.pendingReason = reason;   // coalesce; cadence already set
                return;
            }
            state.pendingReason = reason;
            long sinceLast = System.currentTimeMillis() - state.lastBackupAt;
            long delay = Math.max(0, MIN_INTERVAL_MS - sinceLast);
            state.scheduled = WORKER.schedule(() -> runQueued(registration), delay,
                TimeUnit.MILLISECONDS);
        }
    }

    private static void runQueued(Registration registration) {
        State state = stateOf(registration);
        final String reason;
        synchronized (state) {
            reason = state.pendingReason != null ? state.pendingReason : "periodic";
            state.pendingReason = null;
            state.scheduled = null;
        }
        writeNow(registration, reason);
    }

    /**
     * Cancels any scheduled backup of {@code registration} and writes the archive right away
     * on the caller's thread.
     */
    public static void flush(Registration registration, String reason) {
        State state = stateOf(registration);
        synchronized (state) {
            if (state.scheduled != null) {
                state.scheduled.cancel(false);
                state.scheduled = null;
            }
            state.pendingReason = null;
        }
        writeNow(registration, reason);
    }

    /**
     * Writes an archive on the calling thread. Swallows failure: a failed restore point must
     * not take the game down.
     */
    public static void writeNow(Registration registration, String reason) {
        State state = stateOf(registration);
        synchronized (state) {
            // A request made during this write waits the interval from its start.
            state.lastBackupAt = System.currentTimeMillis();
        }
        try {
            // Off means off: no archive, and therefore no external mirror either.
            BackupMode mode = BackupSettings.mode();
            if (!mode.writesAnything()) {
                return;
            }
            int perVersion = BackupSettings.perVersion();
            BackupArchiver.Result result = BackupArchiver.create(
                registration.backupsRoot(), registration.modId(),
                registration.sources(), reason, registration.modVersion(), perVersion);
            if (mode.writesOutsideTheInstance() && result.wrote()) {
                registration.externalBackupsRoot().ifPresent(external ->
                    BackupArchiver.mirror(result.archive().orElseThrow(), external,
                        registration.modId(), perVersion));
            }
        } catch (Exception e) {
            LOGGER.warn("[DungeonBackup] {}: couldn't write a restore point ({}): {}",
                registration.modId(), reason, e.toString());
        } finally {
            // Measured from the last attempt, not from each request.
            synchronized (state) {
                state.lastBackupAt = System.currentTimeMillis();
            }
        }
    }
}
