/*
 * Downloads one URL to a file path as a WorkManager foreground job, resuming from the bytes
 * already in that file. startWork reads url, headers and tempPath from the input data and sends a
 * GET through a shared Cronet engine. It returns a future that the Cronet callbacks complete with
 * success and the byte count, with failure and an error key, or with cancellation. Callbacks run
 * on one shared single-thread executor and write each 64 KiB read into a FileChannel, updating
 * progress data and the notification no more than once per PROGRESS_INTERVAL_MS while reading.
 * onStopped and future cancellation both cancel the request and close the file.
 */
package com.g5e;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ServiceInfo;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.chromium.net.CronetEngine;
import org.chromium.net.CronetException;
import org.chromium.net.UrlRequest;
import org.chromium.net.UrlResponseInfo;

/**
 * WorkManager-based download worker using Cronet.
 *
 * Downloads with HTTP Range resume support.
 * Runs as a foreground worker with a progress notification.
 */
public class KDDownloadWorker extends ListenableWorker
{
	/**
	 * Keys shared by the input, progress and output Data; KEY_URL appears in all three.
	 */
	static final String KEY_URL = "url";
	static final String KEY_HEADERS = "headers";
	static final String KEY_TEMP_PATH = "tempPath";
	static final String KEY_PROGRESS_BYTES = "bytes";
	static final String KEY_PROGRESS_TOTAL = "total";

	static final long PROGRESS_INTERVAL_MS = 1500;

	/**
	 * One thread serves the Cronet callbacks of every worker, so the callbacks of a request never
	 * run concurrently.
	 */
	private static final Executor sExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Built once under getEngine's lock and reused by every worker.
	 */
	private static volatile CronetEngine sEngine;

	/**
	 * Bytes in the file so far, including any resumed prefix.
	 */
	private long mDownloaded;
	/**
	 * Stays -1 until a Content-Length is read; a value of 0 or less gives 0% and an indeterminate
	 * notification bar.
	 */
	private long mTotalBytes = -1;
	private UrlRequest mRequest;
	private FileChannel mChannel;
	/**
	 * Starts at 0, so the first read always reports progress.
	 */
	private long mLastProgress;

	public KDDownloadWorker(Context context, WorkerParameters params)
	{
		super(context, params);
	}

	/**
	 * Besides building the engine, creates the kd_download notification channel that
	 * createForegroundInfo posts to.
	 */
	private static synchronized CronetEngine getEngine(Context context)
	{
		if(sEngine != null)
			return sEngine;

		NotificationManagerCompat nm = NotificationManagerCompat.from(context);
		nm.createNotificationChannel(
			new NotificationChannelCompat.Builder("kd_download", NotificationManager.IMPORTANCE_LOW)
			.setName("Downloads").build()
		);

		// The application context lets the engine outlive this worker.
		sEngine = new CronetEngine.Builder(context.getApplicationContext())
			.enableHttp2(true)
			.enableBrotli(true)
			.build();

		return sEngine;
	}

	@Override public ListenableFuture<Result> startWork()
	{
		String url = getInputData().getString(KEY_URL);
		String headers = getInputData().getString(KEY_HEADERS);
		String tempPath = getInputData().getString(KEY_TEMP_PATH);

		// Without these no request is made, and the failure output carries only an error message.
		if(url == null || tempPath == null)
			return error("Missing url or tempPath in input data");

		File tempFile = new File(tempPath);

		// Ensure parent directory exists
		tempFile.getParentFile().mkdirs();

		// Determine resume point
		final long startBytes = tempFile.exists() ? tempFile.length() : 0;
		mDownloaded = startBytes;

		// Set foreground for notification
		setForegroundAsync(createForegroundInfo());

		// The lambda runs immediately; the future completes later from a Cronet callback.
		return CallbackToFutureAdapter.getFuture(completer -> {
			try
			{
				CronetEngine engine = getEngine(getApplicationContext());

				UrlRequest.Builder builder = engine.newUrlRequestBuilder(url, new UrlRequest.Callback()
				{
					@Override public void onRedirectReceived(UrlRequest request, UrlResponseInfo info, String newLocationUrl)
					{
						request.followRedirect();
					}

					@Override public void onResponseStarted(UrlRequest request, UrlResponseInfo info)
					{
						int statusCode = info.getHttpStatusCode();

						if(statusCode == 416)
						{
							// Range not satisfiable - partial file is invalid, delete and fail
							request.cancel();
							tempFile.delete();
							mDownloaded = 0;
							fail(completer, "download_failed_fetching_url", url);

							return;
						}

						// Any other non-2xx status fails without touching the file.
						if(statusCode < 200 || statusCode >= 300)
						{
							request.cancel();
							fail(completer, "download_failed_fetching_url", url);

							return;
						}

						// Only a 206 continues the partial file. A server that ignores the range
						// answers 200 with the whole body, which then replaces the file.
						final long offset = (statusCode == 206) ? startBytes : 0;
						mDownloaded = offset;

						// Get total size from Content-Length header
						try
						{
							// Content-Length covers only this response, so a 206 adds the resumed
							// prefix: 1000 bytes on disk plus 4000 remaining gives 5000. A
							// non-numeric value leaves the total unknown.
							List<String> cl = info.getAllHeaders().get("Content-Length");
							if(cl != null && !cl.isEmpty())
								mTotalBytes = offset + Long.parseLong(cl.get(0));
						}
						catch(NumberFormatException ignored) {}

						// Open file, appending when resuming; abort download if this fails
						try
						{
							// Appends only when resuming; a 200 response truncates the file and
							// rewrites it from byte 0.
							FileOutputStream fos = new FileOutputStream(tempPath, offset > 0);
							mChannel = fos.getChannel();
						}
						catch (IOException e)
						{
							request.cancel();
							closeChannel();
							fail(completer, "download_failed_file_missing_body", url);

							return;
						}

						// This direct buffer is allocated once and reused by each later read.
						request.read(ByteBuffer.allocateDirect(65536));
						// Reports the starting offset before any body bytes arrive.
						reportProgress(url);
					}

					@Override public void onReadCompleted(UrlRequest request, UrlResponseInfo info, ByteBuffer byteBuffer)
					{
						// Flip makes the filled region the readable range for the write.
						byteBuffer.flip();
						try
						{
							// mDownloaded grows by the bytes actually written and feeds both the
							// progress and the final totals.
							int written = mChannel.write(byteBuffer);
							mDownloaded += written;
							long now = System.currentTimeMillis();
							// Throttled with the 1500 ms interval: a read 1000 ms after the last
							// report is skipped, and one at 1600 ms reports.
							if(now - mLastProgress >= PROGRESS_INTERVAL_MS)
							{
								mLastProgress = now;
								reportProgress(url);
							}
						}
						catch (IOException e)
						{
							request.cancel();
							closeChannel();

							// Detect storage full
							String error = "download_failed_file_missing_body";
							// A full disk is recognized only by the exception message containing
							// "No space"; any other write error maps to the generic body error.
							if (e.getMessage() != null && e.getMessage().contains("No space"))
								error = "download_failed_sdcard_full";

							fail(completer, error, url);

							return;
						}
						// Clear resets the buffer so the next read fills it from the start.
						byteBuffer.clear();
						request.read(byteBuffer);
					}

					@Override public void onSucceeded(UrlRequest request, UrlResponseInfo info)
					{
						closeChannel();
						// Bytes and total are both mDownloaded, so a finished download reports its
						// file size whatever Content-Length said.
						completer.set(Result.success(
							new Data.Builder()
								.putString(KEY_URL, url)
								.putLong(KEY_PROGRESS_BYTES, mDownloaded)
								.putLong(KEY_PROGRESS_TOTAL, mDownloaded)
								.build()
						));
					}

					@Override public void onFailed(UrlRequest request, UrlResponseInfo info, CronetException error)
					{
						closeChannel();
						String reason = "download_failed";
						// A failure with an HTTP error status counts as a fetch failure; errors
						// without such a status stay generic.
						if(info != null && info.getHttpStatusCode() >= 400)
							reason = "download_failed_fetching_url";
						fail(completer, reason, url);
					}

					@Override public void onCanceled(UrlRequest request, UrlResponseInfo info)
					{
						closeChannel();
						// Cancels made by this code, as on 416 or a bad status, also land here.
						// The future was already set by fail, so setCancelled then has no effect.
						completer.setCancelled();
					}
				}, sExecutor);

				builder.setHttpMethod("GET");

				// Requests only the bytes after those on disk; 1000 bytes present gives
				// "bytes=1000-".
				if(startBytes > 0)
					builder.addHeader("Range", "bytes=" + startBytes + "-");

				if(headers != null)
				{
					// Headers arrive as one string of lines. StringTokenizer splits on CR or LF,
					// so empty pieces between CRLF pairs are skipped. Each line splits at its
					// first ": ", and lines without one, or starting with one, are dropped.
					StringTokenizer tok = new StringTokenizer(headers, "\r\n");
					while(tok.hasMoreTokens())
					{
						String header = tok.nextToken();
						int index = header.indexOf(": ");
						if(index > 0)
							builder.addHeader(header.substring(0, index), header.substring(index + 2));
					}
				}

				mRequest = builder.build();
				mRequest.start();
			}
			catch(Exception e)
			{
				// Any exception while building or starting the request fails the work with the
				// generic error.
				fail(completer, "download_failed", url);
			}

			// When the future is cancelled, the request is cancelled and the file closed;
			// Runnable::run runs this on the cancelling thread.
			completer.addCancellationListener(() -> {
				if(mRequest != null)
				{
					mRequest.cancel();
					mRequest = null;
				}
				closeChannel();
			}, Runnable::run);

			// Label that appears in the future's debug description.
			return "KDDownloadWorker";
		});
	}

	private void reportProgress(String url)
	{
		setProgressAsync(new Data.Builder().putLong(KEY_PROGRESS_BYTES, mDownloaded)
			.putLong(KEY_PROGRESS_TOTAL, mTotalBytes).putString(KEY_URL, url).build());
		// The notification is refreshed only once some bytes exist, so a fresh download at 0 keeps
		// the one set in startWork.
		if (mDownloaded > 0)
			setForegroundAsync(createForegroundInfo());
	}

	private ForegroundInfo createForegroundInfo()
	{
		Context context = getApplicationContext();
		// Percent of the total: 2500 of 10000 bytes gives 25. With no known total it stays 0 and
		// the bar is indeterminate.
		int percent = mTotalBytes > 0 ? (int) (mDownloaded * 100 / mTotalBytes) : 0;

		NotificationCompat.Builder b = new NotificationCompat.Builder(context, "kd_download");
		b.setContentTitle("Downloading...").setContentText(percent + "%").setSmallIcon(android.R.drawable.stat_sys_download)
			.setProgress(100, percent, mTotalBytes <= 0).setOngoing(true);

		// The id comes from the work id's hash, so repeated updates replace the same notification.
		return new ForegroundInfo(getId().hashCode(), b.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
	}

	/**
	 * Nulling the field makes later calls return early; close errors are ignored.
	 */
	private void closeChannel()
	{
		if(mChannel == null)
			return;

		try { mChannel.close(); }
		catch(IOException ignored) {}

		mChannel = null;
	}

	@Override public void onStopped()
	{
		super.onStopped();

		if (mRequest != null)
		{
			mRequest.cancel();
			mRequest = null;
		}
		closeChannel();
	}

	/**
	 * The error key is a plain string for the caller to map, and the url identifies which download
	 * failed.
	 */
	private static void fail(CallbackToFutureAdapter.Completer<Result> completer, String error, String url)
	{
		completer.set(Result.failure(
			new Data.Builder().putString("error", error).putString(KEY_URL, url).build()
		));
	}

	/**
	 * Returns a future that has already failed, for input problems found before any request is
	 * made.
	 */
	private static ListenableFuture<Result> error(String message)
	{
		return CallbackToFutureAdapter.getFuture(completer -> {
			completer.set(Result.failure(
				new Data.Builder().putString("error", message).build()
			));

			return "error";
		});
	}
}
