/*
 * Builds and launches a send intent for emailing a log. The subject names the app and its
 * installed version, worded as a crash log when asked. The body puts the current GMT time, a
 * device description, the OS API level and the debug flag ahead of the log text. The intent opens
 * a chooser from the application context, which needs the new-task flag because that context has
 * no task of its own.
 */
package com.obririo.voip.diagnostics;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Date;
import java.util.Locale;

public class EmailLogUtils {

	private static final String BODY_TEMPLATE = "DATE: %s\n\nDEVICE: %s\n\nOS: %s\n\nIS_DEBUG: %s\n\n%s";
	private static final String SUBJECT_TEMPLATE = "%s Android log. Ver %s";
	private static final String SUBJECT_CRASH_TEMPLATE = "%s Android crash log. Ver %s";
	private static final char VALUE_DIV = '=';
	private static final char SEPARATOR = '|';

	public static void emailLogs(String recipientEmail, String text, Context appContext, String appName,
			boolean wasCrash, boolean isDebugBuild) {

		final Intent intent = new Intent(Intent.ACTION_SEND).setType("plain/text")
				.putExtra(Intent.EXTRA_EMAIL, new String[] { recipientEmail })
				.putExtra(Intent.EXTRA_SUBJECT, composeSubject(appContext, appName, wasCrash))
				.putExtra(Intent.EXTRA_TEXT, composeBody(text, isDebugBuild));

		appContext.getApplicationContext().startActivity(
				Intent.createChooser(intent, "Send email...").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	private static String composeSubject(Context context, String appName, boolean withCrash) {
		final String result;
		// The crash flag only switches the subject wording; both templates take the app name first
		// and then the version.
		final String template = withCrash ? SUBJECT_CRASH_TEMPLATE : SUBJECT_TEMPLATE;
		result = String.format(template, appName, getAppVersionInfo(context));
		return result;
	}

	private static String getAppVersionInfo(Context context) {
		// This fallback stays in place if the package lookup throws anything, since every
		// Throwable is caught below.
		String result = "Version unavailable";
		try {
			final PackageManager packageManager = context.getPackageManager();
			final PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			result = packageInfo.versionName;
		} catch (Throwable ignored) {
		}
		return result;
	}

	private static String composeBody(String emailContent, boolean isDebugBuild) {
		final Date date = new Date();
		final String result;
		final String dateNow = date.toGMTString();
		final String deviceInfo = getDeviceInfo();
		final String os = getOs();
		final String isDebugBuildString = Boolean.toString(isDebugBuild);
		// Locale.US keeps the formatting independent of the device locale. The four header fields
		// each end with a blank line, and the log text comes last.
		result = String.format(Locale.US, BODY_TEMPLATE, dateNow, deviceInfo, os, isDebugBuildString, emailContent);

		return result;
	}

	private static String getOs() {
		final String result;
		// For example, API level 19 gives "android-19".
		result = "android-" + Build.VERSION.SDK_INT;
		return result;
	}

	/**
	 * Produces one line of KEY=value pairs joined by '|', ending with the SDK level and no
	 * trailing separator, such as "BOARD=x|BRAND=y|...|SDK=19".
	 */
	public static String getDeviceInfo() {
		StringBuilder sb = new StringBuilder();
		sb.append("BOARD").append(VALUE_DIV).append(Build.BOARD).append(SEPARATOR);
		sb.append("BRAND").append(VALUE_DIV).append(Build.BRAND).append(SEPARATOR);
		sb.append("CPU_ABI").append(VALUE_DIV).append(Build.CPU_ABI).append(SEPARATOR);
		sb.append("CPU_ABI2").append(VALUE_DIV).append(Build.CPU_ABI2).append(SEPARATOR);
		sb.append("DEVICE").append(VALUE_DIV).append(Build.DEVICE).append(SEPARATOR);
		sb.append("DISPLAY").append(VALUE_DIV).append(Build.DISPLAY).append(SEPARATOR);
		sb.append("HARDWARE").append(VALUE_DIV).append(Build.HARDWARE).append(SEPARATOR);
		sb.append("MANUFACTURER").append(VALUE_DIV).append(Build.MANUFACTURER).append(SEPARATOR);
		sb.append("MODEL").append(VALUE_DIV).append(Build.MODEL).append(SEPARATOR);
		sb.append("PRODUCT").append(VALUE_DIV).append(Build.PRODUCT).append(SEPARATOR);
		sb.append("TYPE").append(VALUE_DIV).append(Build.TYPE).append(SEPARATOR);
		sb.append("SDK").append(VALUE_DIV).append(Build.VERSION.SDK_INT);

		String result = sb.toString();
		return result;
	}

}
