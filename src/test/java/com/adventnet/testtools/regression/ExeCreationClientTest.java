/*
 * Runs ExeCreationClient end to end through a real gateway and server. It checks the returned exe,
 * the build's recorded status and that the server's port is free afterwards.
 */
package com.adventnet.testtools.regression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zoho.rmi.Programs;

import java.io.File;
import java.rmi.Naming;
import java.util.zip.ZipFile;

import org.junit.Test;

public class ExeCreationClientTest {

	@Test
	public void buildsThroughTheGateway() throws Exception {
		int serverPort = Programs.freePort();
		int gatewayPort = Programs.freePort();
		Process server = Programs.startServer(serverPort);
		Process gateway = Programs.startGateway(gatewayPort, serverPort);
		try {
			// nanoTime makes the build id unique, so the query below finds only this run's row.
			String buildId = "exe-" + System.nanoTime();
			ExeCreationClient.main(new String[] { "localhost", String.valueOf(serverPort), Programs.zip("main.c").getPath(), "GatewaySetup.zip", "key", "exe_src",
					"exetask", "Product", "main", buildId, "dev@company.example", "20", String.valueOf(gatewayPort) });
			try (ZipFile zip = new ZipFile(new File("localworkdir", "GatewaySetup.zip"))) {
				assertNotNull(zip.getEntry("GatewaySetup.exe"));
			}
			// The gateway must have marked this build Completed in binary_creation_build_info.
			assertEquals("Completed", Programs.query("select status from binary_creation_build_info where build_id='" + buildId + "'"));
			assertTrue(((RegressionAPI) Naming.lookup("//localhost:" + serverPort + "/RegressionAPI")).checkStatus());
		} finally {
			gateway.destroy();
			server.destroy();
		}
	}
}
