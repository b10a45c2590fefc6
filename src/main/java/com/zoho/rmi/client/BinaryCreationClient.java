/*
 * Drives a remote binary build over RMI. main copies the positional arguments into the shared
 * static serverDetails map and wraps a ClientImpl in an IClient proxy. It then loops over the
 * gateway ports until a gateway is reached and allocates a server, and looks up RegressionAPI
 * there. Finally it sends the zip, runs the batch step, fetches the result and releases the lock
 * named by tempFile. The static fields gateWayAccessibility, gateWayPortNo, gwi and serverName
 * carry state between the lookup helpers.
 */
package com.zoho.rmi.client;

import com.zoho.rmi.client.ClientImpl;
import com.zoho.rmi.client.IClient;
import com.zoho.rmi.client.MethodInvocationHandler;
import com.zoho.rmi.gateway.IGateWay;
import com.adventnet.testtools.regression.RegressionAPI;
import com.zoho.rmi.util.CommonUtil;
import com.zoho.rmi.util.LogManager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.rmi.ConnectException;
import java.rmi.Naming;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryCreationClient {

	private static String serverName = null;
	private static int gateWayPortNo;
	private static String usage = "\nUsage : java -cp %CLASS_PATH% com.zoho.rmi.client.BinaryCreationClient server port zipPath binaryName binaryKey binarySrcDir <Optional: MailID OverTime>";
	private static List<String> gateWayPorts;
	private static boolean gateWayAccessibility = false;
	public static IGateWay gwi = null;
	public static ConcurrentHashMap<String, Object> serverDetails = new ConcurrentHashMap<>();
	public static String tempFile;
	
	public static void main(String[] args) throws Exception {
		// The check only requires five arguments, but later code reads indexes up to 13, so a full
		// run needs fourteen arguments.
		if (args.length < 5) {
			
			LogManager.debug(usage, 1);
			System.exit(0);
		}
		
		// args[13] is a comma-separated port list. For example, "1099,1100" gives two gateways,
		// tried in that order.
		gateWayPorts = Arrays.asList(args[13].split(","));
		String params="";
		for (String n : args) {
			params += "  " + n;
		}
		LogManager.info("Just Started With " + params);
		
		getBuildDetailsMap(args);
		// Every IClient call goes through MethodInvocationHandler, which is given the ClientImpl
		// as its target.
		IClient client = (IClient) newInstance(new ClientImpl(serverDetails));
		RegressionAPI regapi=getServerName(client,args);
		// Each step's result feeds the next: the result of sendZipToRemote goes to batExecution,
		// and that result goes to getZipFromRemote.
		client.getZipFromRemote(client.batExecution(client.sendZipToRemote(regapi)));
		client.releaseLock(tempFile);
	}
	
	private static Object newInstance(Object target) {
		return Proxy.newProxyInstance(target.getClass().getClassLoader(), new Class[] { IClient.class }, new MethodInvocationHandler(target));
	}
	
	private static RegressionAPI getServerName(IClient client,String[] args) throws Exception {
		// Repeats the whole port list until a gateway answers and a server name is obtained, with
		// no limit on attempts.
		while (!gateWayAccessibility) {
			for (String gatewayPort : gateWayPorts) {
				checkGateWayAccessibility(args, gatewayPort);
				if (gateWayAccessibility) {
					serverDetails.put("gatewayport", gateWayPortNo);
					LogManager.info("Connected through gateway: "+gateWayPortNo);
					// Replaces serverDetails with the map returned through the gateway, so the
					// later reads of buildId, taskName and processId depend on that map.
					serverDetails = client.getWindowsFreePort(gwi);
					serverName = getServerName(serverDetails);
					// A null name clears the flag, so the for loop moves on to the next gateway
					// port.
					if (serverName==null){
						gateWayAccessibility=false;
					}
					if (gateWayAccessibility){
						serverDetails.put("serverName", serverName);
						// For example, buildId "b12", taskName "nightly" and processId 42 give
						// "b12_nightly_42.txt". main passes the same name to releaseLock at the
						// end.
						tempFile = (String) serverDetails.get("buildId") + "_" + (String) serverDetails.get("taskName") + "_" + (Integer) serverDetails.get("processId") + ".txt";
						ClientImpl cli = new ClientImpl(serverDetails);
						cli.remoteConnStatus(tempFile);
					return (RegressionAPI) Naming.lookup("//"+serverName+"/RegressionAPI");
					}
				}
			}
		}
		return null;
	}
	
	private static String getServerName(ConcurrentHashMap<String, Object> serverDetails) {
		// "Stopped" exits with status 0. "WINDOWS-PORT-NOT-REACHABLE" only logs, and any other
		// status returns serverName unchanged.
		String status = serverDetails.get("status").toString();
		if (status.equals("WINDOWS-PORT-NOT-REACHABLE")) {
			LogManager.info(status + ": Windows machine ports are not reachable from gateway: " + (Integer) serverDetails.get("gatewayport") + ". So, retrying with another gateway.");
		} else if (status.equals("Stopped")) {
			LogManager.info(status + " : Build has been stopped");
			System.exit(0);
		} else if (status.equals("Port-Allocated")) {
			// The value becomes the authority part of the lookup URL "//" + serverName +
			// "/RegressionAPI".
			serverName = serverDetails.get("allocatedport").toString();
			LogManager.info("Free port given by gateway : " + serverName);
			LogManager.info("The Client is Connected to " + serverName + " through GateWay " + "build-gateway.example" + " machine");
		}
		return serverName;
	}
	
	private static void checkGateWayAccessibility(String[] args, String gateWayPort) throws Exception {
		try {
			LogManager.info("Looking for gateWay");
			gateWayPortNo = Integer.parseInt(gateWayPort);
			gwi = (IGateWay) Naming.lookup("//" + "build-gateway.example" + ":" + gateWayPortNo + "/"+"gateway");
			if (gwi != null) {
				gateWayAccessibility = true;
			}
		} catch (ConnectException c) {
			// A ConnectException switches to cycling through all ports, pausing 3 seconds after
			// each failed lookup, until one succeeds. Other exceptions propagate up to main.
			multipleGateWayConnection();
		}
	}
	
	private static void multipleGateWayConnection() throws Exception {
		while (!gateWayAccessibility) {
			for (String gateWayPort : gateWayPorts) {
				gateWayPortNo = Integer.parseInt(gateWayPort);
				try {
					gwi = (IGateWay) Naming.lookup("//" + "build-gateway.example" + ":" + gateWayPortNo + "/"+"gateway");
				
					if (gwi != null) {
						gateWayAccessibility = true;
						break;
					}
				} catch (Exception e) {
					LogManager.info("GateWay machine : " + "build-gateway.example" + " is not reachable at port : " + gateWayPortNo + " So, retrying with another gateway. ");
					Thread.sleep(3000);
				}
			}
		}
	}
	
	private static ConcurrentHashMap<String, Object> getBuildDetailsMap(String[] args) throws Exception {
		String clientName = InetAddress.getLocalHost().getHostName();
		String clientinfo = args[7] + "@" + clientName;
		String randomNumber = CommonUtil.createRandomString(8);
		String uniqueId = clientinfo + "_" + randomNumber;
		// Each key takes the argument at the same index. For example, args[2] is zipPath and
		// args[13] is gatewayPorts.
		String[] keys = { "suitableServers","execreationPort", "zipPath", "exeName", "exeKey", "exeSourcesDir", "taskName", "productId", "productName", "branchName", "buildId","mailId", "overtime", "gatewayPorts" };
		
		for (int n = 0; n < keys.length; n++) {
			serverDetails.put(keys[n], args[n]);
		}
		serverDetails.put("clientinfo", clientinfo);
		serverDetails.put("batName","D:\\\\Autoexe\\\\regression\\\\RemoteExecution");
		serverDetails.put("status", "open");
		serverDetails.put("allocatedport", "-");
		serverDetails.put("mailstatus", false);
		serverDetails.put("randomNumber", randomNumber);
		serverDetails.put("uniqueId", uniqueId );
		serverDetails.put("clientName", clientName );
	
		// The zip name is the last path element of zipPath
		StringTokenizer strtok = new StringTokenizer(args[2], File.separator);
		String zipname = null;
		// Splits only on File.separator. For example, with a backslash separator, D:\b\app.zip
		// leaves app.zip as the last token.
		while (strtok.hasMoreTokens()) {
			zipname = strtok.nextToken();
		}
		serverDetails.put("zipName", zipname);
		return serverDetails;
	}
}
