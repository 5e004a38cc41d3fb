package com.obririo.voip.utils;

import android.util.Base64;

import com.obririo.voip.utils.logging.PtLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * String helpers. The compressed form shared with the backend is the UTF-8 text, gzipped,
 * then Base64 (standard alphabet, padded, Base64.NO_WRAP: one line).
 */
public final class Strings {
    private static final String TAG = Strings.class.getSimpleName();
    private static final String UTF8 = "UTF-8";

    private Strings() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean hasContent(String s) {
        return !isEmpty(s);
    }

    /**
     * Null and "" are returned as they are.
     */
    public static String compress(String s) throws IOException {
        if (isEmpty(s)) return s;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bytes);
        try {
            gzip.write(s.getBytes(UTF8));
        } finally {
            gzip.close();
        }
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Like compress, but on failure logs and returns the input unchanged.
     */
    public static String compressNoThrow(String s) {
        try {
            return compress(s);
        } catch (Throwable e) {
            PtLog.error(TAG, "Failed to compress", e);
            return s;
        }
    }

    /**
     * The inverse of compress. Null and "" are returned as they are; line breaks in the Base64
     * text are tolerated.
     */
    public static String decompress(String s) throws IOException {
        if (isEmpty(s)) return s;
        GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(s, Base64.DEFAULT)));
        return new String(Streams.getBytesAndClose(gzip), UTF8);
    }

    /**
     * The stack trace as printed by printStackTrace, or "" for null.
     */
    public static String getStackTraceString(Throwable t) {
        if (t == null) return "";
        StringWriter writer = new StringWriter();
        PrintWriter printer = new PrintWriter(writer);
        t.printStackTrace(printer);
        printer.flush();
        return writer.toString();
    }
}
