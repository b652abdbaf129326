package brivibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** RDM lookups read through ReltioConnect and the rules of the RDM cache, against the RDM part of the Reltio stand-in. */
public class RdmLookupTest {

	/**
	 * Loads src/test/resources/rdm/lookups.json into the stand-in, empties ReltioConnect's static RDM
	 * caches and gives a connection with the settings of parameter/common_connections.par (which
	 * the tests cannot read beside a jar): canonical source Reltio, country parent header Country,
	 * and pages of 2 for _dbscan.
	 */
	static ReltioConnect fresh() throws Exception {
		String strData = new String(RdmLookupTest.class.getResourceAsStream("/rdm/lookups.json").readAllBytes(), StandardCharsets.UTF_8);
		StandInFixture.standIn().load(new JSONObject(strData));
		// ReltioConnect keeps these caches in static fields shared by every instance and test
		// class, so they are cleared here; otherwise codes left by an earlier test would answer
		// this test's lookups.
		StandInFixture.clearCodes();
		ReltioConnect.m_objLookups = null;
		ReltioConnect.m_arrayCountryParentHeadersList = new ArrayList<>(java.util.List.of("Country"));
		// The three settings below are private instance fields, so they are written by reflection
		// on this one connection and do not reach other connections.
		ReltioConnect conn = StandInFixture.connect();
		set(conn, "m_strCanonicalSource", "Reltio");
		set(conn, "m_strCountryParentHeader", "Country");
		set(conn, "m_strDBScanLimit", "2");
		return conn;
	}

	static void set(ReltioConnect conn, String strField, Object value) throws Exception {
		// getDeclaredField sees only fields declared on ReltioConnect itself, and a misspelled
		// name throws NoSuchFieldException; setAccessible is what lets a private field be written.
		Field f = ReltioConnect.class.getDeclaredField(strField);
		f.setAccessible(true);
		f.set(conn, value);
	}

	/** The element of arr whose strKey is strValue. */
	static JSONObject find(JSONArray arr, String strKey, String strValue) {
		// The first element whose key matches wins, and getString throws if an element lacks the
		// key.
		for (int i = 0; i < arr.length(); i++)
			if (arr.getJSONObject(i).getString(strKey).equals(strValue))
				return arr.getJSONObject(i);
		// Throwing AssertionError makes a missing element fail the calling test with the whole
		// array in the message, so a bare call to find works as an assertion.
		throw new AssertionError(strKey + "=" + strValue + " not in " + arr);
	}

	private static JSONObject exported(ReltioConnect conn, String strCode) throws Exception {
		return find(conn.getCodesInJsonFormatRDM().get("RDMT_GENDER"), "code", strCode);
	}

	@Test
	public void cacheLoadsEveryPageAndAnswersLookups() throws Exception {
		ReltioConnect conn = fresh();
		HashMap<String, HashMap<String, String>> lookups = conn.GetLookups(StandInFixture.tenantUrl());
		assertEquals("Male", lookups.get("RDMT_GENDER").get("M"));
		assertTrue(conn.CheckLookup(lookups, "RDMT_GENDER", "F"));
		assertFalse(conn.CheckLookup(lookups, "RDMT_GENDER", "Z"));
		// This is the reverse of getValueFromCode: the value "Fem" gives back its code "F".
		assertEquals("F", conn.getCodeFromValue("RDMT_GENDER", "Fem"));
		assertEquals("Male", conn.getValueFromCode("RDMT_GENDER", "M"));
		assertEquals("NA", conn.getRegionFromCountry("US"));
		// Code cache keys have the form header:code.
		assertTrue(ReltioConnect.m_objRDMCode.containsKey("RDMT_DEL3:G1"));
		assertTrue(ReltioConnect.m_lstLocaleCountryList.contains("fr-fr"));
	}

	@Test
	public void translatesCodesBothWaysAndDescribesThem() throws Exception {
		ReltioConnect conn = fresh();
		conn.CacheCodes();
		assertEquals("1", conn.getExternalCodeFromReltioCode("RDMT_GENDER", "M", "SRC1", false));
		assertEquals("H", conn.getExternalCodeFromReltioCode("RDMT_GENDER", "M", "SRC2", "FR", false));
		// The extra "SEXE" argument matches the SRC2 mapping value "FR:SEXE" checked in the export
		// test below, that is, the source country and this qualifier joined by ':'.
		assertEquals("H", conn.getExternalCodeFromReltioCode("RDMT_GENDER", "M", "SRC2", "FR", "SEXE", false));
		assertEquals("M", conn.getReltioCodeFromExternalCode("RDMT_GENDER", "MA", "SRC1", false));
		assertEquals("M", conn.getReltioCodeFromExternalCode("RDMT_GENDER", "H", "SRC2", "FR", false));
		assertEquals("M", conn.getReltioCodeFromExternalCode("RDMT_GENDER", "H", "SRC2", "FR", "SEXE", false));
		assertEquals("Homme", conn.getDescriptionFromReltioCode("RDMT_GENDER", "M", "fr-FR"));
	}

	@Test
	public void exportsCodes() throws Exception {
		ReltioConnect conn = fresh();
		JSONArray arrAll = conn.getReltioRDMCodes();
		String strG1 = null;
		for (int i = 0; i < arrAll.length(); i++)
			if (arrAll.getString(i).startsWith("RDMT_DEL3:DIRECT_APPLY|["))
				strG1 = arrAll.getString(i);
		JSONObject objG1 = new JSONArray(strG1.substring(strG1.indexOf('|') + 1)).getJSONObject(0);
		assertEquals("G1", objG1.getString("code"));
		assertEquals("__RDM_TENANT__", objG1.getString("tenantId"));

		String strM = null;
		for (String s : conn.getCodesInJsonFormat())
			if (s.contains("\"RDMT_GENDER:M\""))
				strM = s;
		// RDMT_GENDER:M carries four ExternalCode entries, one per source mapping.
		assertEquals(4, new JSONObject(strM).getJSONObject("attributes").getJSONArray("ExternalCode").length());
		assertTrue(strM.contains("\"SourceCountry\":[{\"value\":\"FR\"}]"));
		assertEquals(3, conn.getCodesInJsonFormatRDM().get("RDMT_GENDER").length());
	}

	@Test
	public void codeWithNoMappingGivesNothingOrItself() throws Exception {
		ReltioConnect conn = fresh();
		// With no mapping for U, false gives "" and true falls back to the code itself. In
		// reverse, an unknown external code "ZZ" gives "" even with true, while "U" maps to
		// itself.
		assertEquals("", conn.getExternalCodeFromReltioCode("RDMT_GENDER", "U", "SRC1", false));
		assertEquals("U", conn.getExternalCodeFromReltioCode("RDMT_GENDER", "U", "SRC1", true));
		assertEquals("", conn.getReltioCodeFromExternalCode("RDMT_GENDER", "ZZ", "SRC1", true));
		assertEquals("U", conn.getReltioCodeFromExternalCode("RDMT_GENDER", "U", "SRC1", true));
		// the export gives it a canonical mapping built from the code
		JSONObject objR = find(exported(conn, "U").getJSONArray("sourceMappings"), "source", "Reltio").getJSONArray("values").getJSONObject(0);
		// The canonical value is the code, a '-' and the value: "M-Male" for M, and just "U-" for
		// U, which has no value.
		assertEquals("U-", objR.getString("value"));
		assertTrue(objR.getBoolean("canonicalValue"));
	}

	@Test
	public void disabledCodeStaysDisabledOnExport() throws Exception {
		ReltioConnect conn = fresh();
		JSONObject objF = exported(conn, "F");
		assertFalse(objF.getBoolean("enabled"));
		assertFalse(find(objF.getJSONArray("sourceMappings"), "source", "SRC1").getJSONArray("values").getJSONObject(0).getBoolean("enabled"));
		assertTrue(exported(conn, "M").getBoolean("enabled"));
	}

	@Test
	public void sourceCountryIsPartOfTheKey() throws Exception {
		ReltioConnect conn = fresh();
		conn.CacheCodes();
		// The SRC2 code H is mapped under FR only, so asking with US gives "" while asking with no
		// country still finds M.
		assertEquals("", conn.getReltioCodeFromExternalCode("RDMT_GENDER", "H", "SRC2", "US", false));
		assertEquals("M", conn.getReltioCodeFromExternalCode("RDMT_GENDER", "H", "SRC2", false));
		assertEquals("", conn.getExternalCodeFromReltioCode("RDMT_GENDER", "M", "SRC2", "US", false));
		JSONObject objM = exported(conn, "M");
		assertEquals("FR:SEXE", find(objM.getJSONArray("sourceMappings"), "source", "SRC2").getJSONArray("values").getJSONObject(0).getString("value"));
		assertTrue(objM.getJSONArray("parents").toList().contains("rdm/lookupTypes/Country/FR"));
		assertTrue(objM.getJSONArray("parents").toList().contains("rdm/lookupTypes/Country/US"));
	}

	@Test
	public void canonicalSourceFeedsTheLookupsNotTheReverseKeys() throws Exception {
		ReltioConnect conn = fresh();
		assertEquals("Male", conn.getValueFromCode("RDMT_GENDER", "M"));
		// Reverse keys have the form header:source:code:Y; the canonical Reltio source answers
		// getValueFromCode but gets no reverse key.
		assertFalse(ReltioConnect.m_objRDMExt1.containsKey("RDMT_GENDER:Reltio:M:Y"));
		assertTrue(ReltioConnect.m_objRDMExt1.containsKey("RDMT_GENDER:SRC1:1:Y"));
		JSONArray arrMappings = exported(conn, "M").getJSONArray("sourceMappings");
		JSONObject objR = find(arrMappings, "source", "Reltio").getJSONArray("values").getJSONObject(0);
		assertEquals("M-Male", objR.getString("value"));
		// Only the canonical source's value is both canonical and the downstream default; SRC1's
		// value is not canonical.
		assertTrue(objR.getBoolean("canonicalValue") && objR.getBoolean("downStreamDefaultValue"));
		assertFalse(find(arrMappings, "source", "SRC1").getJSONArray("values").getJSONObject(0).getBoolean("canonicalValue"));
	}
}
