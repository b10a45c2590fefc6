package com.adventnet.testtools.regression;

import static org.junit.Assert.assertNotNull;

import com.zoho.rmi.Programs;

import java.io.File;
import java.util.zip.ZipFile;

import org.junit.Test;

public class ExeCreationClientDirectTest {

	@Test
	public void buildsStraightOnTheServerWhenNoGatewayAnswers() throws Exception {
		int serverPort = Programs.freePort();
		Process server = Programs.startServer(serverPort);
		try {
			ExeCreationClient.main(new String[] { "localhost", String.valueOf(serverPort), Programs.zip("main.c").getPath(), "DirectSetup.zip", "key", "exe_src",
					"exetask", "Product", "main", "direct-1", "dev@company.example", "20", String.valueOf(Programs.freePort()) });
			try (ZipFile zip = new ZipFile(new File("localworkdir", "DirectSetup.zip"))) {
				assertNotNull(zip.getEntry("DirectSetup.exe"));
			}
		} finally {
			server.destroy();
		}
	}
}
