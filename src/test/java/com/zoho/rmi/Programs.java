package com.zoho.rmi;

import com.zoho.rmi.dbutil.IDBUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Starts the server programs in their own JVMs as the README does, and reads what they leave behind.
 */
public class Programs {

	/**
	 * Port 0 lets the system pick a free port. The socket closes before the number is returned, so
	 * another process can still take the port before the caller binds it.
	 */
	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Starts mainClass in a new working folder, with stubs/ (and the folders that the property stubs.path adds) on PATH,
	 * and waits until name answers in the registry on port.
	 */
	public static Process start(String name, int port, String mainClass, String... args) throws Exception {
		// The folder prefix is the simple class name, such as StartRegressionServer. Each child
		// gets a fresh folder, so relative paths it writes stay apart from other runs.
		File dir = Files.createTempDirectory(mainClass.substring(mainClass.lastIndexOf('.') + 1)).toFile();
		// The child uses the same java and class path as the test JVM. mail.smtp.port is copied
		// only when the child starts, so a test must set it before calling start; the default is
		// 25.
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Djava.rmi.server.hostname=127.0.0.1", "-Dmail.smtp.port=" + System.getProperty("mail.smtp.port", "25"), mainClass));
		command.addAll(Arrays.asList(args));
		// Standard output and errors both go to console.log, which the failure message below
		// points to.
		ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "console.log"));
		// Folders from stubs.path come first, then basedir/stubs, then the inherited PATH, so stub
		// programs shadow real tools of the same name.
		builder.environment().put("PATH", System.getProperty("stubs.path", "") + File.pathSeparator + new File(System.getProperty("basedir"), "stubs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		Process process = builder.start();
		// The loop polls up to 300 times, 100 ms apart, which is about 30 s. Any lookup error,
		// whether the registry is down or the name is unbound, counts as not ready yet.
		for (int i = 0; i < 300; i++) {
			try {
				LocateRegistry.getRegistry("127.0.0.1", port).lookup(name);
				return process;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		// Stopping the child here keeps a failed start from leaving a JVM holding the port.
		process.destroy();
		throw new IllegalStateException(mainClass + " did not serve " + name + " on " + port + ", see " + dir + "/console.log");
	}

	public static Process startServer(int port) throws Exception {
		return start("RegressionAPI", port, "com.adventnet.testtools.regression.StartRegressionServer", String.valueOf(port), "localhost");
	}

	public static Process startGateway(int port, int serverPort) throws Exception {
		return start("gateway", port, "com.zoho.rmi.gateway.GateWay", String.valueOf(port), "localhost:" + serverPort);
	}

	/**
	 * Writes a zip holding the given entry names.
	 */
	public static File zip(String... entries) throws IOException {
		File file = File.createTempFile("input", ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (String entry : entries) {
				out.putNextEntry(new ZipEntry(entry));
				// Each entry holds the bytes of its own name, so no entry is empty.
				out.write(entry.getBytes());
				out.closeEntry();
			}
		}
		return file;
	}

	/**
	 * The first column of the first row that sql finds in execreation_build_details, or null.
	 */
	public static String query(String sql) throws Exception {
		// This connects with the IDBUtil settings. The caller's SQL runs as given.
		try (Connection con = DriverManager.getConnection(IDBUtil.DATABASE, IDBUtil.USER, IDBUtil.PASSWORD);
				ResultSet rs = con.createStatement().executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}
}
