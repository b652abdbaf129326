package brivibex.dcr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import brivibex.config.Compare;

/**
 * Compare.queryJSONObject walks a dot path through a Reltio entity: "key", "key|*", "key|name=value",
 * "key|N"; it always answers a JSONArray, or null where the path finds nothing.
 */
public class queryJSONObjectTest {

	private final JSONObject entity = new JSONObject("{\"uri\":\"entities/q1\",\"attributes\":{"
			+ "\"FirstName\":[{\"value\":\"Anna\",\"ov\":true,\"uri\":\"entities/q1/attributes/FirstName/a\"},"
			+ "               {\"value\":\"Ann\",\"ov\":false,\"uri\":\"entities/q1/attributes/FirstName/b\"}],"
			+ "\"Phone\":[{\"uri\":\"entities/q1/attributes/Phone/p1\",\"value\":{\"Number\":[{\"value\":\"111\"}],\"Type\":[{\"value\":\"MOB\"}]}},"
			+ "           {\"uri\":\"entities/q1/attributes/Phone/p2\",\"value\":{\"Number\":[{\"value\":\"222\"}],\"Type\":[{\"value\":\"FAX\"}]}}],"
			+ "\"Nick\":null}}");

	@Test
	public void plainPathGivesTheValuesArray() throws Exception {
		JSONArray arr = Compare.queryJSONObject(entity, "attributes.FirstName");
		assertEquals(2, arr.length());
		assertEquals("Anna", arr.getJSONObject(0).getString("value"));
		// a single object at the end of the path comes wrapped in a one-item array
		assertEquals("entities/q1", Compare.queryJSONObject(entity, "uri").getString(0));
	}

	@Test
	public void pathThroughAnArrayCollectsFromEveryElement() throws Exception {
		JSONArray arr = Compare.queryJSONObject(entity, "attributes.Phone.value.Number");
		assertEquals(2, arr.length());
		assertEquals("222", arr.getJSONObject(1).getString("value"));
		// "|*" runs the rest of the path on each element and flattens the results
		arr = Compare.queryJSONObject(entity, "attributes.Phone|*.value.Type");
		assertEquals("FAX", arr.getJSONObject(1).getString("value"));
	}

	@Test
	public void criteriaAndIndexPickOneElement() throws Exception {
		JSONArray arr = Compare.queryJSONObject(entity, "attributes.FirstName|value=Ann.uri");
		assertEquals("entities/q1/attributes/FirstName/b", arr.getString(0));
		arr = Compare.queryJSONObject(entity, "attributes.Phone|1.value.Number|0");
		assertEquals("222", arr.getJSONObject(0).getString("value"));
	}

	@Test
	public void missingKeyUnmatchedCriteriaAndJsonNullGiveNull() throws Exception {
		assertNull(Compare.queryJSONObject(entity, "attributes.LastName"));
		assertNull(Compare.queryJSONObject(entity, "attributes.FirstName|value=Bob"));
		assertNull(Compare.queryJSONObject(entity, "attributes.Phone.value.Email"));
		assertNull(Compare.queryJSONObject(entity, "attributes.Nick"));
	}
}
