/*
 * Runs ExeCreationClient against a real server JVM with a gateway port nobody listens on. The
 * build therefore goes straight to the server, and a wrapper script proves that the server's lock
 * is held while the build runs.
 */
package com.adventnet.testtools.regression;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zoho.rmi.Programs;

import java.io.File;
import java.nio.file.Files;
import java.rmi.Naming;
import java.util.zip.ZipFile;

import org.junit.Test;

public class ExeCreationClientDirectTest {

	@Test
	public void buildsStraightOnTheServerUnderItsLockWhenNoGatewayAnswers() throws Exception {
		// a RemoteExecution that fails unless the server's lock is held while it runs
		File bin = Files.createTempDirectory("bin").toFile();
		// The wrapper exits 1 unless ExecutionInProgress.Conf exists in its working directory,
		// which is the server's folder, and otherwise hands over to stubs/RemoteExecution.
		Files.write(new File(bin, "RemoteExecution").toPath(), ("#!/bin/sh\n[ -f ExecutionInProgress.Conf ] || exit 1\nexec "
				+ new File(System.getProperty("basedir"), "stubs/RemoteExecution").getAbsolutePath() + " \"$@\"\n").getBytes());
		new File(bin, "RemoteExecution").setExecutable(true);
		// Programs.start reads stubs.path when it launches a program, so the property must be set
		// before startServer. It also stays set for later tests in the same JVM.
		System.setProperty("stubs.path", bin.getPath());
		int serverPort = Programs.freePort();
		Process server = Programs.startServer(serverPort);
		try {
			// The last argument is a fresh free port with no gateway on it, which forces the
			// direct path.
			ExeCreationClient.main(new String[] { "localhost", String.valueOf(serverPort), Programs.zip("main.c").getPath(), "DirectSetup.zip", "key", "exe_src",
					"exetask", "Product", "main", "direct-1", "dev@company.example", "20", String.valueOf(Programs.freePort()) });
			try (ZipFile zip = new ZipFile(new File("localworkdir", "DirectSetup.zip"))) {
				assertNotNull(zip.getEntry("DirectSetup.exe"));
			}
			// A free status after the run shows the client released the lock it took.
			assertTrue(((RegressionAPI) Naming.lookup("//localhost:" + serverPort + "/RegressionAPI")).checkStatus());
		} finally {
			server.destroy();
		}
	}
}
