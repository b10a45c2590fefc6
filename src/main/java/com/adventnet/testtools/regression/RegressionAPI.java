/*
 * Remote RMI contract for a build server: the client claims it with checkStatus and lockMonitor,
 * moves files, runs a batch with executeFile, then releases it with removeLock.
 */
package com.adventnet.testtools.regression;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RegressionAPI extends Remote {
	public boolean openFile(String filename, String type) throws RemoteException;

	public void writeFile(byte[] data) throws RemoteException;

	public void closeFile(String type) throws RemoteException;

	public boolean executeFile(String batch, String args, long overTime, String emailId, String emailOption) throws RemoteException;

	public byte[] readFile() throws RemoteException;
	
	public void removeDir(String dirName) throws RemoteException;
	
	public boolean checkStatus() throws RemoteException;

	public void lockMonitor() throws RemoteException;
	
	public boolean removeLock() throws RemoteException;
}
