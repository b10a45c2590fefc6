/*
 * Steps of one remote build in call order; each boolean step takes the previous step's result, and
 * ClientImpl returns false without acting when it is false.
 */
package com.zoho.rmi.client;

import com.zoho.rmi.gateway.IGateWay;
import com.adventnet.testtools.regression.RegressionAPI;

import java.util.concurrent.ConcurrentHashMap;

public interface IClient 
{
	public ConcurrentHashMap<String,Object> getWindowsFreePort(IGateWay gateway)throws Exception;
	public boolean sendZipToRemote(RegressionAPI regapi)throws Exception;
	public boolean batExecution(boolean zipTransferStatus)throws Exception;
	public boolean getZipFromRemote(boolean batExecutionStatus)throws Exception;
	public void releaseLock(String filename)throws Exception;
}
