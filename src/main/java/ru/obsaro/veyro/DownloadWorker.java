/*
 * A WorkManager worker that drains a per-owner queue of songs kept in Store into local files.
 * doWork reads the owner from preferences, obtains a session, goes foreground, runs
 * store.recover(), and then runs drain on two threads that share the same Store and session. Each
 * drain loop claims a song, streams it into a ".part" file, checks its content type, size, free
 * space and playable duration, and then hands it to store.finishDownload; cover and lyrics follow
 * on a best-effort basis. A song that fails is requeued, makes the whole work retry, or is marked
 * failed with a reason. Failures before the transfer starts pass through initialFailure and
 * DownloadPolicy, and on final failure every queued song of the owner is failed.
 */
package ru.obsaro.veyro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class DownloadWorker extends Worker {
    /**
     * Unique work name shared by start and resume, so that at most one chain of this worker
     * exists.
     */
    static final String NAME = "offline-downloads";

    public DownloadWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }
    /**
     * APPEND_OR_REPLACE chains a new run after pending work, or replaces work that already failed
     * or was cancelled, so songs queued during a run still get a pass.
     */
    static void start(Context context) {
        WorkManager.getInstance(context).enqueueUniqueWork(NAME,
                ExistingWorkPolicy.APPEND_OR_REPLACE, new OneTimeWorkRequest.Builder(DownloadWorker.class)
                        .setConstraints(new Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED).build()).build());
    }

    /**
     * KEEP leaves any pending or running work untouched, so resuming never stacks a second run.
     */
    static void resume(Context context) {
        WorkManager.getInstance(context).enqueueUniqueWork(NAME,
                ExistingWorkPolicy.KEEP, new OneTimeWorkRequest.Builder(DownloadWorker.class)
                        .setConstraints(new Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED).build()).build());
    }

    /**
     * Notification id 80 is fixed, so each call replaces the same ongoing notification. Creating
     * the "downloads" channel again on every call does not add a second channel. On API 29+ the
     * foreground type is data sync.
     */
    private ForegroundInfo foreground(String text) {
        Context context = getApplicationContext();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("downloads",
                "Сохранение музыки", NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class)
                        .putExtra("offline", true), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(context, "downloads")
                .setSmallIcon(R.drawable.ic_music).setContentTitle("Veyro · офлайн")
                .setContentText(text).setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true).build();
        return Build.VERSION.SDK_INT >= 29 ? new ForegroundInfo(80, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC) : new ForegroundInfo(80, notification);
    }

    @NonNull @Override public Result doWork() {
        Context context = getApplicationContext();
        // Without an owner there is nothing to download, and success avoids further retries.
        String owner = context.getSharedPreferences("app", Context.MODE_PRIVATE).getString("owner", "");
        if (owner == null || owner.isEmpty()) return Result.success();
        HubSessionSnapshot session;
        try {
            // The last argument is true on any rerun of this work. LoginRequired ends the work as
            // success instead of retrying.
            session = HubSessionManager.get(context).require(BuildConfig.SERVER_URL, owner, getRunAttemptCount() > 0);
        } catch (Api.LoginRequired ignored) {
            return Result.success();
        } catch (Exception error) {
            return failedStartup(context, error, owner);
        }
        try {
            // get() blocks until the worker is foreground, so transfers never start without the
            // notification.
            setForegroundAsync(foreground("Подготовка загрузки")).get();
        } catch (Exception error) {
            return failedStartup(context, error, owner);
        }
        // The Store closes only after runTransfers has waited for both threads to end, and
        // recover() runs before any claim.
        try (Store store = new Store(context)) {
            store.recover();
            try {
                // true means one of the threads hit a retryable error and requeued its song.
                return runTransfers(() -> drain(store, session)) ? Result.retry() : Result.success();
            } catch (Exception error) {
                return failedStartup(context, error, owner);
            }
        }
    }

    /** Runs the transfer on two threads and reports whether either asked for a retry. */
    static boolean runTransfers(Callable<Boolean> transfer) throws Exception {
        // Both threads run the same callable and share its state. The non-short-circuit "|" awaits
        // the second result even when the first is true. If first.get() throws, the finally still
        // waits for both threads.
        ExecutorService transfers = Executors.newFixedThreadPool(2);
        try {
            Future<Boolean> first = transfers.submit(transfer);
            Future<Boolean> second = transfers.submit(transfer);
            return first.get() | second.get();
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw error;
        } finally {
            // shutdownNow interrupts a transfer still running, for example after the other one
            // threw. The interrupt flag is cleared so that awaitTermination does not throw at
            // once, then restored after the loop. Example: an interrupt during first.get() sets
            // the flag in the catch, the finally clears it, waits for both threads, and sets it
            // again.
            transfers.shutdownNow();
            boolean interrupted = Thread.interrupted();
            while (!transfers.isTerminated()) {
                try {
                    transfers.awaitTermination(1, TimeUnit.DAYS);
                } catch (InterruptedException ignored) {
                    interrupted = true;
                }
            }
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    private Result failedStartup(Context context, Throwable error, String owner) {
        if (error instanceof InterruptedException) Thread.currentThread().interrupt();
        // A stopped worker always asks for a retry, whatever the error or attempt count.
        if (isStopped()) return Result.retry();
        Result result = initialFailure(error, getRunAttemptCount());
        // Only a final failure fails the owner's whole queue, with reason "retries_exhausted".
        if (Result.failure().equals(result) && !owner.isEmpty()) {
            try (Store store = new Store(context)) {
                store.failQueued(owner, "retries_exhausted");
            }
        }
        return result;
    }

    static Result initialFailure(Throwable error, int attempt) {
        // Unwraps the ExecutionException layers added by Future.get from setForegroundAsync or
        // runTransfers, so the policy sees the real cause.
        while (error instanceof ExecutionException && error.getCause() != null) {
            error = error.getCause();
        }
        // Interruption and cancellation retry without the five-attempt limit.
        if (error instanceof InterruptedException || error instanceof CancellationException) {
            return Result.retry();
        }
        // stopping is false here, so attempt 5 or more always yields failure. Only the class name
        // is logged, not the message.
        boolean retry = DownloadPolicy.retry(error, attempt, false);
        Log.w("VeyroDownloads", "Download startup " + (retry ? "retry" : "stopped")
                + ": attempt=" + attempt
                + ", type=" + error.getClass().getSimpleName());
        return retry ? Result.retry() : Result.failure();
    }

    private boolean drain(Store store, HubSessionSnapshot session) {
        Context context = getApplicationContext();
        // A false return ends only this thread. true ends it after requeueing the song and makes
        // doWork retry, while the other thread goes on until its own exit.
        while (!isStopped() && HubSessionManager.get(context).current(session)) {
            Store.Song song = store.claim(session.getOwner());
            if (song == null) return false;
            File candidate = new File(song.file + ".part");
            HubConnection.Request ticket = HubConnection.INSTANCE.ticket(context, session);
            Map<String, String> headers = new HashMap<>(session.headers());
            HttpURLConnection connection = null;
            try {
                // A claimed song from another base or owner, or a session that is no longer
                // current, is put back, and this thread stops.
                if (!song.base.equals(session.getBase()) || !song.owner.equals(session.getOwner())
                        || !HubSessionManager.get(context).current(session)) {
                    store.requeue(song);
                    return false;
                }
                // The connection hears of success only when the ticket matches the song's base and
                // owner.
                if (song.base.equals(ticket.getBase()) && song.owner.equals(ticket.getOwner())) {
                    HubConnection.INSTANCE.success(ticket);
                }
                // The result is not awaited; this call only updates the notification text.
                setForegroundAsync(foreground(song.artist + " — " + song.title));
                headers.put("X-Veyro-Prefetch", "1");
                // With an empty or null ref the stream is asked for by "nd:" plus the sid.
                connection = Api.open(song.base, "/api/listen/stream?ref="
                                + Api.encode(song.ref == null || song.ref.isEmpty() ? "nd:" + song.sid : song.ref)
                                + "&full=true",
                        "GET", null, headers);
                String type = connection.getContentType();
                if (type == null || (!type.startsWith("audio/") && !type.contains("ogg")
                        && !type.contains("octet-stream"))) throw new IOException("Server did not return audio");
                long length = connection.getContentLengthLong();
                // The length is -1 when unknown, so this rejects only a declared size; the loop
                // check below covers undeclared ones.
                if (length > 256L * 1024 * 1024) throw new IOException("Audio exceeds the 256 MiB limit");
                // Require room for the expected stream (at least 32 MiB) plus a 16 MiB margin.
                long requiredSpace = 16L * 1024 * 1024 + Math.max(length, 32L * 1024 * 1024);
                // Examples: an unknown length needs 16 + 32 = 48 MiB free, and a 100 MiB stream
                // needs 116 MiB.
                if (new File(song.file).getParentFile().getUsableSpace() < requiredSpace) {
                    throw new IOException("Insufficient storage space");
                }
                long written = 0;
                int last = -1;
                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(candidate)) {
                    byte[] buffer = new byte[64 * 1024];
                    int count;
                    // Session, interrupt and stop are checked before each write, so a cancelled
                    // transfer writes no more data.
                    while ((count = input.read(buffer)) != -1) {
                        if (!HubSessionManager.get(context).current(session)) throw new Api.SessionChanged();
                        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Download was canceled");
                        if (isStopped()) throw new IOException("Download interrupted");
                        output.write(buffer, 0, count);
                        written += count;
                        if (written > 256L * 1024 * 1024) throw new IOException("Audio exceeds the 256 MiB limit");
                        // Example: 3 MiB written of 12 MiB gives 25. With an unknown length this
                        // stays 0, so progress is stored once; otherwise the store sees at most
                        // about 101 writes per song.
                        int percent = length > 0 ? (int) (written * 100 / length) : 0;
                        if (percent != last) {
                            store.progress(song, percent);
                            last = percent;
                        }
                    }
                    // The data is synced to disk before verification and handoff.
                    output.getFD().sync();
                }
                // Reject very short files and transfers that do not match a known length.
                if (written < 256L || length > 0 && written != length) {
                    throw new EOFException("Incomplete audio download");
                }
                // The file must report a duration that parses as a positive number. A non-numeric
                // value throws NumberFormatException, which the policy does not retry unless the
                // worker is stopping.
                MediaMetadataRetriever probe = new MediaMetadataRetriever();
                try {
                    probe.setDataSource(candidate.getAbsolutePath());
                    String duration = probe.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    if (duration == null || Long.parseLong(duration) <= 0) {
                        throw new IOException("Audio verification failed");
                    }
                } finally {
                    probe.release();
                }
                // The session is checked again after verification, so a session change during
                // probing never commits the file.
                if (!HubSessionManager.get(context).current(session)) throw new Api.SessionChanged();
                // A false result moves on to the next song and skips cover and lyrics.
                if (!store.finishDownload(song, candidate, type, written)) {
                    continue;
                }
                // Cover and lyrics are optional; their failures do not affect the saved audio.
                try {
                    if (song.cover != null && !song.cover.isEmpty()) {
                        // The cover request uses the session's own headers, without the prefetch
                        // header added above.
                        CoverFiles.cache(context, song.owner, song.base, song.cover, session.headers());
                    }
                } catch (Exception ignored) {}
                try {
                    String lyrics = Api.lyrics(song.base, song.owner, song);
                    // Parsing works as a check: lyrics that fail to parse are never stored.
                    LyricsText.parse(new JSONObject(lyrics));
                    store.lyrics(song, lyrics);
                } catch (Exception ignored) {}
            } catch (Exception error) {
                // Only login and network failures are reported back to the connection.
                if (song.base.equals(ticket.getBase()) && song.owner.equals(ticket.getOwner())
                        && (error instanceof Api.LoginRequired || error instanceof Api.HttpFailure
                        || error instanceof SocketException || error instanceof SocketTimeoutException
                        || error instanceof UnknownHostException || error instanceof EOFException)) {
                    HubConnection.INSTANCE.failed(ticket, error);
                }
                // The partial file is removed on every failure path, including requeues.
                candidate.delete();
                // These cases put the song back without asking for a retry, so doWork succeeds
                // unless the other thread asks for one.
                if (error instanceof Api.LoginRequired || error instanceof Api.SessionChanged
                        || Thread.currentThread().isInterrupted()) {
                    store.requeue(song);
                    return false;
                }
                // isStopped() is passed as stopping, so a stopped worker requeues and retries
                // until attempt five.
                if (DownloadPolicy.retry(error, getRunAttemptCount(), isStopped())) {
                    store.requeue(song);
                    return true;
                }
                // The message is lowercased with Locale.ROOT. Matches on "enospc", "space" or the
                // Cyrillic keyword give "no_space". Example: "Insufficient storage space" gives
                // "no_space", an HTTP 404 gives "unavailable", and "Audio verification failed"
                // gives "download_failed".
                String message = error.getMessage() == null ? "" : error.getMessage().toLowerCase(Locale.ROOT);
                String reason = message.contains("enospc") || message.contains("space") || message.contains("места")
                        ? "no_space" : error instanceof Api.HttpFailure h && h.status == 404
                        ? "unavailable" : "download_failed";
                Diagnostics.INSTANCE.record("download", error);
                store.failed(song, reason);
            } finally {
                // The connection is disconnected on every exit from an iteration, including
                // continue and return.
                if (connection != null) connection.disconnect();
            }
        }
        return false;
    }
}
