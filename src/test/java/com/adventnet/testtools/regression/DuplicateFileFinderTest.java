/*
 * Checks DuplicateFileFinder.processFile on temporary zips built by Programs.zip, covering each of
 * its four result codes: duplicate entry, no problem, not a zip and no file.
 */
package com.adventnet.testtools.regression;

import static org.junit.Assert.assertEquals;

import com.zoho.rmi.Programs;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class DuplicateFileFinderTest {

	@Test
	public void findsEntriesThatDifferOnlyInCase() throws Exception {
		// a/B.txt and a/b.txt are distinct entry names in a zip, but the same file on a
		// case-insensitive file system.
		File zip = Programs.zip("a/B.txt", "a/b.txt");
		assertEquals(DuplicateFileFinder.HAS_DUP_ENT, new DuplicateFileFinder(zip.getPath()).processFile());
	}

	@Test
	public void reportsCleanZipNonZipAndMissingFile() throws Exception {
		assertEquals(DuplicateFileFinder.NO_PROBLEM, new DuplicateFileFinder(Programs.zip("a/B.txt", "a/C.txt").getPath()).processFile());
		File text = File.createTempFile("plain", ".zip");
		// The name ends in .zip but the content is plain text, so the result must come from
		// reading the content rather than from the extension.
		Files.write(text.toPath(), "not a zip".getBytes());
		assertEquals(DuplicateFileFinder.NOT_ZIP_FILE, new DuplicateFileFinder(text.getPath()).processFile());
		// A path that does not exist gives NO_FILE, not NOT_ZIP_FILE.
		assertEquals(DuplicateFileFinder.NO_FILE, new DuplicateFileFinder(text.getPath() + ".missing").processFile());
	}
}
