/*
 * Implements the gateway contract with no effect: getStatus echoes the id back, changeStatus and
 * changeLastStatusInDb do nothing, and getFreePort returns null.
 */
package com.zoho.rmi.gateway;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.concurrent.ConcurrentHashMap;

public class GateWayImplDummy extends UnicastRemoteObject implements GateWayInterface{

	protected GateWayImplDummy() throws RemoteException {
		super();
	}
	
	public String getStatus(String uniqueId){
		return uniqueId;
	}
	
	public void changeStatus(String uniqueId,String key,String value,ConcurrentHashMap<String,Object> buildDetails){
		
	}
	
	public String getFreePort(ConcurrentHashMap<String,Object> buildDetails) throws RemoteException{
		String buildDetail = null;
		return buildDetail;
	}
	
	public void changeLastStatusInDb(String uniqueId) {
		
	}


}
