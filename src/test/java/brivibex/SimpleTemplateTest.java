package brivibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Entity JSON from pipe rows with the simple dynamic template, and crosswalks from the crosswalk-config entity. */
public class SimpleTemplateTest {

	private static LinkedHashMap<String, String> config(String... lines) {
		LinkedHashMap<String, String> map = new LinkedHashMap<>();
		for (String strLine : lines)
			map.put(Integer.toString(map.size() + 1), strLine);
		return map;
	}

	private static String value(JSONObject objAttributes, String strName) {
		return objAttributes.getJSONArray(strName).getJSONObject(0).getString("value");
	}

	@Test
	public void buildsEntityJsonFromPipeRows() throws Exception {
		ReltioConnect conn = StandInFixture.connect();
		conn.parseSimpleDynamiConfig(config("ENTITY:HCP", "ID:CW:SRC", "FirstName", "#note", "DEFAULT:FirstName:Unknown", "Name.Last:N1", "FILLER1",
				"Address.AddressLine1:A1", "REFENTITY:Address:ID+Address.AddressLine1:A1"));
		// ENTITY, #note, DEFAULT and REFENTITY lines take no field, so ID is __f1__, FirstName
		// __f2__, Name.Last __f3__, FILLER1 __f4__ and Address.AddressLine1 __f5__.
		assertEquals("__f2__", conn.getAttributeToConfig().get("FirstName"));
		assertEquals("ID:CW:SRC", conn.getConfigToAttribute().get("__f1__"));
		assertEquals("Unknown", conn.getDefaultValueConfig().get("FirstName"));
		assertEquals("__f5__", new JSONObject(conn.SimpleConfigJSON()).getJSONObject("attributes").getJSONArray("Address").getJSONObject(0)
				.getJSONObject("value").getJSONArray("AddressLine1").getJSONObject(0).getString("value"));

		// Fields run ID7 to __f1__, an empty FirstName that takes the default "Unknown", Smith to
		// Last, x to the filler (which is left out of the output) and "1 Main St" to AddressLine1.
		JSONObject objE = new JSONObject(conn.getSimpleDynamicJSON("ID7||Smith|x|1 Main St"));
		assertEquals("configuration/entityTypes/HCP", objE.getString("type"));
		JSONObject objCW = objE.getJSONArray("crosswalks").getJSONObject(0);
		assertEquals("configuration/sources/SRC|ID7|HCP", objCW.getString("type") + "|" + objCW.getString("value") + "|" + objCW.getString("sourceTable"));
		JSONObject objA = objE.getJSONObject("attributes");
		assertEquals("Unknown", value(objA, "FirstName"));
		assertEquals("Smith", value(objA.getJSONArray("Name").getJSONObject(0).getJSONObject("value"), "Last"));
		JSONObject objAddr = objA.getJSONArray("Address").getJSONObject(0);
		assertEquals("1 Main St", value(objAddr.getJSONObject("value"), "AddressLine1"));
		JSONArray arrRefCW = objAddr.getJSONObject("refEntity").getJSONArray("crosswalks");
		// The REFENTITY line ID+Address.AddressLine1 joins the two fields with ':', and a second
		// crosswalk with the surrogate source follows it.
		assertEquals("ID7:1 Main St", arrRefCW.getJSONObject(0).getString("value"));
		assertEquals("configuration/sources/GENERIC-SURROGATE-SOURCE", arrRefCW.getJSONObject(1).getString("type"));
		assertFalse(objA.has("FILLER1"));
		// a trailing empty field gets its default too
		assertEquals("Unknown", value(new JSONObject(conn.getSimpleDynamicJSON("ID8|")).getJSONObject("attributes"), "FirstName"));
	}

	@Test
	public void twiceNestedFieldsShareTheirRootAndInnerElements() throws Exception {
		ReltioConnect conn = StandInFixture.connect();
		// The tags A1 to A3 choose the address and P1, P2 the phone inside it, so fields with
		// equal tags fill one element: 555 and WORK go to A1 P1, 556 and HOME to A1 P2, 777 to A2
		// P1 and 999 to A3 P1.
		conn.parseSimpleDynamiConfig(config("ENTITY:HCP", "Address.Phone.Number:A1:P1", "Address.Phone.Type:A1:P1", "Address.Phone.Number:A1:P2", "Address.Phone.Type:A1:P2",
				"Address.Phone.Number:A2:P1", "Address.City:A2", "Address.Line:A3", "Address.Phone.Number:A3:P1"));
		JSONArray arrAddr = new JSONObject(conn.getSimpleDynamicJSON("555|WORK|556|HOME|777|Paris|Main St|999")).getJSONObject("attributes").getJSONArray("Address");
		// Three addresses come out, in the order their tags first appear.
		assertEquals(3, arrAddr.length());
		JSONObject objPhone1 = arrAddr.getJSONObject(0).getJSONObject("value").getJSONArray("Phone").getJSONObject(0).getJSONObject("value");
		assertEquals("555", value(objPhone1, "Number"));
		assertEquals("WORK", value(objPhone1, "Type"));
		JSONObject objPhone2 = arrAddr.getJSONObject(0).getJSONObject("value").getJSONArray("Phone").getJSONObject(1).getJSONObject("value");
		assertEquals("556", value(objPhone2, "Number"));
		assertEquals("HOME", value(objPhone2, "Type"));
		JSONObject objAddr2 = arrAddr.getJSONObject(1).getJSONObject("value");
		assertEquals("777", value(objAddr2.getJSONArray("Phone").getJSONObject(0).getJSONObject("value"), "Number"));
		assertEquals("Paris", value(objAddr2, "City"));
		JSONObject objAddr3 = arrAddr.getJSONObject(2).getJSONObject("value");
		assertEquals("Main St", value(objAddr3, "Line"));
		assertEquals("999", value(objAddr3.getJSONArray("Phone").getJSONObject(0).getJSONObject("value"), "Number"));
	}

	@Test
	public void addsTheCrosswalksTheCrosswalkConfigAsksFor() throws Exception {
		StandInFixture.standIn().load(new JSONObject(new String(getClass().getResourceAsStream("/rdm/cwconfig.json").readAllBytes(), StandardCharsets.UTF_8)));
		ReltioConnect conn = StandInFixture.connect();
		conn.readCWConfig(StandInFixture.tenantUrl(), "entities", "filter=equals(type,'configuration/entityTypes/RDMT_CWConfig')");
		String strIn = "{\"type\":\"configuration/entityTypes/HCP\",\"attributes\":{\"Kind\":[{\"value\":\"K1\"}],\"ID2\":[{\"value\":\"X-9\"}],"
				+ "\"Identifiers\":[{\"value\":{\"Type\":[{\"value\":\"DEA\"}],\"ID\":[{\"value\":\"D1\"}]}},{\"value\":{\"Type\":[{\"value\":\"NPI\"}],\"ID\":[{\"value\":\"N77\"}]}}]},"
				+ "\"crosswalks\":[{\"type\":\"configuration/sources/SRCX\",\"value\":\"r1\"}]}";
		JSONArray arrCW = new JSONObject(conn.addCrosswalk(strIn)).getJSONArray("crosswalks");
		// Three crosswalks: the input's own, then SRCY built from ID2 "X-9", then NPI from the NPI
		// identifier; the DEA identifier adds none.
		assertEquals(3, arrCW.length());
		JSONObject objY = arrCW.getJSONObject(1);
		assertEquals("configuration/sources/SRCY|X-9|T1|true|false", objY.getString("type") + "|" + objY.getString("value") + "|" + objY.getString("sourceTable")
				+ "|" + objY.getBoolean("dataProvider") + "|" + objY.getBoolean("contributorProvider"));
		assertEquals("configuration/sources/NPI|N77", arrCW.getJSONObject(2).getString("type") + "|" + arrCW.getJSONObject(2).getString("value"));
		String strOther = strIn.replace("entityTypes/HCP", "entityTypes/HCO");
		// For HCO the output equals the input re-serialized through JSONObject, so no crosswalk is
		// added, and both sides of the comparison share JSONObject's key order.
		assertEquals(new JSONObject(strOther).toString(), conn.addCrosswalk(strOther));
	}
}
