package brivibex.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import brivibex.ReltioConnect;
import brivibex.StandInFixture;

/**
 * The external codes of a delimited record are replaced by Reltio codes through the RDM lookups
 * (ExternallCodes.UpdateRecordWithInternalCodes), also inside a nested field of rows.
 */
public class ExternallCodesTest {

	private static final String CONFIG = "{\"entityDefs\":[{\"entityFieldDefs\":["
			+ "{\"name\":\"Gender\",\"attributes\":[{\"flatFileIndex\":1,\"dataType\":2,\"lookupHeader\":\"FF_GENDER\"}]},"
			+ "{\"name\":\"Specialities\",\"entityType\":5,\"flatFileIndex\":2,\"attributes\":["
			+ "  {\"name\":\"Specialty\",\"offset\":0,\"dataType\":2,\"lookupHeader\":\"FF_SPEC\"},{\"name\":\"Rank\",\"offset\":1}]}]}]}";

	@Test
	public void externalCodesBecomeReltioCodes() throws Exception {
		LookupFixture.addLookups();
		ReltioConnect conn = StandInFixture.connect();
		StringBuilder sbError = new StringBuilder();
		String strRecord = ExternallCodes.UpdateRecordWithInternalCodes("\"X1\"|\"1\"|\"10,1^20,2\"", "\\|", "\"",
				ConfigFile.loadConfigFile(CONFIG), conn, "FFSRC", "US", sbError);
		assertEquals("\"X1\"|\"M\"|\"CARD,1^ONC,2\"", strRecord);
		assertEquals("", sbError.toString());
	}

	@Test
	public void shortRowKeepsEmptyCellsAndUnknownCodeIsReported() throws Exception {
		LookupFixture.addLookups();
		ReltioConnect conn = StandInFixture.connect();
		StringBuilder sbError = new StringBuilder();
		JSONObject config = ConfigFile.loadConfigFile(CONFIG);
		// the second row has no Rank: its cell stays empty
		String strRecord = ExternallCodes.UpdateRecordWithInternalCodes("X2|2|10,1^20", "\\|", "", config, conn, "FFSRC", "US", sbError);
		assertEquals("X2|F|CARD,1^ONC,", strRecord);
		assertEquals("", sbError.toString());
		// a code the lookups do not know empties the field and is reported
		strRecord = ExternallCodes.UpdateRecordWithInternalCodes("X3|9|", "\\|", "", config, conn, "FFSRC", "US", sbError);
		assertEquals("X3||", strRecord);
		assertTrue(sbError.toString(), sbError.toString().contains("No lookup found.  FieldName:  Gender"));
	}
}
