/*
 * Connection settings and table name shared by the build-record store, plus the three operations
 * callers use through this type; DBUtilImpl also has updateRedirectionStatus and
 * isRecordAlreadyExists outside it.
 */
package com.zoho.rmi.dbutil;

import java.util.concurrent.ConcurrentHashMap;

public interface IDBUtil
{
	String DATABASE = "jdbc:mysql://build-db.example:3306/execreation_build_details";
	String USER="<DB_USER>";
	String PASSWORD="<DB_PASSWORD>";
	String TABLE="binarycreation_build_details";
	
	public int insertBinaryCreationDetails(ConcurrentHashMap<String,Object> serverdetails,String startTime,String process);
	public void changeBinaryCreationStatus(ConcurrentHashMap<String,Object> serverDetails,int processId,String process);
	public ConcurrentHashMap<String,Object> getBuildDetails(int processId);
}
