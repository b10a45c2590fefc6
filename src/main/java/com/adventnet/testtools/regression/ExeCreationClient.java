/*
 * Runs one remote binary build from a client machine. Positional arguments go into static fields
 * and a shared details map. A build server is then found either through a gateway RMI registry,
 * trying each listed gateway port in turn, or by polling a server's RegressionAPI directly until
 * it reports free. With a server chosen, the client uploads the input zip, runs a batch script
 * remotely, downloads the output archive and checks it, reporting each stage to the gateway only
 * when a gateway connection succeeded. All methods share static state (serverName, regapi, gwi,
 * serverDetails), so getBuildDetailsMap must run before any connection step, and the remote lock
 * is released in a finally block after the transfer stages.
 */
package com.adventnet.testtools.regression;

import com.adventnet.testtools.util.FileTransferUtil;
import com.adventnet.testtools.util.LogManager;
import com.zoho.rmi.gateway.GateWayInterface;
import com.zoho.rmi.util.SendMail;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.rmi.ConnectException;
import java.rmi.Naming;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ExeCreationClient {
	private static String[] Ports = null;
	private static String directPort = null;
	/**
	 * Set true once directConnectionToServer finds a free server; after that, a later
	 * direct-connection call skips the polling loop and the lockMonitor call.
	 */
	private static boolean PortSelected = false;

	private static String busyMessage = "All the ports are busy.So this process is waiting in th queue.";
	private static String serverName = null;
	/**
	 * Becomes true when a gateway stub is looked up, and turns false if the gateway answers
	 * WINDOWS-NOT-REACHABLE; every gwi status report is guarded by it.
	 */
	private static boolean gateWayAccessibility = false;
	private static String mailId = null;
	private static String buildId=null;
	private static String productName = null;
	private static String branchName=null;
	private static String taskName = null;
	private static String overtime = null;
	private static String exeCreationPort=null;
	public static int gateWayPortNo;
	/**
	 * The literal holds doubled backslashes, so the string passed to executeFile contains two
	 * backslashes per separator.
	 */
	private static String batName = "D:\\\\Autoexe\\\\regression\\\\RemoteExecution";
	private static String usage = "\nUsage : java -cp %CLASS_PATH% com.adventnet.testtools.regression.ExeCreationClient exeserver port zipPath exeName exeKey exeSrcDir <Optional: MailID OverTime>";
	private static String exeSourcesDir = null;
	/**
	 * Record of this build; the gateway receives the whole map with each status change, and later
	 * stages read zipName, exeName, uniqueId and randomNumber back from it.
	 */
	private static ConcurrentHashMap<String, Object> serverDetails = new ConcurrentHashMap();
	private static String port;
	public static final String hostname = "build-host.example";
	private static String teamMailId = "gateway@build-host.corp.example";
	private static GateWayInterface gwi = null;
	private static RegressionAPI regapi = null;
	/**
	 * Set when no gateway ports are given or a gateway lookup throws ConnectException; once set,
	 * checkGateWayAccessibility skips the gateway lookup.
	 */
	private static boolean directConnection = false;
	private static List<String> gatewayPorts;

	public static void main(String[] args) throws Exception {
		// Arguments 0 to 4 (server list, direct port, zip path, exe name, exe key) are required by
		// getBuildDetailsMap; with exactly five, or with more than thirteen, every optional field
		// stays null and gets its default below.
		if (args.length < 5) {
			LogManager.debug(usage, 1);
			System.exit(0);
			exeCreationPort = args[1];
		}
		else if (args.length == 6) {
			exeSourcesDir = args[5];
		}
		else if (args.length == 7) {
			exeSourcesDir = args[5];
			taskName = args[6];
		}
		else if (args.length == 8) {
			exeSourcesDir = args[5];
			taskName = args[6];
			productName = args[7];
		}
		else if (args.length == 9) {
			exeSourcesDir = args[5];
			taskName = args[6];
			productName = args[7];
			branchName = args[8];
		}
		else if (args.length == 10) {
			exeSourcesDir = args[5];
			taskName = args[6];
			productName = args[7];
			branchName = args[8];
			buildId=args[9];
		}
		else if (args.length == 11) {
			exeSourcesDir = args[5];
			taskName = args[6];
			productName = args[7];
			branchName = args[8];
			buildId=args[9];
			mailId = args[10];
		}
		else if (args.length == 12) {
			exeSourcesDir = args[5];
			taskName = args[6];
			productName = args[7];
			branchName = args[8];
			buildId=args[9];
			mailId = args[10];
			overtime = args[11];
		}
		else if (args.length == 13) {
			exeSourcesDir = args[5];
			taskName = args[6];
			productName = args[7];
			branchName = args[8];
			buildId=args[9];
			mailId = args[10];
			overtime = args[11];
            // Only a thirteen-argument call supplies gateway ports, e.g. "1099,1100" becomes the
            // list [1099, 1100], tried in that order below.
            port = args[12];
            String[] ports = port.split(",");
            gatewayPorts = Arrays.asList(ports);
		}
		// Defaults are applied before getBuildDetailsMap copies these values into serverDetails;
		// overtime must be numeric, since it is parsed with Integer.parseInt there.
		if ((exeSourcesDir == null) || (exeSourcesDir.isEmpty())) {
			exeSourcesDir = "exe_src";
		}
		if ((mailId == null) || (mailId.isEmpty())) {
			mailId = "integration-team@mail.example";
		}
		if ((overtime == null) || (overtime.isEmpty())) {
			overtime = "20";
		}
		if ((buildId == null) || (buildId.isEmpty())) {
			buildId = "BuildIdnot Specified";
		}
		if ((productName == null) || (productName.isEmpty())) {
			productName = "ProductName not Specified";
		}
		if ((taskName == null) || (taskName.isEmpty())) {
			taskName = "TaskName Not Specified";
		}
		if ((branchName == null) || (branchName.isEmpty())) {
			branchName = "branchName Not Specified";
		}
		if ((port == null) || (port.isEmpty())) {
			port = "Gateway port not specified";
		}
		String params = "";
		for (String n : args) {
			params = params + "  " + n;
		}
	
		LogManager.info("Just Started With" + params);
		// Must come before any connection attempt, because both connection paths read
		// suitableServers from the map.
		getBuildDetailsMap(args);
		// Without a gateway list the client connects straight to args[1], and the empty list makes
		// the gateway loop below a no-op.
		if (gatewayPorts == null) {
			LogManager.info("No gateway port given, so trying for direct connection to server "
					+ (String) serverDetails.get("suitableServers") + " at " + args[1]);
			directConnection = true;
			serverName = directConnectionToServer((String) serverDetails.get("suitableServers"), args[1]);
			gatewayPorts = Collections.emptyList();
		}
		if (!gateWayAccessibility) {
			Iterator itr = gatewayPorts.iterator();
			// The loop stops at the first port that either yields a free server or made
			// checkGateWayAccessibility fall back to a direct connection; serverName is then a
			// gateway-provided name or "host:port".
			while (itr.hasNext()) {
				String gatewayPort = (String) itr.next();
				gateWayAccessibility = getFreePortServer(args, gatewayPort);
				if ((gateWayAccessibility) || (directConnection)) {
					regapi = (RegressionAPI) Naming.lookup("//" + serverName + "/RegressionAPI");
					serverDetails.put("serverName", serverName);
					break;
				}
			}
			if (gateWayAccessibility) {
				gwi.changeStatus((String) serverDetails.get("uniqueId"), "status", "BINARYCREATION-PROCESS-STARTED",
						serverDetails);
			}
		}
		fileTransferProcess();
	}

	/**
	 * Appends the hex form of random ints until the length is reached, so the result can be
	 * longer: each append adds 1 to 8 digits, e.g. 8 digits from a negative int satisfy length 8
	 * at once, while "1f" adds only 2 and the loop continues.
	 */
	private static String createRandomString(int length) {
		Random random = new Random();
		StringBuilder sb = new StringBuilder();
		while (sb.length() < length) {
			sb.append(Integer.toHexString(random.nextInt()));
		}
		return sb.toString();
	}

	/**
	 * The gateway's reply becomes serverName; the sentinel WINDOWS-NOT-REACHABLE clears it and
	 * marks the gateway unusable so main tries the next port. After a direct-connection fallback
	 * this returns false, and main stops on directConnection instead.
	 */
	public static boolean getFreePortServer(String[] args, String gateWayPort) throws Exception {
		LogManager.info("Looking for gateWay");
		if (checkGateWayAccessibility(args, gateWayPort)) {
			LogManager.info("Connected through gateway: " + gateWayPortNo);
			LogManager.info("Checking for free port");
			serverDetails.put("gatewayport", gateWayPortNo);
			serverName = gwi.getFreePort(serverDetails);
			if (serverName.equals("WINDOWS-NOT-REACHABLE")) {
				serverName = null;
				gateWayAccessibility = false;
			}
			else {
			       LogManager.info("Free port given by gateway : " + serverName);
			       gateWayAccessibility = true;
			       String msg = "The Client " + (String) serverDetails.get("uniqueId") + " is Connected to "
								+ serverName + " through GateWay " + hostname + " machine";
			       LogManager.info(msg);
			}
		}
		return gateWayAccessibility;
	}

	/**
	 * On ConnectException this falls back to a direct connection, which blocks until a server is
	 * free; a non-numeric port makes parseInt throw NumberFormatException, which propagates.
	 */
	private static boolean checkGateWayAccessibility(String[] args, String gateWayPort) throws Exception {
		try {
			if (!directConnection) {
				gateWayPortNo = Integer.parseInt(gateWayPort);
				gwi = (GateWayInterface) Naming.lookup("//" + hostname + ":" + gateWayPortNo + "/gateway");
				if (gwi != null) {
					gateWayAccessibility = true;
				}
			}
		} catch (ConnectException c) {
			c.printStackTrace();
			LogManager.info(
					"GateWay machine : " + hostname + " is not reachable at : " + gateWayPortNo + ".Please check ");
			LogManager.info("So trying for direct connection to server "
					+ (String) serverDetails.get("suitableServers") + " at " + args[1] + " started ");
			directConnection = true;
			serverName = directConnectionToServer((String) serverDetails.get("suitableServers"), args[1]);
		}
		return gateWayAccessibility;
	}

	private static List<String> getSuitableServer() {
		String server = (String) serverDetails.get("suitableServers");
		// For example "srvA,srvB" becomes [srvA, srvB]; only the first entry is used by
		// directConnectionToServer.
		String[] serverNames = server.split(",");
		List<String> servers = Arrays.asList(serverNames);
		return servers;
	}

	/**
	 * The winserver parameter is only logged; the server list is read again from serverDetails.
	 * The first server is polled at the given port every 5 seconds until checkStatus returns true,
	 * then lockMonitor claims it.
	 */
	private static String directConnectionToServer(String winserver, String port) throws Exception {
		int directPort;
		Iterator i;
		// repeats until the server list yields at least one server
		do {
			directPort = Integer.parseInt(port);
			LogManager.info("Searching free port in " + winserver + " for port" + directPort);
			List<String> servers = getSuitableServer();
			i = servers.iterator();
		} while (!i.hasNext());
		String groupName = (String) i.next();
		regapi = (RegressionAPI) Naming.lookup("//" + groupName + ":" + directPort + "/RegressionAPI");
		LogManager.info("Direct connection to " + groupName + " is  : " + regapi.checkStatus());
		while (!PortSelected) {
			regapi = (RegressionAPI) Naming.lookup("//" + groupName + ":" + directPort + "/RegressionAPI");
			if (regapi.checkStatus()) {
				LogManager.info("Process started in " + directPort + " port of " + groupName);
				PortSelected = true;
				serverName = groupName + ":" + directPort;
				regapi.lockMonitor();
				break;
			}
			if (PortSelected) {
				break;
			}
			LogManager.info(busyMessage + " This will sleep for 5 sec");
			Thread.sleep(5000L);
		}
		// Assigned again here so the "host:port" result is the same when the loop was skipped
		// because PortSelected was already true.
		serverName = groupName + ":" + directPort;
		return serverName;
	}

	/**
	 * Each stage gets the previous stage's result, but that result only gates logging and status
	 * reports, so every remote call still runs. The finally block releases the remote lock even
	 * when a stage throws.
	 */
	private static void fileTransferProcess() throws Exception {
		FileTransferUtil fileutils = new FileTransferUtil();
		try {
			boolean zipTransferStatus = zipTransferProcess(fileutils);
			boolean remoteExecutionBatFileStatus = remoteExecutionBatFileProcess(zipTransferStatus);
			boolean exeTransferStatus = exeTransferProcess(remoteExecutionBatFileStatus, fileutils);
			checkStatusOfExeCreation(exeTransferStatus);
		} finally {
			removeExecutionInProgressConfFile();
		}
	}

	private static boolean zipTransferProcess(FileTransferUtil fileutils) throws Exception {
		String remotedestination = "remoteworkdir" + File.separator + (String) serverDetails.get("zipName");
		LogManager.info("RemoteDestination=" + remotedestination);
		// Clears the remote working directory first so files from an earlier run cannot mix with
		// this upload.
		regapi.removeDir("remoteworkdir");
		LogManager.info("Zip transfer started to windows server : " + serverName);
		if (gateWayAccessibility) {
			gwi.changeStatus((String) serverDetails.get("uniqueId"), "status", "INPUT-ZIP-TRANSFERRING", serverDetails);
		}
		boolean zipTransferStatus = fileutils.sendZipToRemote(regapi, (String) serverDetails.get("zipPath"),remotedestination);
		if (zipTransferStatus == true) {
			LogManager.info("Zip transfer successful to " + serverName);
		}
		return zipTransferStatus;
	}

	private static boolean remoteExecutionBatFileProcess(boolean zipTransferStatus) throws Exception {
		if (zipTransferStatus == true) {
			LogManager.info("RemoteExecution.bat execution started on : " + serverName);
			if (gateWayAccessibility) {
				gwi.changeStatus((String) serverDetails.get("uniqueId"), "status", "BAT-EXECUTION", serverDetails);
			}
		}
		// The batch receives space-separated arguments in this order: zipName, remoteworkdir,
		// exeName, exeKey, exeSourcesDir, buildId, randomNumber; overtime is the limit the failure
		// mail reports in minutes.
		boolean remoteExecutionBatFileStatus = regapi.executeFile(batName, (String) serverDetails.get("zipName")
				+ " remoteworkdir " + (String) serverDetails.get("exeName") + " " + (String) serverDetails.get("exeKey")
				+ " " + exeSourcesDir + " " + buildId + " " + (String) serverDetails.get("randomNumber"), Integer.parseInt(overtime),
				mailId, "normal");
		return remoteExecutionBatFileStatus;
	}

	private static boolean exeTransferProcess(boolean remoteExecutionBatFileStatus, FileTransferUtil fileutils)
			throws Exception {
		if (remoteExecutionBatFileStatus == true) {
			LogManager.info("RemoteExecution.bat execution completed ");
			LogManager.info("Exe/zip transfer started from " + serverName);
			if (gateWayAccessibility) {
				gwi.changeStatus((String) serverDetails.get("uniqueId"), "status", "OUTPUT-ZIP-TRANSFER", serverDetails);
			}
		}
		// Saves to localworkdir/exeName, the same path checkOutputFileExist later inspects.
		boolean exeTransferStatus = fileutils.getZipFromRemote(regapi, "remoteworkdir" + File.separator +
				  (String)serverDetails.get("exeName"),"localworkdir" + File.separator +
				  (String)serverDetails.get("exeName"));
		return exeTransferStatus;
	}

	private static void checkStatusOfExeCreation(boolean exeTransferStatus) throws Exception {
		if (!exeTransferStatus) {
			// A gateway status of killed-by-gateway, compared case-insensitively, marks a run
			// stopped for exceeding overtime and triggers a notice mail; any other failure is
			// reported as FAILED.
			if (gateWayAccessibility && gwi.getStatus((String) serverDetails.get("uniqueId")).equalsIgnoreCase("killed-by-gateway")) {
				new SendMail("nobody@"+hostname,"cm-notify@mail.example,build-notify@mail.example", " -- Exe creation is running for long time -- ","\n\n Dear Team,\n\n The exe creation is running morethan " + overtime + " minutes.\n So this process has been killed by gateway. \n Details :  " + serverDetails + "\n\n Thanks & Regards,\n Integration-team.").send();
				LogManager.info("This build has been killed by Gateway. \n Reason : Hanged in " + serverName
						+ " for " + overtime + " minutes.");
			} else {
				LogManager.info(" Error occurred while getting exe");
				if (gateWayAccessibility) {
					gwi.changeStatus((String) serverDetails.get("uniqueId"), "status", "FAILED", serverDetails);
				}
			}
			// The ExeCreation.err marker file in the working directory is created on every failure
			// path; createNewFile leaves an existing file as it is.
			File f = new File("ExeCreation.err");
			f.createNewFile();
			LogManager.info("Error occurred in exe creation on : " + serverName);
		}else {
		        LogManager.info("Successfully received Exe/zip from " + serverName);
			boolean fileStatus = checkOutputFileExist();
			if (gateWayAccessibility) {
				if (fileStatus) {
					gwi.changeStatus((String) serverDetails.get("uniqueId"), "status", "SUCCESS", serverDetails);
				} else if (!fileStatus) {
                        gwi.changeStatus((String) serverDetails.get("uniqueId"), "status", "FILE-NOT-FOUND", serverDetails);
				}
			}
		}
	}

	private static boolean checkOutputFileExist() {
		File file = new File(
				"localworkdir" + File.separator + (String) serverDetails.get("exeName"));
		LogManager.info("Output zip file location : " + file.getPath());
		if (file.exists()) {
			LogManager.info("**********Output zip exist********** : " + file.getPath());
			// Only exetask and dlltask can pass; any other task name returns false even when the
			// archive exists.
			if (taskName.equals("exetask")) {
				try {
					ZipFile zipFile = new ZipFile(file.getPath());
					String exename = (String) serverDetails.get("exeName");
					// split takes a regex, so the dot matches any character; e.g. exeName
					// "Setup.zip" gives ["Setup"] and the entry sought is "Setup.exe".
					String[] outExeName = exename.split(".zip");

					ZipEntry zipEntry = zipFile.getEntry(outExeName[0] + ".exe");
					if (zipEntry != null) {
						LogManager.info("********** " + outExeName[0] + ".exe found in Zip file **********");
						return true;
					}
					LogManager.info("********** " + outExeName[0] + ".exe not found in Zip file **********");
					return false;
				} catch (IOException ioe) {
					System.out.println("Error opening zip file" + ioe);
					return false;
				}
			} else if (taskName.equals("dlltask")) {
				return true;
			}
			return false;
		}
		LogManager.info("**********Output zip not exist********** : " + file.getPath());
		return false;
	}

	private static void removeExecutionInProgressConfFile() throws Exception {
		// After a successful release, the gateway is asked to record the final status for this
		// uniqueId.
		if (regapi.removeLock()) {
			LogManager.info(" Successfully removed ExecutionInProgress.conf on " + serverName);
			if (gateWayAccessibility) {
				gwi.changeLastStatusInDb((String) serverDetails.get("uniqueId"));
			}
		} else {
			LogManager.info(" Problem occurred in removing ExecutionInProgress.conf on " + serverName);
		}
	}

	private static ConcurrentHashMap<String, Object> getBuildDetailsMap(String[] args) throws Exception {

		String clientName = InetAddress.getLocalHost().getHostName();
		String clientinfo = productName + "@"+ clientName;
		String winserver = args[0];
		String zipPath = args[2];
		String exeName = args[3];
		String exeKey = args[4];
		// Gives an id such as "prod@client_1a2b3c4d" that names this run to the gateway and is
		// passed to the remote batch.
		String randomNumber = createRandomString(8);
		String uniqueId = "";

		serverDetails.put("clientinfo", clientinfo);
		serverDetails.put("batName", batName);
		serverDetails.put("zipPath", zipPath);
		serverDetails.put("exeName", exeName);
		serverDetails.put("exeKey", exeKey);
		serverDetails.put("exeSourcesDir", exeSourcesDir);
		serverDetails.put("mailId", mailId);
		// Stored as an Integer; a non-numeric overtime throws here.
		serverDetails.put("overtime", Integer.parseInt(overtime));
		serverDetails.put("status", "open");
		serverDetails.put("suitableServers", winserver);
		serverDetails.put("allocatedport", "-");
		serverDetails.put("mailstatus", false);
		serverDetails.put("randomNumber", randomNumber);
		uniqueId = clientinfo + "_" + randomNumber;
		serverDetails.put("uniqueId", uniqueId);
		serverDetails.put("buildId",buildId);
		serverDetails.put("productName",productName);
		serverDetails.put("branchName",branchName);
		serverDetails.put("taskName",taskName);
		// The last token is the file name, e.g. on Windows "C:\builds\in.zip" gives "in.zip"; a
		// path that uses a different separator stays one token.
		StringTokenizer strtok = new StringTokenizer(zipPath, File.separator);


		String zipname = null;
		while (strtok.hasMoreTokens()) {
			zipname = strtok.nextToken();
		}
		serverDetails.put("zipName", zipname);
		return serverDetails;
	}
}
