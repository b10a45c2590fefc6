/*
 * Starts an RMI registry inside this JVM on the given port and binds a RegressionAPIImpl under the
 * name RegressionAPI at host:port. The constructor must run before bindToRMI, because rebind needs
 * that registry. Any failure in either step exits with status 1.
 */
package com.adventnet.testtools.regression;

import com.zoho.rmi.server.RegressionAPIImpl;
import com.zoho.rmi.util.LogManager;

import java.io.File;
import java.net.InetAddress;
import java.rmi.Naming;
import java.rmi.registry.LocateRegistry;

import org.apache.log4j.Logger;

public class StartRegressionServer
{
	private static Logger log = Logger.getLogger("startregressionserver");
	Thread t = null;

	public StartRegressionServer(int port)
	{
		try
		{
			// Fails if the port is already in use, for example by another registry, and the
			// process then exits.
			LocateRegistry.createRegistry(port);
		}
		catch(Exception x)
		{
			x.printStackTrace();
			System.exit(1);
		}
	}
	
	public void bindToRMI(String hostname, String port)
	{
		try
		{
			RegressionAPIImpl regimpl = new RegressionAPIImpl();
			Naming.rebind("//" + hostname + ":" + port + "/" + "RegressionAPI", regimpl);
		}
		catch(Exception x)
		{
			LogManager.debug("RemoteApp: Exception occured while binding", 1);
			x.printStackTrace();
			System.exit(1);
		}
	}
	
	public static void main(String args[])
	{
		try
		{
			// The port defaults to 8000 and the host to the local host name. A non-numeric port
			// makes parseInt throw, which also exits with status 1.
			String rmiport = args.length > 0 ? args[0] : "8000";
			String rmihostname = args.length > 1 ? args[1] : InetAddress.getLocalHost().getHostName();
			
			int port=Integer.parseInt(rmiport);
			
			File f = new File("ExecutionInProgress.Conf");
			if (f.exists())
			{
				f.delete();
			}
			
			StartRegressionServer ser = new StartRegressionServer(port);
			
			log.info("RMI registry started at port :" + port);
			ser.bindToRMI(rmihostname, rmiport);
		}
		catch(Exception e)
		{
			LogManager.debug("Exception occurred : \n " + e.getLocalizedMessage(), 1);
			System.exit(1);
		}
	}
}
