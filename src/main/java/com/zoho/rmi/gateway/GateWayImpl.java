/*
 * Queues build requests that arrive over RMI, keeps a detail map for each request under its unique
 * id, and writes status changes to the database. getFreePort marks a request queued and adds its
 * id to the shortest queue among the server groups it may use. It then checks the shared detail
 * map every five seconds until another thread sets the status to PORT-ALLOCATED, or until more
 * than exceedTime minutes pass. changeStatus records progress: it stamps times, writes to the
 * database and starts and stops StopWatch timers. On an ending status it moves the entry from
 * clientDetails to finishedClients, where changeLastStatusInDb later picks it up.
 * createEmptyQueueForServer must run before any request is queued, because queue choice only looks
 * at groups already in serverVersusQueue.
 */
package com.zoho.rmi.gateway;

import com.zoho.rmi.dbutil.DBUtilImpl;
import com.zoho.rmi.util.Constants;
import com.zoho.rmi.util.SendMail;
import com.zoho.rmi.util.StopWatch;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class GateWayImpl extends UnicastRemoteObject implements GateWayInterface, IGateWay {

	/**
	 * Active requests keyed by unique id, kept in insertion order. Each value is the same map
	 * object passed to getFreePort, so a status written here is seen by that method's polling
	 * loop.
	 */
	Map<String,ConcurrentHashMap<String,Object>> clientDetails = Collections.synchronizedMap(new LinkedHashMap<String,ConcurrentHashMap<String,Object>>());
	/**
	 * Requests that reached an ending status. They stay here until changeLastStatusInDb removes
	 * them.
	 */
	private ConcurrentHashMap<String,ConcurrentHashMap<String,Object>> finishedClients = new ConcurrentHashMap<String,ConcurrentHashMap<String,Object>>();
	/**
	 * One FIFO of waiting unique ids for each server group name. The queues are created by
	 * createEmptyQueueForServer.
	 */
	private HashMap<String,LinkedBlockingQueue<String>> serverVersusQueue = new HashMap<String,LinkedBlockingQueue<String>>();
	private static Logger log = Logger.getLogger("buildstatus");
	private static DataBaseUtilImpl db = new DataBaseUtilImpl();
	private static DBUtilImpl dbUtil = new DBUtilImpl();
	/**
	 * These fields are static and so shared by every request; getFreePort overwrites buildId and
	 * productName on each call.
	 */
	public static String buildId = null;
	public static String previousProcess = null;
	public static String productName = null;
	public static String startTime = null;
	public static String portStartTime = null;
	/**
	 * Number of whole minutes getFreePort waits for a port before it gives up.
	 */
	public static long exceedTime = 20;
	
	protected GateWayImpl() throws RemoteException {
		super();
	}

	/**
	 * Marks the request queued and starts its queue timer before adding it under its uniqueId. A
	 * second request with the same id replaces the first.
	 */
	private void setClient(ConcurrentHashMap<String,Object> buildDetails){
					
		buildDetails.put("status","queued");
		buildDetails.put("queueTime",new StopWatch());
		this.clientDetails.put(buildDetails.get("uniqueId").toString(), buildDetails);
		log.info("Request ID: "+buildDetails.get("uniqueId").toString()+" added to queue"); 
		
	}
	
	/**
	 * Looks only at active requests, so an id that has finished or was never queued gives null
	 * here and the call throws NullPointerException.
	 */
	public String getStatus(String uniqueId){
		return this.clientDetails.get(uniqueId).get("status").toString();
	}
	
	public void changeStatus(String uniqueId,String key,String value,ConcurrentHashMap<String,Object> buildDetails){
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		ConcurrentHashMap<String,Object> details = this.clientDetails.get(uniqueId);
			
		// The port-allocation time is stored as startTime, which later becomes the start of the
		// binary-creation database row.
		if(value.equalsIgnoreCase("PORT-ALLOCATED")){
			details.put("startTime", dateFormat.format(date));
		}
		
		if(value.equalsIgnoreCase("BINARYCREATION-PROCESS-STARTED")) {
			db.exeCreationBuildDetailsInfo(buildDetails, (String)details.get("startTime"));
		}
		
		else if (value.equalsIgnoreCase("SUCCESS")) {
			db.changeExeCreationStatus(buildDetails, uniqueId, value);
		}
		
		else if (value.equalsIgnoreCase("INPUT-ZIP-TRANSFERRING")) {
			db.changeExeCreationStatus(buildDetails, uniqueId, value);
		}

		else if (value.equalsIgnoreCase("FAILED")) {
			db.changeExeCreationStatus(buildDetails, uniqueId, value);
		}
		
		else if (value.equalsIgnoreCase("FILE-NOT-FOUND")) {
			db.changeExeCreationStatus(buildDetails, uniqueId, value);
		}
		
		// The new value is stored under key only after the binary-creation row has been updated.
		this.clientDetails.get(uniqueId).put(key,value);
		
		if(!value.equalsIgnoreCase("PORT-ALLOCATED")) {
			
			// Passes the process saved by the previous call, because previousProcess is only
			// replaced below. PORT-ALLOCATED skips this update.
			db.changeStatus(uniqueId,(String)details.get("buildId"),(String)details.get("previousProcess"),(String)details.get("productName"));
			
		}
		
		details.put("previousProcess", db.exeCreationProcessInfo(value, buildDetails));
		
		// Stops the queue timer and starts the execution timer that an ending status stops later.
		if(value.equalsIgnoreCase("PORT-ALLOCATED")){
			((StopWatch)this.clientDetails.get(uniqueId).get("queueTime")).stop();
			this.clientDetails.get(uniqueId).put("execTime",new StopWatch());
		}
		
		// Comparisons ignore case, so "success" and "SUCCESS" match alike. killed-by-gateway also
		// ends the request.
		if(value.equalsIgnoreCase("success") || value.equalsIgnoreCase("SUCCESS") || value.equalsIgnoreCase("FAILED") || value.equalsIgnoreCase("killed-by-gateway") || value.equalsIgnoreCase("FILE-NOT-FOUND")){
			((StopWatch)this.clientDetails.get(uniqueId).get("execTime")).stop();
			log.info(dateFormat.format(date)+" Request ID: "+uniqueId+" processed with status : "+value);
			try{
				  // Appends a dump of all active requests to a fixed log file. A write failure
				  // only prints a stack trace and does not stop the move below.
				  FileWriter fstream = new FileWriter("/home/nobody/logs/Exe_Details.txt",true); 
				  BufferedWriter out = new BufferedWriter(fstream);
				  out.write("*************************************** \n \n \n"+
					" ClientDetails : "+this.clientDetails+"UniqueId: "+this.clientDetails.get(uniqueId).toString()+"BuildDetails : "+buildDetails+" StartedTime:"+details.get("startTime"));
				  out.newLine();
				  out.close();	     
			} catch(Exception e){
				e.printStackTrace();
			}
			// Copied into finishedClients before removal so that changeLastStatusInDb can still
			// find the details.
			this.finishedClients.put(uniqueId, details);
			removeClient(uniqueId);
		}
	}

	public void changeLastStatusInDb(String uniqueId) {
		
		// remove takes the entry out, so a second call for the same id gets null and throws
		// NullPointerException.
		ConcurrentHashMap<String,Object> details = this.finishedClients.remove(uniqueId);
		this.db.changeStatus(uniqueId,(String)details.get("buildId"),(String)details.get("previousProcess"),(String)details.get("productName"));   

}
	private void removeClient(String uniqueId){
		this.clientDetails.remove(uniqueId);
	}
	
	private Map<String,ConcurrentHashMap<String,Object>> getAllClients(){
		return this.clientDetails;
	}
	
	/**
	 * Stores the chosen "group:port". PortRedirector calls this before changeStatus, so
	 * allocatedport is set by the time PORT-ALLOCATED is seen.
	 */
	public void assignPort(String uniqueId,String servername){
			this.clientDetails.get(uniqueId).put("allocatedport", servername);
	}
	
	private boolean isEmpty(){
		return this.clientDetails.isEmpty();
	}
	
	/**
	 * Returns null once the request has finished or timed out; PortRedirector uses this to stop
	 * searching.
	 */
	public ConcurrentHashMap<String,Object> getBuildDetailsForID(String uniqueId){
		return this.clientDetails.get(uniqueId);
	}
	
	/**
	 * Puts a new empty queue under each group key. Groups not in groupedPort keep their queues,
	 * and the internal map itself is returned, so callers share the live queues.
	 */
	public HashMap<String,LinkedBlockingQueue<String>> createEmptyQueueForServer(HashMap<String,List<String>> groupedPort){
		Iterator<String> groupNames = groupedPort.keySet().iterator();
		while(groupNames.hasNext()){
			String groupName = groupNames.next();
			this.serverVersusQueue.put(groupName,new LinkedBlockingQueue<String>());
		}
		return this.serverVersusQueue;
	}
	
	/**
	 * Example: with suitableServers "a,b" and queue sizes a=3, b=1, c=0, group c is ignored and
	 * the id joins b. On a tie the first group met in HashMap order wins. Returns false when none
	 * of the listed groups has a queue.
	 */
	private boolean putIntoSuitableQueue(String uniqueId,String suitableServers){
		
		String leastServer = "";
		int leastCntGroup = -1;
		
		String[] servers = suitableServers.split(",");
		List<String> suitable = Arrays.asList(servers);
		
		Iterator<String> iterator = this.serverVersusQueue.keySet().iterator();
		while(iterator.hasNext()){
			String availableServer = iterator.next();
			if(suitable.contains(availableServer)){
				int size = this.serverVersusQueue.get(availableServer).size();
			  	// The first matching group sets the starting minimum.
			  	if(leastCntGroup == -1){
			   		leastCntGroup = size;
			   		leastServer = availableServer;
			  	}
			  	if(size < leastCntGroup){
			  		leastCntGroup = size;
			   		leastServer = availableServer;
		  		}
			}
		}
		if (!leastServer.equals("") && leastCntGroup != -1) {
			this.serverVersusQueue.get(leastServer).add(uniqueId);
			return true;
		} else {
			return false;
		}
	}
	
	
	public String getFreePort(ConcurrentHashMap<String,Object> buildDetails) throws RemoteException{
		
		
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		long freePortCheckStartTime = System.currentTimeMillis();
		
		log.info(dateFormat.format(date)+" Size of ClientDetails"+this.clientDetails.size());
		// Blocks the calling RMI thread until a port is assigned or the wait times out.
		String uniqueId = buildDetails.get("uniqueId").toString();
		
		
		this.buildId = buildDetails.get("buildId").toString();
		this.productName = buildDetails.get("productName").toString();
		
		this.setClient(buildDetails);
		// When no listed group has a queue, the request stays registered and the method falls
		// through to return null.
		if(this.putIntoSuitableQueue(uniqueId,buildDetails.get("suitableServers").toString())){
			String status = null;
			while(true){
				// This value changes because changeStatus writes into this same map from the
				// redirector's thread.
				status=buildDetails.get("status").toString();
				if (status.equals("PORT-ALLOCATED")) {
					log.info("Port allocated at " + dateFormat.format(date)
					+ " in " + buildDetails.get("allocatedport").toString());
					return buildDetails.get("allocatedport").toString();
				}
				
				try {
					Thread.sleep(5000);
					
					 // Integer minutes, so with exceedTime 20 the timeout only fires once 21 whole
					 // minutes have passed. It is checked after each 5 s sleep.
					 if(convertMillisToMinutes(System.currentTimeMillis() - freePortCheckStartTime) > exceedTime)
		  					{
						SendMail sd = new SendMail("gateway@build-host.example", "team@mail.example", " ---- Windows machine is not reachable ---- ","\n\n Dear Team,"+"\n\n Windows machine is not reachable from build-host.example:"+buildDetails.get("gatewayport").toString()+" for more than "+exceedTime+"mins \n\n"+" So redirecting to another gateway. "+"\n\n BuildDetails: "+buildDetails.get("zipPath") +"  "+buildDetails.get("exeName")+"  "+buildDetails.get("exeKey")+"  "+buildDetails.get("exeSourcesDir")+"  "+buildDetails.get("mailId")+" "+" "+buildDetails.get("suitableServers")+"  "+buildDetails.get("buildId")+"  "+buildDetails.get("productName")+"  "+buildDetails.get("branchName")+"  "+buildDetails.get("taskName")+"  "+"\n\n Thanks & Regards,\n Integration-team.");
                         try {
                        	sd.send();
                        } catch (Exception e) {
                            log.info(dateFormat.format(date)+" Error occurred in send mail from server side "+e.getStackTrace());
                        }
						// Removed from the active map and from every queue, so no redirector
						// assigns a port to it afterwards.
						removeClient(uniqueId);
						for(LinkedBlockingQueue<String> queue : this.serverVersusQueue.values()){
							queue.remove(uniqueId);
						}
						return "WINDOWS-NOT-REACHABLE";
        				}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		return null;
	}

	/**
	 * Copies the caller's map into a ConcurrentHashMap, inserts a binary-creation row with status
	 * INQUEUE, then blocks in the other getFreePort.
	 */
	public ConcurrentHashMap<String,Object> getFreePort(Map<String,Object> details) throws RemoteException{
		ConcurrentHashMap<String,Object> buildDetails = new ConcurrentHashMap<String,Object>(details);
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		int processId = dbUtil.insertBinaryCreationDetails(buildDetails, dateFormat.format(new Date()), Constants.INQUEUE);
		buildDetails.put("processId", processId);
		String serverName = this.getFreePort(buildDetails);
		// Both null (no matching queue) and a timeout are recorded as a redirection.
		if(serverName == null || serverName.equals(GateWayInterface.WINDOWS_MACHINE_STATUS)){
			buildDetails.put("status", Constants.WINDOWS_MACHINE_STATUS);
			dbUtil.updateRedirectionStatus(buildDetails, Constants.REDIRECTED);
		}
		else{
			buildDetails.put("status", Constants.PORT_ALLOCATED);
			buildDetails.put("allocatedport", serverName);
			buildDetails.put("serverName", serverName);
			dbUtil.changeBinaryCreationStatus(buildDetails, processId, Constants.PORT_ALLOCATED);
		}
		return buildDetails;
	}

	/**
	 * Updates only the binary-creation row; clientDetails is left unchanged.
	 */
	public void changeStatus(int processId,String process,ConcurrentHashMap<String,Object> buildDetails){
		dbUtil.changeBinaryCreationStatus(buildDetails, processId, process);
	}

	/**
	 * Integer division rounds down: 119999 ms gives 1.
	 */
	private long convertMillisToMinutes(long value){
		        long minutes = value / 60000;
		        return minutes;
		    }
	
}
