/*
 * Runs the field checks and extract building of PrepareOKHelper and PrepareNonOKHelper on JSON
 * entities, with configs written to temporary files because the readers take paths. Required-field
 * configs give alternatives as an OrCondition of AndConditions, each naming an entity nodePath and
 * the flat field it fills. The checks collect VrExportAttribute values keyed by flat field name,
 * and buildExtractString lays them out by flatFileIndex as a row separated by bars. The lookup
 * test needs gender mappings loaded into the RDM of ReltioStandIn and a ReltioConnect code cache
 * that holds them.
 */
package brivibex.dcr;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import brivibex.ReltioConnect;
import brivibex.StandInFixture;
import brivibex.entities.QiDcr;
import brivibex.entities.QiDcrExport;
import brivibex.entities.VrExportAttribute;
import stubs.reltio.ReltioStandIn;

/**
 * PrepareOKHelper (required fields, request type, VR row) and PrepareNonOKHelper (
 * readConfig/pickConfig/buildExtractString) and PrepareExternalHelper (CheckAndCondition), with configs
 * in the formats their readers expect.
 */
public class PrepareHelpersTest {

	/**
	 * JUnit's TemporaryFolder gives each test a fresh folder and deletes it afterwards, so config
	 * files written by one test are not seen by another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** OneKey required fields for a French workplace: name and phone, or name and email. */
	private static final String OK_REQ_FIELDS = "[{\"Name\":\"HCO\",\"Country\":\"FR\",\"OrCondition\":["
			+ "{\"AndCondition\":[{\"nodePath\":\"attributes.Name\",\"flatFieldName\":\"WKP_NAME\"},{\"nodePath\":\"attributes.Phone\",\"flatFieldName\":\"WKP_PHONE\"}]},"
			+ "{\"AndCondition\":[{\"nodePath\":\"attributes.Name\",\"flatFieldName\":\"WKP_NAME\"},{\"nodePath\":\"attributes.Email\",\"flatFieldName\":\"WKP_EMAIL\"}]}]}]";

	/** Client config that makes the phone optional in the first alternative. */
	private static final String OK_REQ_FIELDS_CUSTOM = "[{\"Name\":\"HCO\",\"Country\":\"FR\",\"OrCondition\":["
			+ "{\"AndCondition\":[{\"flatFieldName\":\"WKP_PHONE\",\"required\":false}]}]}]";

	/** Vendor config: every country's HCP has a last name at 1 and a first name at 2; DE adds gender at 4. */
	private static final String VENDOR_CONFIG = "[{\"VendorName\":\"IQV\",\"entities\":["
			+ "{\"Name\":\"HCP\",\"Country\":\"*\",\"DataSource\":\"IQV_SRC\",\"AndCondition\":["
			+ "{\"nodePath\":\"attributes.LastName\",\"flatFieldName\":\"LAST_NAME\",\"flatFileIndex\":1},"
			+ "{\"nodePath\":\"attributes.FirstName\",\"flatFieldName\":\"FIRST_NAME\",\"flatFileIndex\":2}]},"
			+ "{\"Name\":\"HCP\",\"Country\":\"DE\",\"DataSource\":\"IQV_SRC\",\"AndCondition\":["
			+ "{\"nodePath\":\"attributes.Gender\",\"flatFieldName\":\"GENDER\",\"flatFileIndex\":4,\"required\":false}]}]}]";

	/**
	 * Writes the text to a new UTF-8 file in the temporary folder and returns its path, the form
	 * that readReqFieldsConfig and readConfig take.
	 */
	private String file(String strContent) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), strContent.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	/**
	 * Wraps raw attribute JSON text into an HCO entity.
	 */
	private static JSONObject hco(String strAttributes) {
		return new JSONObject("{\"type\":\"configuration/entityTypes/HCO\",\"attributes\":{" + strAttributes + "}}");
	}

	@Test
	public void oneKeyWorkplaceRequestGetsVendorIdAndVrRow() throws Exception {
		PrepareOKHelper helper = new PrepareOKHelper();
		// The second file is the client config, which marks WKP_PHONE not required, so the name
		// alone satisfies the first alternative here.
		helper.readReqFieldsConfig(file(OK_REQ_FIELDS), file(OK_REQ_FIELDS_CUSTOM));
		JSONObject entity = hco("\"Name\":[{\"value\":\"Clinique du Parc\",\"dcr\":true}]");

		HashMap<String, VrExportAttribute> mapValues = new HashMap<>();
		StringBuilder sbError = new StringBuilder();
		// Only Name is present and flagged dcr, so its value is collected under WKP_NAME with
		// IsDcr set.
		Assert.assertTrue(sbError.toString(), helper.hasRequiredFields(entity, "FR", mapValues, sbError));
		Assert.assertEquals("Clinique du Parc", mapValues.get("WKP_NAME").Value);
		Assert.assertTrue(mapValues.get("WKP_NAME").IsDcr);

		QiDcr qi = new QiDcr();
		qi.RequestType = "WORKPLACE";
		qi.RequestProcess = "U";
		qi.Workplace_ID = "entities/W1";
		// The workplace has a Reltio crosswalk and one of source OK, whose value WFR00001 is the
		// vendor id the request type check finds.
		qi.xArray = new JSONArray("[{\"entityType\":\"HCO\",\"objectURI\":\"entities/W1\",\"crosswalk\":["
				+ "{\"type\":\"configuration/sources/Reltio\",\"value\":\"W1\"},{\"type\":\"configuration/sources/OK\",\"value\":\"WFR00001\"}]}]");
		StringBuilder sbVR = new StringBuilder();
		// A WORKPLACE request gives type W; with the vendor id found, the request stays an update
		// (U), Workplace_ID takes WFR00001 in place of the entity uri, and the VR row in sbVR
		// carries it.
		String strType = helper.CheckRequestType(null, qi, new QiDcrExport(), "OK", sbError, sbVR);

		Assert.assertEquals("W", strType);
		Assert.assertEquals("U", qi.RequestProcess);
		Assert.assertEquals("WFR00001", qi.Workplace_ID);
		Assert.assertTrue(sbVR.toString(), sbVR.toString().contains("\"WFR00001\""));
	}

	@Test
	public void recordMissingRequiredFieldIsRefused() throws Exception {
		PrepareOKHelper helper = new PrepareOKHelper();
		// An empty path means no client config, so the base rules apply unchanged.
		helper.readReqFieldsConfig(file(OK_REQ_FIELDS), "");
		HashMap<String, VrExportAttribute> mapValues = new HashMap<>();
		StringBuilder sbError = new StringBuilder();

		// Without Name neither alternative holds, so the result is false, nothing is collected,
		// and the error names the missing node.
		boolean bOk = helper.hasRequiredFields(hco("\"Phone\":[{\"value\":\"0140000000\"}]"), "FR", mapValues, sbError);

		Assert.assertFalse(bOk);
		Assert.assertTrue(mapValues.isEmpty());
		Assert.assertTrue(sbError.toString(), sbError.toString().contains("REQUIRED Node 'attributes.Name' not found"));
	}

	@Test
	public void secondOrConditionIsTakenWhenTheFirstFails() throws Exception {
		PrepareOKHelper helper = new PrepareOKHelper();
		helper.readReqFieldsConfig(file(OK_REQ_FIELDS), "");
		HashMap<String, VrExportAttribute> mapValues = new HashMap<>();
		StringBuilder sbError = new StringBuilder();

		// The first alternative fails on the missing Phone and leaves a note about
		// attributes.Phone in sbError, while the second succeeds on Name and Email; only the
		// passing alternative's fields are collected.
		boolean bOk = helper.hasRequiredFields(hco("\"Name\":[{\"value\":\"Clinique\"}],\"Email\":[{\"value\":\"a@b.fr\",\"dcr\":true}]"), "FR", mapValues, sbError);

		Assert.assertTrue(bOk);
		Assert.assertEquals("a@b.fr", mapValues.get("WKP_EMAIL").Value);
		Assert.assertFalse(mapValues.containsKey("WKP_PHONE"));
		Assert.assertTrue(sbError.toString().contains("attributes.Phone"));

		// the same record with no DCR value has no required fields
		bOk = helper.hasRequiredFields(hco("\"Name\":[{\"value\":\"Clinique\"}],\"Email\":[{\"value\":\"a@b.fr\"}]"), "FR", mapValues, sbError);
		Assert.assertFalse(bOk);
		Assert.assertTrue(sbError.toString().contains("Record without DCR data found."));
	}

	@Test
	public void failedVendorIdLookupTurnsUpdateIntoInsert() throws Exception {
		QiDcr qi = new QiDcr();
		qi.RequestType = "WORKPLACE";
		qi.RequestProcess = "U";
		qi.Workplace_ID = "entities/W2";
		qi.xArray = new JSONArray("[{\"entityType\":\"HCO\",\"objectURI\":\"entities/W2\",\"crosswalk\":[{\"type\":\"configuration/sources/Reltio\",\"value\":\"W2\"}]}]");
		StringBuilder sbVR = new StringBuilder();
		StringBuilder sbError = new StringBuilder();

		// With no crosswalk of source OK the vendor id is not found, so the request is turned into
		// an insert with an empty Workplace_ID, and no error is reported.
		new PrepareOKHelper().CheckRequestType(null, qi, new QiDcrExport(), "OK", sbError, sbVR);

		Assert.assertEquals("I", qi.RequestProcess);
		Assert.assertEquals("", qi.Workplace_ID);
		Assert.assertEquals("", sbError.toString());
	}

	@Test
	public void vendorExtractRowFromMergedConfig() throws Exception {
		// readConfig loads the vendor config from the file, and pickConfig merges the DE entry for
		// HCP onto the vendor's * entry.
		Map<String, JSONObject> mapConfig = PrepareNonOKHelper.readConfig(file(VENDOR_CONFIG));
		PrepareNonOKHelper helper = new PrepareNonOKHelper();
		JSONObject config = helper.pickConfig(mapConfig, "IQV", "DE", "HCP");
		// The DE entry is merged onto the vendor's "*" entry: its conditions follow the template's.
		Assert.assertEquals(3, config.getJSONArray("AndCondition").length());
		// maxFlatFileIndex is the highest flatFileIndex across the merged conditions: indexes 1, 2
		// and 4 give 4.
		Assert.assertEquals(4, config.getInt("maxFlatFileIndex"));

		JSONObject entity = new JSONObject("{\"type\":\"configuration/entityTypes/HCP\",\"attributes\":{"
				+ "\"LastName\":[{\"value\":\"Schmidt\",\"dcr\":true}],\"FirstName\":[{\"value\":\"Anna\"}],\"Gender\":[{\"value\":\"F\"}]}}");
		HashMap<String, VrExportAttribute> mapValues = new HashMap<>();
		StringBuilder sbError = new StringBuilder();
		// All three nodes are present, so LAST_NAME, FIRST_NAME and GENDER are each collected.
		Assert.assertTrue(helper.CheckAndCondition(entity, config.getJSONArray("AndCondition"), mapValues, sbError));

		String strRow = helper.buildExtractString(mapValues, config.getInt("maxFlatFileIndex"), config.getString("DataSource"), "DE", null);
		// The row opens with a bar and has one column for each index from 1 to 4, and index 3 has
		// no field, so it stays empty.
		Assert.assertEquals("|Schmidt|Anna||F", strRow);
		// without the optional gender the row still has a column for each index up to the highest
		mapValues.remove("GENDER");
		Assert.assertEquals("|Schmidt|Anna||", helper.buildExtractString(mapValues, 4, "IQV_SRC", "DE", null));
	}

	@Test
	public void conditionLookupHeaderReachesTheExtractValue() throws Exception {
		// nodeValueField picks the attribute's lookupCode instead of its value, and lookupHeader
		// is carried through to the collected attribute.
		JSONArray andConditions = new JSONArray("[{\"nodePath\":\"attributes.Gender\",\"nodeValueField\":\"lookupCode\",\"flatFieldName\":\"GENDER\","
				+ "\"flatFileIndex\":3,\"lookupCode\":\"GENDER\",\"lookupHeader\":\"LKUP_GENDER\"}]");
		JSONObject entity = new JSONObject("{\"attributes\":{\"Gender\":[{\"value\":\"Female\",\"lookupCode\":\"F\"}]}}");
		HashMap<String, VrExportAttribute> mapValues = new HashMap<>();

		Assert.assertTrue(new PrepareNonOKHelper().CheckAndCondition(entity, andConditions, mapValues, new StringBuilder()));

		VrExportAttribute gender = mapValues.get("GENDER");
		// The value is F, not Female, because nodeValueField names lookupCode.
		Assert.assertEquals("F", gender.Value);
		Assert.assertEquals("LKUP_GENDER", gender.LookupHeader);
		Assert.assertEquals(3, gender.flatFileIndex);
	}

	/**
	 * Reltio gender codes F and M mapped to IQV_SRC codes 2 and 1 for DE in the stand-in's RDM. The
	 * lookup cache of ReltioConnect is loaded once per JVM: it is emptied when it misses them.
	 */
	private static ReltioConnect connectWithGenderLookups() throws Exception {
		ReltioStandIn standIn = StandInFixture.standIn();
		// The class lock keeps two tests from loading the mappings or clearing the cache at the
		// same time.
		synchronized (PrepareHelpersTest.class) {
			// The presence of NOK_GENDER/F shows the mappings are already loaded, so a repeated
			// call does not load them twice.
			if (!standIn.rdmApi.lookups.containsKey("NOK_GENDER/F")) {
				JSONArray lookups = new JSONArray();
				// The Reltio codes F and M each get one IQV_SRC value, the codes 2 and 1.
				for (String[] code : new String[][] { { "F", "2" }, { "M", "1" } }) {
					JSONObject value = new JSONObject().put("code", code[1]).put("value", "DE:").put("enabled", true).put("downStreamDefaultValue", false);
					lookups.put(new JSONObject().put("type", "rdm/lookupTypes/NOK_GENDER").put("tenantId", StandInFixture.RDM_TENANT).put("code", code[0])
							.put("enabled", true).put("sourceMappings", new JSONArray().put(new JSONObject().put("source", "IQV_SRC").put("values", new JSONArray().put(value)))));
				}
				standIn.rdmApi.load(new JSONObject().put("lookups", lookups));
			}
			// m_objRDMCode is a static cache shared by every ReltioConnect; if it lacks
			// NOK_GENDER:F, clearCodes empties it so that the next connection can load the
			// mappings.
			if (!ReltioConnect.m_objRDMCode.containsKey("NOK_GENDER:F")) {
				StandInFixture.clearCodes();
			}
		}
		return StandInFixture.connect();
	}

	@Test
	public void extractRowTranslatesLookupValuesAndEmptiesOnesWithoutVendorCode() throws Exception {
		ReltioConnect conn = connectWithGenderLookups();
		PrepareNonOKHelper helper = new PrepareNonOKHelper();
		HashMap<String, VrExportAttribute> mapValues = new HashMap<>();
		mapValues.put("LAST_NAME", new VrExportAttribute("Schmidt", "-", "", true, 1, null));
		mapValues.put("GENDER", new VrExportAttribute("F", "GENDER", "", false, 2, "NOK_GENDER"));
		// GENDER at index 2 names the lookup type NOK_GENDER, so its Reltio code F is written as
		// the IQV_SRC code 2 for DE, giving |Schmidt|2.
		Assert.assertEquals("|Schmidt|2", helper.buildExtractString(mapValues, 2, "IQV_SRC", "DE", conn));

		// A Reltio code the lookups don't map for the vendor leaves its column empty.
		mapValues.put("GENDER", new VrExportAttribute("X", "GENDER", "", false, 2, "NOK_GENDER"));
		Assert.assertEquals("|Schmidt|", helper.buildExtractString(mapValues, 2, "IQV_SRC", "DE", conn));

		// A lookup that cannot be made fails the row instead of giving an empty one.
		try {
			// With a null connection no lookup can be made, so the call throws instead of
			// returning a row.
			helper.buildExtractString(mapValues, 2, "IQV_SRC", "DE", null);
			Assert.fail("built a row without its lookup");
		} catch (Exception e) {
			Assert.assertTrue(e.getMessage(), e.getMessage().startsWith("Failed while code coversion"));
		}
	}
}
