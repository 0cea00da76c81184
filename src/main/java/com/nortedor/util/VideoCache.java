package com.nortedor.util;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps one task per local file path and remembers finished files, so a video is fetched once per
 * process and reused after restart. The maps are plain collections, so calls are expected from the
 * main thread, where AsyncTask callbacks also run.
 */
public class VideoCache {

	private static final String TAG = "VideoCache";

	private static VideoCache sInstance = new VideoCache();

	private File mCacheDir;

	private Map<String, DownloadTask> mActiveTasks = new HashMap<>();
	private Set<String> mDownloadedFiles = new HashSet<>();

	public static VideoCache getInstance() {
		return sInstance;
	}

	/**
	 * Must run before downloadVideo, which reads mCacheDir. Every file already in the directory is
	 * counted as downloaded, since a download gets its final name only once it is complete.
	 */
	public void init(Context context) {
		File dir = context.getExternalCacheDir();
		if (dir == null) {
			dir = context.getCacheDir();
		}
		File videoDir = new File(dir.getAbsolutePath() + "/videos");
		videoDir.mkdirs();
		mCacheDir = videoDir;
		L.d(TAG, "Initiating cache with " + mCacheDir.getAbsolutePath());

		// Will check the existing files, so we don't have to redo the async task
		// each time we want the videos
		String[] filenames = mCacheDir.list();
		if (filenames != null) {
			String basePath = mCacheDir.getAbsolutePath();
			for (String filename : filenames) {
				mDownloadedFiles.add(basePath + "/" + filename);
				L.d(TAG, "Exists: " + basePath + "/" + filename);
			}
		}
	}

	/** Delivers the local file path of the cached video to the listener */
	public void downloadVideo(Uri url, Listener listener) {
		// The cache key is only the last path segment, so two URLs ending in the same name share
		// one cached file. A null or empty name returns without calling the listener.
		String filename = getFileName(url);
		if (TextUtils.isEmpty(filename)) {
			return;
		}
		String filePath = mCacheDir.getAbsolutePath() + "/" + filename;
		// A second request for a file in flight replaces the listener of the running task, so only
		// the latest listener is told when it ends.
		if (mActiveTasks.containsKey(filePath)) {
			L.d(TAG, "Task already exists for " + filePath);
			DownloadTask oldTask = mActiveTasks.get(filePath);
			oldTask.mListener = listener;
		} else {
			if (mDownloadedFiles.contains(filePath)) {
				L.d(TAG, "Returning from cache from: " + filePath);
				if (listener != null) {
					listener.onDownloadFinished(filePath);
				}
			} else {
				DownloadTask task = new DownloadTask(url, filePath, listener);
				mActiveTasks.put(filePath, task);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	/**
	 * Tasks stay in mActiveTasks until their onCancelled callback removes them, so iterating here
	 * does not change the map.
	 */
	public void cancelAll() {
		for (DownloadTask task : mActiveTasks.values()) {
			task.cancel(true);
		}
	}

	private String getFileName(Uri uri) {
		return uri == null ? null : uri.getLastPathSegment();
	}

	/**
	 * Only successful downloads are remembered; the task is dropped either way so a later request
	 * can retry.
	 */
	private void onDownloadFinished(String filePath, boolean successful) {
		if (successful) {
			mDownloadedFiles.add(filePath);
		}
		mActiveTasks.remove(filePath);
	}

	private static class DownloadTask extends AsyncTask<Void, Void, Void> {

		private Uri mUri;
		private String mFilePath;
		private Listener mListener;
		private boolean mSuccessful;

		public DownloadTask(Uri uri, String filePath, Listener listener) {
			mUri = uri;
			mFilePath = filePath;
			mListener = listener;
		}

		@Override
		protected Void doInBackground(Void... params) {
			InputStream inputStream = null;
			FileOutputStream outputStream = null;
			HttpURLConnection connection = null;
			mSuccessful = false;
			try {
				URL url = new URL(mUri.toString());
				connection = (HttpURLConnection) url.openConnection();
				connection.connect();

				int code = connection.getResponseCode();
				// A non-200 code is only logged; getInputStream then usually throws for error
				// codes, which ends in the failure path.
				if (code != HttpURLConnection.HTTP_OK) {
					L.w(TAG, "Response code " + code + " for " + mUri);
				}

				L.d(TAG, "Downloading " + mUri);
				inputStream = connection.getInputStream();
				outputStream = new FileOutputStream(mFilePath + ".part");

				byte[] buffer = new byte[4096];
				int bytesRead;

				while (true) {
					bytesRead = inputStream.read(buffer);

					// The end of the stream is checked before cancellation, so a task cancelled
					// after reading everything still counts as successful.
					if (bytesRead == -1) {
						mSuccessful = true;
						L.d(TAG, "Finished downloading " + mFilePath);
						break;
					} else if (isCancelled()) {
						break;
					}

					outputStream.write(buffer, 0, bytesRead);
				}
			} catch (Exception e) {
				L.w(TAG, e);
			} finally {
				try {
					if (outputStream != null) {
						outputStream.close();
					}
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (Exception e) {
					L.w(e);
				}
				// A complete download is moved to its final path; a partial or empty one is deleted,
				// and one cut off with the process keeps its ".part" name, so init never mistakes it
				// for a cached video.
				try {
					if (mSuccessful) {
						mSuccessful = new File(mFilePath + ".part").renameTo(new File(mFilePath));
					}
					if (!mSuccessful) {
						L.d(TAG, "Failed to download " + mFilePath + ", removing");
						boolean deleted = new File(mFilePath + ".part").delete();
						if (deleted) {
							L.d(TAG, "Removed " + mFilePath);
						} else {
							L.d(TAG, "Failed to remove " + mFilePath);
						}
					}
				} catch (Exception e) {
					L.w(e);
				}
				if (connection != null) {
					connection.disconnect();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			if (mListener != null) {
				mListener.onDownloadFinished(mSuccessful ? mFilePath : null);
			}
			getInstance().onDownloadFinished(mFilePath, mSuccessful);
		}

		/**
		 * Runs instead of onPostExecute when cancelled, so the listener and the cache bookkeeping
		 * are still updated.
		 */
		@Override
		protected void onCancelled() {
			if (mListener != null) {
				mListener.onDownloadFinished(mSuccessful ? mFilePath : null);
			}
			getInstance().onDownloadFinished(mFilePath, mSuccessful);
		}
	}

	public interface Listener {
		/**
		 * @param path local path of the video or null if the download failed or was cancelled
		 */
		void onDownloadFinished(String path);
	}
}
