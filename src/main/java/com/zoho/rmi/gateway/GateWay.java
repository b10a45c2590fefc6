/*
 * Creates an RMI registry on the port given as the first argument and binds a GateWayImpl there
 * under the name "gateway". It groups the remaining host:port arguments into a map from host to
 * ports and asks the gateway to build a map of queues from it. For each entry in that queue map it
 * constructs a PortRedirector, passing the gateway, that entry's queue and the shared
 * host-to-ports map. Startup exceptions are logged at info level and not rethrown.
 */
package com.zoho.rmi.gateway;

import java.rmi.Naming;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class GateWay
{
	
	public  static final String mailSubjectForConnectException = "Connection Exception";
	
	public static String fromMail = "nobody@build-host.example";
	public static String toMail = "alerts@mail.example,builder";
	
	private static Logger log = Logger.getLogger("buildstatus");
	
	/**
	 * One mutable host-to-ports map: getServerPortDetails fills it, and the same instance is
	 * handed to every PortRedirector.
	 */
	public static HashMap<String,List<String>> serverPortDetails=new HashMap<String,List<String>>();
	
	private static String usage = "\nUsage : java -cp %CLASS_PATH% com.zoho.rmi.gateway.Gateway port hostname:port  hostname:port ....hostname:port";
	
	public static void main(String args[])throws Exception
	{
		// Needs the registry port plus at least one more argument; otherwise the usage text is
		// logged at debug level and the JVM exits with status 0.
		if(args.length < 2)
		{
			log.debug(usage);
			System.exit(0);
		}
		int port = Integer.parseInt(args[0]);
		
		try
		{
			LocateRegistry.createRegistry(port);
			GateWayImpl gwi=new GateWayImpl();
			Naming.rebind("//localhost:"+port+"/gateway",gwi);

			log.info("Gate Way is running in the port:"+port);
			
			
			HashMap<String,LinkedBlockingQueue<String>>allServerQueues = gwi.createEmptyQueueForServer(getServerPortDetails(args));
			
			Iterator<String> iterator=allServerQueues.keySet().iterator();
			
			while(iterator.hasNext())
			{
				String groupName = iterator.next();
				
				new PortRedirector(gwi,allServerQueues.get(groupName),serverPortDetails);
				log.info("Started thread for "+ groupName+ " With "+serverPortDetails.get(groupName));
			}
			
		}
		catch(Exception e)
		{
			log.info("Gate Server failed: "+e.getMessage());
		}
	}
	
	private static HashMap<String,List<String>>getServerPortDetails(String args[])
	{
		// Each argument that contains a colon is read as host:port, and the port argument is
		// skipped because it has none. The arguments "1099 hostA:8001 hostA:8002 hostB:8001" give
		// {hostA=[8001, 8002], hostB=[8001]}. Duplicate ports are kept, and only the first two
		// colon-separated parts are used.
		for(String serverName:args)
		{
			if(serverName.contains(":"))
			{
				String []server=serverName.split(":");
				String servername=server[0];
				String portno=server[1];
				List<String> ports = null;
				if(serverPortDetails.containsKey(servername))
				{
					ports=serverPortDetails.get(servername);
				}
				else
				{
					ports = new ArrayList<>();
				}
				ports.add(portno);
				serverPortDetails.put(servername,ports);
			}
		}
		return serverPortDetails;
	}
}
