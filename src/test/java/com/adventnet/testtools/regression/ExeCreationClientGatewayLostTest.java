/*
 * Checks that ExeCreationClient still frees the server's lock when the gateway process dies in the
 * middle of a build. A wrapper script kills the gateway during the build step and then lets the
 * build finish.
 */
package com.adventnet.testtools.regression;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zoho.rmi.Programs;

import java.io.File;
import java.nio.file.Files;
import java.rmi.Naming;
import java.rmi.RemoteException;

import org.junit.Test;

public class ExeCreationClientGatewayLostTest {

	@Test
	public void releasesTheServersLockWhenTheGatewayIsLostMidBuild() throws Exception {
		// a RemoteExecution that stops the gateway (its pid is in gateway.pid) and builds once it is gone
		File bin = Files.createTempDirectory("bin").toFile();
		File pid = new File(bin, "gateway.pid");
		// The script reads the gateway pid when it runs, and polls with kill -0 until that process
		// is gone. Only then does it run the real stub, so the build finishes after the gateway
		// has died.
		Files.write(new File(bin, "RemoteExecution").toPath(), ("#!/bin/sh\np=$(cat " + pid + ")\nkill $p\nwhile kill -0 $p 2>/dev/null; do sleep 0.1; done\nexec "
				+ new File(System.getProperty("basedir"), "stubs/RemoteExecution").getAbsolutePath() + " \"$@\"\n").getBytes());
		new File(bin, "RemoteExecution").setExecutable(true);
		System.setProperty("stubs.path", bin.getPath());
		int serverPort = Programs.freePort();
		int gatewayPort = Programs.freePort();
		Process server = Programs.startServer(serverPort);
		Process gateway = Programs.startGateway(gatewayPort, serverPort);
		// The pid is written after the gateway starts but before the client runs, which is early
		// enough because the script reads it only during the build.
		Files.write(pid.toPath(), String.valueOf(gateway.pid()).getBytes());
		try {
			// The client must fail with a RemoteException once it can no longer reach the gateway,
			// and the next line checks that the lock was released on that failure path too.
			assertThrows(RemoteException.class, () -> ExeCreationClient.main(new String[] { "localhost", String.valueOf(serverPort), Programs.zip("main.c").getPath(),
					"LostSetup.zip", "key", "exe_src", "exetask", "Product", "main", "lost-1", "dev@company.example", "20", String.valueOf(gatewayPort) }));
			assertTrue(((RegressionAPI) Naming.lookup("//localhost:" + serverPort + "/RegressionAPI")).checkStatus());
		} finally {
			gateway.destroy();
			server.destroy();
		}
	}
}
