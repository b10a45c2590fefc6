package com.zoho.rmi.util;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds subject and body text for each alert. Every mail goes through CommonUtil.sendMail from
 * the from address to the to address declared here.
 */
public class SendMailNotification {
	public static final String signature       = "  \n\n Thanks & Regards,\n Integration-team.";
	public static final String conExpSubject   = "Connection Exception : Windows machine port is not reachable";
	public static final String buildRunningLongtimeSub= " -- Binary creation process is running for long time -- ";
	/**
	 * These duplicate Constants.FROM_MAIL and Constants.TO_MAIL, so changing one pair does not
	 * change the other.
	 */
	public static final String from = "nobody@buildhost.example";
	public static final String to   = "notify@company.example";
	
	
	/**Send mail when Windows machine port is not reachable
	 * @param buildDetails - build details
	 * @param serverName - name of the server
	 */
	public static void portConnectionException(ConcurrentHashMap<String, Object> buildDetails, String serverName) {
		// The map goes into the body through its toString, so every entry appears in the form
		// {key=value, ...}.
		String content = "\n\n Dear Team,\n\n"
			    + " Windows machine port is not reachable from gateway to server " + serverName + " \n\n Build Details : "
				+ buildDetails + signature;
		CommonUtil.sendMail(from, to, conExpSubject, content);
	}
	
	public static void sendConnectionException(String serverName, int gateWayPort) {
		String content = "\n\n Dear Team,\n\n "
				+ "Windows machine port is not reachable from gateway " + Constants.HOSTNAME +":"+ gateWayPort +" to server "+ serverName + signature;
		CommonUtil.sendMail(from, to, conExpSubject, content);	
	}
		
	/**
	 * Send mail when the windows machine ports are not reachable for a long time.
	 * @param exceedTime - time to take an action on build status without waiting.
	 * @param buildDetails - build details
	 */
	public static void windowsMachinePortNotReachable(long exceedTime, ConcurrentHashMap<String, Object> buildDetails) {
		// "gatewayport" must be present, because toString() on a missing entry throws
		// NullPointerException before any mail is sent. Other missing keys print as "null".
		// exceedTime is printed unconverted and labelled as minutes.
		String content = "\n\n Dear Team,\n\n"
				+ " Windows machine ports are not reachable from " + Constants.HOSTNAME +":" +buildDetails.get("gatewayport")
						.toString() + " for more than " + exceedTime + "mins. So, redirecting"
				+ " to another gateway. \n\n BuildDetails: " + buildDetails.get("zipPath") + "  "
				+ buildDetails.get("exeName") + "  " + buildDetails.get("exeKey") + "  "
				+ buildDetails.get("exeSourcesDir") + "  " + buildDetails.get("mailId") + "  "
				+ buildDetails.get("suitableServers") + "  " + buildDetails.get("buildId") + "  "
				+ buildDetails.get("productName") + "  " + buildDetails.get("branchName") + "  "
				+ buildDetails.get("taskName") + signature;
		CommonUtil.sendMail(from, to, " ---- Windows machine is not reachable ---- ", content);
	}
	
	/**
	 * Send mail when all ports are in used.
	 * @param exceedTime - time to take an action on build status without waiting.
	 * @param buildDetails - build details.
	 */
	public static void sendPortOccupiedStatus(long exceedTime, ConcurrentHashMap<String, Object> buildDetails) {
		// Same rule: a missing "gatewayport" throws before sending, and exceedTime is printed as
		// given next to "mins".
		String content = "\n\n Dear Team,\n\n Ports are not free in windows machine (" + buildDetails.get("suitableServers") + ") for more than " + exceedTime
				+ "mins. \n\n Gateway PortNo: " + Constants.HOSTNAME + ":"
				+ buildDetails.get("gatewayport").toString() + ". \n\n BuildDetails: " + buildDetails.get("zipPath")
				+ "  " + buildDetails.get("exeName") + "  " + buildDetails.get("exeKey") + "  "
				+ buildDetails.get("exeSourcesDir") + "  " + buildDetails.get("mailId") + "  "
				+ buildDetails.get("suitableServers") + "  " + buildDetails.get("buildId") + "  "
				+ buildDetails.get("productName") + "  " + buildDetails.get("branchName") + "  "
				+ buildDetails.get("taskName") + signature;
			CommonUtil.sendMail(from, to, " ---- All Ports are in use ----",content);
	}
	   
	/**Mail sent while argument mismatch in exetask table
	 * @param outputZip  - Name of the output zip
	 * @param buildDetails - build details
	 */
	public static void argumentValidation(String outputZip, ConcurrentHashMap<String, Object> buildDetails) {
		// The signature is written out here instead of using the signature field, so edits to that
		// field do not reach this mail.
		String content = "\n\n Dear Team,\n\n The arguments were given in exetask is incorrect. "
				+ "So, please change it accordingly. \n \n Output zipname: " + outputZip + "\n\n Build Details :\n  "
				+ buildDetails + "  \n\n Thanks & Regards,\n Integration-team.";
		CommonUtil.sendMail(from, to, " Argument mismatch in exetask ",content);
	}
	
	/**Mail sent while 30 hours setting timeout to ExecutionInProgress.conf file
	 * @param hostAddress
	 * @param absolutePath - conf file path
	 * @param content - contents of the conf file
	 */
	public static void autoRemoval(String hostAddress, String absolutePath,String content) {
		String subject = "ExecutionInProgress.Conf - Auto Removal Notification";
		String mailBody = "\n\n Dear Team,\n\n ExecutionInProgress.conf file exists more than 30 hour in "
				+ hostAddress + ". So, it has been removed in " + absolutePath
				+ ".\n\n Content of the conf file contains the build details of the last process which had made to lock the port: "
				+ "\n\n" + content + signature;
		
		CommonUtil.sendMail(from,to,subject,mailBody);
	}
	
	
	/**
	 * Sends mail when the binary creation process was running for long time and has been killed.
	 * @param currentTime
	 * @param toMail
	 * @param timeout - No of minutes given as time in exetask table
	 * @param hostAddress
	 * @param absolutePath - ExecutionInProgress.conf file path
	 * @param processId - ID of the process
	 * @param args - all the exetask builddetails
	 * @param killStatus - true if the running task got killed automatically
	 */
	public static void buildRunningLongTime(long currentTime, String toMail, long timeout, String hostAddress,
			String absolutePath, int processId , String args, boolean killStatus) {
		// args needs at least six space-separated tokens, or args.split(" ")[5] throws
		// ArrayIndexOutOfBoundsException and nothing is sent. Consecutive spaces create empty
		// tokens and shift the index. For example, with args "a b c d e f" and processId 1234, the
		// body names ExecutionInProgress_PID1234_f.conf.
		String subject = "";
		String content = "";

			subject = " -- Binary creation process is running for long time -- ";
			content = "\n\n Dear Team,\n\n" + " The binary creation task is running more than " + timeout
					+ " minutes. "
					+ "So this process has been killed by integration-team.\n\n Details :  " + args
					+ " \n\nProcess Started Time: " + CommonUtil.getResultDate(currentTime) + "\n\n Killed Status: "
					+ killStatus + "\n\n HostName : " + hostAddress
					+ "\n\n Refer build details entries in Conf file for debugging purpose : "
					+ "ExecutionInProgress_PID" + processId + "_" + args.split(" ")[5] + ".conf \n\n Path : "
					+ absolutePath + signature;

			
		CommonUtil.sendMail(from, to, subject, content);
	}
	
	/**
	 * Sends mail when the binary creation process is running for long time and has not been killed automatically.
	 * @param currentTime
	 * @param toMail
	 * @param timeout - No of minutes given as time in exetask table
	 * @param hostAddress
	 * @param absolutePath - ExecutionInProgress.conf file path
	 * @param processId - ID of the process
	 * @param args - all the exetask builddetails
	 * @param killStatus - true if the running task got killed automatically
	 */
	public static void buildRunningStatus(long currentTime, String toMail, long timeout, String hostAddress,
			String absolutePath, int processId, String args, boolean killStatus) {
		// Has the same six-token rule on args as buildRunningLongTime. The body asks for a manual
		// kill by processId.
		String subject = "";
		String content = "";

			subject = " -- Binary creation process is running for long time -- ";
			content = "\n\n Dear Team,\n\n" + " The binary creation task is running more than " + timeout
					+ " minutes. "
					+ "This process has not killed automatically in windows machine. Please debug the issue and kill it manually based on process id " + processId 
					+ ".\n\n Details :  " + args
					+ "  \n\nProcess Started Time: " + CommonUtil.getResultDate(currentTime) + " \n\n Killed Status: "
					+ killStatus + "\n\n HostName : " + hostAddress
					+ "\n\n Refer build details entries in Conf file  for debugging purpose : "
					+ "ExecutionInProgress_PID" + processId + "_" + args.split(" ")[5] + ".conf \n\n Path : "
					+ absolutePath + signature;

			
		CommonUtil.sendMail(from, to, subject, content);
	}
	// Sends mail on connection exception in lock monitoring
	public static void connectionException(String exceptionMessage, String hostAddress, String args) {
		String subject = "Connection Exception in lockMonitor ";
		String content = "Dear Team \n\n " + exceptionMessage + "\n\n Arguments: " + args + "\n\n HostName: "
				+ hostAddress + signature;

		CommonUtil.sendMail(from, to, subject, content);

	}
	
	/**
	 * The list is printed with List.toString, so the body reads like [a, b].
	 */
	public  static void gatewayConnException(List<String> gatewayPorts) {
		CommonUtil.sendMail(from, to, " All Gateway ports are in down state ", "\n\n Dear Team,\n\n All Gateway ports are not reachable "
				+ gatewayPorts + " \n\n Please do start the gateway ports." + signature );
	}
	/**
	 * Single-port form: the subject and body name only this one gateway port.
	 */
	public  static void gatewayConnException(String gatewayPort) {
		String subject = "Gateway port is in down";
		String content = "\n\n Dear Team,\n\n Gateway port is not reachable "
				+ gatewayPort + " \n\n Please do start the gateway port." + signature;
		CommonUtil.sendMail(from, to, subject, content);
	}
}
