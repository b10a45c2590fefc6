package com.zoho.rmi.gateway;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The gateway as BinaryCreationClient sees it: each step of a build is recorded by its processId.
 */
public interface IGateWay extends Remote {
	/**
	 * Every argument and result crosses RMI, so each map value must be Serializable.
	 */
	public ConcurrentHashMap<String,Object> getFreePort(Map<String,Object> buildDetails) throws RemoteException;
	public void changeStatus(int processId,String process,ConcurrentHashMap<String,Object> buildDetails) throws RemoteException;
}
