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

public class DuplicateFileFinder {

    private String zipFile;

    public static final int NO_PROBLEM = 0;
    public static final int NULL_FNAME = -1;
    public static final int NO_FILE = 1;
    public static final int NOT_ZIP_FILE = 2;
    public static final int HAS_DUP_ENT = 3;

    /**
     * Basic constructor to initialize the Zip file
     * 
     * @param fileName
     */
    public DuplicateFileFinder(String fileName) {
	zipFile = fileName.trim();
    }

    /**
     * Gets the entries of a file, which is passed as <code>File</code>
     * 
     * @param mFile
     *            The file whose entries are sought.
     * @return the names of the ZipEntries of the given file, or null if it
     *         has none or cannot be read.
     */
    public Vector getEntriesOf(File mFile) {
	ZipInputStream inStream = null;
	Vector outVec = null;
	boolean hasEntries = false;
	try {
	    inStream = new ZipInputStream(new FileInputStream(mFile));
	    ZipEntry entry = null;
	    outVec = new Vector();
	    while ((entry = inStream.getNextEntry()) != null) {
		hasEntries = true;
		outVec.add(entry.getName());
		inStream.closeEntry();
	    }

	    if (!hasEntries)
		// no entries: not a readable zip file.
		outVec = null;
	} catch (Exception sysEx) {
	    sysEx.printStackTrace();
	    // we will return a null value in this case.
	    outVec = null;
	} finally {
	    if (inStream != null) {
		try {
		    inStream.close();
		} catch (Exception dc) {
		    // do nothing
		}
	    }
	}

	return outVec;
    }

    /**
     * Gets the entries of the Zip file
     * 
     * @return the names of the ZipEntries of the Zip file.
     */
    public Vector getEntries() {
	return getEntriesOf(new File(this.zipFile));
    }

    /**
     * Shows the entries of the file, in a sequential order. If no elements to
     * print, prints "No Elements found" instead.
     * 
     * @param entries
     *            the vector containing entries across.
     */
    public void showFileEntries(Vector entries) {
	int numElem = 0;
	if (entries == null) { // no entries.
	    System.out.println("No Elements found");
	    return;
	} else if ((numElem = entries.size()) == 0) {
	    System.out.println("No Elements found");
	}
	numElem = entries.size();
	for (int i = 0; i < numElem; i++) {
	    System.out.println(" " + i + ". " + entries.elementAt(i));
	}
    }

    /**
     * Iterates through the vector of entries and fetches the duplicate ones.
     * For each such found, it adds it to the vector stored under the first
     * occurrence as key. Then, it removes the entry from the copy so as to
     * speed up further calls into the list.</p>
     * 
     * @param fileEntries
     *            a vector of the Zip entries, not-null.
     * @return the tabular hash containing duplicate entries, each value being
     *         a vector of the matching names.
     */
    public Hashtable getDuplicateFileEntries(Vector fileEntries) {
	if (fileEntries == null)
	    return null;

	// the input vector has the problem ; we can't store in hashtable's key
	// and remove from the vector at a time. that's the reason for
	// replicating here.
	Vector copyEntries = new Vector(fileEntries);

	Hashtable tempMap = new Hashtable();
	boolean isRemovable = false;
	int i = 0;
	while (i < copyEntries.size()) {
	    isRemovable = false;
	    String testElem = (String) copyEntries.get(i);
	    int j = i + 1;
	    while (j < copyEntries.size()) {
		String compElem = (String) copyEntries.get(j);
		if (testElem.equalsIgnoreCase(compElem)) { // case-insensitive
		    // match.
		    isRemovable = true;
		    Vector vec = (Vector) tempMap.get(testElem);
		    if (vec == null) {
			vec = new Vector();
			vec.add(testElem);
		    }
		    vec.add(compElem);
		    tempMap.put(testElem, vec);
		    // the next element has moved into position j
		    copyEntries.remove(j);
		    continue;
		}
		j++;
	    } // end for j
	    if (isRemovable) {
		// we have found duplicates :) remove them..
		copyEntries.remove(i);
		continue;
	    } // end if the test item had duplicates ...
	    i++;
	} // end for i..
	return tempMap;
    }

    /**
     * Shows the duplicate file entries found in the Zip file, in user-friendly
     * format. This displays the information sequentially as, in the form,
     * ":original filename" "\n" ":each duplicate of the file entry" If there
     * are no duplicates - does not show any entry, whatsoever.
     * 
     * @param dupeFileEntries
     *            the file entries found in the Zip file(if any), not-null if it has
     *            anything.
     */
    public void showDuplicateEntries(Hashtable dupeFileEntries) {
	if (dupeFileEntries == null)
	    return;

	if (dupeFileEntries.size() > 0) {
	    Enumeration keys = dupeFileEntries.keys();
	    while (keys.hasMoreElements()) {
		String key = (String) keys.nextElement();
		Vector vec = (Vector) dupeFileEntries.get(key);
		System.out.println("*****************************************");
		for (int i = 0; i < vec.size(); i++) {
		    System.out.println(vec.get(i));
		}
		System.out.println("*****************************************");
		System.out.println("");
	    } // end for each value present...
	} // end if the hashtable is greater than zero
    }

    /**
     * The main utility method which will process the input file , and extract
     * the Zip entries and process them
     * 
     * @return error code.<br>
     *         Returns one of the following error codes: NO_PROBLEM
     *         (everything is ok)<br>
     *         NO_FILE (no such Zip file presently) <br>
     *         NOT_ZIP_FILE (by no means, this is not a Zip
     *         file) ,<br>
     *         HAS_DUP_ENT (when duplicate entries are found) <br>
     */
    
    public int processFile() {
	if (zipFile != null && zipFile.length() > 0) {
	    File mFile = new File(this.zipFile);
	    if (mFile.exists() && !mFile.isDirectory()) {
		// extract the entries
		Vector entries = getEntries();
		if (entries == null) {
		    return NOT_ZIP_FILE;
		}
		// parse the entries, get the duplicates
		Hashtable dupeEntries = getDuplicateFileEntries(entries);

		if (dupeEntries.size() > 0) {
		    showDuplicateEntries(dupeEntries);
		    return HAS_DUP_ENT;
		} // end dupEntries not no ...
		else {
		    return NO_PROBLEM;
		}
	    } // end is exist and not a dir condition...
	    else
		return NO_FILE;
	} // end fileName not null and greater than zero characters ...
	else
	    return NULL_FNAME;
    }

    /**
     * Main method to invoke the mechanism of retrieving the Zip file entries.
     * 
     * @param args
     *            takes one(only useful) variable which is the exact path to
     *            Zip file.
     */
    public static void main(String args[]) {

	System.out.println("******Duplicate File Finder check had been started for the input zip in build machine******");
	String fileName;
	if (args.length <= 0) {
	    System.out.println("Usage java DuplicateFileFinder <zipfile>");
	    System.exit(-1);
	}
	fileName = args[0];
	if (fileName == null || fileName.trim().length() <= 0) {
	    System.out.println("File name cannot be null");
	    System.exit(-1);
	}
	fileName = fileName.trim(); // enforce this.
	DuplicateFileFinder dff = new DuplicateFileFinder(fileName);
	int procResult = dff.processFile();
	String debugMsg = "";
	switch (procResult) {
	case NO_PROBLEM:
	    debugMsg = fileName + " has no duplicate entries";
	    break;
	case NO_FILE:
	    debugMsg = "No such file: " + fileName;
	    break;
	case NOT_ZIP_FILE:
	    debugMsg = fileName + " is not a zip file/corrupted zip file";
	    break;
	case HAS_DUP_ENT:
	    debugMsg = fileName + " has duplicate entries";
	    break;
	case NULL_FNAME:
	    debugMsg = "File name cannot be null";
	    break;
	}
	System.out.println(debugMsg);
	System.out.println("******Duplicate File Finder check had been completed. No Duplicate entries in input zip " +args[0] + "******");
	if(debugMsg.equalsIgnoreCase(fileName + " has duplicate entries")||debugMsg.equalsIgnoreCase(fileName + " is not a zip file/corrupted zip file")||debugMsg.equalsIgnoreCase("File name cannot be null")||debugMsg.equalsIgnoreCase("No such file: " + fileName))
		 System.exit(1);
    }
}
