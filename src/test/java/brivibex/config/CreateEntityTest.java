package brivibex.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import brivibex.StandInFixture;

/**
 * The insert JSON of a flat record is built (JsonBuilder.BuildEntityInsertMessage through
 * CreateEntity) and the entities of a flat file are created in the tenant (CreateEntity.processFlatFile,
 * config.RestServices.postCreateEntity).
 */
public class CreateEntityTest {

	/**
	 * JUnit makes a new folder before each test and removes it afterwards, so the flat file never
	 * outlives the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The tenant's object that has a crosswalk with the value, or null. */
	static JSONObject byCrosswalk(String strValue) throws Exception {
		for (JSONObject obj : StandInFixture.standIn().objects.values()) {
			JSONArray xwalks = obj.optJSONArray("crosswalks");
			// Objects with no crosswalks array are skipped by the null check in the loop
			// condition, not by an exception.
			for (int i = 0; xwalks != null && i < xwalks.length(); i++)
				if (strValue.equals(xwalks.getJSONObject(i).optString("value")))
					return obj;
		}
		// A null result is what the short-record check below relies on to prove nothing was
		// created.
		return null;
	}

	static String firstValue(JSONObject entity, String strAttribute) {
		// Only the first element of the attribute is read; getJSONArray throws if the entity has
		// no such attribute.
		return entity.getJSONObject("attributes").getJSONArray(strAttribute).getJSONObject(0).get("value").toString();
	}

	@Test
	public void processFlatFileCreatesTheEntitiesOfEveryGoodRecord() throws Exception {
		File flatFile = folder.newFile("hcp.txt");
		// A header row, a full record, a record with only three fields, and a record with blank
		// date, gender and mobile.
		Files.write(flatFile.toPath(), Arrays.asList("XWALK|ID|FIRST|LAST|DOB|GENDER|COUNTRY|MOBILE",
				"\"FFE-1\"|\"\"|\"Anna\"|\"Berg\"|\"25.12.1970\"|\"F\"|\"US\"|\"555 1\"",
				"\"FFE-BAD\"|\"\"|\"short\"",
				"\"FFE-2\"|\"\"|\"Bo\"|\"Lund\"|\"\"|\"\"|\"US\"|\"\""), StandardCharsets.UTF_8);
		StringBuilder sbError = new StringBuilder();
		CreateEntity.processFlatFile(FlatFileRecordTest.CONFIG, flatFile.getPath(), sbError, "", "", StandInFixture.connect(), StandInFixture.tenantUrl());

		JSONObject anna = byCrosswalk("FFE-1");
		assertNotNull(anna);
		assertEquals("configuration/entityTypes/HCP", anna.getString("type"));
		assertEquals("Anna", firstValue(anna, "FirstName"));
		// The day-first date from the file reaches the tenant as an ISO timestamp at midnight UTC.
		assertEquals("1970-12-25T00:00:00.000Z", firstValue(anna, "DoB"));
		// Phone is nested: its value is an object whose Number attribute holds the number itself.
		assertEquals("555 1", anna.getJSONObject("attributes").getJSONArray("Phone").getJSONObject(0).getJSONObject("value")
				.getJSONArray("Number").getJSONObject(0).getString("value"));
		// The crosswalk type is the config's source name under configuration/sources/.
		assertEquals("configuration/sources/FFSRC", anna.getJSONArray("crosswalks").getJSONObject(0).getString("type"));
		// the short record fails alone, and the record after it is still created
		assertNull(byCrosswalk("FFE-BAD"));
		// The error text carries the raw failing line, quotes included.
		assertTrue(sbError.toString(), sbError.toString().contains("|\"FFE-BAD\"|\"\"|\"short\""));
		JSONObject bo = byCrosswalk("FFE-2");
		assertEquals("Lund", firstValue(bo, "LastName"));
		// A blank mobile leaves the whole Phone attribute out rather than sending an empty one.
		assertFalse(bo.getJSONObject("attributes").has("Phone"));
	}

	@Test
	public void insertJsonTakesTheResolvedSourceNameAndLeavesOutAFieldMissingItsRequiredIndex() throws Exception {
		JSONObject entityDef = CompareTest.entityDef();
		StringBuilder sbError = new StringBuilder();
		JSONArray body = CreateEntity.buildJsonFromFlatFlieRecord("FFE-9||Cleo|Moe||||", entityDef, "", "", null, sbError);
		JSONObject entity = body.getJSONObject(0);
		JSONObject crosswalk = entity.getJSONArray("crosswalks").getJSONObject(0);
		assertEquals("configuration/sources/FFSRC", crosswalk.getString("type"));
		assertEquals("FFE-9", crosswalk.getString("value"));
		// Phone requires index 7, which is blank
		assertFalse(entity.getJSONObject("attributes").has("Phone"));
		// A plain attribute is sent as one bare value object, with no ov flag or uri.
		assertEquals("[{\"value\":\"Cleo\"}]", entity.getJSONObject("attributes").getJSONArray("FirstName").toString());
		// an override source name is the one the crosswalk takes
		body = CreateEntity.buildJsonFromFlatFlieRecord("FFE-9||Cleo|Moe||||", entityDef, "OTHER", "", null, sbError);
		assertEquals("configuration/sources/OTHER", body.getJSONObject(0).getJSONArray("crosswalks").getJSONObject(0).getString("type"));
		// The same StringBuilder served both builds, so neither of them reported an error.
		assertEquals("", sbError.toString());
	}
}
