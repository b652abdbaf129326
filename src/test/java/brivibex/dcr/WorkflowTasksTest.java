/*
 * The tests drive Workflow and Tasks over a StandInFixture connection on DCRs created through
 * DcrFixture. They check block loading: a cursor that reports through getContinue whether more
 * tasks remain, with each task carrying the cleansed entity, its added info and its comments. They
 * also check that a missing dependent entity fails a task as FATAL, that routing and approving
 * actions update the task and the DCR's extra info, and that an entity must pass every attribute
 * test in isMoveToExternalStep. Each DCR uses its own crosswalk values, and the block test moves
 * its tasks to a queue of its own first.
 */
package brivibex.dcr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import brivibex.ReltioConnect;
import brivibex.StandInFixture;

/**
 * A workflow queue's tasks loaded in blocks with their DCR entities, actions on a task
 * and a DCR's external info and comments, against the Reltio stand-in.
 */
public class WorkflowTasksTest {

	@Test
	public void loadsAQueueInBlocksWithEachDcrsCleansedEntityInfoAndComments() throws Exception {
		ReltioConnect conn = StandInFixture.connect();
		Workflow wf = new Workflow(conn, DcrFixture.tenantUrl(), DcrFixture.workflowUrl(), DcrFixture.ENV);
		// The padded " Ann   Marie " shows that loading trims the name and collapses inner runs of
		// spaces, giving "Ann Marie". "Please check" comes back at dcrEntity[2] as "Please check.
		// ".
		String dcr1 = DcrFixture.insertDcr(conn, DcrFixture.hcp("wf-j25-1", " Ann   Marie ", "GP", "FR"),
				new JSONObject().put("CreatedBy", "Dataload").put("Country", "FR").put("RequestComment", "Please check"));
		String dcr2 = DcrFixture.insertDcr(conn, DcrFixture.hcp("wf-j25-2", "Bea", "GP", "FR"), new JSONObject().put("CreatedBy", "Dataload"));
		// an own queue, so the blocks hold only this test's tasks
		wf.setActionOnTask(DcrFixture.taskId(conn, dcr1), "J25Queue");
		wf.setActionOnTask(DcrFixture.taskId(conn, dcr2), "J25Queue");
		// With the same queue, getTasksByBlock given 1 reports size 2, while getTasks given 1L
		// reports 0.
		assertEquals(2, wf.getTasksByBlock("J25Queue", 1, null).getInt("size"));
		assertEquals(0, wf.getTasks("J25Queue", 1L, null).getInt("size"));

		// With these arguments, each getTasksByBlock call yields a block of one task. The first
		// call leaves getContinue true with dcr1; the second returns dcr2 and sets it false.
		Tasks tasks = new Tasks(conn, DcrFixture.tenantUrl(), DcrFixture.workflowUrl(), StandInFixture.TENANT, DcrFixture.ENV, "J25Queue", 1, 1, null, true,
				"attributes.FirstName:std:HCP");
		tasks.getTasksByBlock();
		assertTrue(tasks.getContinue());
		List<Task> block = tasks.getListofTask();
		assertEquals(1, block.size());
		Task t = block.get(0);
		assertEquals(t.StatusDesc, 0, t.StatusInd);
		assertEquals("changeRequests/" + dcr1, t.dcrId);
		JSONObject entity = t.dcrEntity.getJSONObject(0);
		assertEquals("configuration/entityTypes/HCP", entity.getString("type"));
		assertEquals("Ann Marie", entity.getJSONObject("attributes").getJSONArray("FirstName").getJSONObject(0).getString("value"));
		// An insert DCR's entity is flagged newRecord. dcrEntity[1] holds the added info:
		// DCR_InsertUpdate "I" and DCR_Type "HCP".
		assertTrue(entity.getBoolean("newRecord"));
		JSONObject addInfo = t.dcrEntity.getJSONObject(1);
		assertEquals("I", addInfo.getString("DCR_InsertUpdate"));
		assertEquals("HCP", addInfo.getString("DCR_Type"));
		assertEquals("Please check. ", t.dcrEntity.getString(2));

		// This second call picks up where the first stopped, rather than starting the queue again.
		tasks.getTasksByBlock();
		assertFalse(tasks.getContinue());
		assertEquals("changeRequests/" + dcr2, tasks.getListofTask().get(0).dcrId);
	}

	@Test
	public void aDcrReferencingAMissingEntityFailsItsTaskAsFatal() throws Exception {
		ReltioConnect conn = StandInFixture.connect();
		JSONObject entity = DcrFixture.hcp("wf-j25-3", "Gil", "GP", null);
		// Workplace points at an entity that was never created. Loading the task then fails
		// fatally with status 1 and a 404 message.
		entity.getJSONObject("attributes").put("Workplace", new JSONArray().put(new JSONObject().put("refEntity", new JSONObject().put("objectURI", "entities/wf-j25-missing"))));
		String dcr = DcrFixture.insertDcr(conn, entity, new JSONObject().put("CreatedBy", "Dataload"));
		Task t = DcrFixture.load(conn, dcr).get(0);
		assertEquals(1, t.StatusInd);
		assertTrue(t.StatusDesc, t.StatusDesc.startsWith("FATAL.  Error 404 trying to retrieve dependent entities. "));
	}

	@Test
	public void actsOnTasksAndCopiesTheDcrCrosswalkForAnInsertDcr() throws Exception {
		ReltioConnect conn = StandInFixture.connect();
		Workflow wf = new Workflow(conn, DcrFixture.tenantUrl(), DcrFixture.workflowUrl(), DcrFixture.ENV);
		String dcr = DcrFixture.insertDcr(conn, DcrFixture.hcp("wf-j26-1", "Cid", "GP", "FR"), new JSONObject().put("CreatedBy", "Dataload"));
		JSONObject task = DcrFixture.task(conn, dcr);
		Dcr dcrInfo = new Dcr(conn, DcrFixture.tenantUrl(), dcr);

		// The route action sets the task type to External. It writes stage ExternalQueue,
		// DCRStatus Pending and Vendor OK into the Dcr's extra info.
		wf.setRouteActionOnTask(task.getString("taskId"), "External", dcrInfo, "ExternalQueue", "OK");
		assertEquals("External", DcrFixture.task(conn, dcr).getString("taskType"));
		assertEquals("ExternalQueue", dcrInfo.extraInfoGetValue("stage"));
		assertEquals("Pending", dcrInfo.extraInfoGetValue("DCRStatus"));
		assertEquals("OK", dcrInfo.extraInfoGetValue("Vendor"));

		// the hub entity the approved insert DCR stands for gets the DCR's crosswalk
		String strDcrEntityUri = task.getJSONArray("objectURIs").getString(1);
		// These values are set before Approve is called with a hub URI. Afterwards the hub entity
		// holds a crosswalk with value "wf-j26-1" and sourceTable "HCP", matching DCR_Type.
		dcrInfo.extraInfoSetValue("DCR_InsertUpdate", "I");
		dcrInfo.extraInfoSetValue("DCR_Type", "HCP");
		dcrInfo.extraInfoSetValue("IND_ID", strDcrEntityUri);
		String strHubUri = DcrFixture.post(conn, "entities", DcrFixture.hcp("wf-j26-hub", "Cid", "GP", null));
		wf.setActionOnTask(task.getString("taskId"), "Approve", dcr, strHubUri);
		// Approving applies the DCR, so its state becomes APPLIED.
		assertEquals("APPLIED", new JSONObject(RestServices.getDCR(conn, DcrFixture.tenantUrl(), dcr, new brivibex.RequestLog(), new StringBuilder())).getString("state"));
		StringBuilder sbError = new StringBuilder();
		JSONArray crosswalks = new JSONObject(conn.SendRequest(DcrFixture.tenantUrl() + "/" + strHubUri, "GET", "", sbError)).getJSONArray("crosswalks");
		assertTrue(crosswalks.toString(), crosswalks.toString().contains("\"wf-j26-1\"") && crosswalks.toString().contains("\"sourceTable\":\"HCP\""));
	}

	@Test
	public void movesToTheExternalStepOnlyWhenTheDcrEntityMatchesEveryTest() throws Exception {
		ReltioConnect conn = StandInFixture.connect();
		Workflow wf = new Workflow(conn, DcrFixture.tenantUrl(), DcrFixture.workflowUrl(), DcrFixture.ENV);
		String strUri = DcrFixture.post(conn, "entities", DcrFixture.hcp("wf-j26-2", "Dan", "GP", null));
		String strValueUri = new JSONObject(conn.SendRequest(DcrFixture.tenantUrl() + "/" + strUri, "GET", "", new StringBuilder()))
				.getJSONObject("attributes").getJSONArray("Specialty").getJSONObject(0).getString("uri");
		String dcr = DcrFixture.updateDcr(conn, "configuration/entityTypes/HCP", strUri,
				new JSONArray().put(DcrFixture.change("UPDATE_ATTRIBUTE", strValueUri, "ONCOLOGY")), new JSONObject());
		JSONObject task = DcrFixture.task(conn, dcr);
		// Each test names a node path, the field to read and a matchValue whose "|" separates the
		// accepted values. The updated Specialty ONCOLOGY matches "CARDIO|ONCOLOGY".
		JSONArray tests = new JSONArray().put(new JSONObject().put("nodePath", "attributes.Specialty").put("nodeValueField", "value").put("matchValue", "CARDIO|ONCOLOGY"));
		assertTrue(wf.isMoveToExternalStep(task, tests));
		// FirstName is "Dan", so this added test fails, and because every test must match, the
		// whole check becomes false.
		tests.put(new JSONObject().put("nodePath", "attributes.FirstName").put("nodeValueField", "value").put("matchValue", "Eve"));
		assertFalse(wf.isMoveToExternalStep(task, tests));
	}

	@Test
	public void readsAndWritesADcrsExternalInfoAndComments() throws Exception {
		ReltioConnect conn = StandInFixture.connect();
		String dcr = DcrFixture.insertDcr(conn, DcrFixture.hcp("wf-j27-1", "Fay", "GP", "FR"), new JSONObject().put("CreatedBy", "Dataload"));
		// Comments come back in the order they were added. CreatedBy, set when the DCR was made,
		// is readable here, and a key never set gives null.
		Dcr dcrInfo = new Dcr(conn, DcrFixture.tenantUrl(), dcr);
		dcrInfo.extraInfoSetValue("stage", "InternalQueue");
		dcrInfo.extraInfoAddComment("first");
		dcrInfo.extraInfoAddComment("second");
		assertEquals("InternalQueue", dcrInfo.extraInfoGetValue("stage"));
		assertEquals("Dataload", dcrInfo.extraInfoGetValue("CreatedBy"));
		assertEquals(new JSONArray().put("first").put("second").toString(), dcrInfo.extraInfoGetComments().toString());
		assertEquals(null, dcrInfo.extraInfoGetValue("Vendor"));
	}
}
