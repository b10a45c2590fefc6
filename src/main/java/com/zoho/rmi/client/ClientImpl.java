/*
 * Runs one remote build as a chain of steps that share a details map. A gateway fills in a free
 * port, the input zip is uploaded to remoteworkdir, a remote batch script builds from it, the
 * result is downloaded into localworkdir, and the remote lock is released. batExecution and
 * getZipFromRemote take the previous step's result and return false without acting when it is
 * false. sendZipToRemote must run before the later steps, because it stores the RegressionAPI
 * object and server name that they use.
 */
package com.zoho.rmi.client;

import com.zoho.rmi.gateway.IGateWay;
import com.adventnet.testtools.regression.RegressionAPI;
import com.zoho.rmi.util.CommonUtil;
import com.zoho.rmi.util.FileTransferUtil;
import com.zoho.rmi.util.LogManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

public class ClientImpl implements IClient 
{
	/**
	 * Set from the "allocatedport" entry in sendZipToRemote and used only in log messages; it is
	 * null before that call.
	 */
	private String serverName=null;
	/**
	 * Build settings read by every step (zipName, zipPath, exeName, exeKey, exeSourcesDir,
	 * buildId, randomNumber, overtime, mailId, allocatedport).
	 */
	private ConcurrentHashMap<String,Object> serverDetails = new ConcurrentHashMap<String,Object>();
	private FileTransferUtil fileutils = new FileTransferUtil();
	private IGateWay gwi = null;
	/**
	 * Null until sendZipToRemote or setRegressionObject runs; batExecution, getZipFromRemote and
	 * releaseLock dereference it.
	 */
	private RegressionAPI regapi=null;
	
	public ClientImpl(ConcurrentHashMap<String,Object> serverDetails)
	{
		// The caller's map is stored, not copied, so the caller and this client share it.
		this.serverDetails = serverDetails;
	}
	
	public void setRegressionObject(RegressionAPI regapi)
	{
		this.regapi=regapi;
	}
	
	private void setGateWayObject(IGateWay gateway)
	{
		this.gwi=gateway;
	}
	
	public void setServerName(String serverName)
	{
		this.serverName=serverName;
	}
	
	
	public ConcurrentHashMap<String,Object> getWindowsFreePort(IGateWay gateway)throws Exception
	{
		setGateWayObject(gateway);
		LogManager.info("Checking for free port");
		// The field now points to whatever map the gateway returns, and later steps read their
		// entries, including "allocatedport", from it.
		serverDetails =gwi.getFreePort(serverDetails);
		return serverDetails;
	}
	
	public boolean sendZipToRemote(RegressionAPI regressionAPI)throws Exception
	{
		// toString() throws NullPointerException if the gateway added no "allocatedport" entry.
		setServerName(serverDetails.get("allocatedport").toString());
		setRegressionObject(regressionAPI);
		// For zipName "src.zip" the upload target is remoteworkdir/src.zip, built with the
		// platform separator.
		String remotedestination="remoteworkdir"+File.separator+(String)serverDetails.get("zipName");
		LogManager.info("RemoteDestination="+remotedestination);
		regapi.removeDir("remoteworkdir");
		LogManager.info("Zip transfer started to windows server : "+serverName);
		boolean transferStatus=this.fileutils.sendZipToRemote(regapi, (String)serverDetails.get("zipPath"),remotedestination);
		if(transferStatus)
		{
			LogManager.info("Successfully transferred zip to remote "+serverName);
		}
		else
		{
			LogManager.info("Error occurred in zip transfer process to remote "+serverName);
		}
		return transferStatus;
	}
	
	public boolean batExecution(boolean zipTransferStatus)throws Exception
	{
		//Runs RemoteExecution.bat on the remote server with the build details as arguments
		if(zipTransferStatus)
		{
			LogManager.info("Zip transfer successful to "+serverName);
			LogManager.info("RemoteExecution.bat execution started on : "+serverName);
			// The arguments form one space-separated string in a fixed order: zipName, the literal
			// remoteworkdir, exeName, exeKey, exeSourcesDir, buildId, randomNumber. For example:
			// "src.zip remoteworkdir app.exe K1 srcdir 42 7". The "overtime" entry must be a
			// numeric string or parseInt throws.
			return regapi.executeFile("D:\\\\Autoexe\\\\regression\\\\RemoteExecution", (String)serverDetails.get("zipName")+" remoteworkdir "+(String)serverDetails.get("exeName")+" "+(String)serverDetails.get("exeKey")+" "+(String)serverDetails.get("exeSourcesDir")+" "+(String)serverDetails.get("buildId")+" "+(String)serverDetails.get("randomNumber"), Integer.parseInt((String)serverDetails.get("overtime")), (String)serverDetails.get("mailId"),"normal");
		}
		return false;
	}
	
	
	public boolean getZipFromRemote(boolean batExecutionStatus)throws Exception
	{
		if(batExecutionStatus)
		{	
			LogManager.info("RemoteExecution.bat execution completed ");
			//Fetch the built exe/zip from the remote server
			
			LogManager.info("Zip transfer started from remote "+serverName);
			// Downloads remoteworkdir/<exeName> into localworkdir/<exeName>, keeping the same file
			// name.
			if(this.fileutils.getZipFromRemote(regapi, "remoteworkdir"+File.separator+(String)serverDetails.get("exeName"), "localworkdir"+File.separator+(String)serverDetails.get("exeName")))
			{
				LogManager.info("Successfully received Exe/zip from "+serverName);
				return true;
			}
			else
			{
				LogManager.info(" Error occurred while getting exe");
				// When the download fails, an empty ExeCreation.err is created in the working
				// directory; a file that already exists is left as it is.
				File f=new File("ExeCreation.err");
				f.createNewFile();
				LogManager.info("Error occurred in exe creation on : "+serverName);
			}
		}
		// Reached both when the build step failed and when the download failed.
		return false;
	}	
	
	public void releaseLock(String tempFile)throws Exception
	{
		// The status file in binarylogs is rewritten only when the remote lock was removed.
		if(regapi.removeLock())
		{
			updateStatus(tempFile);
			LogManager.info(" Successfully removed ExecutionInProgress.conf on "+serverName);
		}
		else
		{
		LogManager.info(" Problem occurred in removing ExecutionInProgress.conf or file moved for reference on "+serverName);
		}
	}
	
	/**
	 * Writes the remote connection status and the current date to binarylogs/fileName.
	 */
	public void remoteConnStatus(String fileName )
	{
        long timeInMS = System.currentTimeMillis();
		try
		{
			File file = new File("binarylogs");
			if (!file.exists()) 
			{
				file.mkdir();
			}
			File fstatus= new File("binarylogs",fileName);
			if(!fstatus.exists())
			{
				fstatus.createNewFile();
			}
			
			String status="WindowsConnection=\"true\"";
			String dateAndTime="Date="+"\""+CommonUtil.getResultDate(timeInMS)+"\"";
	
			// FileWriter without append truncates the file, so each call replaces earlier content
			// with just these two lines.
			FileWriter fstream = new FileWriter(fstatus);
		    BufferedWriter out = new BufferedWriter(fstream);
		    out.write(status +"\n"+dateAndTime);
		    out.close();
		}
		catch(Exception e)
		{
			// Failures are printed and not rethrown, so callers cannot tell whether the file was
			// written.
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets the WindowsConnection flag in binarylogs/fileName to false, writes the text back, then
	 * deletes the file.
	 */
	private void updateStatus(String fileName)
	{
		try {
			File file = new File("binarylogs",fileName);
			BufferedReader reader = new BufferedReader(new FileReader(file));
		    String line = "", oldtext = "";
		 
		    while((line = reader.readLine()) != null) {
		      // Lines are rejoined with \r\n, so the rewritten text uses CRLF endings and ends
		      // with a line break, whatever the original endings were.
		      oldtext += line + "\r\n";
		    }
		    reader.close();
		 
		    // replaceAll takes a regular expression, but this pattern has no special characters,
		    // so it matches literally and changes every occurrence.
		    String newtext = oldtext.replaceAll("WindowsConnection=\"true\"", "WindowsConnection=\"false\"");
		    
		    FileWriter writer = new FileWriter(file.getAbsolutePath ());
		    writer.write(newtext);
		    writer.close();
		    if(file.delete())
		    {
		 	   LogManager.info("\n"+file.getName() + " is deleted!");
		 	  }
		 	  else
		 	  {
		 		 LogManager.info("\n"+file.getName() + " file delete operation is failed");
		 	  }
		}
		  catch (IOException ioe) 
		{
		     // A missing file arrives here as FileNotFoundException and is only printed;
		     // releaseLock still logs success.
		     ioe.printStackTrace();
		}
	}
	
}
