package brivibex.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import brivibex.StandInFixture;
import stubs.reltio.ReltioStandIn;

/**
 * LOADED validation requests are exported to the workplace and the activity VR files
 * (QiVrExport.exportQiVr, QiDcrExport.exportQiDcr, buildQiEntity, WriteRow*).
 */
public class VrExportTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Builds a QIValidationRequest entity with RequestType, Status, a fixed RequestDate of
	 * 2020-01-15, user "user-" plus the id, one nested group attribute named strGroup, an Address
	 * with Village Bern and ID "A-" plus the id, and an FFVR crosswalk holding the id.
	 * strGroupAttributes is spliced in as raw JSON member text, so it must already be valid JSON.
	 */
	private static JSONObject vr(String strId, String strRequestType, String strStatus, String strGroup, String strGroupAttributes) {
		return new JSONObject("{\"uri\":\"entities/" + strId + "\",\"type\":\"configuration/entityTypes/QIValidationRequest\",\"attributes\":{"
				+ "\"RequestType\":[{\"value\":\"" + strRequestType + "\"}],\"Status\":[{\"value\":\"" + strStatus + "\"}],"
				+ "\"Request\":[{\"value\":{\"RequestDate\":[{\"value\":\"2020-01-15\"}],\"User\":[{\"value\":\"user-" + strId + "\"}]}}],"
				+ "\"" + strGroup + "\":[{\"value\":{" + strGroupAttributes + "}}],"
				+ "\"Address\":[{\"value\":{\"Village\":[{\"value\":\"Bern\"}],\"ID\":[{\"value\":\"A-" + strId + "\"}]}}]},"
				+ "\"crosswalks\":[{\"type\":\"configuration/sources/FFVR\",\"value\":\"" + strId + "\"}]}");
	}

	@Test
	public void exportQiVrWritesBothFiles() throws Exception {
		ReltioStandIn standIn = StandInFixture.standIn();
		// ffvr3 is a WORKPLACE request with status SENT; because the workplace file is expected to
		// hold just one data row, this case checks that only the LOADED request is exported.
		JSONObject[] vrs = { vr("ffvr1", "WORKPLACE", "LOADED", "Workplace", "\"UsualName\":[{\"value\":\"Clinic One\"}]"),
				vr("ffvr2", "Activity", "LOADED", "Individual", "\"FirstName\":[{\"value\":\"Anna\"}]"),
				vr("ffvr3", "WORKPLACE", "SENT", "Workplace", "\"UsualName\":[{\"value\":\"Clinic Sent\"}]") };
		for (JSONObject vr : vrs)
			standIn.objects.put(vr.getString("uri"), vr);
		File wkp = new File(folder.getRoot(), "wkp_vr.txt");
		File act = new File(folder.getRoot(), "act_vr.txt");
		// The finally block removes the seeded entities even when the export throws, so a failure
		// here cannot leave stale entities for later tests.
		try {
			new QiVrExport().exportQiVr(StandInFixture.connect(), StandInFixture.tenantUrl(), wkp.getPath(), act.getPath(), new StringBuilder());
		} finally {
			for (JSONObject vr : vrs)
				standIn.objects.remove(vr.getString("uri"));
		}
		List<String> wkpLines = Files.readAllLines(wkp.toPath(), StandardCharsets.UTF_8);
		List<String> actLines = Files.readAllLines(act.toPath(), StandardCharsets.UTF_8);
		// Two lines per file means one header plus one row; the list is passed as the message so a
		// failure shows the file's content.
		assertEquals(wkpLines.toString(), 2, wkpLines.size());
		assertEquals(actLines.toString(), 2, actLines.size());
		assertTrue(wkpLines.get(0).startsWith("PROCESS|REQUEST_DATE|"));
		// The row starts with the process "Q", then the request date widened to a midnight UTC
		// timestamp, two empty fields and the user. Every value is wrapped in double quotes.
		assertTrue(wkpLines.get(1), wkpLines.get(1).startsWith("\"Q\"|\"2020-01-15T00:00:00.000Z\"|\"\"|\"\"|\"user-ffvr1\"|"));
		assertTrue(wkpLines.get(1).contains("|\"Clinic One\"|") && wkpLines.get(1).endsWith("|\"A-ffvr1\""));
		assertTrue(actLines.get(1), actLines.get(1).contains("|\"Anna\"|") && actLines.get(1).endsWith("|\"A-ffvr2\""));
		// Finds the IND_NO_EMAIL column by its position in the header and checks that the row
		// holds an empty quoted value "\"\"" there.
		assertEquals("\"\"", actLines.get(1).split("\\|")[List.of(actLines.get(0).split("\\|")).indexOf("IND_NO_EMAIL")]);
		// header and row have the same columns
		assertEquals(wkpLines.get(0).split("\\|").length, wkpLines.get(1).split("\\|").length);
		assertEquals(actLines.get(0).split("\\|").length, actLines.get(1).split("\\|").length);
	}

	@Test
	public void exportQiDcrWritesBothFiles() throws Exception {
		// An HCO entity is expected in the workplace file and an HCP entity in the activity file;
		// both carry Status LOADED.
		ReltioStandIn standIn = StandInFixture.standIn();
		JSONObject[] loaded = { new JSONObject("{\"uri\":\"entities/ffhco1\",\"type\":\"configuration/entityTypes/HCO\",\"attributes\":{"
				+ "\"Name\":[{\"value\":\"Clinic Two\"}],\"Status\":[{\"value\":\"LOADED\"}]}}"),
				new JSONObject("{\"uri\":\"entities/ffhcp1\",\"type\":\"configuration/entityTypes/HCP\",\"attributes\":{"
						+ "\"FirstName\":[{\"value\":\"Jan\"}],\"Status\":[{\"value\":\"LOADED\"}]}}") };
		for (JSONObject obj : loaded)
			standIn.objects.put(obj.getString("uri"), obj);
		File wkp = new File(folder.getRoot(), "wkp_dcr.txt");
		File act = new File(folder.getRoot(), "act_dcr.txt");
		try {
			new QiDcrExport().exportQiDcr(StandInFixture.connect(), StandInFixture.tenantUrl(), wkp.getPath(), act.getPath(), new StringBuilder());
		} finally {
			for (JSONObject obj : loaded)
				standIn.objects.remove(obj.getString("uri"));
		}
		List<String> wkpLines = Files.readAllLines(wkp.toPath(), StandardCharsets.UTF_8);
		List<String> actLines = Files.readAllLines(act.toPath(), StandardCharsets.UTF_8);
		// Only the first and last header columns are pinned here, not the whole column list.
		assertTrue(wkpLines.get(0).startsWith("PROCESS|REQUEST_DATE|") && wkpLines.get(0).endsWith("|WKP_MANAGER_NAM|ADR_ID"));
		assertTrue(actLines.get(0).contains("|IND_FIRSTNAME|") && actLines.get(0).endsWith("|BRICK|ADR_ID"));
		assertTrue(wkpLines.toString(), wkpLines.get(1).contains("|\"Clinic Two\"|"));
		assertTrue(actLines.toString(), actLines.get(1).contains("|\"Jan\"|"));
	}

	@Test
	public void dcrEntityAndItsInfoMakeAnActivityRow() throws Exception {
		// The Address carries a dcrruleindex of 0, and its Country has both a display value and a
		// lookupCode, so the test can tell which one the writer uses.
		JSONObject hcp = new JSONObject("{\"uri\":\"entities/ffdcr1\",\"type\":\"configuration/entityTypes/HCP\",\"attributes\":{"
				+ "\"FirstName\":[{\"value\":\"Anna\"}],\"LastName\":[{\"value\":\"Berg\"}],"
				+ "\"Address\":[{\"dcrruleindex\":0,\"value\":{\"City\":[{\"value\":\"Bern\"}],\"Country\":[{\"value\":\"Switzerland\",\"lookupCode\":\"CH\"}]}}]},"
				+ "\"crosswalks\":[{\"type\":\"configuration/sources/FFSRC\",\"value\":\"FFDCR-1\"}]}");
		// The second array element supplies the request metadata: Process, User, and
		// RequestClientID, which ends up in OKRequestID.
		JSONObject info = new JSONObject().put("Process", "Q").put("User", "user9").put("RequestClientID", "VR-9");
		QiDcrExport export = new QiDcrExport();
		QiDcr qi = export.buildQiEntity(new JSONArray().put(hcp).put(info));
		// An HCP entity yields the request type ACTIVITY.
		assertEquals("ACTIVITY", qi.RequestType);
		assertEquals("VR-9", qi.OKRequestID);
		StringBuilder sbHeader = new StringBuilder();
		StringBuilder sbRow = new StringBuilder();
		export.WriteRowActVRToStringBuilder(sbHeader, null);
		export.WriteRowActVRToStringBuilder(sbRow, qi);
		String[] header = sbHeader.toString().split("\\|");
		// The row is split with limit -1 so that trailing empty fields are kept and the column
		// count can equal the header's.
		String[] row = sbRow.toString().split("\\|", -1);
		assertEquals(header.length, row.length);
		List<String> columns = java.util.Arrays.asList(header);
		assertEquals("\"user9\"", row[columns.indexOf("USER")]);
		assertEquals("\"Anna\"", row[columns.indexOf("IND_FIRSTNAME")]);
		assertEquals("\"Bern\"", row[columns.indexOf("ADR1_VILLAGE_LBL")]);
		// The country column gets the lookupCode CH rather than the value Switzerland, and City is
		// written to ADR1_VILLAGE_LBL.
		assertEquals("\"CH\"", row[columns.indexOf("ADR1_COUNTRY")]);
	}
}
