/*
 * Downloads remote attachments over HTTP on a new thread per URI. Each thread polls the server
 * with HEAD requests until the reported size equals the descriptor's expected data length, then
 * fetches the body with GET, writes it to a private app file with a random name and tells the
 * listeners. The shared downloadsInProgress set stops a second thread from starting for the same
 * URI and is changed while holding the ReentrantLock, which lock()/unlock() also expose to
 * callers. stopDownload puts a URI into downloadsToStop and wakes the polling thread through
 * notifyAll on that set. Subclasses supply the Context and the authorization header sent with
 * every request.
 */
package com.obririo.voip.remote;

import android.content.Context;

import com.obririo.voip.utils.logging.PtLog;
import com.obririo.voip.xmpp.IAttachment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class DataDownloader
{

	public static final String TAG = DataDownloader.class.getSimpleName();

	/**
	 * Seconds to wait between size polls, indexed by attempt number. This allows at most 20 polls
	 * and about 1*5 + 3*5 + 5*5 + 10*5 = 95 seconds of waiting in total. Once the interval reaches
	 * 5, an unchanged size between two polls ends the download as stalled.
	 */
	private static final int[] INTERVALS = {1, 1, 1, 1, 1, 3, 3, 3, 3, 3, 5, 5, 5, 5, 5, 10, 10, 10, 10, 10};

	private final Lock lock = new ReentrantLock();

	private final Set<IDownloadListener> mDownloadListeners = new HashSet<IDownloadListener>();

	/**
	 * Keys are external URI strings, one for each running worker thread. completeDownload and
	 * failDownload remove them using uri.toASCIIString(), so an entry clears only if that string
	 * equals getExternalUriStr().
	 */
	private final Set<String> downloadsInProgress = new HashSet<String>();

	/**
	 * Holds pending stop requests by URI string and also serves as the monitor the polling thread
	 * waits on, so stopDownload's notifyAll can end a wait early.
	 */
	private final Set<String> downloadsToStop = new HashSet<String>();

	protected abstract Context getContext();

	protected abstract String getAuthorizationHeaderName();

	protected abstract String getAuthorizationHeaderValue();

	/**
	 * Exposes the same reentrant lock that guards downloadsInProgress, so a caller can group its
	 * own calls with the downloader's updates. Each lock() needs a matching unlock().
	 */
	public void lock()
	{
		lock.lock();
	}

	public void unlock()
	{
		lock.unlock();
	}

	/**
	 * Reads the set without taking the lock itself.
	 */
	public boolean hasDownloadInProgress(String dataUriString)
	{
		return downloadsInProgress.contains(dataUriString);
	}

	public void downloadData(final IAttachment descriptor)
	{
		lock.lock();
		try
		{
			final String dataUri = descriptor.getLoadableDataDescriptor().getExternalUriStr();
			synchronized (downloadsToStop)
			{
				// Clearing a pending stop first means that calling downloadData again for a URI
				// already being downloaded cancels a stop request its thread has not yet acted on.
				downloadsToStop.remove(dataUri);
			}
			// For a duplicate request no thread is started. The already running thread's listener
			// callbacks cover both calls.
			if (hasDownloadInProgress(dataUri))
			{
				return;
			}
			downloadsInProgress.add(dataUri);
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// waiting for the whole file
						int attemptNum = 0;
						int interval;
						// Starts at Integer.MIN_VALUE so the first poll is never treated as an
						// unchanged size.
						int prevLen = Integer.MIN_VALUE;
						int currentLen;
						do
						{
							if (attemptNum >= INTERVALS.length)
							{
								throw new DownloadFailedException("Failed to download data: timeout exceeded");
							}
							interval = INTERVALS[attemptNum];
							currentLen = getCurrentFileSize(descriptor.getLoadableDataDescriptor().getExternalUri());
							// Repeated sizes are tolerated while the interval is 1 or 3. From the
							// 11th poll on (interval 5), two polls that both return, say, 500, or
							// both return -1 after failed HEAD requests, end the download.
							if ((currentLen == prevLen) && (interval >= 5))
							{
								throw new DownloadFailedException("Failed to download data: timeout exceeded");
							}
							prevLen = currentLen;
							attemptNum++;
							// The check comes before the wait, so a file that is already complete
							// on the first poll is fetched without delay.
							if (currentLen == descriptor.getLoadableDataDescriptor().getDataLength())
							{
								break;
							}
							synchronized (downloadsToStop)
							{
								// The wait is in milliseconds. After every wake, whether by
								// timeout, notifyAll or spuriously, the stop set is checked before
								// the next poll.
								downloadsToStop.wait(interval * 1000);
								if (downloadsToStop.contains(dataUri))
								{
									// Removing the request consumes it, so a later download of the
									// same URI is not stopped. The exception reaches the catch
									// below, and the listeners get notifyDownloadFailed.
									downloadsToStop.remove(dataUri);
									throw new DownloadFailedException("Stopped by user");
								}
							}
						}
						while (true);
						if (prevLen != descriptor.getLoadableDataDescriptor().getDataLength())
						{
							throw new DownloadFailedException("Failed to download data: timeout exceeded");
						}
						// The whole response body is held in memory before it is written.
						byte[] data = downloadDataInternal(descriptor.getLoadableDataDescriptor().getExternalUri());
						// A random name means repeated downloads of the same URI produce separate
						// files.
						String filename = UUID.randomUUID().toString();
						saveFileLocal(filename, data);
						File path = getContext().getFileStreamPath(filename);
						completeDownload(descriptor.getLoadableDataDescriptor().getExternalUri(), path.getAbsolutePath());
					}
					catch (Throwable e)
					{
						// Stops, timeouts, HTTP errors and I/O errors all end here. failDownload
						// logs the failure again, notifies the listeners and frees the URI for a
						// new download.
						PtLog.error(TAG, "Failed to download data", e);
						failDownload(descriptor.getLoadableDataDescriptor().getExternalUri(), e);
					}
				}
			}).start();
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Acts only while the URI is in progress; otherwise the request is dropped. A stop that
	 * arrives after the polling loop has ended stays in downloadsToStop until the next
	 * downloadData call for that URI clears it.
	 */
	public void stopDownload(String dataUriString)
	{
		lock.lock();
		try
		{
			if (hasDownloadInProgress(dataUriString))
			{
				synchronized (downloadsToStop)
				{
					downloadsToStop.add(dataUriString);
					downloadsToStop.notifyAll();
				}
			}
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Sends a GET with the authorization header and, for any 2xx status, copies the body in
	 * 1024-byte reads until read returns -1. The DownloadFailedException thrown for a bad status
	 * is itself caught below and wrapped in a new one with it as the cause. The client's
	 * connection manager is shut down after every call.
	 */
	private byte[] downloadDataInternal(URI uri) throws DownloadFailedException
	{
		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet(uri);
		try
		{
			request.setHeader(getAuthorizationHeaderName(), getAuthorizationHeaderValue());

			final HttpResponse response = client.execute(request);
			StatusLine line = response.getStatusLine();
			if ((line.getStatusCode() >= 200) && (line.getStatusCode() < 300))
			{
				final HttpEntity responseEntity = response.getEntity();
				final InputStream stream = responseEntity.getContent();
				final ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				for (;;)
				{
					int len = stream.read(buffer);
					if (len == -1)
					{
						break;
					}
					byteBuffer.write(buffer, 0, len);
				}
				return byteBuffer.toByteArray();
			}
			else
			{
				throw new DownloadFailedException(String.format(
						"Download failed '%s', bad code received: '%d'", uri,
						line.getStatusCode()));
			}
		}
		catch (Exception e)
		{
			request.abort();
			throw new DownloadFailedException(e);
		}
		finally
		{
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Returns the Content-Length of a 2xx HEAD response, or -1 for any other status or any
	 * exception. An absent header makes getFirstHeader return null, and the resulting exception is
	 * logged and also yields -1.
	 */
	private int getCurrentFileSize(URI uri)
	{
		int size = -1;
		DefaultHttpClient client = new DefaultHttpClient();
		HttpHead request = new HttpHead(uri);
		try
		{
			request.setHeader(getAuthorizationHeaderName(), getAuthorizationHeaderValue());

			HttpResponse response = client.execute(request);
			StatusLine line = response.getStatusLine();
			if ((line.getStatusCode() >= 200) && (line.getStatusCode() < 300))
			{
				String contentLength = response.getFirstHeader("Content-Length").getValue();
				size = Integer.parseInt(contentLength);
			}
		}
		catch (Exception e)
		{
			PtLog.error(TAG, String.format("Failed to check remote file: %s", uri), e);
			request.abort();
		}
		finally
		{
			client.getConnectionManager().shutdown();
		}
		return size;
	}

	private void saveFileLocal(String filename, byte[] data) throws IOException
	{
		// The file goes into the app's private files directory, which is where getFileStreamPath
		// in downloadData resolves the same name.
		final FileOutputStream fos = getContext().openFileOutput(filename, Context.MODE_PRIVATE);
		try
		{
			fos.write(data);
		}
		finally
		{
			fos.close();
		}
	}

	public void addDownloadListener(IDownloadListener listener)
	{
		synchronized (mDownloadListeners)
		{
			mDownloadListeners.add(listener);
		}
	}

	public void removeDownloadListener(IDownloadListener listener)
	{
		synchronized (mDownloadListeners)
		{
			mDownloadListeners.remove(listener);
		}
	}

	/**
	 * Listeners run on the download thread while it holds both the lock and the listener set's
	 * monitor. The URI is removed only after they return, so hasDownloadInProgress still reports
	 * true during the callbacks.
	 */
	private void completeDownload(URI uri, String localPath)
	{
		lock.lock();
		try
		{
			synchronized (mDownloadListeners)
			{
				for (IDownloadListener listener : mDownloadListeners)
				{
					listener.notifyDownloadCompleted(uri, localPath);
				}
			}
			downloadsInProgress.remove(uri.toASCIIString());
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Follows the same order as completeDownload: notify first under both locks, then free the
	 * URI.
	 */
	private void failDownload(URI uri, Throwable reason)
	{
		PtLog.error(TAG, String.format("Failed to download '%s'", uri), reason);
		lock.lock();
		try
		{
			synchronized (mDownloadListeners)
			{
				for (IDownloadListener listener : mDownloadListeners)
				{
					listener.notifyDownloadFailed(uri);
				}
			}
			downloadsInProgress.remove(uri.toASCIIString());
		}
		finally
		{
			lock.unlock();
		}
	}

	private static class DownloadFailedException extends Exception
	{

		public DownloadFailedException(String message)
		{
			super(message);
		}

		public DownloadFailedException(Throwable cause)
		{
			super(cause);
		}
	}

	/**
	 * Both callbacks are invoked on the download's worker thread.
	 */
	public interface IDownloadListener
	{

		public void notifyDownloadCompleted(URI uri, String localPath);

		public void notifyDownloadFailed(URI uri);
	}

}
