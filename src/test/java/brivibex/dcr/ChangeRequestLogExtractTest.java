/*
 * Writes ChangeRequestLog entities through ChangeRequestLogEntity's builders and
 * ChangeRequestLogEntityExtract.updateDCRLogCofigEntity, then reads them back by crosswalk. The
 * first test turns a report config into a header line and one row of values, covering nested
 * paths, a linked entity, a regex-filtered multi-value, a date format, the run error and an
 * unknown path. The second test checks isEntityModified, which judges a Stage change against a
 * report start time.
 */
package brivibex.dcr;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Assert;
import org.junit.Test;

import brivibex.ReltioConnect;
import brivibex.RequestLog;
import brivibex.StandInFixture;

/**
 * ChangeRequestLog entities, written and read back through the Reltio stand-in, reported as one
 * row per a report config.
 */
public class ChangeRequestLogExtractTest {

	/**
	 * Each entry names a column and the path it reads. Pattern keeps only the values matching the
	 * regex, and Type Date with Format renders a millisecond time. REPORT_ERROR reports the
	 * StringBuilder passed to GetDetailReportValues, and a path outside changeRequestLog yields
	 * the text null.
	 */
	private static final String REPORT_CONFIG = "["
			+ "{\"HeaderName\":\"DCR\",\"Path\":\"changeRequestLog.attributes.DCRUri\"},"
			+ "{\"HeaderName\":\"Vendors\",\"Path\":\"changeRequestLog.attributes.Vendor\"},"
			+ "{\"HeaderName\":\"Client Request\",\"Path\":\"changeRequestLog.attributes.ExternalInfo.RequestClientID\"},"
			+ "{\"HeaderName\":\"Country\",\"Path\":\"changeRequestLog.attributes.ExternalInfo.Country\"},"
			+ "{\"HeaderName\":\"Linked\",\"Path\":\"changeRequestLog.attributes.LinkedDCRUri\"},"
			+ "{\"HeaderName\":\"Errors\",\"Path\":\"changeRequestLog.attributes.Logging.value.Message\",\"Pattern\":\"^ERR\"},"
			+ "{\"HeaderName\":\"Created\",\"Path\":\"changeRequestLog.createdTime\",\"Type\":\"Date\",\"Format\":\"yyyy-MM-dd\"},"
			+ "{\"HeaderName\":\"Run Error\",\"Path\":\"REPORT_ERROR\"},"
			+ "{\"HeaderName\":\"Unknown\",\"Path\":\"other.path\"}]";

	private static final String SOURCE = "ChangeRequestLog";
	private static final String TABLE = "DCR";

	/** Writes the ChangeRequestLog entity of a DCR as the feedback jobs do: built by createRouteJson, posted by updateDCRLogCofigEntity. */
	private static void writeLog(ReltioConnect conn, String strDcrId, JSONObject extInfo, String strStage, JSONArray arrLogging) throws Exception {
		Task tsk = new Task();
		tsk.dcrId = "changeRequests/" + strDcrId;
		// A null extInfo gives no DCR entity; otherwise the external info sits at index 1 behind
		// an empty entity at index 0, matching the Task.dcrEntity layout of ChangeRequestLogTests.
		tsk.dcrEntity = extInfo == null ? null : new JSONArray().put(new JSONObject()).put(extInfo);
		JSONObject body = ChangeRequestLogEntity.createRouteJson(tsk, strStage, new HashMap<>(), arrLogging, "configuration/sources/" + SOURCE, TABLE);
		StringBuilder sbError = new StringBuilder();
		// The body goes as a one-element JSON array with mode INSERT, and failures surface only in
		// sbError.
		ChangeRequestLogEntityExtract.updateDCRLogCofigEntity(conn, StandInFixture.tenantUrl(), StandInFixture.standIn().url(), "[" + body + "]", "INSERT", sbError);
		Assert.assertEquals("", sbError.toString());
	}

	@Test
	public void logEntityReportedAsOneRowPerConfig() throws Exception {
		ReltioConnect conn = StandInFixture.connect();
		String strLinked = "CRLL" + StandInFixture.standIn().newId();
		String strDcr = "CRLR" + StandInFixture.standIn().newId();
		// The linked DCR's log is written first, with no external info, stage or logging, so that
		// it exists when the main log links to it by crosswalk.
		writeLog(conn, strLinked, null, null, null);
		JSONArray arrLogging = new JSONArray();
		// Two of the three messages start with ERR, so the Errors column's ^ERR pattern keeps just
		// those, joined by a comma in input order.
		for (String strMessage : new String[] { "ERR no name", "moved", "ERR no phone" })
			ChangeRequestLogEntity.createMessageLoggingJArray(arrLogging, strDcr, "Info", "Submit OK", strMessage, SOURCE, TABLE);
		// The stage Submit OK|IQV splits at the bar, and the part after it, IQV, fills the Vendors
		// column.
		writeLog(conn, strDcr, new JSONObject().put("Country", "DE").put("RequestClientID", "REQ-7"), "Submit OK|IQV", arrLogging);
		RequestLog log = new RequestLog();
		// Append posts the LinkedDCRUri attribute insert to entities, and its failures land in the
		// RequestLog's errors, which are checked empty next.
		conn.Append(log, StandInFixture.tenantUrl(), ChangeRequestLogEntity.createLinkDcrIdJson(strDcr, strLinked, SOURCE, TABLE).toString(), "entities", SOURCE, strDcr, TABLE);
		Assert.assertEquals("", log.getErrorsString());

		ChangeRequestLogEntityExtract extract = new ChangeRequestLogEntityExtract();
		List<ChangeRequestLogReportConfig> lstConfig = extract.ReadDetailReportConfig(new JSONArray(REPORT_CONFIG));
		Assert.assertEquals("DCR|Vendors|Client Request|Country|Linked|Errors|Created|Run Error|Unknown", extract.GetDetailReportHeader(lstConfig));

		JSONObject entity = extract.getReltioObjectWithCrossWalk(conn, StandInFixture.tenantUrl(), strDcr, "configuration/sources/" + SOURCE);
		List<String> lstValues = new ArrayList<>();
		// This StringBuilder holds the run error text that the REPORT_ERROR column reports, here
		// scan failed.
		extract.GetDetailReportValues(lstConfig, lstValues, entity, new StringBuilder("scan failed"));

		// The expected date is formatted from the entity's own createdTime, so the assertion does
		// not depend on when the run happens.
		String strCreated = new SimpleDateFormat("yyyy-MM-dd").format(new Date(entity.getLong("createdTime")));
		// the linked log entity's label: its values by attribute name (DCRStatus, DCRUri, Stage)
		String strLinkedLabel = ChangeRequestLogEntity.DcrStatus.getDcrStatus("Routing") + " " + strLinked + " Routing";
		// Values follow the order of the config entries, and the unknown path gives the literal
		// text null rather than an empty cell.
		Assert.assertEquals(List.of(strDcr, "IQV", "REQ-7", "DE", strLinkedLabel, "ERR no name,ERR no phone", strCreated, "scan failed", "null"), lstValues);
	}

	/**
	 * Builds a one-entity body with only a Stage attribute and a crosswalk, so two calls with the
	 * same crosswalk address one entity: INSERT creates it and UPDATE changes its Stage.
	 */
	private static String logEntity(String strXwalk, String strStage) {
		return "[{\"type\":\"configuration/entityTypes/ChangeRequestLog\",\"attributes\":{\"Stage\":[{\"value\":\"" + strStage + "\"}]},"
				+ "\"crosswalks\":[{\"type\":\"configuration/sources/ChangeRequestLog\",\"value\":\"" + strXwalk + "\",\"sourceTable\":\"DCR\"}]}]";
	}

	@Test
	public void onlyLogEntitiesWhoseStageChangedSinceTheReportStartAreModified() throws Exception {
		ReltioConnect conn = StandInFixture.connect();
		String strTenantUrl = StandInFixture.tenantUrl();
		String strEnvUrl = StandInFixture.standIn().url();
		String strChanged = "CRLX" + StandInFixture.standIn().newId();
		String strSame = "CRLX" + StandInFixture.standIn().newId();
		String strSource = "configuration/sources/ChangeRequestLog";
		ChangeRequestLogEntityExtract extract = new ChangeRequestLogEntityExtract();
		StringBuilder sbError = new StringBuilder();
		ChangeRequestLogEntityExtract.updateDCRLogCofigEntity(conn, strTenantUrl, strEnvUrl, logEntity(strChanged, "Prepare OK"), "INSERT", sbError);
		ChangeRequestLogEntityExtract.updateDCRLogCofigEntity(conn, strTenantUrl, strEnvUrl, logEntity(strSame, "Prepare OK"), "INSERT", sbError);
		// The sleeps put lReportStart strictly after both inserts and strictly before the update,
		// so a millisecond clock cannot tie them.
		Thread.sleep(5);
		long lReportStart = System.currentTimeMillis();
		Thread.sleep(5);
		ChangeRequestLogEntityExtract.updateDCRLogCofigEntity(conn, strTenantUrl, strEnvUrl, logEntity(strChanged, "Submit OK"), "UPDATE", sbError);
		Assert.assertEquals("", sbError.toString());

		JSONObject changed = extract.getReltioObjectWithCrossWalk(conn, strTenantUrl, strChanged, strSource);
		JSONObject same = extract.getReltioObjectWithCrossWalk(conn, strTenantUrl, strSame, strSource);
		Assert.assertEquals("Submit OK", extract.getAttributeValue(changed.getJSONObject("attributes").getJSONArray("Stage")));

		// changed had its Stage set after lReportStart, so it counts as modified. same was only
		// inserted before that start, so it does not count, until the start is moved back to its
		// own createdTime.
		Assert.assertTrue(extract.isEntityModified(changed, conn, strTenantUrl, lReportStart, "changeRequestLog.attributes.Stage", 0));
		Assert.assertFalse(extract.isEntityModified(same, conn, strTenantUrl, lReportStart, "changeRequestLog.attributes.Stage", 0));
		Assert.assertTrue(extract.isEntityModified(same, conn, strTenantUrl, same.getLong("createdTime"), "changeRequestLog.attributes.Stage", 0));
	}
}
