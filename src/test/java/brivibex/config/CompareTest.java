package brivibex.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * A flat record is compared with a Reltio entity (Compare init/compareRecord, execute) and the
 * differences come back as ChangeInfo items.
 */
public class CompareTest {

	/** An HCP as the tenant holds it: FirstName Anna, LastName Berg, DoB 1970-12-25, Gender M, no Phone. */
	static JSONObject entity(String strUri) {
		return new JSONObject("{\"uri\":\"" + strUri + "\",\"type\":\"configuration/entityTypes/HCP\",\"attributes\":{"
				+ "\"FirstName\":[{\"value\":\"Anna\",\"ov\":true,\"uri\":\"" + strUri + "/attributes/FirstName/f1\"}],"
				+ "\"LastName\":[{\"value\":\"Berg\",\"ov\":true,\"uri\":\"" + strUri + "/attributes/LastName/l1\"}],"
				+ "\"DoB\":[{\"value\":\"1970-12-25\",\"ov\":true,\"uri\":\"" + strUri + "/attributes/DoB/d1\"}],"
				+ "\"Gender\":[{\"value\":\"Male\",\"lookupCode\":\"M\",\"ov\":true,\"uri\":\"" + strUri + "/attributes/Gender/g1\"}]}}");
	}

	static JSONObject entityDef() throws Exception {
		return ConfigFile.loadConfigFileJSON(FlatFileRecordTest.CONFIG).getJSONArray("entityDefs").getJSONObject(0);
	}

	static Map<String, ChangeInfo> byName(List<ChangeInfo> changes) {
		Map<String, ChangeInfo> map = new HashMap<>();
		for (ChangeInfo change : changes)
			map.put(change.name, change);
		return map;
	}

	@Test
	public void compareRecordListsTheChangedFields() throws Exception {
		StringBuilder sbError = new StringBuilder();
		FlatFileRecord rec = FlatFileRecord.load("FFC-1|entities/ffc1|Anne|Berg|25.12.1970|M|US|555 9", "\\|", "\"", entityDef(), "", "", null, sbError);
		Compare compare = new Compare();
		compare.init(entityDef(), entity("entities/ffc1"), rec, "");
		Map<String, ChangeInfo> changes = byName(compare.compareRecord(sbError));

		// LastName, the date (as ISO date) and the lookup code are equal
		assertEquals(changes.keySet().toString(), 2, changes.size());
		ChangeInfo firstName = changes.get("FirstName");
		assertEquals(ChangeInfo.UPDATE_TYPE.INSERT, firstName.updateType);
		assertEquals("entities/ffc1/attributes/FirstName", firstName.updateUri);
		assertEquals("Anne", firstName.values.get("FirstName2"));
		ChangeInfo phone = changes.get("Phone");
		assertEquals(ChangeInfo.UPDATE_TYPE.INSERT, phone.updateType);
		assertEquals(1, phone.reltioTemplateType);
		assertEquals("555 9", phone.values.get("Number7"));
		assertEquals("FFSRC", compare.getDataSourceName());
		assertEquals("FFC-1", compare.getDataSourceValue());

		// an OV value that equals the record's is an exact match also when an earlier OV value differs
		JSONObject objTwoOv = entity("entities/ffc1");
		JSONArray arrLastName = objTwoOv.getJSONObject("attributes").getJSONArray("LastName");
		objTwoOv.getJSONObject("attributes").put("LastName", new JSONArray()
				.put(new JSONObject("{\"value\":\"Bergmann\",\"ov\":true,\"uri\":\"entities/ffc1/attributes/LastName/l0\"}")).put(arrLastName.get(0)));
		compare = new Compare();
		compare.init(entityDef(), objTwoOv, rec, "");
		assertFalse(byName(compare.compareRecord(sbError)).containsKey("LastName"));
	}

	@Test
	public void executeUpdatesTheExistingValueAndSkipsARecordWithoutTheRequiredIndex() throws Exception {
		List<ChangeInfo> list = Compare.execute(entityDef(), entity("entities/ffc2"), "FFC-2|entities/ffc2|Anna|Bergman|25.12.1970|M|US|", false);
		Map<String, ChangeInfo> changes = byName(list);
		assertEquals(changes.keySet().toString(), 1, changes.size());
		ChangeInfo lastName = changes.get("LastName");
		assertEquals(ChangeInfo.UPDATE_TYPE.UPDATE, lastName.updateType);
		assertEquals("entities/ffc2/attributes/LastName/l1", lastName.updateUri);
		assertEquals("Berg", lastName.fieldReltio.getString("value"));
		// Phone requires index 7, which is blank: no change for it
		assertNull(changes.get("Phone"));
	}
}
