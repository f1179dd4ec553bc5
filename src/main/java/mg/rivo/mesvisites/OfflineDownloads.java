/*
 * Runs at most one publication download and one media download at a time, each on its own thread,
 * and keeps the latest job of each family in static fields until the caller acknowledges it. start
 * registers a job under LOCK, and the worker thread then downloads into a temporary file,
 * validates it, hands it to a repository and stores a JSON result string. state reports progress
 * and results as JSON, cancel forwards to the job's DownloadControl, and acknowledge clears a
 * finished job. initialize removes leftover incoming temporary files, but only on its first call.
 */
package mg.rivo.mesvisites;

import android.content.Context;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

/** Owns one cancellable background job for each download family. */
final class OfflineDownloads {
    /**
     * Guards the two job slots and the initialized flag; every read or swap of a slot happens
     * while holding it.
     */
    private static final Object LOCK = new Object();
    private static boolean initialized;
    /**
     * Holds the running job, or the finished one until it is acknowledged or replaced; null means
     * nothing to report.
     */
    private static Job publication;
    private static Job media;

    /**
     * One download request; a null result means it is still running, and a non-null result is the
     * final JSON outcome.
     */
    static final class Job {
        final String requestId;
        final DownloadControl control = new DownloadControl(null);
        /**
         * Volatile because the worker thread writes it without LOCK, while busy, state and cancel
         * read it under LOCK.
         */
        volatile String result;

        Job(String requestId) { this.requestId = requestId; }
    }

    /**
     * Any kind other than the two known families maps to no slot, so lookups give null and writes
     * are ignored.
     */
    private static Job get(String kind) {
        if ("publication".equals(kind)) return publication;
        if ("media".equals(kind)) return media;
        return null;
    }

    private static void put(String kind, Job job) {
        if ("publication".equals(kind)) publication = job;
        else if ("media".equals(kind)) media = job;
    }

    static boolean busy(String kind) {
        synchronized (LOCK) {
            Job job = get(kind);
            return job != null && job.result == null;
        }
    }

    /**
     * Returns null instead of throwing, and callers turn that into false; a finished but
     * unacknowledged job does not count as busy, so it is silently replaced.
     */
    private static Job start(String kind, String requestId) {
        synchronized (LOCK) {
            // For example "req-1" or "a.b:c" pass, while "a b" (space), an empty id or a
            // 121-character id are refused.
            if ((!"publication".equals(kind) && !"media".equals(kind))
                    || requestId == null || !requestId.matches("[A-Za-z0-9_.:-]{1,120}")
                    || busy(kind)) return null;
            Job job = new Job(requestId);
            put(kind, job);
            return job;
        }
    }

    static boolean cancel(String kind, String requestId) {
        Job job;
        synchronized (LOCK) {
            job = get(kind);
            // Only the current, still-running job with the same id can be cancelled; a stale or
            // finished id returns false.
            if (job == null || !job.requestId.equals(requestId) || job.result != null) return false;
        }
        // Runs after LOCK is released, so the control's own cancel never executes while other
        // callers are blocked on the slots.
        return job.control.cancel();
    }

    /**
     * Clears the slot only after completion, so a running job cannot be dropped by acknowledging
     * it early.
     */
    static void acknowledge(String kind, String requestId) {
        synchronized (LOCK) {
            Job job = get(kind);
            if (job != null && job.requestId.equals(requestId) && job.result != null) {
                put(kind, null);
            }
        }
    }

    /**
     * Produces an object keyed by family, containing only the families that currently have a job,
     * for example {"media":{"status":"active",...}} while a video downloads.
     */
    static String state() {
        synchronized (LOCK) {
            JSONObject state = new JSONObject();
            try {
                for (String kind : new String[]{"publication", "media"}) {
                    Job job = get(kind);
                    if (job == null) continue;
                    DownloadControl.Snapshot progress = job.control.snapshot();
                    // A job that has a result is reported as complete and is never cancellable,
                    // whatever the snapshot says.
                    boolean active = job.result == null;
                    JSONObject item = new JSONObject()
                            .put("requestId", job.requestId)
                            .put("status", active ? "active" : "complete")
                            .put("phase", progress.phase)
                            .put("completed", progress.completed)
                            .put("total", progress.total)
                            .put("cancellable", active && progress.cancellable)
                            .put("cancelRequested", progress.cancelRequested);
                    // Parses the stored result string back into JSON, so the report nests the
                    // result object rather than a quoted string.
                    if (!active) item.put("result", new JSONObject(job.result));
                    state.put(kind, item);
                }
            } catch (Exception ignored) {
                // Any failure, such as a stored result that is not valid JSON, collapses the whole
                // report to an empty object.
                return "{}";
            }
            return state.toString();
        }
    }

    private static String result(String status, String message, JSONObject item) {
        try {
            JSONObject result = new JSONObject().put("status", status).put("message", message);
            if (item != null) result.put("item", item);
            return result.toString();
        } catch (Exception ignored) {
            // Keeps the stored result parseable by state even if building the normal object fails.
            return "{\"status\":\"error\",\"message\":\"\"}";
        }
    }

    /**
     * finish runs before result is set, so by the time busy or state see the job as complete, the
     * control has already been finished.
     */
    private static void complete(Job job, String result) {
        job.control.finish();
        job.result = result;
    }

    /**
     * Deletes only plain files named like incoming-abc_1.tmp in the publications and videos
     * folders; missing folders give null and are skipped.
     */
    static void initialize(Context context) {
        synchronized (LOCK) {
            if (initialized) return;
            initialized = true;
            for (String directoryName : new String[]{"publications", "videos"}) {
                File[] files = new File(context.getFilesDir(), directoryName).listFiles();
                if (files == null) continue;
                for (File file : files) {
                    if (file.isFile() && file.getName().matches("incoming-[A-Za-z0-9_-]+\\.tmp")) {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Returns true once the worker thread is started and false if the request is rejected; the
     * outcome is read later through state.
     */
    static boolean publication(Context context, String key, String language,
                               String issue, String format, String requestId) {
        Job job = start("publication", requestId);
        if (job == null) return false;
        // The application context is captured, so the long-running thread does not hold on to the
        // caller's context.
        Context app = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override public void run() {
                String result;
                File temporary = null;
                try {
                    PublicationRepository repository = new PublicationRepository(app);
                    temporary = repository.temporary();
                    PublicationDownload.Selection downloaded = PublicationDownload.download(
                            key, language, issue,
                            format == null || format.isEmpty() ? null : format,
                            temporary, job.control);
                    // Gives the control a chance to stop the job between download and
                    // verification; any exception here goes to the catch below.
                    job.control.check();
                    PublicationBook.Info verified = PublicationBook.inspect(temporary, downloaded.filename);
                    // The detected format must match the one the download selected, otherwise the
                    // file is rejected before anything is stored.
                    if (!verified.format.equals(downloaded.format)) throw PublicationBook.invalid();
                    if ("PDF".equals(verified.format)) {
                        // A PDF must open and contain at least one page.
                        try (ParcelFileDescriptor pdf = ParcelFileDescriptor.open(temporary,
                                ParcelFileDescriptor.MODE_READ_ONLY);
                             PdfRenderer renderer = new PdfRenderer(pdf)) {
                            if (renderer.getPageCount() < 1) throw PublicationBook.invalid();
                        }
                    }
                    // Reached only after every check has passed, right before the repository
                    // receives the file.
                    job.control.beginCommit();
                    JSONObject item = repository.add(temporary, downloaded.filename, language,
                            downloaded.category, downloaded.title, downloaded.sourceUrl);
                    result = result("ready", "Document enregistré pour une utilisation hors ligne.", item);
                } catch (Exception ex) {
                    // Once cancellation is recorded, any exception, including one caused by the
                    // cancel itself, is reported as a cancellation rather than an error.
                    result = job.control.isCancelled()
                            ? result("cancelled", "Téléchargement annulé. Aucun document n’a été ajouté.", null)
                            : result("error", publicationFailure(ex), null);
                } finally {
                    // Runs on success as well, so the temporary path never remains after any
                    // outcome.
                    if (temporary != null) temporary.delete();
                }
                // Called after the finally block, so the result becomes visible only after the
                // temporary file has been removed.
                complete(job, result);
            }
        }, "ministere-publication-download").start();
        return true;
    }

    static boolean media(Context context, String url, String language,
                         int quality, String requestId) {
        // Same flow as publication, but the downloaded video gets no format or PDF check before it
        // is committed.
        Job job = start("media", requestId);
        if (job == null) return false;
        Context app = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override public void run() {
                String result;
                File temporary = null;
                try {
                    MediaRepository repository = new MediaRepository(app);
                    temporary = repository.temporary();
                    MediaDownload.Selection downloaded = MediaDownload.download(
                            url, language, quality, temporary, job.control);
                    job.control.beginCommit();
                    JSONObject item = repository.add(temporary, downloaded.filename,
                            downloaded.language, downloaded.title, downloaded.sourceUrl);
                    result = result("ready", "Vidéo enregistrée pour une utilisation hors ligne.", item);
                } catch (Exception ex) {
                    result = job.control.isCancelled()
                            ? result("cancelled", "Téléchargement annulé. Aucune vidéo n’a été ajoutée.", null)
                            : result("error", mediaFailure(ex), null);
                } finally {
                    if (temporary != null) temporary.delete();
                }
                complete(job, result);
            }
        }, "ministere-media-download").start();
        return true;
    }

    /**
     * Passes through only IOException messages with a known prefix; "Le document est vide." would
     * be shown as is, while a NullPointerException yields the generic text.
     */
    private static String publicationFailure(Exception ex) {
        String message = ex.getMessage();
        return ex instanceof IOException && message != null
                && (message.startsWith("Choisissez ")
                || message.startsWith("Le document ")
                || message.startsWith("Cette publication ")
                || message.startsWith("La bibliothèque ")
                || message.startsWith("L’adresse officielle ")
                || message.startsWith("Le téléchargement ")
                || message.startsWith("Téléchargement impossible.")
                || message.startsWith("Impossible de créer ")
                || message.startsWith("Ce document "))
                ? message
                : "Impossible d’enregistrer ce document. Vérifiez le fichier et l’espace libre.";
    }

    /**
     * Same filter for videos, with its own prefixes and a generic video message for everything
     * else.
     */
    private static String mediaFailure(Exception ex) {
        String message = ex.getMessage();
        return ex instanceof IOException && message != null
                && (message.startsWith("Choisissez un fichier MP4")
                || message.startsWith("Cette vidéo ")
                || message.startsWith("Ce lien vidéo ")
                || message.startsWith("La vidéothèque ")
                || message.startsWith("L’espace libre ")
                || message.startsWith("Le téléchargement vidéo ")
                || message.startsWith("Téléchargement vidéo ")
                || message.startsWith("Impossible de créer le dossier des vidéos"))
                ? message
                : "Impossible d’enregistrer cette vidéo. Vérifiez le fichier et l’espace libre.";
    }
}
