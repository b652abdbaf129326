package brivibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import brivibex.dcr.RestServices;
/**
 * DCRs for new or changed entities through ReltioConnect against the Reltio stand-in: the
 * change request with its external info, its review process and comment, and the rollback.
 */
public class DcrCreateTest {

	/**
	 * Base-36 nanosecond time, so two runs get different prefixes.
	 */
	private static final String P = "DC" + Long.toString(System.nanoTime(), 36) + "-";

	/**
	 * One entity of the given type, with a single Name value and one SRC crosswalk whose value is
	 * strId; returned as a JSON string ready to be wrapped in an array.
	 */
	private static String entity(String strType, String strId, String strName) {
		return new JSONObject().put("type", strType)
				.put("attributes", new JSONObject().put("Name", new JSONArray().put(new JSONObject().put("value", strName))))
				.put("crosswalks", new JSONArray().put(new JSONObject().put("type", "configuration/sources/SRC").put("value", strId))).toString();
	}

	/** The DCR id the good record of a dcrCreate* call names. */
	private static String dcrOf(RequestLog log) {
		// Takes the fourth pipe-separated field of the first good record. This only works while
		// the log holds nothing but the one dcrCreate call, which is why each test starts with a
		// new RequestLog.
		return log.getGoodRecords().get(0).split("\\|")[3];
	}

	private static JSONObject dcr(String strId) throws Exception {
		return StandInFixture.standIn().changeRequests.get("changeRequests/" + strId);
	}

	/**
	 * Linear scan over every workflow task; the first whose first objectURI is the DCR wins.
	 */
	private static JSONObject reviewTask(String strDcr) throws Exception {
		for (JSONObject task : StandInFixture.standIn().workflowApi.tasks.values())
			if (task.getJSONArray("objectURIs").getString(0).equals("changeRequests/" + strDcr))
				return task;
		// No task names this DCR.
		return null;
	}

	@Test
	public void insertDcrHoldsTheEntityStartsItsReviewAndAddsTheComment() throws Exception {
		ReltioConnect conn = StandInFixture.connect();
		RequestLog log = new RequestLog();
		String strAddl = new JSONObject().put("DCR_InsertUpdate", "I").put("RequestComment", "please check").toString();
		// The trailing false and the additional-info JSON go through unchanged; the test then
		// checks both the log and the stored DCR.
		assertTrue(conn.dcrCreateInsert(log, StandInFixture.tenantUrl(), StandInFixture.workflowUrl(), "env",
				"[" + entity("configuration/entityTypes/HCP", P + "n1", "New One") + "]", strAddl, P + "n1", false));
		// The good record carries the crosswalk value and the VI code for an insert DCR.
		assertTrue(log.getGoodRecords().get(0).contains("|" + P + "n1|VI|"));
		JSONObject dcr = dcr(dcrOf(log));
		assertEquals("I", dcr.getJSONObject("externalInfo").getString("DCR_InsertUpdate"));
		// The changes object is keyed by the uri the new entity will get; with one entity sent,
		// its first key is that uri.
		String strNewUri = dcr.getJSONObject("changes").keys().next();
		assertEquals("CREATE_ENTITY", dcr.getJSONObject("changes").getJSONArray(strNewUri).getJSONObject(0).getString("type"));
		// Creating the DCR must not store the entity itself; it only exists inside the change
		// request until the review applies it.
		assertFalse(StandInFixture.standIn().objects.containsKey(strNewUri));
		JSONObject task = reviewTask(dcrOf(log));
		// The review task lists the DCR first and the proposed entity second.
		assertEquals(strNewUri, task.getJSONArray("objectURIs").getString(1));
		// The RequestComment from the additional info becomes the first process-instance comment
		// of the review task.
		assertEquals("please check", task.getJSONArray("processInstanceComments").getJSONObject(0).getString("message"));
	}

	@Test
	public void insertDcrOfSeveralEntitiesLinksTheLaterToTheEarlier() throws Exception {
		ReltioConnect conn = StandInFixture.connect();
		RequestLog log = new RequestLog();
		JSONObject hcp = new JSONObject(entity("configuration/entityTypes/HCP", P + "p1", "Doc"));
		// The HCP's Workplace points at the HCO only through the +++type+++ marker, since the HCO
		// has no uri yet; the test expects the marker to be replaced by the HCO's temporary uri.
		hcp.getJSONObject("attributes").put("Workplace", new JSONArray().put(new JSONObject()
				.put("value", new JSONObject().put("Name", new JSONArray().put(new JSONObject().put("value", "Clinic")))).put("refEntity",
						new JSONObject().put("objectURI", "+++configuration/entityTypes/HCO+++"))));
		String strEntities = "[" + entity("configuration/entityTypes/HCO", P + "o1", "Clinic") + "," + hcp + "]";
		// This overload takes a pipe-separated list of type+++-1 entries before the entities JSON,
		// one entry per entity in the same order.
		assertTrue(conn.dcrCreateInsert(log, StandInFixture.tenantUrl(), StandInFixture.workflowUrl(), "env",
				"configuration/entityTypes/HCO+++-1|configuration/entityTypes/HCP+++-1", strEntities, "{}", P + "p1", false));
		JSONObject changes = dcr(dcrOf(log)).getJSONObject("changes");
		// One change entry per entity sent.
		assertEquals(2, changes.length());
		String strHco = null;
		JSONObject newHcp = null;
		for (String strUri : changes.keySet()) {
			JSONObject newValue = changes.getJSONArray(strUri).getJSONObject(0).getJSONObject("newValue");
			if (newValue.getString("type").endsWith("HCO"))
				strHco = strUri;
			else
				newHcp = newValue;
		}
		// The reference inside the proposed HCP must equal the key under which the HCO was
		// recorded, so approving the DCR links the two.
		assertEquals(strHco, newHcp.getJSONObject("attributes").getJSONArray("Workplace").getJSONObject(0).getJSONObject("refEntity").getString("objectURI"));
		// Three object uris: the DCR followed by the two proposed entities.
		assertEquals(3, reviewTask(dcrOf(log)).getJSONArray("objectURIs").length());
	}

	@Test
	public void updateDcrRecordsTheChangeWithoutApplyingIt() throws Exception {
		ReltioConnect conn = StandInFixture.connect();
		String strTenant = StandInFixture.tenantUrl();
		RequestLog log = new RequestLog();
		// Loads the entity for real first, since an update DCR needs an existing entity and
		// attribute value uri.
		conn.ProcessTransaction(log, strTenant, "entities", "0", Arrays.asList(P + "e1"), "[" + entity("configuration/entityTypes/HCP", P + "e1", "Before") + "]", 1);
		String strUri = conn.GetUriByCrosswalk(log, strTenant, "entities", "SRC", P + "e1");
		// The Name value's own uri is what an UPDATE_ATTRIBUTE change targets.
		String strValueUri = StandInFixture.standIn().objects.get(strUri).getJSONObject("attributes").getJSONArray("Name").getJSONObject(0).getString("uri");
		log = new RequestLog();
		// Array of change arrays, one inner array per object named in the uri argument.
		String strChanges = "[[{\"type\":\"UPDATE_ATTRIBUTE\",\"uri\":\"" + strValueUri + "\",\"newValue\":[{\"value\":\"After\"}]}]]";
		// The object argument pairs the entity type and its uri with +++.
		assertTrue(conn.dcrCreateUpdate(log, strTenant, StandInFixture.workflowUrl(), "env", "configuration/entityTypes/HCP+++" + strUri, strChanges,
				"{\"DCR_InsertUpdate\":\"U\"}", P + "e1", false));
		assertTrue(log.getGoodRecords().get(0).contains("|" + P + "e1|VU|"));
		JSONObject change = dcr(dcrOf(log)).getJSONObject("changes").getJSONArray(strUri).getJSONObject(0);
		assertEquals("UPDATE_ATTRIBUTE", change.getString("type"));
		assertEquals("Before", change.getJSONObject("oldValue").getString("value"));
		// The stored entity still reads Before: the DCR holds the change without applying it.
		assertEquals("Before", StandInFixture.standIn().objects.get(strUri).getJSONObject("attributes").getJSONArray("Name").getJSONObject(0).getString("value"));
		StringBuilder sbError = new StringBuilder();
		// The preview merges the DCR's changes onto the entity, so After shows there but not in
		// storage.
		JSONObject preview = new JSONObject(RestServices.getEntityWithChangeRequests(conn, strTenant, strUri, dcrOf(log), sbError));
		assertEquals("After", preview.getJSONObject("attributes").getJSONArray("Name").getJSONObject(0).getString("value"));
		assertEquals(strUri, reviewTask(dcrOf(log)).getJSONArray("objectURIs").getString(1));
	}

	@Test
	public void dcrIsDeletedWhenItsReviewProcessCannotStart() throws Exception {
		ReltioConnect conn = StandInFixture.connect();
		RequestLog log = new RequestLog();
		// Counted before the call, so the later check proves the DCR made during the call was
		// removed again.
		int nBefore = StandInFixture.standIn().changeRequests.size();
		assertFalse(conn.dcrCreateInsert(log, StandInFixture.tenantUrl(), StandInFixture.standIn().url() + "/none", "env",
				"[" + entity("configuration/entityTypes/HCP", P + "x1", "Nobody") + "]", "{}", P + "x1", false));
		assertEquals(0, log.getGoodRecords().size());
		String strBad = log.getBadRecords().get(0);
		// The bad record carries the workflow error, the 404 and a note that the DCR was deleted
		// as rollback.
		assertTrue(strBad, strBad.contains("|" + P + "x1|VI|Error Start Workflow Process for DCR:") && strBad.contains("Error '404'")
				&& strBad.endsWith(" Deleted DCR Successfully."));
		// The rollback leaves the change-request count where it was.
		assertEquals(nBefore, StandInFixture.standIn().changeRequests.size());
	}

	@Test
	public void findingTheTaskOfADcrKeepsItsAssignee() throws Exception {
		ReltioConnect conn = StandInFixture.connect();
		// The task is placed straight into the workflow store with an assignee, so no DCR has to
		// exist for the lookup.
		JSONObject task = StandInFixture.standIn().workflowApi.addTask("dcrReview", new JSONArray().put("changeRequests/" + P + "a1"), "alice");
		// Finds the task whose object uris name the DCR id.
		String strTaskId = RestServices.workflowGetTaskIDByDCR(conn, StandInFixture.TENANT, StandInFixture.workflowUrl(), "env", P + "a1");
		assertEquals(task.getString("taskId"), strTaskId);
		// Looking up the task must not change its assignee.
		assertEquals("alice", StandInFixture.standIn().workflowApi.tasks.get(strTaskId).getString("assignee"));
	}
}
