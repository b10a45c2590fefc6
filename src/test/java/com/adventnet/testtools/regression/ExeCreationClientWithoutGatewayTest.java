/*
 * Runs ExeCreationClient with only twelve arguments and no gateway port. The build must still run
 * straight on the server, return its exe and release the lock.
 */
package com.adventnet.testtools.regression;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zoho.rmi.Programs;

import java.io.File;
import java.rmi.Naming;
import java.util.zip.ZipFile;

import org.junit.Test;

public class ExeCreationClientWithoutGatewayTest {

	@Test
	public void buildsStraightOnTheServerWhenNoGatewayPortIsGiven() throws Exception {
		int serverPort = Programs.freePort();
		Process server = Programs.startServer(serverPort);
		try {
			// The argument array ends at the mail timeout "20"; without the thirteenth argument
			// there is no gateway to try.
			ExeCreationClient.main(new String[] { "localhost", String.valueOf(serverPort), Programs.zip("main.c").getPath(), "NoGatewaySetup.zip", "key", "exe_src",
					"exetask", "Product", "main", "direct-3", "dev@company.example", "20" });
			try (ZipFile zip = new ZipFile(new File("localworkdir", "NoGatewaySetup.zip"))) {
				assertNotNull(zip.getEntry("NoGatewaySetup.exe"));
			}
			assertTrue(((RegressionAPI) Naming.lookup("//localhost:" + serverPort + "/RegressionAPI")).checkStatus());
		} finally {
			server.destroy();
		}
	}
}
