/*
 * Logs three fixed host:port strings at info and debug level through the "zohotest" log4j logger.
 */
package com.zoho.rmi.test;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class MultiPortCheck {

	private static Logger logger = Logger.getLogger("zohotest");

	public static void main(String[] args) {

		
		List<String> serverdetails = new Vector<String>();
		serverdetails.add("testhost.example:9500");
		serverdetails.add("testhost.example:9501");
		serverdetails.add("testhost.example:9502");

		Iterator serverNames = serverdetails.iterator();
		String serverName = "";
		while(serverNames.hasNext()){
			// The raw Iterator returns Object, so the cast to String is required.
			serverName = (String) serverNames.next();
			logger.info("ServerName--"+serverName);
			// Repeats the info message, so it is output only when the logger's configured level
			// enables debug.
			logger.debug("ServerName--"+serverName);
			}
	}

}
