package com.zoho.rmi.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.zoho.rmi.dbutil.DBUtilImpl;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

public class BuildRecordsTest {

	private static String query(String sql) throws Exception {
		try (Connection con = DataBaseUtil.getConnection(); ResultSet rs = con.createStatement().executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	@Test
	public void exeCreationClientInfoIsCompletedWithItsProcessTime() throws Exception {
		String uniqueId = "records@test_" + System.nanoTime();
		DataBaseUtil db = new DataBaseUtil();
		db.buildDetailInfo(uniqueId, "build-1", "zip transfer", 1000, 1000, "started");
		db.changeStatus(uniqueId, "build-1", 4000);
		assertEquals("completed", query("select status from ExeCreationClientInfo where uniqueid='" + uniqueId + "'"));
		assertEquals("4000", query("select endtime from ExeCreationClientInfo where uniqueid='" + uniqueId + "'"));
		assertEquals("3000", query("select duration from ExeCreationProcessTimeDetails where uniqueId='" + uniqueId + "' and message='zip transfer'"));
	}

	@Test
	public void unknownBuildRecordIsNotFound() {
		DBUtilImpl db = new DBUtilImpl();
		assertNull(db.getBuildDetails(-1));
		assertFalse(db.isRecordAlreadyExists(-1));
	}

	@Test
	public void durationRunsAcrossMidnight() {
		assertEquals("Days:0 Hours0 Mins:2 Secs:5", DataBaseUtilImpl.calculateDuration("2026-12-09 23:59:00", "2026-12-10 00:01:05"));
	}
}
