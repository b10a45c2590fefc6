/*
 * Feeds ExeCreationClient a zip path that does not exist, with no gateway listening. It expects
 * the client to leave ExeCreation.err in the test's working folder and to release the server's
 * lock.
 */
package com.adventnet.testtools.regression;

import static org.junit.Assert.assertTrue;

import com.zoho.rmi.Programs;

import java.io.File;
import java.rmi.Naming;

import org.junit.Test;

public class ExeCreationClientMissingZipTest {

	@Test
	public void directBuildOfAMissingZipEndsWithTheErrorFileAndReleasesTheLock() throws Exception {
		int serverPort = Programs.freePort();
		Process server = Programs.startServer(serverPort);
		try {
			// The old error file is removed first, so the later assertion can only see a file
			// written by this run.
			new File("ExeCreation.err").delete();
			ExeCreationClient.main(new String[] { "localhost", String.valueOf(serverPort), new File("Nope.zip").getAbsolutePath(), "Nope.zip", "key", "exe_src",
					"exetask", "Product", "main", "direct-2", "dev@company.example", "20", String.valueOf(Programs.freePort()) });
			assertTrue(new File("ExeCreation.err").exists());
			assertTrue(((RegressionAPI) Naming.lookup("//localhost:" + serverPort + "/RegressionAPI")).checkStatus());
		} finally {
			server.destroy();
		}
	}
}
