/*
 * Drives one real server JVM over RMI: a full transfer-build-download round trip, the lock cycle,
 * a path with spaces, the working-folder checks, and failure on a missing file or an over-time
 * run. A GreenMail server catches the over-time mail, and a Hang script on PATH gives a batch that
 * outlasts its limit.
 */
package com.zoho.rmi.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.testtools.regression.RegressionAPI;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.zoho.rmi.Programs;
import com.zoho.rmi.util.Constants;
import com.zoho.rmi.util.FileTransferUtil;
import com.zoho.rmi.util.SendMailNotification;

import java.io.File;
import java.nio.file.Files;
import java.rmi.Naming;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RegressionAPIImplTest {
	/**
	 * Shared across tests because the server and mail server are started once for the class.
	 */
	private static GreenMail mail;
	private static Process server;
	private static RegressionAPI regapi;

	@BeforeClass
	public static void startServer() throws Exception {
		mail = new GreenMail(new ServerSetup(Programs.freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		// Set before the server starts, since Programs.start hands mail.smtp.port to the child
		// JVM.
		System.setProperty("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
		File bin = Files.createTempDirectory("bin").toFile();
		// Hang sleeps 60 s, far longer than the zero-minute limit used below.
		Files.write(new File(bin, "Hang").toPath(), "#!/bin/sh\nsleep 60\n".getBytes());
		new File(bin, "Hang").setExecutable(true);
		System.setProperty("stubs.path", bin.getPath());
		int port = Programs.freePort();
		server = Programs.startServer(port);
		regapi = (RegressionAPI) Naming.lookup("//localhost:" + port + "/RegressionAPI");
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
		mail.stop();
	}

	@Test
	public void buildsTheSentZipAndHandsTheExeBack() throws Exception {
		FileTransferUtil transfer = new FileTransferUtil();
		// The target is relative, so it lands under remoteworkdir in the server's own working
		// folder.
		assertTrue(transfer.sendZipToRemote(regapi, Programs.zip("main.c").getPath(), "remoteworkdir/input.zip"));
		// The build gets a 20-minute limit, and its output Setup.zip is fetched back into a local
		// temp file.
		assertTrue(regapi.executeFile(Constants.BATNAME, "input.zip remoteworkdir Setup.zip key exe_src build-1 1234", 20, Constants.TEST_MAIL_ID, "normal"));
		File output = File.createTempFile("output", ".zip");
		assertTrue(transfer.getZipFromRemote(regapi, "remoteworkdir/Setup.zip", output.getPath()));
		try (ZipFile zip = new ZipFile(output)) {
			assertNotNull(zip.getEntry("Setup.exe"));
		}
	}

	@Test
	public void lockTakesAndFreesThePort() throws Exception {
		// The lock must be free at the start; each step then shows how checkStatus follows
		// lockMonitor and removeLock.
		assertTrue(regapi.checkStatus());
		regapi.lockMonitor();
		assertFalse(regapi.checkStatus());
		assertTrue(regapi.removeLock());
		assertTrue(regapi.checkStatus());
	}

	@Test
	public void runsABatchWhosePathHoldsASpace() throws Exception {
		// The test is only that a batch path containing a space runs and exits 0 with empty
		// arguments.
		assertTrue(regapi.executeFile("C:\\\\Build Tools\\\\true", "", 20, Constants.TEST_MAIL_ID, "normal"));
	}

	@Test
	public void keepsFilesInsideItsWorkingFolder() throws Exception {
		// A fresh temp folder is outside the server's working folder, which Programs.start also
		// creates as a temp folder of its own.
		File outside = Files.createTempDirectory("outside").toFile();
		String zip = Programs.zip("main.c").getPath();
		String target = new File(outside, "input.zip").getPath();
		assertFalse(regapi.openFile(target, "write"));
		// Both FileTransferUtil classes must report the refused open as false rather than
		// throwing.
		assertFalse(new FileTransferUtil().sendZipToRemote(regapi, zip, target));
		assertFalse(new com.adventnet.testtools.util.FileTransferUtil().sendZipToRemote(regapi, zip, target));
		assertFalse(new File(target).exists());
		// The delete is refused, so the folder must still exist.
		regapi.removeDir(outside.getPath());
		assertTrue(outside.exists());
	}

	@Test
	public void missingFileAndOverTimeFail() throws Exception {
		// A file that does not exist fails openFile with false, because FileNotFoundException is
		// an IOException.
		assertFalse(regapi.openFile("remoteworkdir/none.zip", "read"));
		// A zero-minute limit makes executeFile kill the sleeping Hang and return false, which
		// triggers the over-time mail.
		assertFalse(regapi.executeFile("D:\\\\Autoexe\\\\regression\\\\Hang", "slow.zip remoteworkdir Slow.zip key exe_src build-2 1234", 0, Constants.TEST_MAIL_ID, "normal"));
		assertTrue(mail.waitForIncomingEmail(10000, 1));
		// The received subject is compared with the constant after trimming.
		assertEquals(SendMailNotification.buildRunningLongtimeSub.trim(), mail.getReceivedMessages()[0].getSubject());
	}
}
