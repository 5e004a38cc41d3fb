/*
 * Installs itself as the process-wide handler for uncaught exceptions. On each crash it appends a
 * UTC timestamp, the stack trace and the subclass's logcat text to a private app file, then hands
 * the crash to the previous handler. hasLog records whether that file existed at construction.
 * removeLog deletes the file and clears the flag, while clear only resets the flag.
 */
package com.obririo.voip.diagnostics;

import android.content.Context;

import com.obririo.voip.utils.Streams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class IUncaughtExceptionManager implements Thread.UncaughtExceptionHandler {

	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
	static {
		DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	protected Context context;
	protected Thread.UncaughtExceptionHandler defaultHandler;
	protected boolean hasLog;

	public IUncaughtExceptionManager(Thread.UncaughtExceptionHandler defaultHandler, Context context) {
		// Registration happens before the fields are set, so the caller passes the earlier default
		// handler, which is invoked after each crash is written.
		Thread.setDefaultUncaughtExceptionHandler(this);
		this.defaultHandler = defaultHandler;
		this.context = context;
		File log = new File(context.getFilesDir(), getExceptionStorageFileName());
		hasLog = log.exists();

	}

	public boolean hasLog() {
		return hasLog;
	}

	public void clear() {
		hasLog = false;
	}

	public abstract String getExceptionStorageFileName();
	
	public String getLog() throws IOException {
		FileInputStream input = null;
		try {
			input = context.openFileInput(getExceptionStorageFileName());
			return Streams.getStringAndClose(input);
		} catch (IOException e) {
			Streams.silentClose(input);
			throw e;
		}
	}

	public void removeLog() {
		context.deleteFile(getExceptionStorageFileName());
		clear();
	}

	public abstract String getLogcatContentsForEmail() throws IOException;
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			FileOutputStream fileOutputStream = context.openFileOutput(getExceptionStorageFileName(),
					Context.MODE_APPEND);
			fileOutputStream.write((DATE_FORMAT.format(new Date()) + "\n").getBytes("UTF-8"));

			final StringWriter sw = new StringWriter();
			final PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			pw.flush();
			fileOutputStream.write(sw.toString().getBytes("UTF-8"));

			Streams.writeAndClose(getLogcatContentsForEmail(), fileOutputStream);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// This is reached even when writing failed, because that failure is only printed, so the
		// crash still gets the previous handler's normal handling.
		defaultHandler.uncaughtException(thread, ex);
	}
}
