/*
 * Starts one server and one gateway for the whole class, then calls the gateway through both of
 * its remote views and directly as an in-process GateWayImpl. The tests share that server's lock
 * file, so each one removes the lock before it needs the port and afterwards. Two extra tests
 * start their own busy server or unreachable gateway to cover the timeout and mail paths.
 */
package com.zoho.rmi.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.testtools.regression.RegressionAPI;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.zoho.rmi.Programs;
import com.zoho.rmi.dbutil.DBUtilImpl;
import com.zoho.rmi.util.Constants;

import java.rmi.Naming;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class GateWayTest {
	private static int serverPort;
	private static int gatewayPort;
	private static Process server;
	private static Process gateway;

	@BeforeClass
	public static void startServerAndGateway() throws Exception {
		serverPort = Programs.freePort();
		gatewayPort = Programs.freePort();
		server = Programs.startServer(serverPort);
		gateway = Programs.startGateway(gatewayPort, serverPort);
	}

	@AfterClass
	public static void stop() {
		gateway.destroy();
		server.destroy();
	}

	/**
	 * The uniqueId is the build id plus a fixed suffix; suitableServers "localhost" matches the
	 * host the gateway was started with.
	 */
	private static ConcurrentHashMap<String,Object> buildDetails(String buildId) {
		ConcurrentHashMap<String,Object> details = new ConcurrentHashMap<String,Object>();
		details.put("uniqueId", buildId + "@test_1");
		details.put("buildId", buildId);
		details.put("productName", "Product");
		details.put("taskName", "exetask");
		details.put("suitableServers", "localhost");
		details.put("overtime", "20");
		details.put("gatewayport", gatewayPort);
		return details;
	}

	@Test
	public void handsBothClientsAFreeServerPort() throws Exception {
		RegressionAPI regapi = (RegressionAPI) Naming.lookup("//localhost:" + serverPort + "/RegressionAPI");
		IGateWay gwi = (IGateWay) Naming.lookup("//build-gateway.example:" + gatewayPort + "/gateway");
		// Through the IGateWay view, getFreePort answers with a map holding the status, the
		// allocated host:port and the new record's processId.
		ConcurrentHashMap<String,Object> answer = gwi.getFreePort(buildDetails("gw-" + System.nanoTime()));
		assertEquals(Constants.PORT_ALLOCATED, answer.get("status"));
		assertEquals("localhost:" + serverPort, answer.get("allocatedport"));
		int processId = (Integer) answer.get("processId");
		DBUtilImpl db = new DBUtilImpl();
		assertTrue(db.isRecordAlreadyExists(processId));
		// Allocation takes the server's lock, so the port now reads as busy.
		assertFalse(regapi.checkStatus());
		// Releasing the lock through changeStatus marks the build record Completed.
		gwi.changeStatus(processId, Constants.RELEASE_LOCK, answer);
		assertEquals("Completed", db.getBuildDetails(processId).get("status"));

		// The lock is removed here so that the next request finds the single port free.
		regapi.removeLock();
		GateWayInterface gateWayInterface = (GateWayInterface) Naming.lookup("//build-host.example:" + gatewayPort + "/gateway");
		// The GateWayInterface view of the same registry entry returns the allocated host:port as
		// a plain string.
		assertEquals("localhost:" + serverPort, gateWayInterface.getFreePort(buildDetails("gw-" + System.nanoTime())));
	}

	@Test
	public void recordsEachBuildsStepsUnderItsOwnId() throws Exception {
		RegressionAPI regapi = (RegressionAPI) Naming.lookup("//localhost:" + serverPort + "/RegressionAPI");
		GateWayInterface gwi = (GateWayInterface) Naming.lookup("//build-host.example:" + gatewayPort + "/gateway");
		ConcurrentHashMap<String,Object> first = buildDetails("gw-" + System.nanoTime());
		// overtime is an Integer here rather than text, and serverName is preset, unlike the maps
		// buildDetails makes.
		first.put("overtime", 20);
		first.put("serverName", "localhost:" + serverPort);
		// Each request needs the one port free, so the lock is dropped before each getFreePort.
		regapi.removeLock();
		gwi.getFreePort(first);
		regapi.removeLock();
		gwi.getFreePort(buildDetails("gw-" + System.nanoTime()));
		// Moving the first build on to EXECREATION_STARTED must mark that build's PORT_ALLOCATED
		// step completed, even though a second build was allocated in between.
		gwi.changeStatus((String) first.get("uniqueId"), "status", GateWayInterface.EXECREATION_STARTED, first);
		assertEquals("completed", Programs.query("select status from binary_creation_process_details where binary_creation_build_info_id='"
				+ first.get("buildId") + "' and process='" + GateWayInterface.PORT_ALLOCATED + "'"));
		// Leaves the shared server unlocked for the other tests.
		regapi.removeLock();
	}

	@Test
	public void dropsARequestThatWaitedTooLongAndServesTheNext() throws Exception {
		int port = Programs.freePort();
		// A separate server is used so that locking it does not disturb the shared one.
		Process busy = Programs.startServer(port);
		try {
			RegressionAPI regapi = (RegressionAPI) Naming.lookup("//localhost:" + port + "/RegressionAPI");
			// With the lock held the only port is busy, so a request has to wait in the queue.
			regapi.lockMonitor();
			GateWayImpl gateway = new GateWayImpl();
			HashMap<String,List<String>> groups = new HashMap<String,List<String>>();
			groups.put("localhost", Arrays.asList(String.valueOf(port)));
			// The gateway runs in this JVM with a single group, localhost mapped to the busy port;
			// a PortRedirector is attached to that group's queue.
			new PortRedirector(gateway, gateway.createEmptyQueueForServer(groups).get("localhost"), groups);
			// exceedTime is static and shared by every GateWayImpl in this JVM. At -1 any wait
			// already counts as too long, so the request is dropped with WINDOWS_MACHINE_STATUS
			// and its details are not kept.
			GateWayImpl.exceedTime = -1;
			ConcurrentHashMap<String,Object> abandoned = buildDetails("gw-" + System.nanoTime());
			assertEquals(GateWayInterface.WINDOWS_MACHINE_STATUS, gateway.getFreePort(abandoned));
			assertNull(gateway.getBuildDetailsForID((String) abandoned.get("uniqueId")));

			// The normal limit is restored before the second request; unlocking lets that request
			// be served.
			GateWayImpl.exceedTime = 20;
			regapi.removeLock();
			ConcurrentHashMap<String,Object> next = buildDetails("gw-" + System.nanoTime());
			// getFreePort waits until a port is assigned, so it runs on a daemon thread that
			// cannot keep the JVM alive if it never returns.
			Thread waiting = new Thread(() -> {
				try {
					gateway.getFreePort(next);
				} catch (Exception e) {
					// the test ends while the build waits
				}
			});
			waiting.setDaemon(true);
			waiting.start();
			// The call is local, not over RMI, so the gateway writes the status into this same map
			// object. Polling waits up to 200 × 100 ms = 20 s for it.
			for (int i = 0; i < 200 && !GateWayInterface.PORT_ALLOCATED.equals(next.get("status")); i++) {
				Thread.sleep(100);
			}
			assertEquals(GateWayInterface.PORT_ALLOCATED, next.get("status"));
		} finally {
			busy.destroy();
		}
	}

	@Test
	public void mailsTheTeamWhenAServerCannotBeReached() throws Exception {
		// GreenMail is an SMTP server on a free local port that records what it receives.
		GreenMail mail = new GreenMail(new ServerSetup(Programs.freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		// Programs.start passes mail.smtp.port to the child JVM, so this must be set before the
		// gateway starts.
		System.setProperty("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
		int port = Programs.freePort();
		// The gateway is pointed at a fresh free port where no server listens, so it cannot reach
		// its server.
		Process unreachable = Programs.startGateway(port, Programs.freePort());
		try {
			GateWayInterface gwi = (GateWayInterface) Naming.lookup("//build-host.example:" + port + "/gateway");
			// The request waits in the gateway's queue; the thread exists only to put it there.
			Thread queued = new Thread(() -> {
				try {
					gwi.getFreePort(buildDetails("gw-" + System.nanoTime()));
				} catch (Exception e) {
					// the gateway is stopped while the build waits in its queue
				}
			});
			queued.setDaemon(true);
			queued.start();
			// Waits up to 30 s for exactly one mail, whose subject must be the gateway's
			// connect-failure subject.
			assertTrue(mail.waitForIncomingEmail(30000, 1));
			assertEquals(GateWay.mailSubjectForConnectException, mail.getReceivedMessages()[0].getSubject());
		} finally {
			unreachable.destroy();
			mail.stop();
		}
	}
}
