package brivibex.config;

import org.json.JSONArray;
import org.json.JSONObject;

import brivibex.ReltioConnect;
import brivibex.StandInFixture;
import stubs.reltio.ReltioStandIn;

/**
 * The RDM lookups the flat-file tests use (types FF_GENDER and FF_SPEC, source FFSRC, country US),
 * put into the stand-in's RDM. ReltioConnect loads its lookup cache once per JVM; if it was loaded
 * before these lookups were there, it is emptied so the next lookup loads it again from the stand-in.
 */
class LookupFixture {

	static synchronized void addLookups() throws Exception {
		ReltioStandIn standIn = StandInFixture.standIn();
		if (!standIn.rdmApi.lookups.containsKey("FF_GENDER/M")) {
			JSONArray lookups = new JSONArray();
			lookups.put(lookup("FF_GENDER", "M", "1")).put(lookup("FF_GENDER", "F", "2"));
			lookups.put(lookup("FF_SPEC", "CARD", "10")).put(lookup("FF_SPEC", "ONC", "20"));
			standIn.rdmApi.load(new JSONObject().put("lookups", lookups));
		}
		if (!ReltioConnect.m_objRDMCode.containsKey("FF_GENDER:M")) {
			StandInFixture.clearCodes();
		}
	}

	/** Reltio code strCode of the type, mapped from external code strExternal of source FFSRC in the US. */
	private static JSONObject lookup(String strType, String strCode, String strExternal) {
		JSONObject value = new JSONObject().put("code", strExternal).put("value", "US:").put("enabled", true).put("downStreamDefaultValue", false);
		return new JSONObject().put("type", "rdm/lookupTypes/" + strType).put("tenantId", StandInFixture.RDM_TENANT).put("code", strCode)
				.put("enabled", true).put("sourceMappings", new JSONArray().put(new JSONObject().put("source", "FFSRC").put("values", new JSONArray().put(value))));
	}
}
