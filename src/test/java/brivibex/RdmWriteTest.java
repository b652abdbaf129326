package brivibex;

import static brivibex.RdmLookupTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** What ReltioConnect writes to the RDM part of the Reltio stand-in. */
public class RdmWriteTest {

	private static Map<String, JSONObject> stored() throws Exception {
		return StandInFixture.standIn().rdmApi.lookups;
	}

	/**
	 * Finds the mapping of one source and then its value with the given code; a miss throws
	 * AssertionError, so a bare call such as the SRC3 check below asserts that the value exists.
	 */
	private static JSONObject value(JSONObject objLookup, String strSource, String strCode) {
		return find(find(objLookup.getJSONArray("sourceMappings"), "source", strSource).getJSONArray("values"), "code", strCode);
	}

	/**
	 * Builds a minimal enabled RDMT_NEW lookup with a single SRC1 value, whose code is the given
	 * code with an x in front.
	 */
	private static String lookup(String strCode) {
		return "{\"type\":\"rdm/lookupTypes/RDMT_NEW\",\"code\":\"" + strCode + "\",\"enabled\":true,\"sourceMappings\":[{\"source\":\"SRC1\",\"values\":"
				+ "[{\"code\":\"x" + strCode + "\",\"value\":\"x\",\"enabled\":true,\"canonicalValue\":false,\"downStreamDefaultValue\":false}]}]}";
	}

	@Test
	public void appliesSourceCodesAndCachedCodeSets() throws Exception {
		ReltioConnect conn = RdmLookupTest.fresh();
		// the first RDM call of a run loads the cache, so an existing code is updated, not replaced
		String strM = "{\"attributes\":{\"LookupHeader\":[{\"value\":\"RDMT_GENDER\"}],\"ReltioCode\":[{\"value\":\"M\"}],"
				+ "\"ExternalCode\":[{\"value\":{\"SourceName\":[{\"value\":\"SRC3\"}],\"SourceCode\":[{\"value\":\"m3\"}]}}]}}";
		// The result has the form "header:code|status|"; M already exists, so the status is Update
		// and not Create.
		assertEquals("RDMT_GENDER:M|Success-Update|", conn.applySourceCode(strM, "RDMT_GENDER", "M", true, false));
		JSONObject objM = stored().get("RDMT_GENDER/M");
		// The update adds SRC3 but keeps the SRC1 value and both existing localizations.
		assertEquals("Masc", value(objM, "SRC1", "MA").getString("value"));
		value(objM, "SRC3", "m3");
		assertEquals(2, objM.getJSONArray("localizations").length());
		String strIn = "{\"attributes\":{\"LookupHeader\":[{\"value\":\"RDMT_NEW\"}],\"ReltioCode\":[{\"value\":\"N1\"}],"
				+ "\"ReltioDescription\":[{\"value\":{\"Country\":[{\"value\":\"US\"}],\"Language\":[{\"value\":\"en-US\"}],\"Description\":[{\"value\":\"New\"}]}}],"
				+ "\"ExternalCode\":[{\"value\":{\"SourceName\":[{\"value\":\"SRC1\"}],\"SourceCode\":[{\"value\":\"n1\"}],\"SourceCountry\":[{\"value\":\"US\"}]}}]}}";
		assertEquals("RDMT_NEW:N1|Success-Create|", conn.applySourceCode(strIn, "RDMT_NEW", "N1", true, false));
		JSONObject objN1 = stored().get("RDMT_NEW/N1");
		assertEquals("rdm1", objN1.getString("tenantId"));
		// A source country with no qualifier is stored as "US:", the same form as "FR:SEXE" but
		// with an empty second part.
		assertEquals("US:", value(objN1, "SRC1", "n1").getString("value"));
		// The canonical Reltio value joins the code and its description: "N1-New".
		assertEquals("N1-New", value(objN1, "Reltio", "N1").getString("value"));
		assertTrue(objN1.getJSONArray("parents").toList().contains("rdm/lookupTypes/Country/US"));
		// The reverse lookup finds n1 straight after the create, with no reload, so the write also
		// reaches the cache.
		assertEquals("N1", conn.getReltioCodeFromExternalCode("RDMT_NEW", "n1", "SRC1", "US", false));

		// The bulk call returns the lookups it wrote as a JSON array.
		String strOut = conn.applySourceCodeBulk("[" + strIn.replace("N1", "N2").replace("n1", "n2") + "]", true, true);
		assertEquals("N2", new JSONArray(strOut).getJSONObject(0).getString("code"));
		assertEquals("US:", value(stored().get("RDMT_NEW/N2"), "SRC1", "n2").getString("value"));

		// A plain header entry gets a canonical Reltio value added ("N3-", since the lookup has no
		// description), while a DIRECT_APPLY entry is written as given, with no Reltio mapping.
		conn.applyCache(new ArrayList<>(List.of("RDMT_NEW|[" + lookup("N3") + "]")));
		conn.applyCacheBulk(new ArrayList<>(List.of("RDMT_NEW:DIRECT_APPLY|[" + lookup("N4") + "]", "RDMT_NEW|[" + lookup("N5") + "]")));
		assertEquals("N3-", value(stored().get("RDMT_NEW/N3"), "Reltio", "N3").getString("value"));
		assertFalse(stored().get("RDMT_NEW/N4").getJSONArray("sourceMappings").toString().contains("Reltio"));
		assertTrue(stored().containsKey("RDMT_NEW/N5"));
	}

	@Test
	public void deletesLookupsByCodeHeaderAndMode() throws Exception {
		ReltioConnect conn = RdmLookupTest.fresh();
		// The code here contains both a space and a '/', and is still deleted.
		conn.cleanupRDM("RDMT_DEL2", "E 2/b");
		assertFalse(stored().containsKey("RDMT_DEL2/E 2/b"));
		// a code the tenant doesn't hold is not reported as removed
		try {
			// The code is already gone, so this second delete has to throw rather than report
			// success.
			conn.cleanupRDM("RDMT_DEL2", "E 2/b");
			fail("a failed delete was reported as removed");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Code CleanUp failed for RDMT_DEL2:E 2/b"));
		}
		conn.cleanupRDM("RDMT_DEL2");
		assertFalse(stored().containsKey("RDMT_DEL2/E1"));
		conn.cleanupRDM(1);
		assertFalse(stored().containsKey("RDMT_DEL1/D1"));
		conn.cleanupRDMNew("RDMT_DEL3");
		assertFalse(stored().containsKey("RDMT_DEL3/G1"));
		assertTrue(stored().containsKey("RDMT_DUP/A"));
		// the full modes, on caches narrowed to one header so that the rest of the stand-in stays
		ReltioConnect.m_objRDMCode.keySet().removeIf(k -> !k.startsWith("RDMT_DUP:"));
		conn.cleanupRDMNew(0);
		assertFalse(stored().containsKey("RDMT_DUP/A") || stored().containsKey("RDMT_DUP/B"));
		ReltioConnect.m_objLookups.keySet().removeIf(k -> !k.equals("RDMT_GENDER"));
		conn.cleanupRDM(0);
		assertFalse(stored().containsKey("RDMT_GENDER/M"));
		assertTrue(stored().containsKey("RDMT_GENDER/U"));
	}

	@Test
	public void syncsSpecialtiesAndDisablesDuplicateCanonicals() throws Exception {
		ReltioConnect conn = RdmLookupTest.fresh();
		// The specialty sync writes its values under this source name, which the duplicate checks
		// below look up.
		RdmLookupTest.set(conn, "m_strSourceSystem", "SRCD");
		conn.syncReltioCodeLookupToRdm();
		JSONObject objSpec = stored().get("LKUP_IMS_SPECIALTY/Q1");
		assertTrue(objSpec.getJSONArray("parents").toList().contains("rdm/lookupTypes/LKUP_IMS_SPECIALTY_TYPE/QUAL"));
		assertEquals("Q1-Surgery board", value(objSpec, "Reltio", "Q1").getString("value"));
		// The SRCD code B sits under both A and B; after the sync only the value under lookup B
		// stays enabled.
		assertFalse(value(stored().get("RDMT_DUP/A"), "SRCD", "B").getBoolean("enabled"));
		assertTrue(value(stored().get("RDMT_DUP/B"), "SRCD", "B").getBoolean("enabled"));
	}

	@Test
	public void addsBaseCodesAndMaintainsTheRdmConfiguration() throws Exception {
		ReltioConnect conn = RdmLookupTest.fresh();
		String strRow = "{\"type\":\"rdm/lookupTypes/RDMT_GENDER\",\"code\":\"M\",\"sourceMappings\":[{\"source\":\"Reltio\",\"values\":"
				+ "[{\"code\":\"M\",\"value\":\"M-Male\",\"enabled\":true,\"canonicalValue\":true,\"downStreamDefaultValue\":true}]},"
				+ "{\"source\":\"SRC2\",\"values\":[{\"code\":\"H\",\"value\":\"FR:\",\"enabled\":true,\"canonicalValue\":false,\"downStreamDefaultValue\":false}]}]}";
		// The result map holds the lookups that gained values under DIRTY and the full output
		// under OUT; each non-Reltio source gets a non-canonical copy of the canonical "M-Male"
		// value, and ReltioCleanser gets none.
		HashMap<String, String> mapOut = conn.createBaseCodeForAllSources("[" + strRow + "]");
		JSONObject objDirty = new JSONArray(mapOut.get("DIRTY")).getJSONObject(0);
		for (String strSource : new String[] { "SRC1", "SRC2", "SRCD" }) {
			assertEquals("M-Male", value(objDirty, strSource, "M").getString("value"));
			assertFalse(value(objDirty, strSource, "M").getBoolean("canonicalValue"));
		}
		assertFalse(objDirty.toString().contains("ReltioCleanser"));
		assertEquals(mapOut.get("DIRTY"), mapOut.get("OUT"));
		// Feeding OUT back in changes nothing, so the second call reports no dirty lookups.
		assertEquals("[]", conn.createBaseCodeForAllSources(mapOut.get("OUT")).get("DIRTY"));

		assertTrue(conn.addRDMSource("SRCNEW"));
		assertTrue(conn.addRDMHeader("RDMT_NEWHDR"));
		JSONObject objConfig = StandInFixture.standIn().rdmApi.config;
		find(objConfig.getJSONArray("sources"), "uri", "rdm/sources/SRCNEW");
		find(objConfig.getJSONArray("lookupTypes"), "uri", "rdm/lookupTypes/RDMT_NEWHDR");
		// a new connection reads the configuration again
		ReltioConnect conn2 = StandInFixture.connect();
		// The canonical source is set again because fresh() set it only on the first connection.
		RdmLookupTest.set(conn2, "m_strCanonicalSource", "Reltio");
		value(new JSONArray(conn2.createBaseCodeForAllSources(mapOut.get("OUT")).get("DIRTY")).getJSONObject(0), "SRCNEW", "M");
	}
}
