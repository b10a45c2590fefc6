package com.zoho.rmi.util;

import com.adventnet.testtools.regression.RegressionAPI;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * This Util function have been used to send zip file to the remote machine and
 * to retrieve the zip file from the remote machine.
 */
public class FileTransferUtil {
	private String  msg     = "";
	
	/**
	 * @param regapi
	 *            It is a remote reference for the request
	 * @param localsource
	 *            It is a file path which should be send to the remote end
	 * @param remotedestination
	 *            It is a location where the the file should be placed in the
	 *            remote machine
	 */
	public boolean sendZipToRemote(RegressionAPI regapi, String localsource, String remotedestination) {
		try {
			String mode = "write";
			LogManager.info("Opening File in sendZipToRemote ...");
			// When the remote end refuses the destination, returns false without reading the local
			// file.
			boolean retstat = regapi.openFile(remotedestination, mode);
			
			if(retstat) {
				BufferedInputStream bin = new BufferedInputStream(new FileInputStream(localsource));
				ByteArrayOutputStream bas = null;
				// Sends in 1000-byte chunks with one writeFile call each, so a 2500-byte zip takes
				// three calls (1000, 1000, 500).
				byte filebytes[] = new byte[1000];
				LogManager.info("Successfully Opened the file and started reading ....");
				while(true) {
					int length = bin.read(filebytes, 0, filebytes.length);
					if( length <= 0){
						break;
					}
					bas = new ByteArrayOutputStream();
					bas.write(filebytes,0,length);
					byte zipBytes[] = bas.toByteArray();
					regapi.writeFile(zipBytes);
					System.out.print("*");
				}
				// Freeing the resources after sending
				bin.close();
				bas.close();
				LogManager.info("Closing the file");
				regapi.closeFile(mode);
			} else {
				return false;
			}
		} catch (Exception ex) {
			msg = "Error in SendZipFileToRemote   : ";
			LogManager.debug(msg, 2);
			ex.printStackTrace();
			return false;
		}
		return true;
	}
		
	/**
	 * @param remotesource
	 *            It is a remote file path which should be retrieved in remote machine
	 * @param localdestination
	 *            It is a location where the the remote file to be placed in
	 *            local machine
	 */
	public boolean getZipFromRemote(RegressionAPI regapi, String remotesource, String localdestination) {
		boolean first = false;
		try {
			String mode = "read";
			LogManager.info("Opening File in getZipFromRemote Method ...");
			boolean retstat = regapi.openFile(remotesource, mode);
			if (retstat) {    
				// localdestination must contain File.separator; the folder before the last one is
				// created if missing.
				String desdirname = localdestination.substring(0, localdestination.lastIndexOf(File.separator));
				File desdir = new File(desdirname);
				if (!desdir.exists()) {
					desdir.mkdirs();
				}
				FileOutputStream fos = new FileOutputStream(localdestination);
				byte bytesRead[] = new byte[1000];
				LogManager.info("Successfully Opened the file and started reading ....");
				// Keeps reading until the server returns an empty array.
				while (bytesRead.length > 0) {
					bytesRead = regapi.readFile();
					if (bytesRead.length > 0) {
						fos.write(bytesRead);
						first = true;
						System.out.print("#");
					} else {
						break;
					}
				}
				// Freeing the resources after retrieving
				fos.close();
        		LogManager.info("Closing the file");
				regapi.closeFile(mode);
			}

		} catch (Exception exp) {
			msg = "Error in GetZipFileFromRemote ";
			LogManager.debug(msg, 2);
			exp.printStackTrace();
			return false;
		}
		// An empty remote file or a refused open also counts as failure.
		if(first)
			return true;
		else
			return false;
	}
}
