/*
 * Tests load the HCP mapping config with its defaults filled in, fill concat templates into
 * records, and parse delimited records into FlatFileRecord objects, checking dates and RDM lookup
 * codes on the way. The config path here is shared with the other flat-file tests through CONFIG.
 * The lookup switch on FlatFileRecord is static, so the test that turns it on relies on the @After
 * method to turn it off again.
 */
package brivibex.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import brivibex.StandInFixture;


/**
 * A mapping config is loaded and defaulted (ConfigFile), concat templates are filled in
 * (Preprocessor) and a flat record is parsed against it (FlatFileRecord load/load2), with date and
 * lookup conversion.
 */
public class FlatFileRecordTest {

	/**
	 * A file path taken from the test classpath, since ConfigFile loads from a path.
	 */
	static final String CONFIG = FlatFileRecordTest.class.getResource("/flatfile/hcp_config.json").getPath();

	@After
	public void lookupsOff() {
		// Runs after every test, so a failing assertion cannot leave lookups on for the next test.
		FlatFileRecord.set_enableLookups(false);
	}

	@Test
	public void loadConfigAndParseRecord() throws Exception {
		JSONObject config = ConfigFile.loadConfigFileJSON(CONFIG);
		JSONObject entityDef = config.getJSONArray("entityDefs").getJSONObject(0);
		JSONObject firstName = entityDef.getJSONArray("entityFieldDefs").getJSONObject(0);
		// defaults filled in by the loader
		assertEquals(0, firstName.getInt("entityType"));
		// The query path is built from the field name as attributes.<name>; the key is spelt
		// reltoQuery.
		assertEquals("attributes.FirstName", firstName.getString("reltoQuery"));
		JSONObject phoneNumber = entityDef.getJSONArray("entityFieldDefs").getJSONObject(4).getJSONArray("attributes").getJSONObject(0);
		// A nested attribute gets a path into the value object, with |0 choosing its first
		// element.
		assertEquals("value.Number|0", phoneNumber.getString("reltioFieldPath"));

		StringBuilder sbError = new StringBuilder();
		// With the quote argument set, the surrounding quotes are stripped from each field before
		// use.
		FlatFileRecord rec = FlatFileRecord.load("\"FFR-1\"|\"\"|\"Anna\"|\"Berg\"|\"25.12.1970\"|\"1\"|\"US\"|\"555 1\"",
				"\\|", "\"", entityDef, "", "", null, sbError);
		assertEquals("", sbError.toString());
		assertEquals("FFSRC", rec.get_dataSourceName());
		assertEquals("FFR-1", rec.get_dataSourceValue());
		assertEquals("US", rec.get_country());
		// Keys join the attribute name with its flat-file index, so Number at index 7 becomes
		// Number7.
		Map<String, String> values = rec.getFlatFileValues(entityDef.getJSONArray("entityFieldDefs").getJSONObject(4), false, sbError);
		assertEquals("555 1", values.get("Number7"));
		assertEquals("MOB", values.get("TypeMOB"));
		// an override data source name and country win over the config
		rec = FlatFileRecord.load("FFR-2||Bo|Lund||||", "\\|", "", entityDef, "OTHER", "FR", null, sbError);
		assertEquals("OTHER", rec.get_dataSourceName());
		assertEquals("FR", rec.get_country());
	}

	@Test
	public void concatTemplateFillsItsField() throws Exception {
		JSONObject entityDef = new JSONObject("{\"entityFieldDefs\":[{\"name\":\"FullName\",\"attributes\":["
				+ "{\"name\":\"FullName\",\"flatFileIndex\":3,\"preprocess_concat\":\"[1] [2]\"}]}]}");
		StringBuilder sbError = new StringBuilder();
		// Fields 1 and 2 are joined with the space from the template into the empty last field.
		assertEquals("x|Anna|Berg|Anna Berg", Preprocessor.ReplaceStringConcatsInRecord("x|Anna|Berg|", "\\|", "", entityDef, sbError));
		// an empty part empties the whole template
		assertEquals("\"x\"|\"\"|\"Berg\"|\"\"", Preprocessor.ReplaceStringConcatsInRecord("\"x\"|\"\"|\"Berg\"|\"old\"", "\\|", "\"", entityDef, sbError));
	}

	@Test
	public void dateFieldIsConvertedAndABadDateReported() throws Exception {
		JSONObject entityDef = ConfigFile.loadConfigFileJSON(CONFIG).getJSONArray("entityDefs").getJSONObject(0);
		JSONObject dob = entityDef.getJSONArray("entityFieldDefs").getJSONObject(2).getJSONArray("attributes").getJSONObject(0);
		StringBuilder sbError = new StringBuilder();
		// load2 takes the entity definition before the delimiter and the country as its last value
		// argument.
		FlatFileRecord rec = FlatFileRecord.load2("FFR-3||A|B|25.12.1970|||", entityDef, "\\|", "", "US", sbError);
		// The day.month.year value 25.12.1970 becomes 1970-12-25 at midnight UTC.
		assertEquals("1970-12-25T00:00:00.000Z", rec.getValueCleansed(dob, sbError));
		assertEquals("", sbError.toString());

		rec = FlatFileRecord.load2("FFR-4||A|B|no date|||", entityDef, "\\|", "", "US", sbError);
		// An unparseable date gives an empty value and adds an error rather than throwing.
		assertEquals("", rec.getValueCleansed(dob, sbError));
		assertTrue(sbError.toString().contains("Failed to convert date field:  DoB"));
	}

	@Test
	public void lookupFieldTakesTheReltioCode() throws Exception {
		LookupFixture.addLookups();
		JSONObject entityDef = ConfigFile.loadConfigFileJSON(CONFIG).getJSONArray("entityDefs").getJSONObject(0);
		JSONObject gender = entityDef.getJSONArray("entityFieldDefs").getJSONObject(3).getJSONArray("attributes").getJSONObject(0);
		StringBuilder sbError = new StringBuilder();
		// A connection is given, yet the value stays raw until the static switch is on.
		FlatFileRecord rec = FlatFileRecord.load("FFR-5||A|B||1|US|", "\\|", "", entityDef, "", "", StandInFixture.connect(), sbError);
		// while lookups are off the raw code stays
		assertEquals("1", rec.getValueCleansed(gender, sbError));
		FlatFileRecord.set_enableLookups(true);
		// The switch acts on a record already loaded, so conversion happens at read time, not in
		// load: external code 1 of FF_GENDER maps to M.
		assertEquals("M", rec.getValueCleansed(gender, sbError));
		assertEquals("", sbError.toString());
		// an unknown code keeps its raw value and is reported
		rec = FlatFileRecord.load("FFR-6||A|B||9|US|", "\\|", "", entityDef, "", "", StandInFixture.connect(), sbError);
		// Unlike ExternallCodes, which empties an unknown code, the record keeps the raw value 9.
		assertEquals("9", rec.getValueCleansed(gender, sbError));
		assertFalse(sbError.toString().isEmpty());
	}
}
