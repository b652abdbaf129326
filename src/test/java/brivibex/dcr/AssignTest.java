/*
 * Builds two DCRs whose tasks are set to Internal and hands the first to one of two users sharing
 * a role. It then runs Assign.AssignDcrByAttribs on the second DCR, once with the routing info
 * saying External and once saying Internal. With External the task keeps its assignee; with
 * Internal it goes to the member of the routing role holding fewer tasks, and the reassignment
 * leaves a comment.
 */
package brivibex.dcr;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import brivibex.ReltioConnect;
import brivibex.StandInFixture;
import brivibex.dcr.assign.Assign;

/**
 * An internal DCR task assigned to the least-loaded user of its roles, against the Reltio
 * stand-in, whose users the test puts in standIn.users.
 */
public class AssignTest {

	/**
	 * Registers a user in the server's user list whose single role, strRole, is granted on the
	 * test tenant.
	 */
	private static void addUser(String strUser, String strRole) throws Exception {
		StandInFixture.standIn().users.put(new JSONObject().put("username", strUser).put("userPermissions",
				new JSONObject().put("roles", new JSONObject().put(strRole, new JSONArray().put(StandInFixture.TENANT)))));
	}

	@Test
	public void assignsAnInternalTaskToTheLeastLoadedUserOfItsRoles() throws Exception {
		ReltioConnect conn = StandInFixture.connect();
		Workflow wf = new Workflow(conn, DcrFixture.tenantUrl(), DcrFixture.workflowUrl(), DcrFixture.ENV);
		addUser("asg-busy", "ROLE_ASG_STEWARD");
		addUser("asg-free", "ROLE_ASG_STEWARD");
		// asg-other holds no tasks but has a different role, so it is not among the candidates for
		// ROLE_ASG_STEWARD.
		addUser("asg-other", "ROLE_ASG_OTHER");
		// asg-busy already holds an internal review task
		String dcrBusy = DcrFixture.insertDcr(conn, DcrFixture.hcp("asg-1", "Max", "GP", "FR"), new JSONObject().put("CreatedBy", "Dataload"));
		wf.setActionOnTask(DcrFixture.taskId(conn, dcrBusy), "Internal");
		RestServices.ReassignDCR(conn, DcrFixture.workflowUrl(), StandInFixture.TENANT, DcrFixture.ENV, DcrFixture.taskId(conn, dcrBusy), "asg-busy", new StringBuilder());
		String dcr = DcrFixture.insertDcr(conn, DcrFixture.hcp("asg-2", "Ned", "GP", "FR"), new JSONObject().put("CreatedBy", "Dataload"));
		wf.setActionOnTask(DcrFixture.taskId(conn, dcr), "Internal");
		// RoutingInfo is an inner class, so it is created through an instance of RouterHelper.
		RouterHelper.RoutingInfo ri = new RouterHelper().new RoutingInfo();
		ri.routeTo = "Internal";
		ri.routeToRoles.add("ROLE_ASG_STEWARD");

		// routed anywhere else, the task keeps its assignee
		ri.routeTo = "External";
		Assign.AssignDcrByAttribs(ri, conn, DcrFixture.workflowUrl(), DcrFixture.ENV, StandInFixture.standIn().authUrl(), "changeRequests/" + dcr, null);
		// The assignee is still ReltioStandIn.USER, the value the task had before the call.
		assertEquals(stubs.reltio.ReltioStandIn.USER, DcrFixture.task(conn, dcr).getString("assignee"));

		ri.routeTo = "Internal";
		Assign.AssignDcrByAttribs(ri, conn, DcrFixture.workflowUrl(), DcrFixture.ENV, StandInFixture.standIn().authUrl(), "changeRequests/" + dcr, null);
		JSONObject task = DcrFixture.task(conn, dcr);
		assertEquals("dcrInternalReview", task.getString("taskType"));
		// asg-busy holds one internal task and asg-free none, so the least-loaded steward is
		// asg-free.
		assertEquals("asg-free", task.getString("assignee"));
		assertEquals("Reassign task", task.getJSONArray("processInstanceComments").getJSONObject(0).getString("message"));
	}
}
