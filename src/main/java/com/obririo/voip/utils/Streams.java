package com.obririo.voip.utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utility class for IO operations.
 */
public final class Streams
{
	private Streams()
	{
		super();
	}

	private static final int BUF_SIZE = 8192;

	/**
	 * Reads given input stream, closes it, and returns its contents as a byte
	 * array.
	 * 
	 * @param in
	 *            stream to read.
	 * @return input's bytes.
	 * @throws IOException
	 */
	public static byte[] getBytesAndClose(InputStream in) throws IOException
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			final byte[] buffer = new byte[BUF_SIZE];
			// read returns -1 only at end of stream. A zero-byte read just loops again.
			for (int bytesRead; -1 < (bytesRead = in.read(buffer));)
				out.write(buffer, 0, bytesRead);
			return out.toByteArray();
		}
		finally
		{
			// The input is closed on success and on failure. Close errors are swallowed, so only
			// read errors reach the caller.
			silentClose(in);
			silentClose(out);
		}
	}

	/**
	 * Reads given file, closes stream, and returns its contents as a byte
	 * array.
	 * 
	 * @param in
	 *            file to read.
	 * @return file's bytes.
	 * @throws IOException
	 */
	public static byte[] getBytesAndClose(File in) throws IOException
	{
		// The stream opened here is closed by the overload it is passed to.
		return getBytesAndClose(new FileInputStream(in));
	}

	/**
	 * Reads given input stream, closes stream, and returns its contents as a
	 * String.
	 * 
	 * @param in
	 *            stream to read.
	 * @return input's bytes as String.
	 * @throws IOException
	 */
	public static String getStringAndClose(InputStream in) throws IOException
	{
		// Bytes are decoded as UTF-8 whatever the platform default charset is.
		return new String(getBytesAndClose(in), "UTF-8");
	}

	/**
	 * Copies given input stream to the output stream and closes streams.
	 * 
	 * @param in
	 *            stream to read.
	 * @param out
	 *            stream to write.
	 * @return number of bytes copied.
	 * @throws IOException
	 */
	public static int copyAndClose(InputStream in, OutputStream out)
			throws IOException
	{
		try
		{
			int res = 0;
			final byte[] b = new byte[BUF_SIZE];
			// res grows only after each chunk has been written.
			for (int read; -1 != (read = in.read(b)); res += read)
				out.write(b, 0, read);
			return res;
		}
		finally
		{
			// Both streams are closed even if read or write throws.
			silentClose(in);
			silentClose(out);
		}
	}

	/**
	 * Writes given bytes and closes the output stream.
	 * 
	 * @param in
	 *            bytes to write to the stream.
	 * @param out
	 *            stream to write.
	 * @throws IOException
	 */
	public static void writeAndClose(byte[] in, OutputStream out)
			throws IOException
	{
		try
		{
			out.write(in);
		}
		finally
		{
			silentClose(out);
		}
	}

	/**
	 * Writes given string as UTF-8 bytes to the stream and closes it.
	 * 
	 * @param in
	 *            string to write to the stream.
	 * @param out
	 *            stream to write.
	 * @throws IOException
	 */
	public static void writeAndClose(String in, OutputStream out)
			throws IOException
	{
		try
		{
			// The string is encoded as UTF-8 whatever the platform default charset is.
			out.write(in.getBytes("UTF-8"));
		}
		finally
		{
			silentClose(out);
		}
	}

	/**
	 * Closes given closables silently.
	 * 
	 * @param closeables
	 *            objects to close.
	 */
	public static void silentClose(Closeable... closeables)
	{
		// Null entries are skipped, so callers may pass streams that were never opened.
		for (Closeable closeable : closeables)
		{
			if (closeable != null)
			{
				try
				{
					closeable.close();
				}
				catch (IOException ignored)
				{
				}
			}
		}
	}
}
