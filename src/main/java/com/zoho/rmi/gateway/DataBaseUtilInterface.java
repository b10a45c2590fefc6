/*
 * Declares the three database operations that record a binary build run and its steps, each taking
 * server details as a map from String keys to Object values.
 */
package com.zoho.rmi.gateway;

import java.util.concurrent.ConcurrentHashMap;

public interface DataBaseUtilInterface 
{
	public void exeCreationBuildDetailsInfo(ConcurrentHashMap<String,Object>serverDetails,String startTime) throws Exception;
	public void changeExeCreationStatus(ConcurrentHashMap<String,Object>serverDetails,String uniqueId,String process);
	public String exeCreationProcessInfo(String process, ConcurrentHashMap<String,Object>serverDetails);
}
