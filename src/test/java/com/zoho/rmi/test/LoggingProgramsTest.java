/*
 * Checks two behaviours: that both LogManager classes print to standard output only the messages
 * whose level is at or below the level set, and that MultiPortCheck.main sends one DEBUG message
 * per server to the zohotest log4j logger.
 */
package com.zoho.rmi.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class LoggingProgramsTest {

	@Test
	public void logManagersPrintOnlyUpToTheirDebugLevel() {
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Output goes to an in-memory buffer with autoflush, so the assertions can read what was
		// printed.
		System.setOut(new PrintStream(out, true));
		try {
			com.zoho.rmi.util.LogManager.setDebugLevel(2);
			com.zoho.rmi.util.LogManager.debug("zoho level 2", 2);
			com.zoho.rmi.util.LogManager.debug("zoho level 3", 3);
			com.adventnet.testtools.util.LogManager.setDebugLevel(1);
			com.adventnet.testtools.util.LogManager.debug("adventnet level 1", 1);
			com.adventnet.testtools.util.LogManager.debug("adventnet level 2", 2);
		} finally {
			// Restored in finally so that a throwing call does not leave later tests writing into
			// the buffer.
			System.setOut(console);
		}
		String printed = out.toString();
		assertTrue(printed.contains("zoho level 2") && printed.contains("adventnet level 1"));
		// The thresholds are 2 and 1, so the level 3 and level 2 messages sit above them and must
		// not appear.
		assertTrue(!printed.contains("zoho level 3") && !printed.contains("adventnet level 2"));
	}

	@Test
	public void multiPortCheckLogsEachServerAtDebug() {
		List<String> debug = new ArrayList<String>();
		// Keeps only DEBUG events, as rendered text, in the order they arrive.
		Logger.getLogger("zohotest").addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				if (event.getLevel() == Level.DEBUG) {
					debug.add(event.getRenderedMessage());
				}
			}
			public void close() {
			}
			public boolean requiresLayout() {
				return false;
			}
		});
		MultiPortCheck.main(new String[0]);
		assertEquals("[ServerName--testhost.example:9500, ServerName--testhost.example:9501, ServerName--testhost.example:9502]", debug.toString());
	}
}
