/*
 * Copies a file between the local disk and a remote side through a RegressionAPI session: open the
 * remote file in a mode, move bytes in chunks, then close it with the same mode string. An upload
 * reads the local file in blocks of up to 1000 bytes and sends each block through writeFile. A
 * download pulls chunks with readFile until an empty one arrives and appends them to a local file,
 * creating its parent directories first. Both methods return false when the open fails or an
 * exception occurs; the exception is logged at debug level 2 after the shared msg field is set.
 */
package com.adventnet.testtools.util;

import com.adventnet.testtools.regression.RegressionAPI;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileTransferUtil
{
	/**
	 * Error prefix set by whichever method last failed; the instance shares it across calls.
	 */
	String msg = "";
	public boolean sendZipToRemote(RegressionAPI regapi, String localsource, String remotedestination)
	{
		try
		{
			String mode="write";
			LogManager.info("Opening File in sendZipToRemote ...");
			// writeFile is only called after openFile reports success, and the same mode string is
			// passed to closeFile at the end.
			boolean retstat = regapi.openFile(remotedestination, mode);
			if(retstat)
			{
				BufferedInputStream bin=new BufferedInputStream(new FileInputStream(localsource));
				java.io.ByteArrayOutputStream bas=null;
				byte[] filebytes=new byte[1000];
				byte[] zipBytes = null;
				LogManager.info("Successfully Opened the file and started reading ....");
				while(true)
				{
					int length=bin.read(filebytes,0,filebytes.length);
					if(length > 0)
					{
						// Each block is copied into a fresh buffer so that zipBytes holds exactly
						// length bytes; a 2500-byte file is sent as writes of 1000, 1000 and 500
						// bytes.
						bas = new java.io.ByteArrayOutputStream();
						bas.write(filebytes,0,length);
						zipBytes=bas.toByteArray();
						regapi.writeFile(zipBytes);
						System.out.print("*");
					}
					else
					{
						break;
					}
				}
				bin.close();
				bas.close();
				LogManager.info("Closing the file");
				regapi.closeFile(mode);
				return true;
			}
			else
			{
				return false;
			}
		}catch(Exception ex)
		{
			msg = "Error in SendZipFileToRemote   : ";
			LogManager.debug(msg,2);
			ex.printStackTrace();
		}
		return false;
	}

	public boolean getZipFromRemote(RegressionAPI regapi, String remotesource, String localdestination)
	{
		boolean first = false;
		try
		{
			String mode="read";
			LogManager.info("Opening File in getZipFromRemote Method ...");
			boolean retstat = regapi.openFile(remotesource, mode);
			if(retstat)
			{
				// localdestination must contain File.separator; without one, lastIndexOf gives -1,
				// substring throws, and the catch returns false.
				String desdirname = localdestination.substring(0,localdestination.lastIndexOf(File.separator));
				File desdir = new File(desdirname);
				if(!desdir.exists())
				{
					desdir.mkdirs();
				}
				FileOutputStream fos=new FileOutputStream(localdestination);
				byte[] bytesRead =new byte[1000];
				LogManager.info("Successfully Opened the file and started reading ....");
				while(true)
				{
					bytesRead=regapi.readFile();
					// A zero-length array from readFile marks the end of the remote file.
					if(bytesRead.length<=0)
					break;
					fos.write(bytesRead);
					first=true;
					System.out.print("#");
				}
				fos.close();
				LogManager.info("Closing the file");
				regapi.closeFile(mode);
			}
		}catch(Exception exp)
		{
			msg = "Error in GetZipFileFromRemote ";
			LogManager.debug(msg,2);
			exp.printStackTrace();
			return false;
		}
		// first is set only once a chunk has been written, so a successful open of an empty remote
		// file still returns false.
		if(first)
		{
			return true;
		}
		return false;
	}
}
