/*
 * Exercises the database layer directly, with no RMI: DataBaseUtil's client-info and process-time
 * records, and DBUtilImpl's build-detail rows. It checks stored values, failure handling with bad
 * input, concurrent inserts, quotes in text and duration formatting. Two tests also count open
 * server connections to show that every path closes what it opens.
 */
package com.zoho.rmi.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zoho.rmi.dbutil.DBUtilImpl;
import com.zoho.rmi.dbutil.IDBUtil;
import com.zoho.rmi.util.Constants;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class BuildRecordsTest {

	/**
	 * Returns the first column of the first row, or null when there is none; each call opens and
	 * closes its own connection.
	 */
	private static String query(String sql) throws Exception {
		try (Connection con = DataBaseUtil.getConnection(); ResultSet rs = con.createStatement().executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/**
	 * How many connections user holds open, once those that are closing are gone.
	 */
	private static String openConnections(String user) throws Exception {
		// Polls up to 20 times, 100 ms apart (about 2 s), stopping as soon as the count is "0".
		// The last count is returned, so a leak shows up as a non-zero string. connection_id()
		// excludes the polling query's own connection.
		String count = null;
		for (int i = 0; i < 20 && !"0".equals(count); i++) {
			Thread.sleep(100);
			count = query("select count(*) from information_schema.processlist where user='" + user + "' and id <> connection_id()");
		}
		return count;
	}

	/**
	 * The nanoTime suffix keeps build ids distinct across calls and runs; overtime is passed as
	 * text so a test can make it non-numeric.
	 */
	private static ConcurrentHashMap<String,Object> buildDetails(String overtime) {
		ConcurrentHashMap<String,Object> details = new ConcurrentHashMap<String,Object>();
		details.put("buildId", "records-" + System.nanoTime());
		details.put("overtime", overtime);
		return details;
	}

	@Test
	public void exeCreationClientInfoIsCompletedWithItsProcessTime() throws Exception {
		String uniqueId = "records@test_" + System.nanoTime();
		DataBaseUtil db = new DataBaseUtil();
		// Starts the step at time 1000 with status started; the changeStatus call then ends it at
		// 4000.
		db.buildDetailInfo(uniqueId, "build-1", "zip transfer", 1000, 1000, "started");
		db.changeStatus(uniqueId, "build-1", 4000);
		assertEquals("completed", query("select status from ExeCreationClientInfo where uniqueid='" + uniqueId + "'"));
		assertEquals("4000", query("select endtime from ExeCreationClientInfo where uniqueid='" + uniqueId + "'"));
		// The duration is the end time minus the start time: 4000 - 1000 = 3000.
		assertEquals("3000", query("select duration from ExeCreationProcessTimeDetails where uniqueId='" + uniqueId + "' and message='zip transfer'"));
		assertEquals("0", openConnections("root"));
	}

	@Test
	public void failedStepsCloseTheirConnections() throws Exception {
		DBUtilImpl db = new DBUtilImpl();
		// "twenty" is not a number, so the insert is expected to fail and return 0.
		ConcurrentHashMap<String,Object> details = buildDetails("twenty");
		assertEquals(0, db.insertBinaryCreationDetails(details, "2026-12-10 10:00:00", Constants.INQUEUE));
		// -1 names no record, so both updates below fail; the test checks only that their failures
		// leave no connection open.
		details.put("processId", -1);
		db.updateRedirectionStatus(details, Constants.REDIRECTED);
		db.changeBinaryCreationStatus(details, -1, Constants.PORT_ALLOCATED);
		assertEquals("0", openConnections(IDBUtil.USER));
	}

	@Test
	public void recordsAProcessNameHoldingAQuote() {
		DBUtilImpl db = new DBUtilImpl();
		ConcurrentHashMap<String,Object> details = buildDetails("20");
		int processId = db.insertBinaryCreationDetails(details, "2026-12-10 10:00:00", Constants.INQUEUE);
		// The apostrophe must be stored and read back intact, both through
		// changeBinaryCreationStatus and through updateRedirectionStatus. The "process" value
		// reflects whichever of them wrote last.
		db.changeBinaryCreationStatus(details, processId, "builder's step");
		assertEquals("builder's step", db.getBuildDetails(processId).get("process"));
		details.put("processId", processId);
		db.updateRedirectionStatus(details, "builder's redirect");
		assertEquals("builder's redirect", db.getBuildDetails(processId).get("process"));
	}

	@Test
	public void recordsBuildsThatStartTogether() throws Exception {
		DBUtilImpl db = new DBUtilImpl();
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<Integer>> processIds = new ArrayList<Future<Integer>>();
		for (int i = 0; i < 20; i++) {
			// Twenty inserts on four threads share one DBUtilImpl; Future.get rethrows any
			// exception from an insert, so each must succeed with a positive id.
			processIds.add(pool.submit(() -> db.insertBinaryCreationDetails(buildDetails("20"), "2026-12-10 10:00:00", Constants.INQUEUE)));
		}
		for (Future<Integer> processId : processIds) {
			assertTrue(processId.get() > 0);
		}
		pool.shutdown();
	}

	@Test
	public void unknownBuildRecordIsNotFound() {
		DBUtilImpl db = new DBUtilImpl();
		assertNull(db.getBuildDetails(-1));
		assertFalse(db.isRecordAlreadyExists(-1));
	}

	@Test
	public void durationRunsAcrossMidnight() {
		// 23:59:00 to 00:01:05 on the next day is 2 minutes 5 seconds. The expected text matches
		// the method's format exactly, including "Hours" with no colon.
		assertEquals("Days:0 Hours0 Mins:2 Secs:5", DataBaseUtilImpl.calculateDuration("2026-12-09 23:59:00", "2026-12-10 00:01:05"));
	}
}
