package brivibex.dcr;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Assert;
import org.junit.Test;

import brivibex.ReltioConnect;
import brivibex.StandInFixture;

/**
 * J37: a ChangeRequestLog entity reported as one row per a report config.
 */
public class ChangeRequestLogExtractTest {

	private static final String REPORT_CONFIG = "["
			+ "{\"HeaderName\":\"DCR\",\"Path\":\"changeRequestLog.attributes.DCRUri\"},"
			+ "{\"HeaderName\":\"Vendors\",\"Path\":\"changeRequestLog.attributes.Vendor\"},"
			+ "{\"HeaderName\":\"Client Request\",\"Path\":\"changeRequestLog.attributes.ExternalInfo.RequestClientID\"},"
			+ "{\"HeaderName\":\"Errors\",\"Path\":\"changeRequestLog.attributes.Logging.value.Message\",\"Pattern\":\"^ERR\"},"
			+ "{\"HeaderName\":\"Created\",\"Path\":\"changeRequestLog.createdTime\",\"Type\":\"Date\",\"Format\":\"yyyy-MM-dd\"},"
			+ "{\"HeaderName\":\"Run Error\",\"Path\":\"REPORT_ERROR\"},"
			+ "{\"HeaderName\":\"Unknown\",\"Path\":\"other.path\"}]";

	private static final String LOG_ENTITY = "{\"uri\":\"entities/L1\",\"type\":\"configuration/entityTypes/ChangeRequestLog\",\"createdTime\":1581438203175,"
			+ "\"attributes\":{\"DCRUri\":[{\"value\":\"CRX1\",\"ov\":true}],"
			+ "\"Vendor\":[{\"value\":\"IQV\",\"ov\":true},{\"value\":\"OK\",\"ov\":true}],"
			+ "\"ExternalInfo\":[{\"label\":\"Country DE\",\"value\":{\"Name\":[{\"value\":\"Country\"}],\"Value\":[{\"value\":\"DE\"}]}},"
			+ "{\"label\":\"RequestClientID REQ-7\",\"value\":{\"Name\":[{\"value\":\"RequestClientID\"}],\"Value\":[{\"value\":\"REQ-7\"}]}}],"
			+ "\"Logging\":[{\"label\":\"l1\",\"value\":{\"Message\":[{\"value\":\"ERR no name\\n\"}]}},{\"label\":\"l2\",\"value\":{\"Message\":[{\"value\":\"moved\"}]}},"
			+ "{\"label\":\"l3\",\"value\":{\"Message\":[{\"value\":\"ERR no phone\"}]}}]}}";

	@Test
	public void logEntityReportedAsOneRowPerConfig() throws Exception {
		ChangeRequestLogEntityExtract extract = new ChangeRequestLogEntityExtract();
		List<ChangeRequestLogReportConfig> lstConfig = extract.ReadDetailReportConfig(new JSONArray(REPORT_CONFIG));

		Assert.assertEquals("DCR|Vendors|Client Request|Errors|Created|Run Error|Unknown", extract.GetDetailReportHeader(lstConfig));

		List<String> lstValues = new ArrayList<>();
		extract.GetDetailReportValues(lstConfig, lstValues, new JSONObject(LOG_ENTITY), new StringBuilder("scan failed"));

		String strCreated = new SimpleDateFormat("yyyy-MM-dd").format(new Date(1581438203175L));
		Assert.assertEquals(List.of("CRX1", "IQV,OK", "REQ-7", "ERR no name,ERR no phone", strCreated, "scan failed", "null"), lstValues);
	}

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
		Thread.sleep(5);
		long lReportStart = System.currentTimeMillis();
		Thread.sleep(5);
		ChangeRequestLogEntityExtract.updateDCRLogCofigEntity(conn, strTenantUrl, strEnvUrl, logEntity(strChanged, "Submit OK"), "UPDATE", sbError);
		Assert.assertEquals("", sbError.toString());

		JSONObject changed = extract.getReltioObjectWithCrossWalk(conn, strTenantUrl, strChanged, strSource);
		JSONObject same = extract.getReltioObjectWithCrossWalk(conn, strTenantUrl, strSame, strSource);
		Assert.assertEquals("Submit OK", extract.getAttributeValue(changed.getJSONObject("attributes").getJSONArray("Stage")));

		Assert.assertTrue(extract.isEntityModified(changed, conn, strTenantUrl, lReportStart, "changeRequestLog.attributes.Stage", 0));
		Assert.assertFalse(extract.isEntityModified(same, conn, strTenantUrl, lReportStart, "changeRequestLog.attributes.Stage", 0));
		Assert.assertTrue(extract.isEntityModified(same, conn, strTenantUrl, same.getLong("createdTime"), "changeRequestLog.attributes.Stage", 0));
	}
}
