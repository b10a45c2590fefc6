/*
 * Serves one server-group queue on its own thread. It takes waiting request ids in order and, for
 * each one, checks the RMI RegressionAPI at every host:port of the request's suitable groups until
 * one reports free. On success it records the port and status in GateWayImpl, which ends that
 * request's polling in getFreePort, and then locks the server. For each redirector, a connection
 * failure sends a single mail per server until that server answers again. The constructor starts
 * the thread, so the queue and port map must be ready beforehand.
 */
package com.zoho.rmi.gateway;

import com.adventnet.testtools.regression.RegressionAPI;
import com.zoho.rmi.util.SendMail;

import java.rmi.Naming;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class PortRedirector implements Runnable{

	private static Logger log = Logger.getLogger("buildstatus");
	private Thread runner;
	private GateWayImpl gwi;
	private HashMap<String,List<String>> serverPortDetails;
	/**
	 * Servers already mailed about. A server is taken off this list once a lookup to it succeeds.
	 */
	private List<String> mailSentItems = new ArrayList<String>();
	private LinkedBlockingQueue<String> queue = null;
	private static String groupName;
	public PortRedirector(GateWayImpl gwi,LinkedBlockingQueue<String> queue,HashMap<String,List<String>> serverPortDetails){
		this.queue = queue;
		this.gwi = gwi;
		this.serverPortDetails = serverPortDetails;
		this.runner = new Thread(this);
		this.runner.setName("--Portredirector--");
		// The thread starts inside the constructor and runs take() on the queue right away.
		this.runner.start();
	}
	@Override
	public void run() {
		while(true){
			try{
				// Blocks until an id arrives. Requests are handled one at a time, so later ids
				// wait until this one gets a port or leaves.
				String requestId = queue.take();
				this.redirectToFreeServer(requestId);
				
			}catch (InterruptedException e) {
				e.printStackTrace();
				}
		}
	}
	
	public List<String> getSuitableServer(String uniqueId){
		ConcurrentHashMap<String,Object> serverDetails = gwi.getBuildDetailsForID(uniqueId);
		String server =(String)serverDetails.get("suitableServers");
		String[] serverNames = server.split(",");
		List<String> servers = Arrays.asList(serverNames);
		return servers;
	}
	
	public boolean redirectToFreeServer(String uniqueId){
		// Goes over every listed group again and again until a port is assigned or the request
		// leaves clientDetails.
		while(true){
			if(this.gwi.getBuildDetailsForID(uniqueId) == null){
				log.info("Request ID:"+uniqueId+ " is no longer waiting for a port");
				return false;
			}
			log.info("Searching free port for Request ID: "+uniqueId);
			List<String> servers = this.getSuitableServer(uniqueId);
			Iterator<String> serverNames = servers.iterator();
			while(serverNames.hasNext()){
				String groupName = serverNames.next();
				// Groups missing from this redirector's port map are skipped.
				if(this.serverPortDetails.containsKey(groupName)){
					List<String> portdetails = serverPortDetails.get(groupName);
					Iterator<String> ports = portdetails.iterator();
					while(ports.hasNext()){
						String port = ports.next();
						// For group w1 and port 5000 this gives "w1:5000", which is looked up as
						// "//w1:5000/RegressionAPI".
						String serverName = groupName+":"+port;
						System.out.println(groupName+":"+port);
						RegressionAPI regapi;
						try {
							regapi = (RegressionAPI)Naming.lookup("//"+serverName+"/RegressionAPI");
							// check and lock as one step, as redirectors of other groups may probe the same server
							synchronized(PortRedirector.class){
							if(regapi.checkStatus()){
							 	//changes mem status and assigns port
								log.info("Request ID:"+uniqueId+ " allocated to"+serverName);
		  						ConcurrentHashMap<String,Object> buildDetails = this.gwi.getBuildDetailsForID(uniqueId);
		  						
		  						log.info("Build Details for unique Id :"+uniqueId+ " is "+buildDetails);
		  						
		  						// Can be null if getFreePort timed out after the check at the top
		  						// of the loop.
		  						if(buildDetails!=null){
		  							this.gwi.assignPort(uniqueId,serverName);
		  							this.gwi.changeStatus(uniqueId,"status",GateWayInterface.PORT_ALLOCATED,buildDetails);
		  							// The server is locked only after the request's status has
		  							// been set.
		  							regapi.lockMonitor();
			  						return true;
		  						}
		  						else{
		  							log.info("Request ID:"+uniqueId+ " Memory is Null");
		  						}
							}
							}
							// A reachable server clears its mail flag, so a later failure sends a
							// new mail.
							if(this.mailSentItems.contains(serverName)){
		  						this.mailSentItems.remove(serverName);
		  					}
		  				}
		  				catch (Exception e) {
		  					
		  					log.debug("Severe: No connection for : "+serverName+"\n"+e.getMessage());
		  					// Only one mail is sent per outage of a server.
		  					if(!mailSentItems.contains(serverName))
		  					{
		  							SendMail sd = new SendMail(GateWay.fromMail, GateWay.toMail, "Connection Exception", e.getMessage()+ "Connection refused in server : "+serverName);
		  							if(sd.send()){
		  								log.info("Mail Sent Succesfully...........");
		  							}
		  						mailSentItems.add(serverName);
		  					}
		  				}
		  				try {
							// Pauses 3 s after each port check that did not end in an allocation,
							// so a full pass over n ports takes at least 3n seconds.
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				
				}
			}
		}
	}
}
