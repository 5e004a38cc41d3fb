/*
 * Dumps the current logcat buffer for one tag by running the logcat command, writing either into a
 * caller's stream or into a returned string; subclasses only supply the tag.
 */
package com.obririo.voip.diagnostics;

import com.obririo.voip.utils.Streams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public abstract class ILogcat {

	public void getLogData(OutputStream output, String tag) throws IOException {
		ArrayList<String> commandLine = new ArrayList<String>();
		commandLine.add("logcat");
		commandLine.add("-d");
		commandLine.add("-s");
		// -d dumps the buffer and exits instead of following it, -s silences other tags so only
		// the given tag is kept, and -vtime prefixes each line with its time.
		commandLine.add("-vtime");
		commandLine.add(tag);
		Process proc = java.lang.Runtime.getRuntime().exec(commandLine.toArray(new String[commandLine.size()]));
		try {
			Streams.copyAndClose(proc.getInputStream(), output);
		} finally {
			proc.destroy();
			proc.getErrorStream().close();
		}
	}

	public String getLogData() throws IOException {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		getLogData(byteArrayOutputStream, getTag());
		return new String(byteArrayOutputStream.toByteArray());
	}

	public abstract String getTag();
}
