package brivibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.onekey.OneKeyStandIn;

public class OneKeyConnectTest {

	private static OneKeyStandIn standIn;

	@BeforeClass
	public static void startStandIn() throws Exception {
		standIn = OneKeyStandIn.start(0, OneKeyStandIn.USER, OneKeyStandIn.PASSWORD, 100, 60000);
	}

	@AfterClass
	public static void stopStandIn() {
		standIn.stop();
	}

	// A good request is logged in the good list with the request id the server gave it.
	@Test
	public void submitVRLogsRequestId() {
		// Throttled to 50 calls a minute; the throttle's counters are static, so stay well below.
		OneKeyConnect conn = new OneKeyConnect(OneKeyStandIn.USER, OneKeyStandIn.PASSWORD, 50);
		// The log collects rows from both calls: accepted requests go into the good list and
		// rejected ones into the bad list.
		RequestLog log = new RequestLog();
		String strBody = "{\"entityType\":\"ACTIVITY\",\"country\":\"FR\",\"clientRequestId\":\"OKT-1\"}";

		// Only the call made with true is checked, below, for ending its row with the JSON body it
		// sent.
		conn.SubmitVR(log, "OKT-1", standIn.url(), "POST", strBody, false);
		conn.SubmitVR(log, "OKT-2", standIn.url(), "POST", strBody.replace("OKT-1", "OKT-2"), true);

		assertEquals("[]", log.getBadRecords().toString());
		assertEquals(2, log.getGoodRecords().size());
		// Field 1 is the id passed to SubmitVR and field 3 is the id the server returned; looking
		// field 3 up in standIn.requests proves the server received this exact body.
		String[] arrFirst = log.getGoodRecords().get(0).split("\\|");
		assertEquals("OKT-1", arrFirst[1]);
		assertEquals("VS", arrFirst[2]);
		assertEquals("OKT-1", standIn.requests.get(arrFirst[3]).getString("clientRequestId"));
		String[] arrSecond = log.getGoodRecords().get(1).split("\\|");
		assertEquals("OKT-2", standIn.requests.get(arrSecond[3]).getString("clientRequestId"));
		assertTrue(log.getGoodRecords().get(1).endsWith("|JsonEntity:  " + strBody.replace("OKT-1", "OKT-2")));
	}

	// A rejected request lands in the bad list with the server's error.
	@Test
	public void rejectedRequestIsBadRecord() {
		OneKeyConnect conn = new OneKeyConnect(OneKeyStandIn.USER, OneKeyStandIn.PASSWORD);
		RequestLog log = new RequestLog();

		conn.SubmitVR(log, "OKT-BAD", standIn.url(), "POST", "{\"entityType\":\"ACTIVITY\"}", true);

		assertEquals("[]", log.getGoodRecords().toString());
		assertEquals(1, log.getBadRecords().size());
		String strBad = log.getBadRecords().get(0);
		assertTrue(strBad, strBad.contains("|OKT-BAD|VS|Error#MISSING_FIELD.Error '400'"));
		assertTrue(strBad, strBad.contains("country is required"));
	}

	// Code rows per country and description rows per country and language.
	@Test
	public void codeListToCEF() {
		OneKeyConnect conn = new OneKeyConnect(OneKeyStandIn.USER, OneKeyStandIn.PASSWORD);
		String strFR = "{\"response\":{\"results\":{\"r1\":{\"externalId\":\"SP\",\"codes\":{"
				+ "\"c1\":{\"uid\":\"A1\",\"miCode\":\"M1\",\"isValid\":true,\"isoLanguage\":\"fr\",\"longLocalizedLabel\":\"Cardiologie\",\"shortLocalizedLabel\":\"Cardio\"},"
				+ "\"c2\":{\"uid\":\"A2\",\"miCode\":\"M2\",\"isValid\":false,\"isoLanguage\":\"fr\",\"shortLocalizedLabel\":\"Derm\"}}},"
				+ "\"r2\":{\"externalId\":\"DPT\",\"codes\":{"
				+ "\"c3\":{\"uid\":\"D1\",\"miCode\":\"DM1\",\"isValid\":true,\"isoLanguage\":\"fr\",\"longLocalizedLabel\":\"Urgences\",\"shortLocalizedLabel\":\"URG\"}}}}}}";
		String strBE = "{\"response\":{\"results\":{\"r1\":{\"externalId\":\"SP\",\"codes\":{"
				+ "\"c1\":{\"uid\":\"B1\",\"miCode\":\"N1\",\"isValid\":true,\"isoLanguage\":\"nl\",\"longLocalizedLabel\":\"Cardiologie NL\",\"shortLocalizedLabel\":\"Card\"}}}}}}";

		// Both calls add to the same connection, so the FR rows are still there after the BE call.
		conn.OK_to_CEF(strFR, "FR", "fr", "OK");
		conn.OK_to_CEF(strBE, "BE", "nl", "OK");

		assertEquals(Set.of("FR", "BE"), conn.getCEFCode().keySet());
		assertEquals(Set.of("FR-FR", "BE-NL"), conn.getCEFCodeDesc().keySet());
		// Each code gives two rows: one keyed by uid with source OK and one keyed by miCode with
		// source CRMMI. isValid true gives ACTV and false gives INAC. The ninth field is the uid
		// for SP codes but the long label for DPT codes, for example "Urgences".
		assertEquals(Set.of("R|FR|SP|A1||||ACTV|A1|OK", "R|FR|SP|M1||||ACTV|A1|CRMMI",
				"R|FR|SP|A2||||INAC|A2|OK", "R|FR|SP|M2||||INAC|A2|CRMMI",
				"R|FR|DPT|D1||||ACTV|Urgences|OK", "R|FR|DPT|DM1||||ACTV|Urgences|CRMMI"), conn.getCEFCode("fr"));
		// A2 has no long label, so its fifth field is empty while the short label "Derm" stays in
		// place.
		assertEquals(Set.of("R|FR|SP|A1|fr|Cardiologie|Cardio", "R|FR|SP|M1|fr|Cardiologie|Cardio",
				"R|FR|SP|A2|fr||Derm", "R|FR|SP|M2|fr||Derm",
				"R|FR|DPT|D1|fr|Urgences|URG", "R|FR|DPT|DM1|fr|Urgences|URG"), conn.getCEFCodeDesc("FR", "FR"));
		assertEquals(Set.of("R|BE|SP|B1||||ACTV|B1|OK", "R|BE|SP|N1||||ACTV|B1|CRMMI"), conn.getCEFCode("BE"));
		// Asking for "be" finds the BE-NL rows, so the country lookup ignores case; asking for BE
		// with fr, at the next step, finds no rows and gives null.
		assertEquals(Set.of("R|BE|SP|B1|nl|Cardiologie NL|Card", "R|BE|SP|N1|nl|Cardiologie NL|Card"), conn.getCEFCodeDesc("be", "nl"));
		assertNull(conn.getCEFCodeDesc("BE", "fr"));
	}
}
