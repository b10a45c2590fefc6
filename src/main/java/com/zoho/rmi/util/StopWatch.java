package com.zoho.rmi.util;

import java.io.Serializable;

/**
 * Measures a build's queue or run time; travels with the build details.
 */
public class StopWatch implements Serializable {
	private long startTime = System.currentTimeMillis();
	private long stopTime = 0;

	public void stop() {
		stopTime = System.currentTimeMillis();
	}

	public String toString() {
		// Before stop is called, this shows the time elapsed so far; a later stop overwrites an
		// earlier one.
		return ((stopTime == 0 ? System.currentTimeMillis() : stopTime) - startTime) + " ms";
	}
}
