/*
 * Uploads attachment bytes with an HTTP PUT on a new thread per call, adding the authorization
 * header that subclasses provide, and reports the outcome to the registered listeners. Uploads are
 * neither deduplicated nor cancellable; each call starts its own thread and HTTP client.
 */
package com.obririo.voip.remote;

import android.net.Uri;

import com.obririo.voip.utils.logging.PtLog;
import com.obririo.voip.xmpp.IAttachment;

import java.io.IOException;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class DataUploader
{

	public static final String TAG = DataUploader.class.getSimpleName();

	protected abstract String getAuthorizationHeaderName();

	protected abstract String getAuthorizationHeaderValue();

	private final Set<IUploadListener> mUploadListeners = new HashSet<DataUploader.IUploadListener>();

	protected abstract Uri generateUri(String externalID);

	/**
	 * Takes the bytes from the descriptor. If they are null, the overload below returns without
	 * sending anything or calling any listener.
	 */
	public void uploadData(IAttachment descriptor) throws IOException
	{
		byte[] data = descriptor.getLoadableDataDescriptor().getData();
		uploadData(descriptor, data);
	}

	public void uploadData(final IAttachment descriptor, final byte[] data) throws IOException
	{
		if (data == null)
		{
			return;
		}
		// The URI reported to listeners is read once here, while the PUT re-reads it from the
		// descriptor when the thread runs.
		final URI targetUri = descriptor.getLoadableDataDescriptor().getExternalUri();
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				DefaultHttpClient client = new DefaultHttpClient();
				final HttpPut request = new HttpPut(descriptor.getLoadableDataDescriptor().getExternalUri());
				try
				{
					ByteArrayEntity requestEntity = new ByteArrayEntity(data);
					request.setEntity(requestEntity);
					request.setHeader(getAuthorizationHeaderName(), getAuthorizationHeaderValue());
					HttpResponse response = client.execute(request);
					StatusLine line = response.getStatusLine();
					PtLog.debug(TAG, "Upload complete: " + line);
					// Any 2xx status counts as success. Other statuses throw
					// UploadFailedException, which the catch below handles together with I/O
					// errors, so every failure takes one path.
					if ((line.getStatusCode() >= 200) && (line.getStatusCode() < 300))
					{
						fireOnUploadCompleted(targetUri);
					}
					else
					{
						throw new UploadFailedException(String.format(
								"Upload failed '%s', bad code received: '%d'", targetUri,
								line.getStatusCode()));
					}
				}
				catch (Exception e)
				{
					// Aborting releases the connection before the listeners hear onUploadFailed.
					// The finally block then shuts the client down in both cases.
					request.abort();
					fireOnUploadFailed(targetUri, e);
				}
				finally
				{
					client.getConnectionManager().shutdown();
				}
			}

		}).start();

	}

	public void addUploadListener(IUploadListener listener)
	{
		synchronized (mUploadListeners)
		{
			mUploadListeners.add(listener);
		}
	}

	public void removeUploadListener(IUploadListener listener)
	{
		synchronized (mUploadListeners)
		{
			mUploadListeners.remove(listener);
		}
	}

	private static class UploadFailedException extends Exception
	{

		public UploadFailedException(String message)
		{
			super(message);
		}
	}

	/**
	 * Listeners are called on the upload thread while the listener set's monitor is held.
	 */
	private void fireOnUploadCompleted(URI uri)
	{
		synchronized (mUploadListeners)
		{
			for (IUploadListener listener : mUploadListeners)
			{
				listener.onUploadCompleted(uri);
			}
		}
	}

	private void fireOnUploadFailed(URI uri, Exception reason)
	{
		PtLog.error(TAG, String.format("Failed to upload '%s'", uri), reason);
		synchronized (mUploadListeners)
		{
			for (IUploadListener listener : mUploadListeners)
			{
				listener.onUploadFailed(uri);
			}
		}
	}

	public interface IUploadListener
	{
		public void onUploadCompleted(URI uri);

		public void onUploadFailed(URI uri);
	}

}
