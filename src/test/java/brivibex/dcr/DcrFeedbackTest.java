/*
 * Puts a DCR awaiting review and its internalPendingInfo task straight into ReltioStandIn, then
 * drives DcrFeedback through three steps in order. extractCommentWaitingFeedbackDcrs lists DCRs
 * carrying a steward's question and flags them, and applyDCRCommentFeedback adds the answer and
 * moves the task to InternalResponded. completeDCRCommentFeedback then returns the task to
 * dcrInternalReview under the steward who asked. Each step's effects are read back from the
 * server's task and DCR maps, and log output is checked as bar-separated records.
 */
package brivibex.dcr;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Assert;
import org.junit.Test;

import brivibex.ReltioConnect;
import brivibex.StandInFixture;
import stubs.reltio.ReltioStandIn;

/**
 * The comment-feedback round trip of DcrFeedback against the Reltio stand-in: DCRs waiting for
 * feedback are listed, the feedback is applied, and the round trip is completed.
 */
public class DcrFeedbackTest {

	private static final String ETL_USER = "ETL_User";
	private static final String LOG_SOURCE = "ChangeRequestLog";
	private static final String LOG_TABLE = "DCR";

	/** A DCR creating an HCP, with its external info, and a task for it in the queue. */
	private static JSONObject dcrWithTask(ReltioStandIn standIn, String strQueue, JSONObject extInfo, JSONArray comments) {
		String strId = "FB" + standIn.newId();
		String strEntity = "entities/FBE" + standIn.newId();
		JSONObject entity = new JSONObject().put("uri", strEntity).put("type", "configuration/entityTypes/HCP")
				.put("attributes", new JSONObject("{\"LastName\":[{\"value\":\"Fischer\"}]}"))
				.put("crosswalks", new JSONArray().put(new JSONObject().put("type", "configuration/sources/Reltio").put("value", strEntity.substring(9))));
		JSONObject change = new JSONObject().put("id", standIn.newId()).put("type", "CREATE_ENTITY").put("createdTime", 1581438200000L)
				.put("createdBy", ETL_USER).put("newValue", entity);
		JSONObject dcr = new JSONObject().put("uri", "changeRequests/" + strId).put("state", "AWAITING_REVIEW").put("createdBy", ETL_USER)
				.put("externalInfo", extInfo).put("changes", new JSONObject().put(strEntity, new JSONArray().put(change)));
		standIn.load(new JSONObject().put("changeRequests", new JSONArray().put(dcr)));
		JSONObject task = standIn.workflowApi.addTask(strQueue, new JSONArray().put(dcr.getString("uri")).put(strEntity), "ds_anna");
		task.put("processInstanceComments", comments);
		return dcr;
	}

	private static JSONObject comment(String strMessage, String strAuthor, long lTime) {
		return new JSONObject().put("id", Long.toString(lTime)).put("message", strMessage).put("author", strAuthor).put("time", lTime);
	}

	/**
	 * Finds the task whose first objectURI is the DCR uri, as dcrWithTask sets it, and returns
	 * null when none matches.
	 */
	private static JSONObject taskOf(ReltioStandIn standIn, JSONObject dcr) {
		for (JSONObject task : standIn.workflowApi.tasks.values())
			if (task.getJSONArray("objectURIs").getString(0).equals(dcr.getString("uri")))
				return task;
		return null;
	}

	private static HashMap<String, JSONArray> labels() {
		HashMap<String, JSONArray> mapLabels = new HashMap<>();
		// The label joins the DCR's LastName and the external RequestClientID with a space, here
		// Fischer REQ-FB1.
		mapLabels.put("EntityLabel", new JSONArray("[{\"nodePath\":\"dcr.attributes.LastName\"},{\"nodePath\":\"externalInfo.RequestClientID\"}]"));
		return mapLabels;
	}

	private static String id(JSONObject dcr) {
		return dcr.getString("uri").substring("changeRequests/".length());
	}

	@Test
	public void commentFeedbackRoundTrip() throws Exception {
		ReltioStandIn standIn = StandInFixture.standIn();
		ReltioConnect conn = StandInFixture.connect();
		String strTenantUrl = StandInFixture.tenantUrl();
		String strWorkflowUrl = StandInFixture.workflowUrl();
		// The newer comment is a reassign note and the older one is the steward's question; the
		// expected line names the question, not the newer note.
		JSONArray comments = new JSONArray().put(comment("Reassign Task by method", "ds_anna", 1581438210000L))
				.put(comment("Please confirm the phone number", "ds_anna", 1581438205000L));
		JSONObject dcr = dcrWithTask(standIn, "internalPendingInfo",
				new JSONObject().put("CreatedBy", "Dataload").put("RequestClientID", "REQ-FB1"), comments);
		String strDcrId = id(dcr);
		DcrFeedback dcrFeedback = new DcrFeedback();

		// 1. The DCRs waiting for feedback are listed and flagged.
		StringBuilder sbLog = new StringBuilder();
		String strWaiting = dcrFeedback.extractCommentWaitingFeedbackDcrs(conn, strTenantUrl, strWorkflowUrl, standIn.url(), ETL_USER,
				sbLog, LOG_SOURCE, LOG_TABLE, labels());

		// Each waiting DCR is one line holding the request client id, the DCR id, the question and
		// its author, separated by bars.
		Assert.assertTrue(strWaiting, strWaiting.contains("REQ-FB1|" + strDcrId + "|Please confirm the phone number|ds_anna\n"));
		JSONObject extInfo = extInfo(standIn, dcr);
		Assert.assertTrue(extInfo.getBoolean("waitingfeedback"));
		Assert.assertEquals("Internal Pending Info", extInfo.getString("stage"));
		// While the DCR waits, its task is held by the ETL user passed in rather than by ds_anna.
		Assert.assertEquals(ETL_USER, taskOf(standIn, dcr).getString("assignee"));
		// Log records start with the DCR id and a code, here UA, and quotes inside the message are
		// escaped with backslashes.
		Assert.assertTrue(sbLog.toString(), sbLog.toString().contains(strDcrId + "|UA|"));
		Assert.assertTrue(sbLog.toString().contains("DCR waiting for Comment Feedback (\\\"Please confirm the phone number\\\")"));
		Assert.assertTrue(sbLog.toString().contains("\"Fischer REQ-FB1\""));

		// 2. The feedback is added to the task, which moves to InternalResponded.
		DcrFeedback feedback = new DcrFeedback();
		feedback.setDcrId(strDcrId);
		feedback.setDcrCommentFeedback("Phone number is 0301234567");
		// The feedback is matched to its DCR by id alone, and a DcrFeedback instance serves as the
		// data holder passed in the list.
		dcrFeedback.applyDCRCommentFeedback(List.of(feedback), conn, strTenantUrl, strWorkflowUrl, standIn.url(), ETL_USER);

		JSONObject task = taskOf(standIn, dcr);
		Assert.assertEquals("InternalResponded", task.getString("taskType"));
		// The answer becomes the first comment on the task.
		Assert.assertEquals("Phone number is 0301234567", task.getJSONArray("processInstanceComments").getJSONObject(0).getString("message"));
		Assert.assertFalse(extInfo(standIn, dcr).getBoolean("waitingfeedback"));
		Assert.assertEquals("Internal Responded", extInfo(standIn, dcr).getString("stage"));

		// 3. The round trip is completed: back to review, assigned to the steward who asked.
		String strRecords = dcrFeedback.completeDCRCommentFeedback(List.of(feedback), conn, strTenantUrl, strWorkflowUrl, standIn.url(), ETL_USER,
				LOG_SOURCE, LOG_TABLE, labels());

		task = taskOf(standIn, dcr);
		Assert.assertEquals("dcrInternalReview", task.getString("taskType"));
		// The task goes back to ds_anna, who wrote the question, not to the ETL user who held it
		// while it waited.
		Assert.assertEquals("ds_anna", task.getString("assignee"));
		String[] lines = strRecords.split("\n");
		// The four records come in this order: a UA action for the feedback, a U record of the
		// stage Internal Responded, a UA action for the move back, and a U record of the stage
		// Internal DS Review.
		Assert.assertEquals(strRecords, 4, lines.length);
		Assert.assertTrue(lines[0].startsWith(strDcrId + "|UA|") && lines[0].contains("DCR Comment Feedback provided (\\\"Phone number is 0301234567\\\")"));
		Assert.assertTrue(lines[1].startsWith(strDcrId + "|U|") && lines[1].contains("\"Internal Responded\""));
		Assert.assertTrue(lines[2].startsWith(strDcrId + "|UA|") && lines[2].contains("DCR moved back to Internal DS Review"));
		Assert.assertTrue(lines[3].startsWith(strDcrId + "|U|") && lines[3].contains("\"Internal DS Review\""));
	}

	@Test
	public void dcrWithNoCommentWaitingIsLeftAsItIs() throws Exception {
		ReltioStandIn standIn = StandInFixture.standIn();
		JSONObject dcr = dcrWithTask(standIn, "internalPendingInfo",
				new JSONObject().put("CreatedBy", "Dataload").put("RequestClientID", "REQ-FB2"), new JSONArray());
		StringBuilder sbLog = new StringBuilder();

		String strWaiting = new DcrFeedback().extractCommentWaitingFeedbackDcrs(StandInFixture.connect(), StandInFixture.tenantUrl(),
				StandInFixture.workflowUrl(), standIn.url(), ETL_USER, sbLog, LOG_SOURCE, LOG_TABLE, labels());

		// With an empty comment list nothing is listed or logged, the waitingfeedback key is never
		// added, and the task type stays as loaded.
		Assert.assertFalse(strWaiting, strWaiting.contains(id(dcr)));
		Assert.assertFalse(sbLog.toString().contains(id(dcr)));
		Assert.assertFalse(extInfo(standIn, dcr).has("waitingfeedback"));
		Assert.assertEquals("internalPendingInfo", taskOf(standIn, dcr).getString("taskType"));
	}

	/**
	 * Reads the externalInfo of the DCR as the server's changeRequests map now holds it.
	 */
	private static JSONObject extInfo(ReltioStandIn standIn, JSONObject dcr) {
		return standIn.changeRequests.get(dcr.getString("uri")).getJSONObject("externalInfo");
	}
}
