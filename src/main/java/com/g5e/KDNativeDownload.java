/*
 * Starts a background download as WorkManager work and returns a handle that later reads its
 * progress, state and result. One random UUID names the work id, the unique-work name and the temp
 * file in the app's external files directory, so query() can rebuild a handle from that uid alone.
 * Status reads go through refresh(), which caches the WorkInfo for 1.5 s; when WorkManager has no
 * record, the methods fall back to the temp file's length. Finish() moves the temp file to its
 * destination and Cancel() deletes it; both cancel the unique work by uid.
 */
package com.g5e;

import android.app.Activity;
import android.content.Context;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class KDNativeDownload {
    //-------------------------------------------------------------------------
    public static final int KD_DOWNLOAD_RUNNING   = 0;
    public static final int KD_DOWNLOAD_PAUSED    = 1;
    public static final int KD_DOWNLOAD_COMPLETED = 2;
    public static final int KD_DOWNLOAD_FAILED    = 3;

    // Download a resource from Internet and store it in the app's external files directory.
    // The url and options must be valid.
    public static KDNativeDownload create(KDNativeContext context, final String url, final String options, final boolean anyNetwork) {
        final  Context      ctx  =  context.getActivity();
        final  String       uid  =  UUID.randomUUID().toString();
        final  File         dir  =  ctx.getExternalFilesDir(null);
        // fileLen(), Cancel() and Finish() rebuild this path from dir and uid, so the temp file
        // must stay named by the uid alone.
        final  String       tmp  =  ( new File(dir, uid) ).getAbsolutePath(); // temp file for future download

        // Creates the directory if needed before the worker writes the temp file into it.
        dir.mkdirs();

        // anyNetwork true lets the work run on any connection; false holds it until an unmetered
        // network is available.
        final  Constraints  cs =  new Constraints.Builder().setRequiredNetworkType(anyNetwork ? NetworkType.CONNECTED : NetworkType.UNMETERED).build();
        final OneTimeWorkRequest  wr =  new OneTimeWorkRequest.Builder(KDDownloadWorker.class)
                                     .setId(UUID.fromString(uid))
                                     .setInputData(new Data.Builder().putString(KDDownloadWorker.KEY_URL, url).putString(KDDownloadWorker.KEY_HEADERS, options).putString(KDDownloadWorker.KEY_TEMP_PATH, tmp).build())
                                     .setConstraints(cs)
                                     .addTag("KD_DOWNLOAD")
                                     .build();

        // The uid is fresh and random, so KEEP finds no earlier work of that name and this request
        // is enqueued.
        WorkManager.getInstance(ctx).enqueueUniqueWork(uid, ExistingWorkPolicy.KEEP, wr);

        return new KDNativeDownload(ctx, uid);
    }

    // Load a download by the uid returned from create().
    // Fails if the work is unknown and no downloaded data is left in the filesystem.
    public static KDNativeDownload query(KDNativeContext context, String uid) {
        Activity    activity  =  context.getActivity();

        if (uid==null || uid.isEmpty())  throw new KDNativeError(24);

        KDNativeDownload  download  =  new KDNativeDownload(activity, uid);

        // Error 24 is thrown only when WorkManager has no record and the temp file is missing or
        // empty; a leftover file alone is enough to build a handle.
        if (!download.refresh() && download.fileLen()<=0)  throw new KDNativeError(24);

        return download;
    }

    public String  GetURL() {
        // data() gives output data after success and progress data otherwise, not the request's
        // input data, so the URL is found only if the worker reported it there.
        if (refresh())  return data().getString(KDDownloadWorker.KEY_URL);
        else            return null;
    }

    public long  GetBytes() {
        if (refresh()) {
            final  long  n  =  data().getLong(KDDownloadWorker.KEY_PROGRESS_BYTES, -1);
            // A missing progress key reads as -1 and falls back to the file size; for example,
            // progress without a byte count and a 4096-byte temp file give 4096.
            return  n<0 ? fileLen() : n;
        }
        else  return fileLen();
    }

    public long  GetBytesTotal() {
        if (refresh()) {
            final  long  n  =  data().getLong(KDDownloadWorker.KEY_PROGRESS_TOTAL, -1);
            // An unknown total is reported as -1; with no WorkInfo the file length is used,
            // matching GetState() treating a leftover file as completed.
            return  n<0 ? -1 : n;
        }
        else  return fileLen();
    }

    public int  GetState() {
        if (refresh()) {
            // ENQUEUED and RUNNING map to running, BLOCKED to paused, SUCCEEDED to completed, and
            // FAILED and CANCELLED fall to failed.
            switch (m_CachedInfo.getState()) {
                case ENQUEUED:
                case RUNNING:    return KD_DOWNLOAD_RUNNING;
                case BLOCKED:    return KD_DOWNLOAD_PAUSED;
                case SUCCEEDED:  return KD_DOWNLOAD_COMPLETED;
                default:         return KD_DOWNLOAD_FAILED;
            }
        }
        else {
            // Without a WorkInfo, a non-empty temp file counts as completed; otherwise error 17 is
            // thrown.
            if (fileLen()>0)  return KD_DOWNLOAD_COMPLETED;
            else              throw new KDNativeError(17);
        }
    }

    public String  GetLocalizedError() {
        if (refresh()) {
            switch (m_CachedInfo.getState()) {
                case BLOCKED:  return KDUtils.getLocalized("download_paused");
                case FAILED:
                case CANCELLED: {
                    // The worker's "error" output is used as a localization key; when it is absent
                    // the generic "download_failed" key is used.
                    String  s  =  m_CachedInfo.getOutputData().getString("error");
                    return KDUtils.getLocalized( s==null ? "download_failed" : s );
                }
                default:  return null;
            }
        }
        else  return null;
    }

    public void  Cancel() {
        WorkManager.getInstance(m_Context).cancelUniqueWork(m_Uid);

        File  tmp  =  new File(m_Context.getExternalFilesDir(null), m_Uid);

        if (tmp.exists())  tmp.delete();
    }

    public void  Finish(String name) throws IOException {
        File  tmp  =  new File(m_Context.getExternalFilesDir(null), m_Uid);
        File  dst  =  new File(name);

        if (tmp.exists()) {
            // renameTo can fail, for example across filesystems; the fallback copies through file
            // channels and then removes the temp file.
            boolean  ok  =  tmp.renameTo(dst);

            if (!ok) {
                try (FileInputStream  is  =  new FileInputStream(tmp);
                     FileOutputStream os  =  new FileOutputStream(dst)) {
                    is.getChannel().transferTo(0, is.getChannel().size(), os.getChannel());
                }
                tmp.delete();
            }
        }
        else {
            // A missing temp file throws before the work is cancelled, so the WorkManager entry is
            // left as it is.
            throw new IOException("Download temp file not found: " + tmp.getPath());
        }

        WorkManager.getInstance(m_Context).cancelUniqueWork(m_Uid);
    }

    public void destroy() {
    }

    //-------------------------------------

    private KDNativeDownload(Context ctx, String uid) {
        m_Context = ctx;
        m_Uid     = uid;
    }

    private String getID()  { return m_Uid; }

    private long  fileLen() {
        File  f  =  new File(m_Context.getExternalFilesDir(null), m_Uid);
        // A missing file gives 0, which callers read as "no data on disk".
        return f.exists() ? f.length() : 0;
    }

    private Data  data() {
        // WorkManager reports progress only while work runs, so after success the values come from
        // the worker's output data instead.
        return (m_CachedInfo.getState()==WorkInfo.State.SUCCEEDED) ? m_CachedInfo.getOutputData() : m_CachedInfo.getProgress();
    }

    private boolean  refresh() {

        // Lookups within 1500 ms reuse the cached info; calls at 0 ms and 1000 ms share one
        // lookup, and a call at 1600 ms fetches again. A failed lookup leaves the cache null, so
        // the next call retries at once.
        if (m_CachedInfo!=null && System.currentTimeMillis()-m_LastRefreshMs < 1500)  return true;

        try {
            // Blocks the calling thread until WorkManager's future resolves.
            m_CachedInfo = WorkManager.getInstance(m_Context).getWorkInfoById(UUID.fromString(m_Uid)).get();
            m_LastRefreshMs = System.currentTimeMillis();
            // Null means WorkManager has no work with this id.
            return m_CachedInfo != null;
        }
        catch (Exception ignored) {
            m_CachedInfo = null;
            return false;
        }
    }

    //-------------------------------------

    final Context  m_Context;
    /**
     * The uid names both the work and the temp file.
     */
    final  String  m_Uid;
    /**
     * Null until a lookup succeeds, and reset to null when one throws.
     */
    private WorkInfo  m_CachedInfo;
    private  long     m_LastRefreshMs;
}
