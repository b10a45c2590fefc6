/*
 * Runs BinaryCreationClient end to end through a real gateway and server. It then checks the
 * database row for the build and the log folder left behind.
 */
package com.zoho.rmi.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.zoho.rmi.Programs;

import java.io.File;
import java.util.zip.ZipFile;

import org.junit.Test;

public class BinaryCreationClientTest {

	@Test
	public void buildsThroughTheGatewayAndRecordsEachStep() throws Exception {
		int serverPort = Programs.freePort();
		int gatewayPort = Programs.freePort();
		Process server = Programs.startServer(serverPort);
		Process gateway = Programs.startGateway(gatewayPort, serverPort);
		try {
			String buildId = "binary-" + System.nanoTime();
			// Compared with ExeCreationClient this takes an extra argument, "7", after the task
			// name, so there are fourteen arguments in all.
			BinaryCreationClient.main(new String[] { "localhost", String.valueOf(serverPort), Programs.zip("main.c").getPath(), "BinarySetup.zip", "key", "exe_src",
					"exetask", "7", "Product", "main", buildId, "dev@company.example", "20", String.valueOf(gatewayPort) });
			try (ZipFile zip = new ZipFile(new File("localworkdir", "BinarySetup.zip"))) {
				assertNotNull(zip.getEntry("BinarySetup.exe"));
			}
			String where = " from binarycreation_build_details where build_id='" + buildId + "'";
			assertEquals("Completed", Programs.query("select status" + where));
			// The recorded server name and allocated port must match the server the gateway handed
			// out, here localhost plus serverPort.
			assertEquals("localhost:" + serverPort, Programs.query("select concat(server_name, ':', allocated_port)" + where));
			String processId = Programs.query("select id" + where);
			// The per-step log file is named from build id, task and record id; its absence shows
			// the client removed it after a successful build.
			assertFalse(new File("binarylogs", buildId + "_exetask_" + processId + ".txt").exists());
		} finally {
			gateway.destroy();
			server.destroy();
		}
	}
}
