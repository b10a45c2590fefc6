package com.adventnet.testtools.regression;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A typical Zip file cannot have duplicate entries. Yet if any file software
 * does not read correctly, then duplicate entries could be found, since the
 * binary format does support duplicates! We have to manually look for
 * duplicates in that case. This is a small program in that regard.
 * </p>
 */
public class DuplicateFileFinder
{
	private String zipFile = null;
	public static final int NO_PROBLEM = 0;
	public static final int NULL_FNAME = -1;
	public static final int NO_FILE = 1;
	public static final int NOT_ZIP_FILE = 2;
	public static final int HAS_DUP_ENT = 3;

	/**
	 * Constructor
	 * 
	 * @param zipFile
	 *            Name of the zip file along with its full path
	 */
	public DuplicateFileFinder(String zipFile)
	{
		// Trimming means a name made only of spaces becomes empty, and processFile reports it as
		// NULL_FNAME.
		this.zipFile = zipFile.trim();
	}

	/**
	 * Method to read all the entries present in the zip file
	 * 
	 * @param zipFile
	 *            File representation of the zip file
	 * @return Vector that contains the entries that are present in the zip
	 *         file, or null if no entries are found or if the zip file is
	 *         corrupted
	 */
	public Vector getEntriesOf(File zipFile)
	{
	    ZipInputStream zin = null;
		Vector v1 = null;
		boolean areFilesPresent = false;
		
		try
		{
			String zipEntryName = null;
			ZipEntry ze = null;
			
			zin = new ZipInputStream(new FileInputStream(zipFile));

			// ZipInputStream walks the entries in stream order, so a name stored twice in the
			// archive is returned once per occurrence.
			while (( ze = zin.getNextEntry() ) != null)
			{
				// The vector is created only on the first entry, so an archive with no entries
				// leaves v1 null.
				if (!areFilesPresent)
				{
					// To indicate whether files are present in the zip folder
					// or not
					areFilesPresent = true;

					// Initialising vector
					v1 = new Vector();
				}

				zipEntryName = ze.getName();
				v1.add(zipEntryName);
				// Closing the entry skips its remaining data so the next getNextEntry starts at
				// the following header.
				zin.closeEntry();
			}

			if (!areFilesPresent)
			{
				v1 = null;
			}
		}
		catch (Exception e1)
		{
			// Any failure, such as a missing file or a bad format, ends in null, which processFile
			// reports as NOT_ZIP_FILE.
			e1.printStackTrace();
			v1 = null;
		}
		finally
		{
			try
			{
				if (zin != null)
				{
					zin.close();
				}
			}
			catch (Exception e)
			{
				// Ignoring...
			}
		}
		return v1;

	}

	/**
	 * Reads the entries of the zip file given to the constructor
	 */
	public Vector getEntries()
	{
		return getEntriesOf(new File (zipFile));
	}
	/**
	 * Method to show the list of files that are there in the vector to the
	 * console
	 * 
	 * @param files
	 *            Vector of file names
	 */
	public void showFileEntries(Vector files)
	{
		int cnt = 0;
		if ( files == null || ( cnt = files.size() ) == 0 )
		{
			System.out.println("No Elements found");
			return;
		}

		cnt = files.size();

		for (int i = 0; i < cnt; i++)
		{
			System.out.println(" " + i + ". " + files.elementAt(i));
		}
	}

	/**
	 * Method to find out the duplicate entries
	 * 
	 * @param v
	 *            Vector containing the file names, which may have duplicate
	 *            entries
	 * @return Hashtable having the file name as key and vector of duplicate
	 *         entry file names as value if any duplicate entries are found
	 */
	public Hashtable getDuplicateFileEntries(Vector v)
	{
		if (v == null)
		{
			return null;
		}

		String s1, s2;
		Vector temp = new Vector(v);
		Hashtable ht = new Hashtable();

		int i = 0;
		while (i < temp.size())
		{
			s1 = (String) temp.get(i);
			boolean hasDuplicate = false;
			int j = i + 1;
			while (j < temp.size())
			{
				s2 = (String) temp.get(j);
				if (s1.equalsIgnoreCase(s2))
				{
					hasDuplicate = true;
					Vector duplicate = (Vector) ht.get(s1);
					if (duplicate == null)
					{
						duplicate = new Vector();
						duplicate.add(s1);
					}
					duplicate.add(s2);
					ht.put(s1, duplicate);
					// Removing at j shifts the next name into j, so the loop continues without
					// advancing j.
					temp.remove(j);
					continue;
				}
				j++;
			}
			
			if(hasDuplicate)
			{
				// Every match of s1 was already removed, so dropping s1 brings the next unchecked
				// name into position i.
				temp.remove(i);
			}
			else
			{
				i++;
			}
		}
		return ht;
	}
	
	/**
	 * Method to print the duplicate file entries, if any, to the console
	 * 
	 * @param ht
	 *            Hashtable having entry names' as key and vector of duplicate
	 *            entry names as value; 
	 */
	public void showDuplicateEntries(Hashtable ht)
	{
		if(ht == null)
		{
			return;
		}
		
		String key = null;
		Vector v = null;
		if(ht.size() > 0)
		{
			// Hashtable key order is unspecified, so the groups print in no fixed order.
			Enumeration e = ht.keys();
			
			while(e.hasMoreElements())
			{
				key = (String) e.nextElement();
				v = (Vector) ht.get(key);
				System.out.println("*****************************************");
				for(int i = 0; i < v.size(); i++)
				{
					System.out.println(v.get(i));
				}
				System.out.println("*****************************************");
				System.out.println("");
			}
		}
	}

	/**
	 * Checks the zip file and returns one of the status codes above
	 */
	public int processFile()
	{
		if ( zipFile == null || zipFile.length() == 0 )
		{
			return NULL_FNAME;
		}

		File f = new File(zipFile);
		
		if (!f.exists() || f.isDirectory())
		{
			return NO_FILE;
		}
		
		Vector entries = getEntries();
		if (entries == null)
		{
			return NOT_ZIP_FILE;
		}

		Hashtable ht = getDuplicateFileEntries (entries);
		if (ht.size() > 0)
		{
			showDuplicateEntries(ht);
			return HAS_DUP_ENT;
		}

		return NO_PROBLEM;
	}

	public static void main(String[] args)
	{
		// Exits with -1 on bad usage and 1 on any status except NO_PROBLEM. It ends normally only
		// when there are no duplicates.
		System.out.println("******Duplicate File Finder check had been started for the input zip in build machine******");
		if (args.length <= 0)
		{
			System.out.println("Usage java DuplicateFileFinder <zipfile>");
			System.exit(-1);
		}

		String zipFile = args[0];
		if (zipFile == null || zipFile.trim().length() <=0)
		{
			System.out.println("File name cannot be null");
			System.exit(-1);
		}
		zipFile = zipFile.trim();
		DuplicateFileFinder duplicateFileFinder = new DuplicateFileFinder(zipFile);
		int retVal = duplicateFileFinder.processFile();

		String response = "";
		switch (retVal)
		{
			case NULL_FNAME:
				response = "File name cannot be null";
				break;

			case NO_PROBLEM:
				response = zipFile + " has no duplicate entries";
				break;

			case NO_FILE:
				response = "No such file: " + zipFile;
				break;

			case NOT_ZIP_FILE:
				response = zipFile + " is not a zip file/corrupted zip file";
				break;

			case HAS_DUP_ENT:
				response = zipFile + " has duplicate entries";
				break;
		}
		System.out.println(response);
		System.out.println("******Duplicate File Finder check had been completed. " + response + " ******");
		// The exit decision compares the response text, so these strings must stay identical to
		// the messages set in the switch.
		if(response.equalsIgnoreCase(zipFile + " has duplicate entries") || response.equalsIgnoreCase(zipFile + " is not a zip file/corrupted zip file")
				|| response.equalsIgnoreCase("File name cannot be null") || response.equalsIgnoreCase("No such file: " + zipFile))
		{
			System.exit(1);
		}
	}
}
