/*
 * Collects shared static final values: mail addresses, host names, Windows paths, time limits,
 * status labels and operation names. Each is a compile-time constant, so classes that read them
 * get the value inlined and must be recompiled after a change here.
 */
package com.zoho.rmi.util;

public class Constants {
	public static final String CONNECTION_EXCEPTION	  				    = "Connection Exception";
	public static final String FROM_MAIL 					    		= "nobody@buildhost.example";
	public static final String TO_MAIL   					    		= "notify@company.example";
	public static final String TEAM_MAIL_ID							    = "team@company.example";
	public static final String GATEWAY_MAIL_ID 							= "gateway@buildhost.corp.example";
	public static final String TEST_MAIL_ID                         	= "tester@company.example";
	/**
	 * 1000 * 60 * 90 is 5,400,000 milliseconds, or 90 minutes. The product is computed as an int,
	 * which it fits, and is then widened to long.
	 */
	public static final long EXCEED_TIME            					= 1000 * 60 * 90; //1.30 hrs;
	/**
	 * Holds the same 90-minute value in milliseconds as EXCEED_TIME, but as a separate constant.
	 */
	public static final long SLEEP_TIME									= 1000 * 60 *90;  
	public static final String STOPPED									= "Stopped";
	public static final String INQUEUE									= "InQueue";
	public static final String HOSTNAME 								= "buildhost.internal.example";
	/**
	 * Each four-backslash escape in the literal leaves two backslashes in the runtime string,
	 * whereas FOLDER below holds single ones.
	 */
	public static final String BATNAME 									= "D:\\\\Autoexe\\\\regression\\\\RemoteExecution";
	
	public static final String PORT_ALLOCATED                         	= "Port-Allocated";
	public static final String FOLDER 									= "D:\\autoexe\\regression\\DONTDELETE";
	public static final String FILE_NAME 								= "KillConnection.txt";	
	public static final String CONF                                     = "ExecutionInProgress.Conf";
	public static final String LOGIN								    = "builduser";
	
	/**
	 * Operation names. SEND_ZIP_TO_REMOTE and GET_ZIP_FROM_REMOTE are spelled the same as the
	 * FileTransferUtil methods.
	 */
	public static final String GET_WINDOWS_FREE_PORT			        = "getWindowsFreePort";
	public static final String SEND_ZIP_TO_REMOTE			            = "sendZipToRemote";
	public static final String BAT_EXECUTION				            = "batExecution";
	public static final String GET_ZIP_FROM_REMOTE						= "getZipFromRemote";
	public static final String RELEASE_LOCK    			 				= "releaseLock";
	public static final String REMOTECONNECTION_STATUS					= "remoteConnStatus";
	public static final  String WINDOWS_MACHINE_STATUS 				    = "WINDOWS-PORT-NOT-REACHABLE";
	public static final String PORT_NOT_FREE            				= "PORT-NOT-FREE";
	public static final String FILE_NOT_FOUND           				= "FILE-NOT-FOUND";
	public static final String REMOTE_WORKDIR            				= "remoteworkdir";
	public static final String REDIRECTED									= "Redirected";
	
}
