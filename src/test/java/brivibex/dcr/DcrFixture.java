package brivibex.dcr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import brivibex.ReltioConnect;
import brivibex.RequestLog;
import brivibex.StandInFixture;

/**
 * DCRs and their review tasks made through the project's own calls against the Reltio stand-in,
 * for the workflow tests.
 */
public class DcrFixture {

	public static final String ENV = "http://localhost/env";

	public static String tenantUrl() throws Exception {
		return StandInFixture.tenantUrl();
	}

	public static String workflowUrl() throws Exception {
		return StandInFixture.workflowUrl();
	}

	/** An HCP with a crosswalk value of its own, a first name, a specialty and an optional address country. */
	public static JSONObject hcp(String strXwalk, String strFirstName, String strSpecialty, String strCountry) {
		JSONObject attributes = new JSONObject().put("FirstName", new JSONArray().put(new JSONObject().put("value", strFirstName)))
				.put("Specialty", new JSONArray().put(new JSONObject().put("value", strSpecialty)));
		if (strCountry != null)
			attributes.put("Address", new JSONArray().put(new JSONObject().put("value", new JSONObject()
					.put("City", new JSONArray().put(new JSONObject().put("value", "Town")))
					.put("Country", new JSONArray().put(new JSONObject().put("value", strCountry).put("lookupCode", strCountry))))));
		return new JSONObject().put("type", "configuration/entityTypes/HCP").put("attributes", attributes)
				.put("crosswalks", new JSONArray().put(new JSONObject().put("type", "configuration/sources/SRC").put("value", strXwalk)));
	}

	/** Posts an object (entities or relations) to the tenant and returns its uri. */
	public static String post(ReltioConnect conn, String strType, JSONObject object) throws Exception {
		StringBuilder sbError = new StringBuilder();
		String strOut = conn.SendRequest(tenantUrl() + "/" + strType, "POST", new JSONArray().put(object).toString(), sbError);
		assertEquals("", sbError.toString());
		return new JSONArray(strOut).getJSONObject(0).getString("uri");
	}

	/** An insert DCR for the entity made by ReltioConnect.dcrCreateInsert, which starts its review task; returns the DCR id. */
	public static String insertDcr(ReltioConnect conn, JSONObject entity, JSONObject addlInfo) throws Exception {
		RequestLog log = new RequestLog();
		boolean bOk = conn.dcrCreateInsert(log, tenantUrl(), workflowUrl(), ENV, new JSONArray().put(entity).toString(), addlInfo.toString(), "wf", false);
		assertTrue(log.getBadRecordsString(), bOk);
		return dcrIdOf(log);
	}

	/** An update DCR of an existing object (entities/ID or relations/ID) holding the changes, made by ReltioConnect.dcrCreateUpdate. */
	public static String updateDcr(ReltioConnect conn, String strType, String strUri, JSONArray changes, JSONObject addlInfo) throws Exception {
		RequestLog log = new RequestLog();
		boolean bOk = conn.dcrCreateUpdate(log, tenantUrl(), workflowUrl(), ENV, strType + "+++" + strUri, new JSONArray().put(changes).toString(),
				addlInfo.toString(), "wf", false);
		assertTrue(log.getBadRecordsString(), bOk);
		return dcrIdOf(log);
	}

	private static String dcrIdOf(RequestLog log) {
		String strGood = log.getGoodRecords().get(log.getGoodRecords().size() - 1);
		return strGood.substring(strGood.lastIndexOf('|') + 1);
	}

	/** An attribute change of an _update body. */
	public static JSONObject change(String strType, String strUri, Object value) {
		return new JSONObject().put("type", strType).put("uri", strUri).put("newValue", new JSONArray().put(new JSONObject().put("value", value)));
	}

	/** The id of the DCR's task, as the project looks it up. */
	public static String taskId(ReltioConnect conn, String strDcrId) throws Exception {
		return RestServices.workflowGetTaskIDByDCR(conn, StandInFixture.TENANT, workflowUrl(), ENV, strDcrId);
	}

	/** The DCR's task as the workflow holds it now. */
	public static JSONObject task(ReltioConnect conn, String strDcrId) throws Exception {
		return RestServices.workflowGetTaskById(conn, StandInFixture.TENANT, workflowUrl(), ENV, taskId(conn, strDcrId));
	}

	/** The DCRs' tasks loaded with their DCR entities by Tasks, as the routing programs load them. */
	public static List<Task> load(ReltioConnect conn, String... strDcrIds) throws Exception {
		ArrayList<String> lstDcrs = new ArrayList<>(List.of(strDcrIds));
		Tasks tasks = new Tasks(conn, tenantUrl(), workflowUrl(), StandInFixture.TENANT, ENV, "", 10, 2, null, false, lstDcrs);
		tasks.getTasksByBlock();
		assertEquals(tasks.getStatusDesc(), 0, tasks.getStatus());
		return tasks.getListofTask();
	}

	public static String externalInfo(ReltioConnect conn, String strDcrId) throws Exception {
		return new Dcr(conn, tenantUrl(), strDcrId).getExtraInfo();
	}
}
