/*
 * Builds ChangeRequestLog JSON with the static builders of ChangeRequestLogEntity from a fixed
 * Task, with no server involved. Each test checks the attributes, crosswalks or cumulative-update
 * operations that a builder produces. Every builder takes the log's source and table, which come
 * back as crosswalk type configuration/sources/ChangeRequestLog and sourceTable DCR. The DCR id
 * loses its changeRequests/ prefix wherever it becomes a value, for example changeRequests/CRL2
 * becomes CRL2.
 */
package brivibex.dcr;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Assert;
import org.junit.Test;

/**
 * The ChangeRequestLog entity JSON that ChangeRequestLogEntity builds for a DCR (route,
 * partial refresh, OneKey trace, message logging, linked DCR, relation, external info).
 */
public class ChangeRequestLogTests {

	private static final String SRC = "ChangeRequestLog";
	private static final String TABLE = "DCR";

	/**
	 * Reads the first value of a named attribute as text, so numeric values such as a timestamp
	 * compare as strings.
	 */
	private static String value(JSONObject attributes, String strName) {
		return attributes.getJSONArray(strName).getJSONObject(0).get("value").toString();
	}

	/**
	 * The DCR entity array holds the changed entity at index 0, with LastName flagged dcr, and the
	 * external info at index 1; the task carries the createTime and assignee that the route log
	 * copies.
	 */
	private static Task task() {
		Task tsk = new Task();
		tsk.dcrId = "changeRequests/CRL1";
		tsk.task = new JSONObject("{\"taskId\":\"T1\",\"createTime\":1581438203175,\"createdBy\":\"ETL_User\",\"assignee\":\"ds1\"}");
		tsk.dcrEntity = new JSONArray("[{\"type\":\"configuration/entityTypes/HCP\",\"attributes\":{\"LastName\":[{\"value\":\"Schmidt\",\"dcr\":true}]}},"
				+ "{\"System\":\"CRM\",\"User\":\"jdoe\",\"Country\":\"DE\",\"RequestClientID\":\"REQ-7\"}]");
		return tsk;
	}

	@Test
	public void routeJsonCarriesStageVendorLabelsAndCrosswalk() {
		HashMap<String, JSONArray> mapLabels = new HashMap<>();
		// The label joins the values of the nodePaths in order with a space:
		// dcr.attributes.LastName gives Schmidt and externalInfo.Country gives DE, so the label is
		// Schmidt DE.
		mapLabels.put("EntityLabel", new JSONArray("[{\"nodePath\":\"dcr.attributes.LastName\"},{\"nodePath\":\"externalInfo.Country\"}]"));

		// The stage argument is split at the bar into the Stage ExternalVendorExtract and the
		// Vendor IQV.
		JSONObject json = ChangeRequestLogEntity.createRouteJson(task(), "ExternalVendorExtract|IQV", mapLabels, null, SRC, TABLE);

		JSONObject attributes = json.getJSONObject("attributes");
		Assert.assertEquals("configuration/entityTypes/ChangeRequestLog", json.getString("type"));
		Assert.assertEquals("CRL1", value(attributes, "DCRUri"));
		Assert.assertEquals("ExternalVendorExtract", value(attributes, "Stage"));
		Assert.assertEquals("IQV", value(attributes, "Vendor"));
		Assert.assertEquals("Pending", value(attributes, "DCRStatus"));
		Assert.assertEquals("Schmidt DE", value(attributes, "EntityLabel"));
		Assert.assertEquals("REQ-7", value(attributes, "RequestClientID"));
		Assert.assertEquals("jdoe", value(attributes, "User"));
		// LastUpdateDate is the task's createTime in milliseconds, and AssignedToId is its
		// assignee.
		Assert.assertEquals("1581438203175", value(attributes, "LastUpdateDate"));
		Assert.assertEquals("ds1", value(attributes, "AssignedToId"));
		// All four external info keys (System, User, Country, RequestClientID) become ExternalInfo
		// entries, while User and RequestClientID also get attributes of their own.
		Assert.assertEquals(4, attributes.getJSONArray("ExternalInfo").length());
		JSONObject xwalk = json.getJSONArray("crosswalks").getJSONObject(0);
		Assert.assertEquals("CRL1", xwalk.getString("value"));
		Assert.assertEquals(TABLE, xwalk.getString("sourceTable"));
	}

	@Test
	public void partialRefreshTakesDefaultStageAndStatusFromExternalInfo() {
		JSONObject extInfo = new JSONObject("{\"stage\":\"Submit OK\"}");
		// With no stage given, the default Rejected becomes the Stage and also the status, since
		// extInfo has no DCRStatus; the stage key inside extInfo is used for neither.
		JSONObject json = ChangeRequestLogEntity.createPartialRefreshJson("changeRequests/CRL2", extInfo, null, "Rejected", "ov-ok", SRC, TABLE);
		JSONObject attributes = json.getJSONObject("attributes");
		Assert.assertEquals("Rejected", value(attributes, "Stage"));
		Assert.assertEquals("Rejected", value(attributes, "DCRStatus"));
		Assert.assertEquals("ov-ok", value(attributes, "OK_OvUri_Status"));
		Assert.assertEquals("CRL2", json.getJSONArray("crosswalks").getJSONObject(0).getString("value"));

		// Once extInfo has a DCRStatus it wins over the default, an explicit stage wins over the
		// default stage, and the bare id CRL2 works as well as the prefixed one.
		extInfo.put("DCRStatus", "Partially Approved");
		attributes = ChangeRequestLogEntity.createPartialRefreshJson("CRL2", extInfo, "Submit OK", "Rejected", null, SRC, TABLE).getJSONObject("attributes");
		Assert.assertEquals("Submit OK", value(attributes, "Stage"));
		Assert.assertEquals("Partially Approved", value(attributes, "DCRStatus"));
	}

	@Test
	public void oneKeyTraceGoesUnderOtherOKTraceInfo() {
		OK_TRACE_RESPONSE response = new OK_TRACE_RESPONSE();
		response.trace1ClientRequestDate = "2020-02-11";
		response.workplaceEidValidated = "WFR00001";
		response.responseComment = "validated";

		// The status DONE yields DCRStatus Approved, and the trace fields go into one nested
		// OtherOKTraceInfo value. Fields the response leaves unset, such as the activity id, come
		// back as empty arrays.
		JSONObject json = ChangeRequestLogEntity.createTraceOKJson("DONE", "2020-02-12", response, "Success", "CRL3", null, null, TABLE, SRC);

		JSONObject attributes = json.getJSONObject("attributes");
		Assert.assertEquals("Approved", value(attributes, "DCRStatus"));
		JSONObject trace = attributes.getJSONArray("OtherOKTraceInfo").getJSONObject(0).getJSONObject("value");
		Assert.assertEquals("WFR00001", value(trace, "OKWorkplaceEidValidated"));
		Assert.assertEquals("2020-02-11", value(trace, "OKClientRequestDt"));
		Assert.assertEquals(0, trace.getJSONArray("OKActivityEidValidated").length());
		Assert.assertEquals("configuration/sources/" + SRC, json.getJSONArray("crosswalks").getJSONObject(0).getString("type"));
	}

	@Test
	public void messageLogBecomesLoggingInsertLinkedToParentQueue() {
		JSONArray arrLogging = new JSONArray();
		// Prepare OK|OK splits into a stage and the vendor OK, which becomes the Vendor field of
		// the logged message.
		ChangeRequestLogEntity.createMessageLoggingJArray(arrLogging, "changeRequests/CRL4", "Error", "Prepare OK|OK", "Missing name", SRC, TABLE);
		// The conversion rewrites the logged message in place into an INSERT_ATTRIBUTE of Logging
		// on entities/<uri>. Its reference entity's crosswalk value gets ParentQueue inserted
		// before the id: changeRequests/ParentQueueCRL4.
		ChangeRequestLogEntity.convertMessageLogToCumulativeUpdate(arrLogging, "changeRequests/CRL4", SRC, TABLE, "ParentQueue");

		JSONObject op = arrLogging.getJSONObject(0);
		Assert.assertEquals("INSERT_ATTRIBUTE", op.getString("type"));
		Assert.assertEquals("entities/<uri>/attributes/Logging", op.getString("uri"));
		JSONObject newValue = op.getJSONArray("newValue").getJSONObject(0);
		Assert.assertEquals("OK", value(newValue.getJSONObject("value"), "Vendor"));
		Assert.assertEquals("Missing name", value(newValue.getJSONObject("value"), "Message"));
		Assert.assertEquals("changeRequests/ParentQueueCRL4",
				newValue.getJSONObject("refEntity").getJSONArray("crosswalks").getJSONObject(0).getString("value"));

		// A Reject stage yields DCRStatus Rejected on the logged value.
		JSONObject log = ChangeRequestLogEntity.createMessageLoggingJson("CRL4", "Info", "Reject", "done", SRC, TABLE).getJSONObject(0);
		Assert.assertEquals("Rejected", value(log.getJSONArray("newValue").getJSONObject(0).getJSONObject("value"), "DCRStatus"));
	}

	@Test
	public void linkedDcrAndRelationReferenceTheLogByCrosswalk() {
		// The linked DCR is referenced by the crosswalk value CRL6 and the log's source type, not
		// by an entity uri.
		JSONObject op = ChangeRequestLogEntity.createLinkDcrIdJson("CRL5", "CRL6", SRC, TABLE).getJSONObject(0);
		Assert.assertEquals("entities/<uri>/attributes/LinkedDCRUri", op.getString("uri"));
		JSONObject ref = op.getJSONArray("newValue").getJSONObject(0).getJSONObject("refEntity").getJSONArray("crosswalks").getJSONObject(0);
		Assert.assertEquals("CRL6", ref.getString("value"));
		Assert.assertEquals("configuration/sources/" + SRC, ref.getString("type"));

		JSONObject relation = new JSONObject();
		// The relation is filled into the object passed in: its own crosswalk is Parent_Relation_
		// plus the DCR id, it starts at the log found by crosswalk CRL5, and it ends at the entity
		// uri.
		ChangeRequestLogEntity.createCRLogRelationJson(relation, "CRL5", "entities/E5", TABLE, "configuration/sources/" + SRC);
		Assert.assertEquals("Parent_Relation_CRL5", relation.getJSONArray("crosswalks").getJSONObject(0).getString("value"));
		Assert.assertEquals("CRL5", relation.getJSONObject("startObject").getJSONArray("crosswalks").getJSONObject(0).getString("value"));
		Assert.assertEquals("entities/E5", relation.getJSONObject("endObject").getString("objectURI"));
	}

	@Test
	public void externalInfoLogHoldsOnlyTheKeysAdded() {
		JSONArray arrLogging = new JSONArray();
		// The passed JSON lacks RequestClientID, the one external info key of the task it doesn't
		// hold, so the insert holds that single entry and addresses the log by crosswalk CRL1.
		ChangeRequestLogEntity.AddExternalInfoToLog(arrLogging, task(), "{\"System\":\"CRM\",\"User\":\"jdoe\",\"Country\":\"DE\"}", SRC, TABLE);

		JSONObject op = arrLogging.getJSONObject(0);
		Assert.assertEquals("entities/<uri>/attributes/ExternalInfo", op.getString("uri"));
		JSONArray added = op.getJSONArray("newValue");
		Assert.assertEquals(1, added.length());
		Assert.assertEquals("RequestClientID", value(added.getJSONObject(0).getJSONObject("value"), "Name"));
		Assert.assertEquals("CRL1", op.getJSONObject("crosswalk").getString("value"));
	}

	@Test
	public void keyFoundInAnEarlierArrayElementStaysFound() {
		// OK_ID sits in the first element of changes but not in the second, so the search must
		// keep its true result instead of returning what the last element gave.
		JSONObject json = new JSONObject("{\"changes\":[{\"newValue\":{\"OK_ID\":\"1\"}},{\"type\":\"UPDATE\"}]}");
		Assert.assertTrue(ChangeRequestLogEntity.keyExists(json, "OK_ID"));
		Assert.assertFalse(ChangeRequestLogEntity.keyExists(json, "VR_ID"));
	}
}
