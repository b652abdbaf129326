package brivibex.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import brivibex.ReltioConnect;
import brivibex.RequestLog;
import brivibex.StandInFixture;
import stubs.reltio.ReltioStandIn;

/**
 * Cumulative-update bodies are built from the compare (JsonBuilder.BuildCumulativeUpdateMessage)
 * and a flat file's changes are applied as DCRs with a review process (CumulativeUpdate.processFlatFile)
 * or as direct updates (processFlatFileRecord, config.RestServices getEntity/postCumulativeUpdate).
 */
public class CumulativeUpdateTest {

	/**
	 * Resolved from the test classpath to a file path, since processFlatFile and
	 * loadConfigFileJSON take paths.
	 */
	static final String EXT_INFO = CumulativeUpdateTest.class.getResource("/flatfile/extinfo_config.json").getPath();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Puts the entity of CompareTest into the tenant, with a crosswalk of source FFSRC. */
	static JSONObject putEntity(String strUri, String strXwalk) throws Exception {
		JSONObject entity = CompareTest.entity(strUri);
		// The crosswalk source is FFSRC, the same source the config gives the flat records.
		entity.put("crosswalks", new JSONArray().put(new JSONObject().put("type", "configuration/sources/FFSRC").put("value", strXwalk)
				.put("uri", strUri + "/crosswalks/x1")));
		// Written straight into the objects map by URI, replacing any object already held there.
		StandInFixture.standIn().objects.put(strUri, entity);
		return entity;
	}

	/** The change request whose external info has the RequestClientID, or null. */
	static JSONObject dcrOf(String strRequestClientId) throws Exception {
		// A change request without externalInfo compares against null and never matches.
		for (JSONObject dcr : StandInFixture.standIn().changeRequests.values())
			if (strRequestClientId.equals(dcr.optJSONObject("externalInfo") == null ? null : dcr.getJSONObject("externalInfo").optString("RequestClientID")))
				return dcr;
		return null;
	}

	static boolean reviewStarted(JSONObject dcr) throws Exception {
		// A review counts as started when any workflow task lists the request's URI among its
		// objectURIs.
		for (JSONObject task : StandInFixture.standIn().workflowApi.tasks.values())
			if (task.getJSONArray("objectURIs").toList().contains(dcr.getString("uri")))
				return true;
		return false;
	}

	@Test
	public void processFlatFileMakesAnUpdateOrInsertDcrPerRecord() throws Exception {
		putEntity("entities/ffu1", "FFU-1");
		putEntity("entities/ffu4", "FFU-4");
		File flatFile = folder.newFile("changes.txt");
		// Not created here: processFlatFile creates it when it writes the failing records.
		File errorFile = new File(folder.getRoot(), "errors.txt");
		// The short record sits between good ones so the test shows a failure does not stop the
		// records that follow it.
		Files.write(flatFile.toPath(), Arrays.asList("XWALK|ID|FIRST|LAST|DOB|GENDER|COUNTRY|MOBILE",
				"\"FFU-1\"|\"entities/ffu1\"|\"Anne\"|\"Berg\"|\"25.12.1970\"|\"M\"|\"US\"|\"\"",
				"\"FFU-BAD\"|\"entities/ffu1\"",
				"\"FFU-2\"|\"\"|\"Carl\"|\"Dahl\"|\"01.02.1960\"|\"M\"|\"US\"|\"555 2\"",
				"\"FFU-3\"|\"entities/ffu-none\"|\"Eva\"|\"Ek\"|\"\"|\"\"|\"US\"|\"\"",
				"\"FFU-4\"|\"entities/ffu4\"|\"Anna\"|\"Bergman\"|\"25.12.1970\"|\"M\"|\"US\"|\"\""), StandardCharsets.UTF_8);
		ReltioStandIn standIn = StandInFixture.standIn();

		CumulativeUpdate.processFlatFile(FlatFileRecordTest.CONFIG, EXT_INFO, flatFile.getPath(), errorFile.getPath(), "", "",
				StandInFixture.connect(), StandInFixture.tenantUrl(), StandInFixture.workflowUrl(), standIn.url());

		// an entity that exists: a DCR holding its change, under review; the entity itself unchanged
		JSONObject dcr1 = dcrOf("FFU-1");
		assertNotNull(dcr1);
		assertTrue(dcr1.toString(), dcr1.getJSONObject("changes").has("entities/ffu1"));
		assertTrue(reviewStarted(dcr1));
		// The stored entity keeps its old first name because the change waits in the request for
		// review.
		assertEquals("Anna", CreateEntityTest.firstValue(standIn.objects.get("entities/ffu1"), "FirstName"));
		// entities that do not exist (no id, unknown id): a DCR inserting them
		for (String strXwalk : new String[] { "FFU-2", "FFU-3" }) {
			JSONObject dcr = dcrOf(strXwalk);
			assertNotNull(strXwalk, dcr);
			// The crosswalk value appears quoted somewhere in the request, which is where an
			// insert carries it.
			assertTrue(dcr.toString(), dcr.toString().contains("\"" + strXwalk + "\""));
			assertTrue(reviewStarted(dcr));
		}
		// the failing record is written to the error file, the records after it are still sent
		List<String> errors = Files.readAllLines(errorFile.toPath(), StandardCharsets.UTF_8);
		// Only the short record fails; the unknown id is turned into an insert instead of an
		// error.
		assertEquals(errors.toString(), 1, errors.size());
		// Each error line starts with the "ERROR: " prefix and ends with the raw record.
		assertTrue(errors.get(0).startsWith("ERROR: ") && errors.get(0).endsWith("|\"FFU-BAD\"|\"entities/ffu1\""));
		JSONObject dcr4 = dcrOf("FFU-4");
		assertNotNull(dcr4);
		assertTrue(dcr4.toString(), dcr4.getJSONObject("changes").has("entities/ffu4"));
		assertTrue(reviewStarted(dcr4));
	}

	@Test
	public void processFlatFileRecordUpdatesAnExistingEntityAndCreatesAMissingOne() throws Exception {
		putEntity("entities/ffu5", "FFU-5");
		JSONObject config = ConfigFile.loadConfigFileJSON(FlatFileRecordTest.CONFIG);
		ReltioConnect conn = StandInFixture.connect();
		StringBuilder sbError = new StringBuilder();
		// A direct update with no review: only the last name differs, and the stored LastName
		// array then holds the new value.
		CumulativeUpdate.processFlatFileRecord(config, "FFU-5|entities/ffu5|Anna|Lind|25.12.1970|M|US|", conn, StandInFixture.tenantUrl(), "", "", new RequestLog(), sbError);
		JSONArray lastNames = StandInFixture.standIn().objects.get("entities/ffu5").getJSONObject("attributes").getJSONArray("LastName");
		assertTrue(lastNames.toString(), lastNames.toString().contains("\"Lind\""));

		// The URI is unknown to the tenant, so the record is created and can only be found by its
		// crosswalk.
		CumulativeUpdate.processFlatFileRecord(config, "FFU-6|entities/ffu-none6|Otto|Nord|||US|", conn, StandInFixture.tenantUrl(), "", "", new RequestLog(), sbError);
		assertEquals("Otto", CreateEntityTest.firstValue(CreateEntityTest.byCrosswalk("FFU-6"), "FirstName"));
	}

	@Test
	public void updateBodyHoldsTheChangesWithTheRecordsCrosswalk() throws Exception {
		putEntity("entities/ffu7", "FFU-7");
		JSONObject config = ConfigFile.loadConfigFileJSON(FlatFileRecordTest.CONFIG);
		String strBody = CumulativeUpdate.getUpdateJsonForFfRecord(config, "FFU-7|entities/ffu7|Anne|Berg|25.12.1970|M|US|555 7",
				StandInFixture.connect(), StandInFixture.tenantUrl(), "", new RequestLog(), new StringBuilder());
		JSONArray body = new JSONArray(strBody);
		// Last name, date and gender equal the stored ones, so only the first name and the new
		// phone give items, in that order.
		assertEquals(strBody, 2, body.length());
		JSONObject firstName = body.getJSONObject(0);
		assertEquals("INSERT_ATTRIBUTE", firstName.getString("type"));
		assertEquals("entities/ffu7/attributes/FirstName", firstName.getString("uri"));
		// newValue is an array of value objects, even for one value.
		assertEquals("[{\"value\":\"Anne\"}]", firstName.getJSONArray("newValue").toString());
		assertEquals("configuration/sources/FFSRC", firstName.getJSONObject("crosswalk").getString("type"));
		assertEquals("FFU-7", firstName.getJSONObject("crosswalk").getString("value"));
		JSONObject phone = body.getJSONObject(1).getJSONArray("newValue").getJSONObject(0).getJSONObject("value");
		assertEquals("555 7", phone.getJSONArray("Number").getJSONObject(0).getString("value"));

		// the JSON-only variant gives the insert body and the external info
		String strDcrJson = CumulativeUpdate.processFlatFileRecordDcrToJSON(config, ConfigFile.loadConfigFileJSON(EXT_INFO),
				"FFU-8||Ida|Holm||||", StandInFixture.connect(), StandInFixture.tenantUrl(), "", "", new RequestLog(), new StringBuilder());
		// The result joins the insert body and the external info with a pipe; parts[0] is the body
		// and parts[1] the external info.
		String[] parts = strDcrJson.split("\\|");
		assertEquals("Ida", new JSONArray(parts[0]).getJSONObject(0).getJSONObject("attributes").getJSONArray("FirstName").getJSONObject(0).getString("value"));
		// The external info's RequestClientID is the record's crosswalk value, the same key dcrOf
		// searches by.
		assertEquals("FFU-8", new JSONObject(parts[1]).getString("RequestClientID"));
	}
}
