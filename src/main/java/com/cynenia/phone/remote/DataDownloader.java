/*
 * Downloads named files over HTTP on background threads and keeps them in app-private storage as a
 * size-limited cache, evicting the least recently accessed file when full. downloadData skips
 * names already in flight and serves cached names at once. Otherwise it starts a thread, which
 * ends in completeDownload on success or failDownload on an I/O error. One reentrant lock guards
 * the in-flight set and the cache index, and callers may also hold it through lock and unlock. The
 * index of names and access times persists in shared preferences.
 */
package com.cynenia.phone.remote;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.obririo.voip.utils.SharedPreferencesHolder;
import com.obririo.voip.utils.logging.PtLog;
import com.cynenia.phone.CyneniaApplicationSettings;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@Singleton
public class DataDownloader {
	public static final String TAG = DataDownloader.class.getSimpleName();
	
	/**
	 * Used when the stream_url remote preference is absent. The file name is appended with no
	 * separator, so "a.mp3" becomes this prefix followed by "a.mp3".
	 */
	public static final String URL_PREFIX = "http://www.phone-app.example/stream/";
	
	@Inject
	private Context mContext;
	
	/**
	 * Reentrant, so completeDownload can take it again on the cache-hit path while downloadData
	 * already holds it.
	 */
	private final Lock lock = new ReentrantLock();
	
	private final Set<IDownloadListener> mDownloadListeners = new HashSet<IDownloadListener>();
	/**
	 * Names whose download thread is running. It is marked under the lock so a repeat request for
	 * the same name returns early instead of downloading twice.
	 */
	private final Set<String> downloadsInProgress = new HashSet<String>();

	private Storage mStorage;
	private SharedPreferences mRemotePrefs;

	@Inject
	public DataDownloader(SharedPreferencesHolder preferencesHolder, CyneniaApplicationSettings settings) {
		mStorage = new Storage(preferencesHolder.get("com.cynenia.DATA_DOWNLOADER_STORAGE"), settings.getDownloadCacheLength());
		mRemotePrefs = preferencesHolder.get("com.cynenia.phone.REMOTE_SERVICE");
		// Storage listens for settings changes so a new cache size takes effect without
		// restarting.
		settings.addPreferencesListener(mStorage);
	}
	
	public void lock() {
		lock.lock();
	}
	
	public void unlock() {
		lock.unlock();
	}
	
	/**
	 * Takes no lock itself. Hold lock() around it for an answer that stays valid.
	 */
	public boolean hasDownloadInProgress(String dataUriString) {
		return downloadsInProgress.contains(dataUriString);
	}
	
	public void downloadData(final String fileName) {
		lock.lock();
		try {
			if (hasDownloadInProgress(fileName)) {
				return;
			}
			// On a cache hit the access time is refreshed so eviction spares this file, and
			// listeners are notified synchronously on the caller's thread.
			if (mStorage.containsFile(fileName)) {
				mStorage.touchFile(fileName);
				completeDownload(fileName);
				return;
			}
			downloadsInProgress.add(fileName);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String urlStr = mRemotePrefs.getString("stream_url", URL_PREFIX) + fileName;
						URL url = new URL(urlStr);
						URLConnection conn = url.openConnection();
						InputStream in = new BufferedInputStream(conn.getInputStream());
						byte[] data;
						try {
							data = readStream(in);
						} finally {
							in.close();
						}
						PtLog.debugf(TAG, "Downloaded %d bytes", data.length);
						// The network read above runs unlocked so other callers are not blocked.
						// Only the index update takes the lock, and completeDownload then locks
						// again separately.
						lock.lock();
						try {
							mStorage.saveFileLocal(fileName, data);
						} finally {
							lock.unlock();
						}
						completeDownload(fileName);
					} catch (IOException e) {
						PtLog.error(TAG, "Failed to download data", e);
						failDownload(fileName, e);
					}
				}
			}).start();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Reads in 1024-byte chunks until read returns -1, copying only the len bytes each read
	 * filled. An empty stream yields a zero-length array.
	 */
	private byte[] readStream(InputStream is) throws IOException {
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];

		while (true) {
			int len = is.read(buffer);
			if (len == -1) {
				break;
			}		
			byteBuffer.write(buffer, 0, len);
		}

		return byteBuffer.toByteArray();
	}

	public void addDownloadListener(IDownloadListener listener) {
		synchronized (mDownloadListeners) {
			mDownloadListeners.add(listener);	
		}		
	}

	public void removeDownloadListener(IDownloadListener listener) {
		synchronized (mDownloadListeners) {
			mDownloadListeners.remove(listener);	
		}		
	}

	private void completeDownload(String fileName) {
		lock.lock();
		try {
			// Listeners run while both the lock and the set's monitor are held. A listener must
			// not add or remove listeners from its callback, since the HashSet is being iterated.
			synchronized (mDownloadListeners) {
				for (IDownloadListener listener : mDownloadListeners) {
					listener.notifyDownloadCompleted(fileName);
				}		
			}
			// Removed only after notifying, so a listener calling hasDownloadInProgress during the
			// callback still sees the name.
			downloadsInProgress.remove(fileName);
		} finally {
			lock.unlock();
		}
	}
	
	private void failDownload(String fileName, Throwable reason) {
		PtLog.error(TAG, String.format("Failed to download '%s'", fileName), reason);
	    lock.lock();
	    try {
			synchronized (mDownloadListeners) {
				for (IDownloadListener listener : mDownloadListeners) {
					listener.notifyDownloadFailed(fileName);
				}		
			}
			downloadsInProgress.remove(fileName);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Index of cached files keyed by file name, with a cap on the number of files kept.
	 */
	private final class Storage implements SharedPreferences.OnSharedPreferenceChangeListener {

		private static final String KEY = "loaded_data_set";

		private int mCacheSize;

		private SharedPreferences mPrefs;

		Storage(SharedPreferences prefs, int cacheSize) {
			// Zero or a negative size means no limit.
			mCacheSize = cacheSize <= 0 ? Integer.MAX_VALUE : cacheSize;
			mPrefs = prefs;
			// Runs after mPrefs is set because deserialization reads it.
			mLoadedData = deserializeLoadedData();
		}

		private Map<String, FileDescriptor> mLoadedData;

		public boolean containsFile(String fileName) {
			return mLoadedData.containsKey(fileName);
		}

		public void touchFile(String fileName) {
			if (containsFile(fileName)) {
				FileDescriptor desc = mLoadedData.get(fileName);
				desc.lastAccessTimestamp = System.currentTimeMillis();
				serializeLoadedData();
			}
		}

		public void saveFileLocal(String fileName, byte[] data) throws IOException {
			FileOutputStream fos = mContext.openFileOutput(fileName, 0);
			try {
				fos.write(data);
			} finally {
				fos.close();
			}

			// The limit is at least 1, so mCacheSize - 1 cannot overflow. With limit 3 and 3
			// entries, the oldest is deleted first, leaving 3 after the put.
			if (mLoadedData.size() > mCacheSize - 1) {
				FileDescriptor oldest = findOldestFile();
				removeFileLocal(oldest.fileName);
				mLoadedData.remove(oldest.fileName);
			}

			mLoadedData.put(fileName, new FileDescriptor(fileName, System.currentTimeMillis()));
			serializeLoadedData();
		}

		private void removeFileLocal(String fileName) {
			mContext.deleteFile(fileName);
		}

		private Map<String, FileDescriptor> deserializeLoadedData() {
			// Each entry has the form "name,timestamp": parts[0] is the file name and parts[1] the
			// last access time in milliseconds.
			Set<String> descriptions = mPrefs.getStringSet(KEY, new HashSet<String>());
			Map<String, FileDescriptor> map = new HashMap<String, FileDescriptor>();
			for (String s : descriptions) {
				String[] parts = s.split(",");				
				String fileName = parts[0];
				long timestamp = Long.parseLong(parts[1]);
				map.put(fileName, new FileDescriptor(fileName, timestamp));
			}
			return map;
		}

		private void serializeLoadedData() {
			Collection<FileDescriptor> values = mLoadedData.values();
			Set<String> dataSet = new HashSet<String>();
			for (FileDescriptor value : values) {
				dataSet.add(String.format("%s,%d", value.fileName, value.lastAccessTimestamp));
			}
			// putStringSet replaces the whole stored set, and apply writes it asynchronously.
			mPrefs.edit().putStringSet(KEY, dataSet).apply();
		}

		/**
		 * A linear scan where the first value seeds the minimum and ties keep the one seen first.
		 * It returns null on an empty index, so both callers call it only when at least one entry
		 * exists.
		 */
		private FileDescriptor findOldestFile() {
			FileDescriptor oldest = null;
			for (FileDescriptor desc : mLoadedData.values()) {
				if (oldest == null) {
					oldest = desc;
				}
				if (desc.lastAccessTimestamp < oldest.lastAccessTimestamp) {
					oldest = desc;
				}
			}
			return oldest;
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			if (!CyneniaApplicationSettings.Miscellaneous.DOWNLOAD_CACHE_SIZE.equals(key)) {
				return;
			}
			int newValue;
			try {
				// The setting is stored as a string. An unparsable value returns early and leaves
				// the current limit unchanged.
				newValue = Integer.parseInt(sharedPreferences.getString(key, null));
			} catch (NumberFormatException e) {
				return;
			}

			// Shrinking evicts oldest files at once: with 5 cached and a new limit of 2, the 3
			// oldest are deleted. Raising or removing the limit evicts nothing.
			if (newValue > 0 && newValue < mCacheSize) {
				while (mLoadedData.size() > newValue) {
					FileDescriptor oldestFile = findOldestFile();
					removeFileLocal(oldestFile.fileName);
					mLoadedData.remove(oldestFile.fileName);
				}
			}
			mCacheSize = newValue <= 0 ? Integer.MAX_VALUE : newValue;
		}
	}

	/**
	 * A cache entry. lastAccessTimestamp is in epoch milliseconds and is updated in place by
	 * touchFile.
	 */
	private static class FileDescriptor {
		String fileName;
		long lastAccessTimestamp;

		FileDescriptor(String fileName, long lastAccessTimestamp) {
			this.fileName = fileName;
			this.lastAccessTimestamp = lastAccessTimestamp;
		}
	}

	/**
	 * Callbacks run with the downloader's lock held, on the requesting thread for a cache hit and
	 * on the download thread otherwise.
	 */
	public static interface IDownloadListener {
		void notifyDownloadCompleted(String fileName);
		void notifyDownloadFailed(String fileName);
	}
}
