/*
 * Collects small static helpers for random identifiers, timestamp formatting, build-duration text
 * and sending a single mail. The duration and mail helpers only delegate to DataBaseUtilImpl and
 * SendMail.
 */
package com.zoho.rmi.util;

import com.zoho.rmi.gateway.DataBaseUtilImpl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class CommonUtil {

	/**
	 * Random hex string of at least the given length.
	 */
	public static String createRandomString(int length) {
		// Each nextInt adds 1 to 8 hex digits; negative ints always give 8. The result can
		// therefore be longer than requested: for length 10, two ints give 9 to 16 characters. A
		// length of 0 or less returns an empty string.
		Random random = new Random();
		StringBuilder sb = new StringBuilder();
		while (sb.length() < length) {
			sb.append(Integer.toHexString(random.nextInt()));
		}
		return sb.toString();
	}

	public static String getResultDate(long millis) {
		// Formats in the JVM's default time zone, so one millisecond value prints differently on
		// hosts set to different zones.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	public static String calculateDuration(String startTime, String stopTime) {
		return DataBaseUtilImpl.calculateDuration(startTime, stopTime);
	}

	public static void sendMail(String from, String to, String subject, String content) {
		// The boolean result of send is dropped, so a failed mail is visible only in the log.
		new SendMail(from, to, subject, content).send();
	}
}
