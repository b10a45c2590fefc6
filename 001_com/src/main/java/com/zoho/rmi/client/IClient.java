package com.zoho.rmi.client;

import com.zoho.rmi.gateway.IGateWay;
import com.zoho.rmi.server.IRegressionAPI;

import java.util.concurrent.ConcurrentHashMap;

public interface IClient 
{
	public ConcurrentHashMap<String,Object> getWindowsFreePort(IGateWay gateway)throws Exception;
	public boolean sendZipToRemote(IRegressionAPI regapi)throws Exception;
	public boolean batExecution(boolean zipTransferStatus)throws Exception;
	public boolean getZipFromRemote(boolean batExecutionStatus)throws Exception;
	public void releaseLock(String filename)throws Exception;
}
