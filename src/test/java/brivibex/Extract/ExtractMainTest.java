package brivibex.Extract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import brivibex.ReltioConnect;
import brivibex.StandInFixture;
import stubs.reltio.ReltioStandIn;

/**
 * Extract_Main as an ETL step calls it, with the shipped config and records
 * (programs/Extract/) and the stand-in holding stubs/data/programs.json.
 */
public class ExtractMainTest {

	/**
	 * Lines of records.txt are read once and shared by every test; parse picks a line by its
	 * zero-based index.
	 */
	private static List<String> records;

	@BeforeClass
	public static void initialize() throws Exception {
		ReltioStandIn standIn = StandInFixture.standIn();
		standIn.load(new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/programs.json")), StandardCharsets.UTF_8)));
		records = Files.readAllLines(Paths.get("programs/Extract/records.txt"));
		// The 7-argument initialize finds the RDM URL and the locale list only beside a jar; in the
		// tests the code cache is loaded from the stand-in first, and initialize keeps what is cached.
		if (!ReltioConnect.m_objRDMCode.containsKey("LKUP_IMS_PHONE_TYPE:MOB")) {
			StandInFixture.clearCodes();
			StandInFixture.connect().CacheCodes();
		}
		new Extract_Main().initialize(ReltioStandIn.USER, ReltioStandIn.PASSWORD, StandInFixture.BASIC_AUTH, standIn.authUrl(),
				StandInFixture.tenantUrl(), "programs/Extract/extract.cfg", false);
	}

	private static Extract_Main parse(Extract_Main ext, int nRecord) throws Exception {
		// The limit of 3 keeps any later pipes inside the JSON, so "HCP|I|{...|...}" still gives
		// exactly three parts.
		String[] parts = records.get(nRecord).split("\\|", 3);
		String strUri = new JSONObject(parts[2]).getString("uri");
		// The id is the text after the last '/', so "entities/0XtrBad1" gives "0XtrBad1"; a uri
		// with no '/' is passed whole.
		ext.parseCurrentInputRecord(parts[2], "ETL", "1", parts[0], parts[1], strUri.substring(strUri.lastIndexOf('/') + 1));
		return ext;
	}

	@Test
	public void extractsAnEntityWithItsNestedRowsAndCrosswalks() throws Exception {
		Extract_Main ext = parse(new Extract_Main(), 0);
		assertEquals("OPERATION|Customer_ID|CUSTOMER_TYPE|FirstName|LastName|Gender|Country|Phone.Number^Type", ext.generateHeader("HCP"));
		// The fields follow the header order above, and the ^ in the last field joins a nested
		// Phone value's Number and Type, as Phone.Number^Type in the header.
		assertEquals("R|0XtrHcp1|HCP|Anna|Berg|2|US|555-0100^CEL", ext.extract_Entity());
		assertEquals("[R|0XtrHcp1|0XtrLoc1|1 Main St|Springfield|US]", ext.extract_Address().get("Location").toString());
		assertEquals("[R|0XtrHcp1|CD|1]", ext.extract_Specialty().toString());
		// The end-dated OK crosswalk is the only row with a date in its eighth field.
		assertEquals("[entities/HCP|0XtrHcp1|ETL|ETL-HCP-1|2024-01-02|2024-02-03|2024-02-03||, "
				+ "entities/HCP|0XtrHcp1|OK|WUSXTR001|2024-01-02|2024-02-03|2024-02-03|2024-03-01|, "
				+ "relations/HasAddress|0XtrHas1|ETL|ETL-HAS-1|2024-01-02|2024-02-03|2024-02-03||]", ext.getCrosswalks().toString());
	}

	@Test
	public void extractsARelation() throws Exception {
		Extract_Main ext = parse(new Extract_Main(), 2);
		assertEquals("R|0XtrAff1|Affiliation|0XtrHcp1|HCP|0XtrHco1|HCO|Active", ext.extract_Relation());
		assertEquals("[relations/Affiliation|0XtrAff1|ETL|ETL-AFF-1|2024-01-02|2024-02-03|2024-02-03||]", ext.getCrosswalks().toString());
	}

	@Test
	public void looksUpTheInactiveReasonOfAnEndDatedCrosswalkInTheTenant() throws Exception {
		Extract_Main ext = parse(new Extract_Main(), 0);
		assertEquals("VCR.L", ext.get_inactive_reason("HCP", "configuration/sources/OK", "WUSXTR001"));
	}

	@Test
	public void aRecordWithoutCountryDoesNotTakeThePreviousRecordsCountry() throws Exception {
		Extract_Main ext = parse(new Extract_Main(), 0);
		ext.extract_Entity();
		// The same instance reads record 1 right after record 0, so a Country kept from record 0
		// would show up as "US" in both rows below.
		parse(ext, 1);
		assertEquals("R|0XtrHco1|HCO|Springfield Clinic|", ext.extract_Entity());
		assertEquals("[R|0XtrHco1|0XtrLoc2|9 Elm Rd|Shelbyville|]", ext.extract_Address().get("Location").toString());
	}

	@Test
	public void aRecordWhoseJsonDoesNotParseGivesNoRows() throws Exception {
		Extract_Main ext = parse(new Extract_Main(), 0);
		try {
			// The attributes object is never closed, so parsing must throw, and the crosswalks
			// collected from record 0 must be gone by then.
			ext.parseCurrentInputRecord("{\"uri\":\"entities/0XtrBad1\",\"attributes\":{", "ETL", "1", "HCP", "I", "0XtrBad1");
			fail("parsed a record that did not parse");
		} catch (Exception e) {
			assertTrue(ext.getCrosswalks().isEmpty());
		}
	}
}
