/*
 * Offers two output paths: debug prints a timestamped line to standard output when its level is
 * within a shared static threshold, and info passes messages to the java.util.logging logger named
 * MyLog. Creating an instance attaches an appending System.log file handler to that logger, and
 * each further instance adds another.
 */
package com.zoho.rmi.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class LogManager {
	public LogManager() {
		try {
			FileHandler hand = new FileHandler("System.log", true);
			hand.setFormatter(new SimpleFormatter());
			log.addHandler(hand);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private static int debuglevel = 1;
    private static Logger log = Logger.getLogger("MyLog");

	public static void debug(String message, int level) {
		// Lower numbers are more important: with debuglevel 1, a call at level 2 prints nothing.
		if (level <= debuglevel) {
			String date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
			System.out.println(date + " " + message);
		}
	}

	public static void info(String msg) {
		log.info(msg);
	}
	
	public static void setDebugLevel(int level) {
		debuglevel = level;
	}
	
	public static void main(String[] args) {
		String dlevel = System.getProperty("debug.level");
		if (dlevel == null) {
			dlevel = "1";
			System.out.println("Property \"debug.level\" not found. Use the default value as " + dlevel);
			System.out.println("Example: java -Ddebug.level=2 com.zoho.rmi.util.LogManager");
		}
		int dlevel_int = 1;
		try {
			// If the property cannot be parsed, the level stays at 1.
			dlevel_int = Integer.parseInt(dlevel);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		LogManager.setDebugLevel(dlevel_int);
		LogManager.debug("message1", 1);
		LogManager.debug("message2", 2);
		LogManager.debug("message3", 3);
		LogManager.debug("message4", 4);
		LogManager.debug("message5", 5);
	}
}
