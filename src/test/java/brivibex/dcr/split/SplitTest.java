/*
 * Each test builds a parent DCR whose two changes fall under different entries of SPLIT_CONFIG.
 * RouterPreProcess splits the parent into child DCRs, each carrying SplitInfo with its route,
 * vendor and parent. SetExtraInfo must then record the child list on the parent with route
 * ParentQueue. Children are routed from their own SplitInfo. ParentQueue.process later reads the
 * children's states to settle the parent's task, optionally through a status map that turns
 * combined child statuses into the parent's DCRStatus.
 */
package brivibex.dcr.split;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import brivibex.ReltioConnect;
import brivibex.RequestLog;
import brivibex.StandInFixture;
import brivibex.dcr.DcrFixture;
import brivibex.dcr.RestServices;
import brivibex.dcr.RouterHelper;
import brivibex.dcr.Task;
import brivibex.dcr.Workflow;

/**
 * A DCR split into child DCRs by a split config, a child routed from its split info and
 * the parent-queue task settled from its children, against the Reltio stand-in.
 */
public class SplitTest {

	/**
	 * One type URI serves both as the DCR's entity type and as the prefix of the Specialty
	 * attribute pattern in SPLIT_CONFIG.
	 */
	private static final String HCP = "configuration/entityTypes/HCP";
	/** Specialty changes go External to vendor OK, every other change to the default route Internal. */
	private static final JSONObject SPLIT_CONFIG = new JSONObject("{\"split-def\": {"
			+ "\"route-to\": [{\"destination\": \"External\", \"vendor\": \"OK\", \"attributes\": [\"" + HCP + "/attributes/Specialty*\"], \"splitLabel1\": \"specialty\"}],"
			+ "\"route-to-default\": \"Internal\", \"route-to-default-vendor\": \"Reltio\"}}");

	/** A parent DCR changing an HCP's specialty and first name, its task loaded as the routers load it. */
	private static Task parent(ReltioConnect conn, String strTag) throws Exception {
		// The entity is posted directly so the DCR is an update holding exactly two changes.
		// Specialty matches the External entry, and FirstName falls to the default route.
		String strUri = DcrFixture.post(conn, "entities", DcrFixture.hcp("sp-" + strTag, "Ola", "GP", "FR"));
		String dcr = DcrFixture.updateDcr(conn, HCP, strUri, new JSONArray()
				.put(DcrFixture.change("INSERT_ATTRIBUTE", strUri + "/attributes/Specialty", "ONCOLOGY"))
				.put(DcrFixture.change("INSERT_ATTRIBUTE", strUri + "/attributes/FirstName", "Olga")),
				new JSONObject().put("CreatedBy", "Dataload").put("Country", "FR"));
		return DcrFixture.load(conn, dcr).get(0);
	}

	/** Splits the parent into its children and records the split on the parent; returns the child DCR ids. */
	private static List<String> split(ReltioConnect conn, Task t) throws Exception {
		// splitChildDcrs creates the children and returns their ids. SetExtraInfo then writes the
		// parent's SplitInfo from those ids. Both share sbError, which must stay empty for the
		// split to count.
		RouterPreProcess rp = new RouterPreProcess();
		StringBuilder sbError = new StringBuilder();
		List<String> children = rp.splitChildDcrs(t, conn, DcrFixture.tenantUrl(), DcrFixture.workflowUrl(), DcrFixture.ENV, SPLIT_CONFIG, sbError);
		rp.SetExtraInfo(t, SplitHelper.getExtraInfoFromTask(t), children, conn, DcrFixture.tenantUrl(), sbError);
		assertEquals("", sbError.toString());
		return children;
	}

	/**
	 * Fetches the raw DCR JSON, including changes, state and externalInfo, for assertions on
	 * children and parents.
	 */
	private static JSONObject dcr(ReltioConnect conn, String strDcrId) throws Exception {
		return new JSONObject(RestServices.getDCR(conn, DcrFixture.tenantUrl(), strDcrId, new RequestLog(), new StringBuilder()));
	}

	@Test
	public void splitsADcrIntoChildDcrsWithTheirOwnTasksAndRecordsTheSplit() throws Exception {
		ReltioConnect conn = StandInFixture.connect();
		Task t = parent(conn, "j30");
		String strParent = RouterHelper.getDcrIdOnly(t.dcrId);
		// The count taken here shows that splitChildDcrsTest returns an empty list and leaves the
		// number of change requests unchanged. SetExtraInfoNoAction only marks the parent's
		// PreRouteStatus Complete.
		int nDcrs = StandInFixture.standIn().changeRequests.size();
		assertEquals(0, new RouterPreProcess().splitChildDcrsTest(t, conn, DcrFixture.tenantUrl(), DcrFixture.workflowUrl(), DcrFixture.ENV, SPLIT_CONFIG, new StringBuilder()).size());
		assertEquals(nDcrs, StandInFixture.standIn().changeRequests.size());
		new RouterPreProcess().SetExtraInfoNoAction(t, SplitHelper.getExtraInfoFromTask(t), conn, DcrFixture.tenantUrl(), new StringBuilder());
		assertEquals("Complete", new JSONObject(DcrFixture.externalInfo(conn, strParent)).getString("PreRouteStatus"));

		// The two children split the changes by route. The External child, labelled "specialty",
		// holds ONCOLOGY only. The other child gets the default "Internal|Reltio" and holds "Olga"
		// only. Each child gets its own dcrReview task.
		List<String> children = split(conn, t);
		assertEquals(2, children.size());
		for (String strChild : children) {
			JSONObject child = dcr(conn, strChild);
			JSONObject splitInfo = child.getJSONObject("externalInfo").getJSONObject("SplitInfo");
			assertEquals(strParent, splitInfo.getString("parentDcrUri"));
			String strChanges = child.getJSONObject("changes").toString();
			if (splitInfo.getString("routeTo").equals("External")) {
				assertEquals("specialty", splitInfo.getString("splitLabel1"));
				assertTrue(strChanges, strChanges.contains("ONCOLOGY") && !strChanges.contains("Olga"));
			} else {
				assertEquals("Internal|Reltio", splitInfo.getString("routeTo") + "|" + splitInfo.getString("vendor"));
				assertTrue(strChanges, strChanges.contains("Olga") && !strChanges.contains("ONCOLOGY"));
			}
			assertEquals("dcrReview", DcrFixture.task(conn, strChild).getString("taskType"));
		}
		// The parent lists its children in the order splitChildDcrs returned them, and its own
		// route becomes ParentQueue.
		JSONObject parentSplit = new JSONObject(DcrFixture.externalInfo(conn, strParent)).getJSONObject("SplitInfo");
		assertEquals(new JSONArray(children).toString(), parentSplit.getJSONArray("childDcrUris").toString());
		assertEquals("ParentQueue", parentSplit.getString("routeTo"));
	}

	@Test
	public void routesAChildDcrFromItsSplitInfo() throws Exception {
		ReltioConnect conn = StandInFixture.connect();
		Task t = parent(conn, "j31");
		// The parent has no child route, so this returns null. The children's routes are rebuilt
		// from the routeTo and vendor in their SplitInfo.
		assertNull(RouterInternalExternal.getChildDcrRoute(conn, DcrFixture.tenantUrl(), t.dcrId));
		for (String strChild : split(conn, t)) {
			RouterHelper.RoutingInfo ri = RouterInternalExternal.getChildDcrRoute(conn, DcrFixture.tenantUrl(), "changeRequests/" + strChild);
			String strRoute = dcr(conn, strChild).getJSONObject("externalInfo").getJSONObject("SplitInfo").getString("routeTo");
			assertEquals(strRoute.equals("External") ? "External|OK" : "Internal|Reltio", ri.toString());
		}
	}

	@Test
	public void aParentWhoseChildrenArePartlyApprovedIsPartlyApproved() throws Exception {
		ReltioConnect conn = StandInFixture.connect();
		Workflow wf = new Workflow(conn, DcrFixture.tenantUrl(), DcrFixture.workflowUrl(), DcrFixture.ENV);
		Task t = parent(conn, "j32-1");
		List<String> children = split(conn, t);
		// One child is approved and the other rejected, so their states become APPLIED and
		// REJECTED.
		wf.setActionOnTask(DcrFixture.taskId(conn, children.get(0)), "Approve");
		wf.setActionOnTask(DcrFixture.taskId(conn, children.get(1)), "Reject");
		assertEquals("APPLIED", dcr(conn, children.get(0)).getString("state"));
		assertEquals("REJECTED", dcr(conn, children.get(1)).getString("state"));

		// The parent's task is reloaded after the children are acted on, so process works from
		// their current states.
		Task parentTask = DcrFixture.load(conn, RouterHelper.getDcrIdOnly(t.dcrId)).get(0);
		StringBuilder sbError = new StringBuilder();
		// With one child applied and one rejected, process returns PARTIALLY_APPROVED. It sets the
		// task type to PartiallyApprove, assigns the task to the given user, and writes "Partially
		// Approved" to both Status and stage.
		assertEquals("PARTIALLY_APPROVED", ParentQueue.process(parentTask, "pq-steward", conn, DcrFixture.tenantUrl(), DcrFixture.workflowUrl(), DcrFixture.ENV, sbError));
		assertEquals("", sbError.toString());
		JSONObject task = DcrFixture.task(conn, RouterHelper.getDcrIdOnly(t.dcrId));
		assertEquals("PartiallyApprove", task.getString("taskType"));
		assertEquals("pq-steward", task.getString("assignee"));
		JSONObject info = new JSONObject(DcrFixture.externalInfo(conn, RouterHelper.getDcrIdOnly(t.dcrId)));
		assertEquals("Partially Approved", info.getString("Status"));
		assertEquals("Partially Approved", info.getString("stage"));
	}

	@Test
	public void aParentWithAChildStillPendingGetsItsStatusFromTheStatusMap() throws Exception {
		ReltioConnect conn = StandInFixture.connect();
		Workflow wf = new Workflow(conn, DcrFixture.tenantUrl(), DcrFixture.workflowUrl(), DcrFixture.ENV);
		Task t = parent(conn, "j32-2");
		List<String> children = split(conn, t);
		wf.setActionOnTask(DcrFixture.taskId(conn, children.get(0)), "Approve");
		// getConfigMap reads "key->value" pairs separated by "|", and a key can join child
		// statuses with ":". One child is approved and the other left pending, and the entry
		// "Approved:Pending" maps to "Partially Pending".
		Map<String, String> statusMap = SplitHelper.getConfigMap("Pending->Pending|Approved->Approved|Approved:Pending->Partially Pending|Approved:Rejected->Partially Approved");

		Task parentTask = DcrFixture.load(conn, RouterHelper.getDcrIdOnly(t.dcrId)).get(0);
		StringBuilder sbError = new StringBuilder();
		StringBuilder sbStatus = new StringBuilder();
		// This overload takes the status map and a StringBuilder. It returns IN_PROCESS while a
		// child is pending, writes the mapped status into sbStatus and DCRStatus, and does not
		// switch the task to PartiallyApprove.
		assertEquals("IN_PROCESS", ParentQueue.process(parentTask, "pq-steward", conn, DcrFixture.tenantUrl(), DcrFixture.workflowUrl(), DcrFixture.ENV,
				sbError, statusMap, null, sbStatus));
		assertEquals("", sbError.toString());
		assertEquals("Partially Pending", sbStatus.toString());
		JSONObject info = new JSONObject(DcrFixture.externalInfo(conn, RouterHelper.getDcrIdOnly(t.dcrId)));
		assertEquals("Partially Pending", info.getString("DCRStatus"));
		assertFalse(DcrFixture.task(conn, RouterHelper.getDcrIdOnly(t.dcrId)).getString("taskType").equals("PartiallyApprove"));
	}

	@Test
	public void anEndDateChangeGoesIntoTheChildDcrBody() throws Exception {
		// An end-date change carries its new value as epoch milliseconds. With nulls for the first
		// two arguments, the built body is a JSON array equal to the change list, and similar
		// compares content regardless of formatting.
		JSONObject endDate = new JSONObject().put("type", "UPDATE_END_DATE").put("id", "e1").put("newValue", 1556021700000L);
		String strBody = SplitHelper.dcrCreateUpdateMessage(null, null, "d1", "entities/1", List.of(endDate));
		assertTrue(strBody, new JSONArray().put(endDate).similar(new JSONArray(strBody)));
	}
}
