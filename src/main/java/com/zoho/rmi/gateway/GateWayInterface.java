/*
 * Defines the remote contract between build clients and the gateway, together with the status
 * strings used with changeStatus. Each method declares RemoteException, as RMI requires.
 */
package com.zoho.rmi.gateway;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.concurrent.ConcurrentHashMap;

public interface GateWayInterface extends Remote {
	/**
	 * These are values for changeStatus. GateWayImpl matches them ignoring case, and SUCCESS,
	 * FAILED and FILE-NOT-FOUND end a request.
	 */
	public String PORT_ALLOCATED = "PORT-ALLOCATED";
	public String EXECREATION_STARTED = "BINARYCREATION-PROCESS-STARTED";
	public String ZIP_TRANSFER = "INPUT-ZIP-TRANSFERRING";
	public String BAT_EXECUTION = "BAT-EXECUTION";
	public String EXE_TRANSFER = "OUTPUT-ZIP-TRANSFER";
	public String SUCCESS = "SUCCESS";
	public String FAILED = "FAILED";
	/**
	 * getFreePort in GateWayImpl returns this text when its wait times out.
	 */
	public String WINDOWS_MACHINE_STATUS = "WINDOWS-NOT-REACHABLE";
	public String FILE_NOT_FOUND = "FILE-NOT-FOUND";
	
	public String getStatus(String uniqueId) throws RemoteException;
	public void changeStatus(String uniqueId,String key,String value,ConcurrentHashMap<String,Object> buildDetails) throws RemoteException;
	public void changeLastStatusInDb(String uniqueId) throws RemoteException;
	public String getFreePort(ConcurrentHashMap<String,Object> buildDetails) throws RemoteException;
}
